/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on its worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a PlaylistFile, rejects it when older
 * than a maximum age, and stores the result in the static currentPlaylist. EXPAND builds a new
 * playlist from that current one plus tracks named by four string-array resource ids, and can then
 * save it. SAVE writes currentPlaylist to app-private storage. Every step records a status that
 * setStatus also copies into SharedPreferences, so other components can poll it through readStatus
 * and the is… helpers, while CANCEL is handled on the main thread by flagging the in-flight file
 * or builder.
 */
package com.syneren.kalimosodo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481221_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are this prefix plus a suffix; with its trailing dot removed, it
     * also names the SharedPreferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.syneren.kalimosodo.Audio481221.PlaylistManager.";
    /**
     * Extras use this prefix, which differs from ACTION_PREFIX, so senders and receivers must
     * build extra keys from this one.
     */
    private static final String EXTRA_PREFIX = "com.syneren.kalimosodo.PlaylistManager.";
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread after loading or
     * before expanding; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file being read or written so that onStartCommand and onDestroy, which run on the
     * main thread, can mark it aborted.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and can be reached
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio481221_PlaylistManager() {
        super("Audio481221_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the file is not marked aborted, so teardown does not flag a
        // save that is in progress; an active builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null)
                    && ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING) || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.ABORTED;
            }
        }
        if ((playlistBuilder != null)
                && ((playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.LOADING) || (playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.BUILDING))) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind queued work; the intent still passes to super
        // and later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.ABORTED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                // stopSelf() with no start id stops the service even if other commands are
                // pending; onDestroy then aborts or cancels any in-flight work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            final String filename;
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // The default is 1000*60*60*24 = 86,400,000 ms, one day; newLoadIntent passes 0, which
            // turns off the age check in loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 1000*60*60*24);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after the blocking load, using any of the three signals, so
            // a cancelled load reports CANCELLED_LOADING even when a playlist was returned.
            if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled()))
                    || ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent reply = new Intent();
                reply.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                reply.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                reply.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                broadcastManager.sendBroadcast(reply);
            } else {
                if (playlist != null) {
                    Intent reply = new Intent();
                    reply.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    reply.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    reply.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(reply);
                }
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            final Playlist originalPlaylist;
            setStatus(PlaylistStatus.EXPANDING);
            // A snapshot of the static field is taken, so a concurrent setCurrentPlaylist cannot
            // change the source halfway through expanding.
            originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist newPlaylist = null;
            // These ids default to 0 when absent and are passed straight to getStringArray, so
            // callers must supply valid string-array resource ids.
            final int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
            final int titlesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
            final int tracktypesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // A null filename passes this test; in that case savePlaylist later reports
            // ERROR_SAVING instead of writing.
            final boolean writeToFile = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else if (originalPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                    if (playlistBuilder != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] tracktypes = resources.getStringArray(tracktypesId);
                        // The builder is given the original's track arrays, folder and class name
                        // before addTracks receives the four resource arrays.
                        playlistBuilder.files = originalPlaylist.files;
                        playlistBuilder.descriptions = originalPlaylist.descriptions;
                        playlistBuilder.titles = originalPlaylist.titles;
                        playlistBuilder.trackTypes = originalPlaylist.trackTypes;
                        playlistBuilder.path = originalPlaylist.folder;
                        playlistBuilder.className = originalPlaylist.className;
                        newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, tracktypes)
                                .build();
                    }
                }
            }
            // Cancellation takes precedence over success, so a cancelled build is reported as
            // CANCELLED_EXPANDING even if build returned a playlist.
            if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the original playlist before currentPlaylist is
                // replaced and before the broadcast is sent.
                AudioService.onPlaylistExpanded(originalPlaylist);
                if (newPlaylist != null) {
                    Intent reply = new Intent();
                    reply.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    reply.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(reply);
                }
                // Saving happens after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or an error for the save.
                if (writeToFile) savePlaylist(newPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylist.id);
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or missing filename is reported by savePlaylist as
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh; otherwise it returns
     * null and leaves the reason in status. Example: with maxAge 86,400,000 and a timestamp 1,000
     * ms before now, age is 1,000 and the file is FRESH; a timestamp in the future gives a
     * negative age, which counts as STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) return null;
        Playlist playlist = null;
        try {
            // now is captured before the read, so time spent reading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename);
            // A cancelled read returns null without changing the status; onHandleIntent then
            // reports CANCELLED_LOADING.
            if (playlistFile.isCancelled()) return null;
            if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.ERROR) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = now - playlistFile.timestamp;
            if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                playlist = new Playlist(playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename up front; otherwise writes the playlist
     * through a PlaylistFile and broadcasts PLAYLIST_SAVED, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) return;
        try {
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
                DataOutputStream dos = null;
                try {
                    // MODE_PRIVATE creates the file in the app's private directory and replaces
                    // any earlier file with the same name.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistFile.write(dos);
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FINISHED;
                } catch (IOException ioe) {
                    // The file is marked ERROR and the exception is rethrown so the outer catch
                    // leads to ERROR_SAVING.
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
                    throw ioe;
                } finally {
                    if (dos != null) {
                        try {
                            // The nested finally closes the stream even when flush throws; an
                            // exception raised here replaces any exception from the write.
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        } catch (IOException ioe) {
                            throw  ioe;
                        }
                    }
                }
                // Reached only when writing, flushing and closing all finished without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent reply = new Intent();
                reply.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                broadcastManager.sendBroadcast(reply);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, since the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in memory for broadcasts and stored with commit(), which writes
     * synchronously, so another component that reads right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; the stored value stays after the service
     * stops, so it shows the last status set. valueOf throws IllegalArgumentException for a stored
     * name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age is 0, so a load started this way accepts the file however old it is.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio481221_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Carries the current status so receivers can tell which step failed or was cancelled;
     * filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent reply = new Intent();
        reply.setAction(ACTION_PREFIX + "broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) reply.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        if (id != null) reply.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(reply);
    }

    /**
     * Lets receivers build the action names of the broadcasts sent here, such as the prefix plus
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() { return ACTION_PREFIX; };
}
