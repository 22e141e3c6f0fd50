/*
 * Tests that choosing a track from the context menu makes it the default ringtone, notification or
 * alarm sound. A fake media store records the rows the app inserts, and a local receiver collects
 * the RINGTONE_SET and ERROR broadcasts in arrival order. Each check reads the system default for
 * the sound type, looks up that row, and confirms the copied file under the public directory. The
 * tests also cover refusals shown as toasts, a remote track that is not yet downloaded, and the
 * WRITE_SETTINGS and storage permission requests in the order the activity makes them.
 */
package com.syneren.kalimosodo;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Setting a track as ringtone, notification or alarm sound from the context menu (groups 1-3).
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** Playlist positions: the assets, the live stream and the remote file. */
    private static final int ASSET1 = 0, ASSET2 = 1, STREAM = 2, REMOTE = 3;

    /** The device's media store, which the host lacks: keeps the inserted rows. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Insertion order is kept, and nothing is ever removed because delete returns 0, so size()
         * + 1 yields a fresh id on each insert.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1: the first insert into a table returns that table's URI ending in /1,
            // and the second returns one ending in /2.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }
        @Override public String getType(Uri uri) { // RingtoneManager asks with the user id in the authority
            // Rows are stored under the plain media authority, so the incoming authority is
            // replaced before the lookup. An unknown row gives a null MIME type.
            ContentValues values = rows.get(uri.buildUpon().encodedAuthority(MediaStore.AUTHORITY).build());
            return values == null ? null : values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        /**
         * Returns no cursor: the tests only read rows through the rows map.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private Audio481221 activity;
    private MediaProvider media;
    /**
     * Filled by the receiver registered in setUp. Tests consume it from the front with remove(0),
     * so each entry is checked once and in order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider is registered before the activity launches, so the app can reach the media
        // authority from its first call.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Host.install();
        activity = Host.launch(null).get();
        // Both the success and the error action are collected in this one list, so a test can tell
        // which one came next.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    /** Gives or refuses WRITE_SETTINGS (Settings.System.canWrite). */
    private void canWriteSettings(boolean allowed) {
        // Refusal uses MODE_ERRORED, which makes the app see WRITE_SETTINGS as not granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group, int position) {
        // The menu item id is the playlist position and the group id is the sound type: 1
        // ringtone, 2 notification, 3 alarm, as the tests below pair them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Host.settle() is called before returning, so each caller's assertions come after it.
        Host.settle();
    }

    /** The default sound of the type is a media store row of the copied file. */
    private void assertDefault(int type, String directory, String name, String flag) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // A null row here means the default points at a URI the fake provider never inserted, and
        // the next line fails on it.
        ContentValues row = media.rows.get(uri);
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
        // An empty or failed copy fails this length check.
        assertTrue(file.length() > 44);
        // The next broadcast must be the success. It is removed, so a later assertDefault checks
        // the following one.
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.remove(0).getAction());
    }

    private void allow() {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void setsEachSoundType() throws IOException {
        allow();

        select(1, ASSET1);
        assertDefault(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav",
                AudioColumns.IS_RINGTONE);

        select(2, ASSET2);
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.wav",
                AudioColumns.IS_NOTIFICATION);

        // The remote file: refused until downloaded, then copied from the cache.
        select(3, REMOTE);
        // The refusal arrives as an ERROR broadcast carrying a message, not as a toast, and leaves
        // the alarm default unset.
        assertEquals("Unable to set the alarm sound: Remote Tone is not downloaded",
                broadcasts.remove(0).getStringExtra(SetRingtoneService.MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
        String uri = "http://localhost:8765/tone.wav";
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        File cached = new File(cache.createPath(uri));
        cached.getParentFile().mkdirs();
        // 100 bytes is enough to pass the file length check in assertDefault.
        Files.write(cached.toPath(), new byte[100]);
        // The cache entry needs both a path and the cached flag before the second selection copies
        // from it.
        cache.setPath(uri, cached.getPath());
        cache.setCached(uri, true);
        select(3, REMOTE);
        assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone.wav",
                AudioColumns.IS_ALARM);
        // The cache map is fetched by file name, so it is reset here to stop a later test from
        // seeing the track as downloaded.
        cache.setCached(uri, false);
    }

    @Test
    public void refusals() {
        allow();

        // Position 2 is the live stream, refused here for the notification type.
        select(2, STREAM);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, even an asset is refused. The state is mounted again right
        // after, so the next case fails only on the phone check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, ASSET1);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without a phone, only the ringtone type (group 1) is tried here.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, ASSET1);
        assertEquals("Unable to set a ringtone on a device without phone", ShadowToast.getTextOfLatestToast());

        // Every refusal in this test is a toast, so no broadcast is sent and no media store row is
        // written.
        assertTrue(broadcasts.isEmpty());
        assertTrue(media.rows.isEmpty());
    }

    /** Presses OK in the permission dialog and returns the WRITE_SETTINGS screen it opens. */
    private ShadowActivity.IntentForResult openSettingsScreen() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click started before the shadow is asked for the launched intent.
        Host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The data names this package, so the system screen opens the settings for this app.
        assertEquals("package:com.syneren.kalimosodo", settings.intent.getDataString());
        return settings;
    }

    /** Answers the pending storage permission request as the system does. */
    private void answerStoragePermission(int result) {
        // The storage request shows up as an activity started for result, and the answer is fed
        // back to that same intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // The names and results arrays line up by index, with one permission and its one result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        Host.settle();
    }

    /**
     * Read by reflection: -1 means no request is pending, and otherwise it holds the group being
     * set, as the assertions below show.
     */
    private int pendingType() { return ReflectionHelpers.getField(activity, "pendingType"); }

    @Test
    public void permissionRequests() {
        // Storage is not granted in this test until the last case, so both permission steps come
        // into play.
        canWriteSettings(false);

        // WRITE_SETTINGS not given on the system screen: the request is dropped.
        select(1, ASSET1);
        ShadowActivity.IntentForResult settings = openSettingsScreen();
        // The result code is RESULT_CANCELED in both cases. The outcome follows whether
        // WRITE_SETTINGS was actually granted, not the code the settings screen returns.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(-1, pendingType());

        // Given there: the storage request follows; its denial drops the request.
        select(2, ASSET2);
        settings = openSettingsScreen();
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Still pending with group 2, now waiting on the storage answer.
        assertEquals(2, pendingType());
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertEquals(-1, pendingType());
        assertTrue(media.rows.isEmpty());

        // Storage granted: the sound is set.
        select(2, ASSET2);
        // Granting in the shadow as well keeps any direct permission check in line with the answer
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Settings are writable from the previous case, so no dialog appears and the storage
        // request is the next started activity.
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.wav",
                AudioColumns.IS_NOTIFICATION);
    }
}
