/*
 * Tests the audio cache under Robolectric by driving AudioCacheService with the same intents and
 * screen launches the app uses, then checking its maps, files and broadcasts. setUp mounts
 * external storage and registers one local receiver that appends a short text for each AudioCache
 * broadcast to broadcasts, so tests assert on strings such as "DOWNLOADED" or "ERROR uri message".
 * launch starts the screen and keeps the cache service in cache, and send delivers one intent and
 * then settles it. serve starts an HTTP server on a free port that counts its requests in hits,
 * and cachedRemote builds a map in which REMOTE already counts as downloaded.
 */
package com.syneren.kalimosodo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache as the screen and AudioCacheService's intents drive it. The playlist's remote
 * track is REMOTE; downloads come from a local HTTP server started here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * No DOWNLOAD is sent for this URI and serve never binds its port, so tests use it only
	 * through maps they build or through values they set directly on the service.
	 */
	private static final String REMOTE = "http://localhost:8765/tone.wav";
	/**
	 * 200000 zero bytes; a downloaded file must match them byte for byte.
	 */
	private static final byte[] AUDIO = new byte[200000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * A second download of a cached URI must not reach the server, so this stays at 1.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.install();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction("com.syneren.kalimosodo.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String file = intent.getStringExtra("com.syneren.kalimosodo.extra.FILE");
				String message = intent.getStringExtra("com.syneren.kalimosodo.extra.ERROR_MESSAGE");
				// Keeps only the text after the last dot of the action, then the file and the
				// message when present, e.g. ".broadcast.ERROR" with FILE "u" and message "m"
				// becomes "ERROR u m". An empty FILE is left out.
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
						+ (file != null && file.length() > 0 ? " " + file : "") + (message != null ? " " + message : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// server stays null in tests that never call serve.
		if (server != null) server.stop(0);
	}

	private void launch() {
		Host.launch(null);
		cache = Host.service(AudioCacheService.class);
	}

	private void send(String action, String extra, String value) {
		app.startService(new Intent("com.syneren.kalimosodo.AudioCache.action." + action, null, app,
				AudioCacheService.class).putExtra("com.syneren.kalimosodo.extra." + extra, value));
		// Settling after each intent lets the next assertion see the result of that intent.
		Host.settle();
	}

	/** Serves AUDIO as audio/wav at /a.wav and a page as text/html at /page. */
	private String serve() throws IOException {
		// Port 0 takes a free port, so the URL is built from the bound address.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			// Only the path /page gets HTML; every other path gets the audio bytes.
			boolean page = exchange.getRequestURI().getPath().equals("/page");
			byte[] body = page ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** A map holding REMOTE as downloaded and available in the file it names, which is written when asked. */
	private AudioCacheMap cachedRemote(boolean writeFile) throws IOException {
		// A map made in memory only; the test decides whether the file it names exists.
		AudioCacheMap map = new AudioCacheMap(null);
		String path = map.createPath(REMOTE);
		map.setPath(REMOTE, path);
		map.setCached(REMOTE, true);
		map.setStatus(REMOTE, CacheItem.Status.DOWNLOADED);
		// With false, only the record exists, which is enough when a test checks only the stored
		// position.
		if (writeFile) {
			new File(map.getDirectory()).mkdirs();
			Files.write(new File(path).toPath(), AUDIO);
		}
		return map;
	}

	@Test
	public void theScreenBindsTheCacheAndMergesItsOwnFileOnce() throws IOException {
		// The map is written under the older file name; the launch must merge it into
		// audio_cache.dat, remove that file and record the name as not found.
		AudioCacheMap old = cachedRemote(false);
		old.setPosition(REMOTE, 4200);
		old.write(app, "Audio481221_cache.dat");
		launch();
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat") == cache.cacheMap);
		assertEquals(4200, cache.getCacheItem(REMOTE).position);
		assertFalse(app.getFileStreamPath("Audio481221_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(app, "Audio481221_cache.dat"));

		// Marked not found, a file of that name is not merged again.
		new AudioCacheMap(null).write(app, "Audio481221_cache.dat");
		// The second launch leaves the newly written file alone because its name is recorded as
		// not found.
		launch();
		assertTrue(app.getFileStreamPath("Audio481221_cache.dat").exists());
	}

	@Test
	public void aDownloadFetchesTheFileIntoTheCacheOnce() throws IOException {
		String uri = serve() + "/a.wav";
		launch();
		send("DOWNLOAD", "FROM_URI", uri);
		String path = cache.getCachePath(uri);
		assertEquals(new File(cache.cacheMap.getDirectory()), new File(path).getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
		assertTrue(broadcasts.contains("DOWNLOADED"));
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// Sending the same URI again gives ALREADY_IN_CACHE and leaves hits at 1.
		send("DOWNLOAD", "FROM_URI", uri);
		assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
		assertEquals(1, hits.get());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aRefusedTypeOrAFailedConnectionIsAnError() throws IOException {
		String page = serve() + "/page";
		int closedPort;
		// Closing the socket frees the port, so a connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String unreachable = "http://localhost:" + closedPort + "/a.wav";
		launch();

		send("DOWNLOAD", "FROM_URI", page);
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
		assertFalse(cache.isCached(page));
		assertFalse(new File(cache.cacheMap.createPath(page)).exists());
		// The expected text is built from the same string resources, nesting the type refusal
		// inside download_failed.
		assertTrue(broadcasts.contains("ERROR " + page + " " + app.getString(R.string.download_failed, page,
				app.getString(R.string.download_unacceptable_type, "text/html"))));

		send("DOWNLOAD", "FROM_URI", unreachable);
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(unreachable).status);
		assertFalse(cache.isCached(unreachable));
		// Only the prefix is fixed, because the rest comes from the connection exception's
		// message.
		assertTrue(broadcasts.stream().anyMatch(b -> b.startsWith("ERROR " + unreachable + " Unable to download " + unreachable + ": ")));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws IOException {
		AudioCacheService.putCacheMap("audio_cache.dat", cachedRemote(true));
		launch();
		String path = cache.getCachePath(REMOTE);
		assertTrue(new File(path).exists());
		send("DELETE", "FROM_URI", REMOTE);
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(REMOTE));
		// After a delete the row goes back to READY rather than being removed.
		assertEquals(CacheItem.Status.READY, cache.getCacheItem(REMOTE).status);
		assertTrue(broadcasts.contains("DELETED"));
	}

	@Test
	public void aSavedCacheFileLoadsBack() {
		launch();
		cache.setStatus(REMOTE, CacheItem.Status.DOWNLOADED);
		cache.setAvailable(REMOTE, true);
		cache.setPosition(REMOTE, 1234);
		// A null FILENAME is sent; the LOAD_CACHE below, also with null, reads back what this
		// wrote.
		send("SAVE_CACHE", "FILENAME", null);
		assertTrue(broadcasts.contains("SAVED"));

		// Forgotten in memory, the map comes back from the file.
		AudioCacheMap saved = cache.cacheMap;
		// Clearing the shared map forces LOAD_CACHE to read the file instead of reusing memory.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		send("LOAD_CACHE", "FILENAME", null);
		assertTrue(broadcasts.contains("LOADED"));
		// A different instance holding the same status, availability and position shows the values
		// came from the file.
		assertNotSame(saved, cache.cacheMap);
		CacheItem item = cache.getCacheItem(REMOTE);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.available);
		assertEquals(1234, item.position);
	}

	@Test
	public void theSyncMarksARowWhoseFileIsGone() throws IOException {
		AudioCacheService.putCacheMap("audio_cache.dat", cachedRemote(true));
		ActivityController<Audio481221> screen = Host.launch(null);
		cache = Host.service(AudioCacheService.class);
		// The sync runs when the cache connects; at the first start the playlist is still
		// loading, so the screen is left and come back to.
		screen.pause().stop().restart().resume();
		Host.settle();
		assertTrue(cache.getCacheItem(REMOTE).available);

		// With the file gone, the next sync clears available but keeps the status DOWNLOADED.
		new File(cache.getCachePath(REMOTE)).delete();
		screen.pause().stop().restart().resume();
		Host.settle();
		assertFalse(cache.getCacheItem(REMOTE).available);
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(REMOTE).status);
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
		String uri = serve() + "/a.wav";
		launch();
		// Enqueued for audio_cache.dat, the download ends after the service has selected b.dat.
		cache.enqueueDownload(uri, false, false, null);
		cache.selectFile("b.dat", false);
		Host.settle();
		assertFalse(cache.isCached(uri));
		assertTrue(broadcasts.contains("DOWNLOADED"));

		// Forgotten in memory, audio_cache.dat comes back from its file when the screen selects it.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		launch();
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
	}
}
