package com.syneren.kalimosodo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The context actions of groups 11-19, which the menu never adds: each is handed to the screen as
 * an item of that group whose id is the playlist position. Track 3 is the remote track.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextActionsTest {

	private static final int REMOTE = 3;
	private static final byte[] AUDIO = new byte[200000];

	private Audio481221 activity;
	private AudioService player;
	private AudioCacheService cache;
	private HttpServer server;
	/** Run by the server after half of the file has gone out. */
	private volatile Runnable midway;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.install();
		activity = Host.launch(null).get();
		player = Host.service(AudioService.class);
		cache = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	private static RoboMenuItem item(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private void select(int group, int position) {
		activity.onContextItemSelected(item(group, position));
		Host.settle();
	}

	private Playlist playlist() {
		return ReflectionHelpers.getField(activity, "playlist");
	}

	/** Serves AUDIO from a local server and makes it the remote track's uri, which it returns. */
	private String serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO, 0, AUDIO.length / 2);
				out.flush();
				if (midway != null) midway.run();
				out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
			} catch (IOException e) {
				// The downloader has gone after a cancel.
			}
		});
		server.start();
		String uri = "http://localhost:" + server.getAddress().getPort() + "/a.wav";
		playlist().getItem(REMOTE).uri = uri;
		return uri;
	}

	@Test
	public void downloadThenPlayAndDeleteTheFile() throws IOException {
		String uri = serve();
		select(11, REMOTE);
		String path = cache.getCachePath(uri);
		assertTrue(cache.isCached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(AudioService.State.Playing, player.getState());
		assertEquals(REMOTE, player.getPlaylist().getCurrentIndex());

		select(19, REMOTE);
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void aQueuedDownloadCancelledWhileItComesInLeavesNoFile() throws IOException {
		String uri = serve();
		// On a device the cancel reaches the downloader's onStartCommand on the main thread while
		// its worker downloads; here the main thread waits for that worker, so the server's does it.
		midway = () -> {
			activity.onContextItemSelected(item(13, REMOTE));
			Host.service(FileDownloader.class).onStartCommand(
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 0);
		};
		select(12, REMOTE);
		assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getCachePath(uri)).exists());
	}

	@Test
	public void pauseAndStopActOnTheCurrentTrackOnly() {
		select(14, 0);
		assertEquals(AudioService.State.Playing, player.getState());
		assertEquals("First Tone", player.getCurrentItem().title);
		select(16, 1);
		assertEquals(AudioService.State.Playing, player.getState());
		select(16, 0);
		assertEquals(AudioService.State.Paused, player.getState());

		select(15, 1);
		assertEquals(AudioService.State.Playing, player.getState());
		assertEquals("Second Tone", player.getCurrentItem().title);
		select(17, 0);
		assertEquals(AudioService.State.Playing, player.getState());
		select(17, 1);
		assertEquals(AudioService.State.Stopped, player.getState());
	}

	@Test
	public void rewindSeeksTheCurrentTrackToItsStartAndResetsSavedPositions() {
		select(14, 0);
		String first = playlist().getItemUri(0), remote = playlist().getItemUri(REMOTE);
		player.seekTo(1500);
		cache.setPosition(first, 1500);
		cache.setPosition(remote, 900);

		// Another track: only its saved position.
		select(18, REMOTE);
		assertEquals(0, cache.getCacheItem(remote).position);
		assertEquals(1500, player.getCurrentPosition());

		select(18, 0);
		assertEquals(0, player.getCurrentPosition());
		assertEquals(0, cache.getCacheItem(first).position);
	}
}
