/*
 * Drives the player through the screen under Robolectric and checks what the service reports after
 * each step: its state, current item and position. Each test launches the screen through Host,
 * which builds the services and hands started intents to them. The test then acts on rows,
 * buttons, the seek bar, the options menu or raw intents. It compares the service against the
 * title text and the play and pause buttons. The tapRow, click and playToEnd helpers end with
 * Host.settle, so looper messages, started intents and queued AsyncTasks have run before any
 * assertion.
 */
package com.syneren.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The player as the screen drives it: rows, controls, seek bar, a track's end and errors.
 * Tracks: 0 "First Tone", 1 "Second Tone" (assets), 2 "Live Stream", 3 "Remote Tone".
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * The screen under test, set by launch, or built directly by the test that stops it before its
	 * services connect.
	 */
	private Audio481221 activity;
	/**
	 * Taken from Host's map of created services after the launch, so assertions read the same
	 * instance the screen's intents reach.
	 */
	private AudioService service;

	@Before
	public void setUp() {
		// Clears Host's service map, task queue and static singletons, and registers the bind
		// results again, so no state from an earlier test carries into this one.
		Host.install();
	}

	/**
	 * Extras in the given intent are added to the package's launch intent by Host.launch, which
	 * also settles; null launches with no extras.
	 */
	private void launch(Intent intent) {
		activity = Host.launch(intent).get();
		service = Host.service(AudioService.class);
	}

	/** The row's click as the list hands it to the screen (rows below the fold are not laid out). */
	private void tapRow(int position) {
		// The position is the playlist index, so row 0 is "First Tone" and size - 1 reaches the
		// remote track without scrolling.
		activity.onItemClick(position);
		Host.settle();
	}

	private void click(int id) {
		// performClick runs the view's listener at once; settle then delivers whatever that
		// listener started on the service.
		activity.findViewById(id).performClick();
		Host.settle();
	}

	private String status() {
		// The title view doubles as the status line: it shows the current title, an error message,
		// or an empty string after stop.
		return ((TextView)activity.findViewById(R.id.track_title)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Lets the playing track run to its end (the host gives every track 3000 ms). */
	private void playToEnd() {
		// idleFor moves the main looper's clock past the 3000 ms the shadow decoder gives every
		// source, so the track's end fires; the extra 100 ms is margin, and settle then runs the
		// service's handling of that end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		Host.settle();
	}

	/** Plays the playlist's last track, "Remote Tone". */
	private void tapLastRow() {
		// With the four shipped tracks this is index 3, and the helper follows any change in the
		// playlist's length.
		tapRow(service.getPlaylist().size() - 1);
		assertPlaying("Remote Tone");
	}

	private void assertPlaying(String title) {
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(title, service.getCurrentItem().title);
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		launch(null);
		// Unlike tapRow, this goes through the laid-out row view's own click listener, so the
		// adapter's wiring is covered too; row 1 is on screen, so its holder exists.
		activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
		Host.settle();
		assertPlaying("Second Tone");
		assertEquals("Second Tone", status());
		assertTrue(visible(R.id.pause));
		assertTrue(!visible(R.id.play));
		// 3000 is Host.DURATION, the duration the shadow decoder reports for every data source.
		assertEquals(3000, service.getDuration());
	}

	@Test
	public void pausePlayAndStop() {
		launch(null);
		tapRow(0);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertTrue(visible(R.id.play));

		// Play resumes the paused track where it was instead of starting it again.
		service.seekTo(1500);
		click(R.id.play);
		assertPlaying("First Tone");
		// Checked with >= rather than == because the resumed track may already have moved past
		// 1500.
		assertTrue(service.getCurrentPosition() >= 1500);
		assertTrue(visible(R.id.pause));

		// Stop sits in the options menu, so a fake menu item is handed to onOptionsItemSelected
		// instead of clicking a view.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		Host.settle();
		assertEquals(AudioService.State.Stopped, service.getState());
		// Once stopped, the service reports position -1 rather than 0, and the title text is
		// cleared.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals("", status());
		assertTrue(visible(R.id.play));
	}

	@Test
	public void nextAndPreviousChangeTheTrack() {
		launch(null);
		tapRow(0);
		click(R.id.next);
		assertPlaying("Second Tone");
		assertEquals("Second Tone", status());
		click(R.id.prev);
		assertPlaying("First Tone");

		// Repeat off: nothing before the first track nor after the last, the track plays on.
		click(R.id.prev);
		assertPlaying("First Tone");
		tapLastRow();
		click(R.id.next);
		assertPlaying("Remote Tone");
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		launch(null);
		tapRow(0);
		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		// The listener is called with fromUser true, as a drag would; 2100 ms is 2.1 s, which the
		// time label shows in minutes and seconds as 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
		Host.settle();
		assertEquals(2100, service.getCurrentPosition());
		assertEquals(2100, seekBar.getProgress());
		assertEquals("0:02", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void aTrackEndAdvancesByTheRepeatMode() {
		launch(null);

		// Off: the next track plays; after the last one playback stops.
		tapRow(0);
		playToEnd();
		assertPlaying("Second Tone");
		assertEquals("Second Tone", status());
		// From the last track with repeat off there is no next track, so at its end the service
		// stops and the play button returns.
		tapLastRow();
		playToEnd();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertTrue(visible(R.id.play));

		// One track: the same track again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		tapRow(1);
		playToEnd();
		assertPlaying("Second Tone");

		// All tracks: after the last one the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		tapLastRow();
		playToEnd();
		assertPlaying("First Tone");

		// A playlist that does not advance stops at a track's end.
		service.getPlaylist().advanceMode = Playlist.AdvanceMode.MANUAL;
		// "First Tone" is playing from the step before; with MANUAL its end stops playback instead
		// of moving on.
		playToEnd();
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void anUnplayableTrackShowsTheError() {
		// Registered before launch, so the shadow player throws IOException when it is given this
		// exact data source and preparing the track fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException());
		launch(null);
		tapRow(2);
		assertEquals(AudioService.State.Stopped, service.getState());
		// The expected text is the formatted error string resource, with the track's title as its
		// argument.
		assertEquals(activity.getString(R.string.error_unable_to_play, "Live Stream"), status());
		assertTrue(visible(R.id.play));
	}

	@Test
	public void aPlayForAPlaylistNotHeldWaitsForItsLoad() {
		launch(null);
		Context app = activity.getApplicationContext();
		// The id is kept before the service drops its playlist, so the play intent can name a
		// playlist the service no longer holds.
		String id = service.getPlaylist().id;
		service.setPlaylist(null);
		// Wraps the manager's load intent for the saved file; the play intent carries it so the
		// service can have the playlist loaded before playing track 1.
		PendingIntent load = PendingIntent.getService(app, 1,
				Audio481221_PlaylistManager.newLoadIntent(app, "Audio481221_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.syneren.kalimosodo.extra.TRACK_INDEX", 1)
				.putExtra("com.syneren.kalimosodo.extra.PLAYLIST_ID", id)
				.putExtra("com.syneren.kalimosodo.extra.PLAYLIST_LOAD_INTENT", load));
		// Settle runs the play intent, then any load intent started through the manager and the
		// broadcasts that follow, until nothing is left.
		Host.settle();
		assertPlaying("Second Tone");
		assertEquals(id, service.getPlaylist().id);
	}

	@Test
	public void leavingBeforeTheServicesConnectUnbindsThem() {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Created, started and stopped with no settle in between, so no binding has connected
		// before onStop.
		activity = Robolectric.buildActivity(Audio481221.class, start).create().start().stop().get();
		// Both connection fields are read by reflection and must be among the unbound connections
		// Robolectric records for the application.
		assertTrue(shadowOf(app).getUnboundServiceConnections().containsAll(List.of(
				ReflectionHelpers.getField(activity, "playerConnection"), ReflectionHelpers.getField(activity, "cacheConnection"))));
	}

	@Test
	public void autoPlayTrackPlaysOnLaunchAndTheNotificationOpensTheScreen() {
		// The AutoPlayTrack extra with value 1 in the launch intent makes the screen start the
		// second track by itself.
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertPlaying("Second Tone");
		// The notification shown while playing is taken from the service's shadow; its content
		// intent must reopen the screen with fromNotification set.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio481221.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromNotification", false));
	}
}
