package com.syneren.kalimosodo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a started and bound service that owns one MediaPlayer and the playlist it plays.
 * Screens bind it to read its state and send it the intent actions below; it reports every change
 * as a local broadcast (category DEFAULT). While a track plays it runs in the foreground with a
 * notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The player states. They travel as name() in the STATE extra of STATE_CHANGED.
	 */
	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.syneren.kalimosodo.audio.action.";
	private static final String BROADCAST_PREFIX = "com.syneren.kalimosodo.broadcast.";
	private static final String EXTRA_PREFIX = "com.syneren.kalimosodo.extra.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running instance, which onPlaylistLoaded hands its playlist to. Written on the main
	 * thread and read on the playlist manager's worker thread.
	 */
	private static volatile AudioService instance;

	/**
	 * The handler of the main thread.
	 */
	private Handler handler;

	/**
	 * The local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The player of the current track, or null when none is loaded.
	 */
	private MediaPlayer player;

	/**
	 * The player state.
	 */
	private State state = State.Stopped;

	/**
	 * The playlist played.
	 */
	private Playlist playlist;

	/**
	 * The track loaded into the player, or null when none is.
	 */
	private AudioItem currentItem;

	/**
	 * The player type of the last PLAY intent, sent back in STATE_CHANGED.
	 */
	private int playerType;

	/**
	 * The id of the playlist a PLAY waits for while it is loaded, or null.
	 */
	private String pendingPlaylistId;

	/**
	 * The track the waiting PLAY plays once its playlist is loaded.
	 */
	private int pendingTrackIndex;

	/**
	 * The retry count. Screens reset it to 0 when they hand over a playlist or a play request.
	 */
	public int retryCount;

	/**
	 * Whether a resume is pending. Screens clear it when they hand over a play request.
	 */
	private boolean resumePending;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Returns a binder holding this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * Handles the PLAY, PAUSE, STOP, PREV and NEXT actions.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The track belongs to a playlist not held here: it waits until the load intent
				// has brought that playlist to onPlaylistLoaded.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
					}
				}
			} else {
				play(trackIndex);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
				stopForeground(false);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays a track of the playlist; -1 means the first. The paused track resumes where it was.
	 */
	private void play(int trackIndex) {
		if (playlist == null) {
			return;
		}
		if (trackIndex == -1) {
			trackIndex = 0;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (state == State.Paused && AudioItem.same(currentItem, playlist.getItem(trackIndex))) {
			playlist.setCurrentIndex(trackIndex);
			player.start();
			setState(State.Playing);
			startForeground(NOTIFICATION_ID, buildNotification());
			return;
		}
		playlist.setCurrentIndex(trackIndex);
		playCurrent();
	}

	/**
	 * Loads the playlist's current track into a new player and prepares it; onPrepared starts it.
	 */
	private void playCurrent() {
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			stop();
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
		} catch (IOException e) {
			fail();
			return;
		}
		setState(State.Preparing);
		broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
		player.prepareAsync();
	}

	/**
	 * Starts the prepared track.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(State.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	/**
	 * At a track's end plays the next one by the playlist's modes, or stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
				&& playlist.next(Playlist.Trigger.AUTOMATIC)) {
			playCurrent();
		} else {
			stop();
		}
	}

	/**
	 * A track that can't be played stops the player with an ERROR broadcast.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/**
	 * Stops and sends the ERROR broadcast for the current track. The error goes after the Stopped
	 * state, so the screen keeps showing it.
	 */
	private void fail() {
		String message = getString(R.string.error_unable_to_play, getNowPlayingText());
		stop();
		broadcastManager.sendBroadcast(newBroadcast("ERROR")
				.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	/**
	 * Releases the player and leaves the foreground.
	 */
	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(State.Stopped);
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Releases the player, if any.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Sets the state, keeps it in the playlist and sends STATE_CHANGED.
	 */
	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcastManager.sendBroadcast(newBroadcast("STATE_CHANGED")
				.putExtra(EXTRA_PREFIX + "STATE", newState.name())
				.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
	}

	/**
	 * Creates a broadcast intent of the given name with the DEFAULT category.
	 */
	private Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Builds the notification shown while playing. Its tap opens the playlist's screen.
	 */
	private Notification buildNotification() {
		Intent intent = new Intent().setClassName(this, playlist.className);
		intent.putExtra("fromNotification", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
	}

	/**
	 * Called on the playlist manager's worker thread with a playlist it has just read. A PLAY
	 * waiting for that playlist then plays its track on the main thread.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public final void run() {
					if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.playlist = loaded;
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Called on the playlist manager's worker thread with a playlist as it was before expanding.
	 * Nothing is needed here: the screen hands the expanded playlist to the service itself
	 * (setPlaylist) once the manager reports it.
	 */
	static void onPlaylistExpanded(Playlist original) {
	}

	/**
	 * Returns the player state.
	 */
	public State getState() {
		return state;
	}

	/**
	 * Returns the playlist played, or null.
	 */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Sets the playlist to play.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Sets whether a resume is pending.
	 */
	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	/**
	 * Returns the current track's title (its uri when it has none), or "" with no track.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * Returns the position in the prepared track in ms, or -1 when there is none.
	 */
	public int getCurrentPosition() {
		return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
	}

	/**
	 * Returns the duration of the prepared track in ms, or -1 when there is none.
	 */
	public int getDuration() {
		return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
	}

	/**
	 * Returns true while a track plays.
	 */
	public boolean isPlaying() {
		return state == State.Playing;
	}

	/**
	 * Returns true while a track is paused.
	 */
	public boolean isPaused() {
		return state == State.Paused;
	}

	/**
	 * Returns true while stopped.
	 */
	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * Returns true while a track is preparing, playing or paused.
	 */
	public boolean isActive() {
		return state != State.Stopped;
	}

	/**
	 * Returns true when the current track is a live stream.
	 */
	public boolean isStreaming() {
		return currentItem != null && currentItem.mediaType.isStream();
	}

	/**
	 * Returns the track loaded into the player, or null.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Seeks the prepared track and sends POSITION_CHANGED.
	 */
	public void seekTo(int position) {
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(position);
			broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED")
					.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		}
	}

	/**
	 * Sets the playlist's repeat mode.
	 */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Returns the playlist's repeat mode, OFF without a playlist.
	 */
	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Returns the playlist's shuffle mode, SEQUENTIAL without a playlist.
	 */
	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Returns the action that plays a track.
	 */
	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	/**
	 * Returns the action that pauses.
	 */
	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	/**
	 * Returns the action that stops.
	 */
	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	/**
	 * Returns the action that plays the previous track.
	 */
	public String getPrevAction() {
		return ACTION_PREFIX + "PREV";
	}

	/**
	 * Returns the action that plays the next track.
	 */
	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}
}
