/*
 * Checks how the playlist is loaded, saved and walked. Tests either launch the screen through
 * Host, or drive Audio481221_PlaylistManager directly with onHandleIntent and onStartCommand. They
 * then compare the manager's broadcasts, its stored status, the rows shown and the JSON file
 * written. A local receiver registered in setUp records each broadcast with the status read when
 * it is delivered, so the list heard shows the order of outcomes and the status each left. Helpers
 * build the shipped playlist from the app's string arrays and save it through SAVE, so load tests
 * start from a known file before aging or corrupting it.
 */
package com.syneren.kalimosodo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist as the screen gets it through Audio481221_PlaylistManager, the manager's LOAD
 * outcomes and CANCEL, the refresh item, the saved JSON file, and the rules of next() and previous().
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Shared start of the manager's action and broadcast names; the receiver strips it together
     * with "broadcast." to keep only the short name, such as PLAYLIST_SAVED.
     */
    private static final String PREFIX = "com.syneren.kalimosodo.Audio481221.PlaylistManager.";
    /**
     * Start of the manager's intent extra names; FILENAME is appended to it.
     */
    private static final String EXTRA = "com.syneren.kalimosodo.PlaylistManager.extra.";
    /**
     * Name of the saved playlist, which the tests read from and write to the app's files
     * directory.
     */
    private static final String FILE = "Audio481221_playlist.json";
    /**
     * Folder the shipped playlist is built with; both the saved JSON and the playlist read back
     * must keep it.
     */
    private static final String FOLDER = "Audio481221/playlist_912163_653135_481221";

    private Application app;
    /** The manager's broadcasts as "action STATUS", the status read at delivery. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must come before the receiver is registered: install clears the LocalBroadcastManager
        // singleton, so registering first would attach the receiver to a manager the app no longer
        // uses.
        Host.install();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT still match, because an intent with a category
        // the filter lacks is not delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status is read on delivery, after the main looper has run, so it is the
                // stored status at that moment; for example, the expand broadcast is heard with
                // SAVED once the save has run.
                heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + " " + Audio481221_PlaylistManager.readStatus(app));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws Exception {
        Audio481221 screen = Host.launch(null).get();

        // With no file on a first start, the load reports NOT_FOUND, the arrays are expanded, and
        // then the playlist is saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio481221_PlaylistManager.readStatus(app));
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        // rowText joins each TextView's text with a newline, so row 0's title and description
        // appear as two consecutive lines.
        assertTrue(rowText(screen, 0).contains("First Tone\nA short tone at 440 Hz"));
        Playlist shown = Audio481221_PlaylistManager.getCurrentPlaylist();
        assertEquals(FOLDER, shown.folder);
        assertEquals(Audio481221.class.getName(), shown.className);

        // The written file is parsed back as JSON; track 3 is the remote track and is stored with
        // type remote.
        JSONObject saved = new JSONObject(read(new File(app.getFilesDir(), FILE)));
        assertEquals(FOLDER, saved.getString("folder"));
        assertEquals("remote", saved.getJSONArray("tracks").getJSONObject(3).getString("type"));
    }

    @Test
    public void secondStartLoadsTheSavedPlaylist() {
        // The first screen is taken through destroy and settled, so its save has finished and the
        // file exists before the second launch.
        Host.launch(null).pause().stop().destroy();
        Host.settle();
        heard.clear();

        Audio481221 screen = Host.launch(null).get();

        assertEquals("PLAYLIST_LOADED FRESH", heard.get(0));
        // A fresh load is not followed by an expand, so the resource arrays are not read again.
        assertFalse(heard.toString().contains("EXPANDED"));
        assertEquals(FILE, Audio481221_PlaylistManager.getCurrentPlaylist().sourcePath);
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        assertTrue(rowText(screen, 1).contains("Second Tone"));
    }

    @Test
    public void loadReportsStaleMissingAndBadFiles() throws Exception {
        // Built directly rather than through Host, so its intents run on the test thread through
        // handle and skip Host's queue.
        Audio481221_PlaylistManager manager = Robolectric.buildService(Audio481221_PlaylistManager.class).create().get();
        Playlist playlist = shippedPlaylist();
        save(playlist);
        File file = new File(app.getFilesDir(), FILE);

        // Saved 25 hours ago: older than the default day.
        JSONObject json = new JSONObject(read(file));
        // 90,000,000 ms is 25 × 3,600,000 ms; a day is 86,400,000 ms, so the file is 3,600,000 ms
        // past the limit.
        json.put("timestamp", System.currentTimeMillis() - 90_000_000L);
        write(file, json.toString());
        handle(manager, load(FILE));
        assertEquals(PlaylistStatus.STALE, Audio481221_PlaylistManager.readStatus(app));
        // newLoadIntent takes it however old.
        handle(manager, Audio481221_PlaylistManager.newLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, Audio481221_PlaylistManager.readStatus(app));

        handle(manager, load("missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio481221_PlaylistManager.readStatus(app));

        // A JSON text cut off inside a string makes parsing fail, which is reported as
        // ERROR_LOADING.
        write(file, "{\"id\": \"cut off");
        handle(manager, load(FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio481221_PlaylistManager.readStatus(app));

        handle(manager, load(""));
        // One broadcast for each handled intent, in order: the save, the stale, fresh, missing and
        // corrupt loads, and the empty filename, which ends with a plain ERROR.
        assertEquals(List.of("PLAYLIST_SAVED SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED FRESH",
                "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), heard);
    }

    @Test
    public void savedFileRebuildsTheSamePlaylist() throws Exception {
        Playlist playlist = shippedPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle fills shuffleOrder so the saved order can be compared, and index 2 checks that
        // the current track survives the round trip.
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        playlist.items.get(0).artist = "Tone Maker";
        long before = System.currentTimeMillis();
        save(playlist);

        // Reading takes two steps: PlaylistFile parses the file and records its state and
        // timestamp, then the Playlist constructor builds the playlist from it.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        Playlist read = new Playlist(file, app);

        assertEquals(Playlist.PlaylistFile.PlaylistFileState.FINISHED, file.state);
        // The timestamp is bracketed by the time before the save and the time after the read, so
        // it must have been set by the save.
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        assertEquals(playlist.name, read.name);
        assertTrue(read.matches(playlist));
        assertEquals(FOLDER, read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.AdvanceMode.AUTOMATIC, read.advanceMode);
        assertEquals(playlist.items, read.items);
        assertEquals(playlist.shuffleOrder, read.shuffleOrder);
        assertEquals(2, read.getCurrentIndex());
        assertArrayEquals(playlist.trackTypes, read.trackTypes);

        // The remote item is also sent through a Parcel; setDataPosition(0) rewinds it so reading
        // starts at what was written.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(read.items.get(3), 0);
        parcel.setDataPosition(0);
        AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(read.items.get(3), item);
        assertTrue(item.isDownloadable() && item.isRemote() && !item.mediaType.isStream());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = shippedPlaylist();
        // OFF, in order: from no track to the first, stopping at both ends.
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(3);
        // From the last index an automatic next fails and leaves the index at 3.
        assertFalse(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK repeats only at a track's end.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // At index 2, an automatic next repeats 2, but a manual next moves on to 3.
        assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 3 an automatic next wraps to 0, and previous wraps back to 3.
        assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        // Shuffle switched on without a shuffle (as the screen does) walks a full order of all tracks.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // -1 means no current track, so the first next starts the shuffled walk at its beginning.
        playlist.setCurrentIndex(-1);
        List<Integer> walked = new ArrayList<>();
        while (playlist.next(Playlist.Trigger.AUTOMATIC)) walked.add(playlist.getCurrentIndex());
        assertEquals(playlist.shuffleOrder, walked);
        assertEquals(new HashSet<>(List.of(0, 1, 2, 3)), new HashSet<>(walked));
        assertTrue(playlist.previous());
        // Four indexes are walked, so previous from walked.get(3) steps back one place in shuffle
        // order to walked.get(2).
        assertEquals(walked.get(2), (Integer) playlist.getCurrentIndex());
    }

    @Test
    public void refreshExpandsAgainWithProgressOnTheItem() {
        Audio481221 screen = Host.launch(null).get();
        // The menu is invalidated and the looper idled so the toolbar's menu is rebuilt and the
        // refresh item exists before it is looked up.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        Playlist before = Audio481221_PlaylistManager.getCurrentPlaylist();
        heard.clear();
        assertNull(refresh.getActionView());

        // Triggering refresh puts a ProgressBar in as the item's action view at once; settle then
        // runs the expand and the save, after which the view is removed.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        Host.settle();

        assertEquals(List.of("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
        assertNull(refresh.getActionView());
        // A new Playlist object replaces the old one, while the row count stays at four.
        assertNotSame(before, Audio481221_PlaylistManager.getCurrentPlaylist());
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void prevWithNoPlaylistYetToasts() {
        // Built without Host.launch, so nothing started is delivered and no playlist loads; prev
        // has nothing to act on.
        Audio481221 screen = Robolectric.buildActivity(Audio481221.class).setup().get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelEndsAQueuedLoadOrExpandCancelled() {
        Playlist playlist = shippedPlaylist();
        save(playlist);
        heard.clear();
        // Each job gets a fresh manager, and the job and a CANCEL are both queued through
        // onStartCommand before the worker looper runs, so the cancel arrives while the job is
        // still waiting.
        for (String action : new String[] {"LOAD", "EXPAND"}) {
            Audio481221_PlaylistManager manager = Robolectric.buildService(Audio481221_PlaylistManager.class).create().get();
            Intent job = load(FILE).setAction(PREFIX + "action." + action);
            manager.onStartCommand(job, 0, 1);
            manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio481221_PlaylistManager.class), 0, 2);
            // mServiceLooper is the IntentService's worker looper; idling it handles the queued
            // intents, and idling the main looper then delivers their broadcasts.
            shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
        // Neither cancelled job replaced the playlist that save installed.
        assertSame(playlist, Audio481221_PlaylistManager.getCurrentPlaylist());
    }

    /** The shipped tracks, built as the screen builds them without the manager. */
    private Playlist shippedPlaylist() {
        Resources res = app.getResources();
        // The builder takes the folder, the class name and four arrays read by track index: files,
        // titles, descriptions and types.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = FOLDER;
        builder.className = Audio481221.class.getName();
        builder.setTracks(res.getStringArray(R.array.Audio481221_track_files),
                res.getStringArray(R.array.Audio481221_track_titles),
                res.getStringArray(R.array.Audio481221_track_descriptions),
                res.getStringArray(R.array.Audio481221_track_types));
        return builder.build();
    }

    /** Saves the playlist through the manager's SAVE. */
    private void save(Playlist playlist) {
        // SAVE writes the manager's current playlist, so that playlist is installed first; the
        // status check stops the test here if the save fails.
        Audio481221_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(PREFIX + "action.SAVE", null, app, Audio481221_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        handle(Robolectric.buildService(Audio481221_PlaylistManager.class).create().get(), intent);
        assertEquals(PlaylistStatus.SAVED, Audio481221_PlaylistManager.readStatus(app));
    }

    /** Runs the intent as the manager's worker does, then delivers its broadcasts. */
    private static void handle(Audio481221_PlaylistManager manager, Intent intent) {
        // onHandleIntent is the method an IntentService worker calls, so calling it directly
        // handles the intent synchronously on the test thread.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent load(String filename) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio481221_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private static String rowText(Audio481221 screen, int position) {
        return texts(screen.recyclerView.findViewHolderForAdapterPosition(position).itemView);
    }

    private static String texts(View view) {
        // A TextView adds its text and a newline, a ViewGroup adds its children's text depth
        // first, and any other view adds nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        String text = "";
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private static String read(File file) throws IOException {
        // Decoded as UTF-8, the same charset write uses, so a file written here reads back
        // unchanged.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
