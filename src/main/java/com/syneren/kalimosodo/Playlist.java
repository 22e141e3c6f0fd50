package com.syneren.kalimosodo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * The tracks of one screen's playlist with the current track and the repeat, shuffle and advance
 * modes that next() and previous() follow. Built from the resource arrays by PlaylistBuilder,
 * saved to and read from a JSON file by PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC: the player goes on to the next track at a track's end; MANUAL: it stops there.
     */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /**
     * What asks for the next track: the user (MANUAL) or the player at a track's end (AUTOMATIC).
     */
    public enum Trigger { MANUAL, AUTOMATIC }

    /**
     * Tells whether two playlists are the same playlist, as matches() does.
     */
    private static final BiPredicate<Playlist, Playlist> EQUIVALENCE = (a, b) -> (a != null) && a.matches(b);

    public String id;
    public String name;
    /**
     * The screen that shows this playlist.
     */
    public String className;
    /**
     * The assets folder of the asset tracks.
     */
    public String folder;
    /**
     * The file the playlist was read from, null when it was built.
     */
    public String sourcePath;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The play order of the item indexes while shuffled.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * The track data, one entry per item, as the builder was given them.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that the file has read.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist read = file.playlist;
        id = read.id;
        name = read.name;
        className = read.className;
        folder = read.folder;
        sourcePath = read.sourcePath;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        repeatMode = read.repeatMode;
        shuffleMode = read.shuffleMode;
        advanceMode = read.advanceMode;
        files = read.files;
        titles = read.titles;
        descriptions = read.descriptions;
        trackTypes = read.trackTypes;
        currentIndex = read.currentIndex;
    }

    /**
     * Whether the screen gets its playlist through Audio481221_PlaylistManager (and can refresh
     * it) rather than building it itself; the resource bool playlist_expandable.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    static Object getEquivalence() { return EQUIVALENCE; }

    public int size() { return items.size(); }

    /**
     * The item at the index, null when the index is out of range.
     */
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    /**
     * The index of the current track, -1 for none.
     */
    public int getCurrentIndex() { return currentIndex; }

    /**
     * Makes the track at the index current; an index out of range leaves no current track.
     */
    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    public boolean isValidIndex(int index) { return (index >= 0) && (index < items.size()); }

    public boolean isCurrentIndex(int index) { return isValidIndex(index) && (index == currentIndex); }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /**
     * Moves to the next track: in shuffleOrder when shuffled, wrapping after the last one only
     * with ALL_TRACKS. With no current track it goes to the first one. At a track's end
     * (AUTOMATIC) ONE_TRACK stays on the track.
     *
     * @return true when there is a track to play now; false at the end, the index unchanged.
     */
    public boolean next(Trigger trigger) {
        final int count = size();
        if (count == 0) return false;
        prepareOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        if ((trigger == Trigger.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) return true;
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track, as next() does backwards: before the first one it wraps to
     * the last only with ALL_TRACKS. With no current track it goes to the last one.
     *
     * @return true when there is a track to play now; false at the start, the index unchanged.
     */
    public boolean previous() {
        final int count = size();
        if (count == 0) return false;
        prepareOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(count - 1);
            return true;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Gives shuffleOrder a fresh random order of all items.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * True when the other is the same playlist: the same id shown by the same screen.
     */
    public boolean matches(Playlist other) {
        return (other != null) && Objects.equals(id, other.id) && Objects.equals(className, other.className);
    }

    /**
     * The shuffle mode may be switched on without a shuffle, or the order may be of other items.
     */
    private void prepareOrder() {
        if ((shuffleMode == ShuffleMode.SHUFFLE) && ((shuffleOrder == null) || (shuffleOrder.size() != items.size()))) {
            shuffle();
        }
    }

    private int positionOf(int index) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    /**
     * Makes a Playlist from four parallel arrays of track data: the file (or URL), title,
     * description and type ("asset", "stream" or "remote") of each track.
     */
    public static class PlaylistBuilder {

        /**
         * LOADING while tracks are given, BUILDING in build(), then FINISHED or CANCELLED.
         * RESOURCES marks a source of tracks that are the resource arrays.
         */
        public enum PlaylistBuilderState { RESOURCES, LOADING, BUILDING, FINISHED, CANCELLED }

        public volatile PlaylistBuilderState state = PlaylistBuilderState.LOADING;
        public PlaylistBuilderState source;
        /**
         * The playlist's assets folder. Without an id given, it is the playlist's id too.
         */
        public String path;
        public String className;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private final String id;
        private final String name;

        /**
         * A builder whose playlist is named after the app; its id is the path.
         */
        public PlaylistBuilder(Context context) {
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            return this;
        }

        /**
         * Appends the tracks after those the builder already has.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return setTracks(concat(this.files, files), concat(this.titles, titles),
                    concat(this.descriptions, descriptions), concat(this.trackTypes, types));
        }

        /**
         * @return the playlist, or null when the builder was cancelled.
         */
        public Playlist build() {
            synchronized (this) {
                if (isCancelled()) return null;
                state = PlaylistBuilderState.BUILDING;
            }
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : path;
            playlist.name = name;
            playlist.className = className;
            playlist.folder = path;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            final int count = (files == null) ? 0 : files.length;
            for (int i = 0; i < count; i++) {
                if (isCancelled()) return null;
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.MediaType.valueOf(trackTypes[i].toUpperCase(Locale.ROOT))));
            }
            synchronized (this) {
                if (isCancelled()) return null;
                state = PlaylistBuilderState.FINISHED;
            }
            return playlist;
        }

        public synchronized void cancel() { state = PlaylistBuilderState.CANCELLED; }

        public boolean isCancelled() { return state == PlaylistBuilderState.CANCELLED; }

        private static String[] concat(String[] first, String[] second) {
            if (first == null) return second;
            if (second == null) return first;
            String[] all = new String[first.length + second.length];
            System.arraycopy(first, 0, all, 0, first.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }
    }

    /**
     * A playlist saved as UTF-8 JSON in the app's private files, with the time of the save.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { LOADING, SAVING, FINISHED, ABORTED, ERROR }

        public volatile PlaylistFileState state;
        /**
         * When the file was saved, in ms since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * A file to read.
         */
        public PlaylistFile() {
        }

        /**
         * A file to write the playlist to.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() { return state == PlaylistFileState.ABORTED; }

        /**
         * Reads the playlist saved in the app's private file of that name.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read, or holds no playlist (then state ERROR)
         */
        public void read(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) return;
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.className = json.optString("className", null);
                read.folder = json.optString("folder", null);
                read.sourcePath = filename;
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                final int count = tracks.length();
                read.files = new String[count];
                read.titles = new String[count];
                read.descriptions = new String[count];
                read.trackTypes = new String[count];
                for (int i = 0; i < count; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.files[i] = track.getString("uri");
                    read.titles[i] = track.optString("title", null);
                    read.descriptions[i] = track.optString("description", null);
                    read.trackTypes[i] = track.getString("type");
                    AudioItem item = new AudioItem(read.files[i], read.titles[i], read.descriptions[i],
                            AudioItem.MediaType.valueOf(read.trackTypes[i].toUpperCase(Locale.ROOT)));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    read.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) read.shuffleOrder.add(order.getInt(i));
                read.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.ERROR;
                throw new IOException("No playlist in " + filename, e);
            }
            if (!isCancelled()) state = PlaylistFileState.FINISHED;
        }

        /**
         * Writes the playlist as JSON, stamped with the time now.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("className", playlist.className);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("advanceMode", playlist.advanceMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.mediaType.name().toLowerCase(Locale.ROOT));
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
