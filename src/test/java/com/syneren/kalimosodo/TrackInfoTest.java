/*
 * Tests the track info dialog opened from the context menu with group 6, first as a progress
 * dialog and then as the info dialog. A local HTTP server stands in for the stream host: the live
 * stream's URI is pointed at it, and it answers /7.html with whatever text the test has placed in
 * answer. The tests cover an asset, a stream with statistics, a stream with an unusable answer or
 * with the server down, and cancelling during the progress.
 */
package com.syneren.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Track info from the context menu (group 6): the progress dialog, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Playlist positions: an asset and the live stream. */
    private static final int ASSET = 0, STREAM = 2;

    private Audio481221 activity;
    private HttpServer server;
    /** What the test server answers at /7.html. */
    private volatile String answer;

    @Before
    public void setUp() throws IOException {
        Host.install();
        activity = Host.launch(null).get();
        // Port 0 lets the system pick a free loopback port, which is then read back for the stream
        // URI.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // The stream URI is pointed at this server on its own port, and the only path the server
        // answers is /7.html, so the statistics the dialog shows come from there.
        playlist.getItem(STREAM).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Dialog trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Host.settle() is called before the latest dialog is read, so the caller gets the info
        // dialog rather than the progress dialog.
        Host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void assetShowsTitleAndDescription() {
        Dialog dialog = trackInfo(ASSET);
        assertTrue(dialog.isShowing());
        assertEquals("First Tone", text(dialog, R.id.title_text));
        assertEquals("A short tone at 440 Hz", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsSongAndStatistics() {
        // The first six comma fields give the figures asserted below (listeners 3, on air, peak 5,
        // max 32, unique 2, bitrate 128), and everything after the sixth comma is the song title,
        // commas included.
        answer = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,5,32,2,128,Song, with a comma</body></html>";
        Dialog dialog = trackInfo(STREAM);
        String nl = System.getProperty("line.separator");
        // The song is added under the stream title after a blank line.
        assertEquals("Live Stream" + nl + nl + "Song, with a comma", text(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text));
        assertEquals("Status: on air" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 5" + nl
                + "Max listeners: 32" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void streamWithoutStatisticsShowsTitleOnly() {
        // The server answers with something else than statistics.
        answer = "<html><body>Not found</body></html>";
        Dialog dialog = trackInfo(STREAM);
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        // Dismissed so the next call's latest dialog is a new one.
        dialog.dismiss();

        // The server is down.
        server.stop(0);
        dialog = trackInfo(STREAM);
        assertTrue(dialog.isShowing());
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() {
        answer = "<html><body>1,1,1,32,1,128,Song</body></html>";
        RoboMenuItem item = new RoboMenuItem(STREAM);
        item.setGroupId(6);
        // No settle here, so the task is still pending and its progress dialog is the latest.
        activity.onContextItemSelected(item);
        MetadataTask task = activity.pendingTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        progress.cancel();
        Host.settle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        // Cancelling must not open another dialog, so the progress is still the latest one and is
        // no longer showing.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }
}
