package com.syneren.kalimosodo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows one playlist with music controls. It binds AudioService only while visible (onStart to
 * onStop), follows it through local broadcasts, and leaves loading, expanding and saving the
 * playlist to Audio481221_PlaylistManager.
 */
public class Audio481221 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

	private static boolean enabledFlag = true;
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio481221_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {}


	/**
	 * The index of the activity in the activities array.
	 */
	int activityIndex = -1;

	/**
	 * The sound type waiting for a permission, -1 if none.
	 */
	private int pendingType = -1;

	/**
	 * The playlist position waiting for a permission, -1 if none.
	 */
	private int pendingIndex = -1;

	/**
	 * The request code when requesting WRITE_SETTINGS.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The type of player.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The color to use for the now playing text.
	 */
	private int primaryColor = -536870913;

	/**
	 * A secondary color to use.
	 */
	private int secondaryColor = -536870913;

	/**
	 * The toolbar swatch color for the music controls bar.
	 */
	private int toolbarSwatchColor;

	/**
	 * A toast used to display warning messages.
	 */
	private Toast toast = null;

	/**
	 * True if setting a track as ringtone is offered.
	 */
	private boolean ringtoneEnabled = true;

	/**
	 * True if setting a track as notification sound is offered.
	 */
	private boolean notificationEnabled = true;

	/**
	 * True if setting a track as alarm sound is offered.
	 */
	private boolean alarmEnabled = true;

	/**
	 * True if sharing a track is offered.
	 */
	private boolean shareEnabled = true;

	/**
	 * True if share is visible in the menu.
	 */
	private boolean shareVisible = true;

	/**
	 * True to show blinked status.
	 */
	private boolean blinkVisible = false;

	/**
	 * Allows code to run on the UI thread
	 */
	private final Handler handler = new Handler();

	/**
	 * The last known display rotation.
	 */
	private int lastRotation = -1;

	/**
	 * The track index to auto-play, -1 otherwise.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The recycler view.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The layout manager for the recycler view.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist.
	 */
	private Playlist playlist;

	/**
	 * The playback task.
	 */
	private PlaybackTask playbackTask;

	/**
	 * This is the AsyncTask used to update the download status of the audio
	 * items.
	 */
	private CacheSyncTask syncTask;

	/**
	 * The local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The audio service.
	 */
	private AudioService audioService;

	/**
	 * Whether audioService is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * True if a request to bind has been made.
	 */
	private boolean bindRequested = false;

	/**
	 * The seek bar.
	 */
	private SeekBar seekBar;

	/**
	 * The service connection object.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a LocalBinder holding a reference to the service. The
			// cast fails for any other binder.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			/*
			 * Update the play/pause buttons and the status/track title text.
			 */
			updatePlayerUi();

			/*
			 * Flash title if service is in pause state.
			 */
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startTitleBlink();
			}

			/*
			 * Set up the playlist.
			 */
			if (playlist != null && audioService != null) {

				/*
				 * Get the current service playlist.
				 */
				Playlist servicePlaylist = audioService.getPlaylist();

				// A null or empty service playlist means the service holds nothing, so it takes
				// this activity's playlist. A non-empty one is adopted only if it matches;
				// otherwise the service keeps playing its own list untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					/*
					 * If playlist matches the current service playlist,
					 * use the service playlist.
					 */
					if (playlist.matches(servicePlaylist)) {
						// After this the activity and the service share one Playlist instance, so
						// index and mode changes made by either side are seen by both.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setResumePending(false);

						/*
						 * Update the list adapter with the correct playlist.
						 */
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

				} else {
					/*
					 * Make the service playlist identical to playlist.
					 */
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				}

				/*
				 * Play the specified track.
				 */
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					/*
					 * Play the first track.
					 */
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			/*
			 * Update shuffle and repeat indicators.
			 */
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The cache service.
	 */
	private AudioCacheService cacheService;

	/**
	 * Whether cacheService is bound or its bind requested.
	 */
	private boolean cacheBound;

	/**
	 * The cache service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;

			/*
			 * Make sure the cache map is loaded from the shared cache file.
			 */
			// An already loaded map under another file name is saved and closed before switching,
			// so its in-memory entries are written out first. A map with no file name is loaded
			// with true instead.
			String cacheFileName = "audio_cache.dat";
			if (cacheFileName.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!cacheFileName.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.selectFile(cacheFileName, true);
						} else {
							AudioCacheService.putCacheMap(cacheService.currentFilename, cacheService.cacheMap);
							cacheService.saveFile(cacheService.currentFilename);
							cacheService.selectFile(cacheFileName, false);
						}
					}
				} else {
					cacheService.selectFile(cacheFileName, false);
				}
			}

			/*
			 * Merge this activity's audio cache map file with the shared one.
			 */
			String mergeFileName = "Audio481221_cache.dat";
			// The per-activity file is merged at most once (isNotFound), and never when it is
			// already the active cache file. The merge and deletion run in AudioCacheLoader.
			if (mergeFileName.length() > 0 && !AudioCacheService.isNotFound(cacheService, mergeFileName)
					&& !mergeFileName.equals(cacheService.currentFilename)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.syneren.kalimosodo.extra.FILENAME", mergeFileName);
				intent.putExtra("com.syneren.kalimosodo.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playbackTask = null;
		}
	};

	/**
	 * True to auto-play the first track in the playlist.
	 */
	private boolean autoPlayPending;

	/**
	 * True while the activity is retained across a configuration change.
	 */
	private boolean retainedInstance;

	/**
	 * The TitleBlinker.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		// Toggles the visibility of the current time text.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each run flips blinkVisible, so successive runs alternate between showing and
				// hiding the current time.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The audio receiver.
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// playback started elsewhere does not change this screen.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.syneren.kalimosodo.broadcast.STATE_CHANGED".equals(action)) {

				// Get the state
				String value = intent.getStringExtra("com.syneren.kalimosodo.extra.STATE");
				intent.getIntExtra("com.syneren.kalimosodo.extra.PLAYER_TYPE", 0);

				// Convert to enum
				AudioService.State state = AudioService.State.valueOf(value);

				/*
				 * Update the UI.
				 */
				switch (state) {
				/*
				 * Preparing state.
				 */
				case Preparing:
					if (audioService != null) {
						setStatusText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					/*
					 * Reset the seek bar.
					 */
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				/*
				 * Stopped state.
				 */
				case Stopped:
					// seekBar is nulled in onStop, so it is looked up again before being reset.
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// A stop clears the status text but leaves the "no track" message in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;

				/*
				 * Playing state.
				 */
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				/*
				 * Paused state.
				 */
				case Paused:
					updatePlayPauseButtons(false);

					/*
					 * Flash title if service is in pause state.
					 */
					startTitleBlink();
					break;

				default:
					break;
				}

				/*
				 * Update the recycler view (to update the playing indicator).
				 */
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}


			} else if ("com.syneren.kalimosodo.broadcast.POSITION_CHANGED".equals(action)) {

				/*
				 * Update the progress.
				 */
				if (seekBar != null) {

					int seekPosition = intent.getIntExtra("com.syneren.kalimosodo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String position = TimeFormatter.format(seekPosition);
					setCurrentTimeText(position);
				}

			} else if ("com.syneren.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.syneren.kalimosodo.extra.NOW_PLAYING_TEXT");
				// Null or empty text shows the "no track" message. While the service is stopped,
				// incoming text blanks the status instead, unless "no track" is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setStatusText(nowPlayingText);

			} else if ("com.syneren.kalimosodo.broadcast.TRACK_CHANGED".equals(action)) {

				/*
				 * Nothing to do for a track change.
				 */

			} else if ("com.syneren.kalimosodo.broadcast.ERROR".equals(action)) {

				// Update error message.
				String error = intent.getStringExtra("com.syneren.kalimosodo.extra.ERROR_MESSAGE");
				// A null error message leaves the current status unchanged.
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * The audio cache service receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The progress runnable.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {

			if (audioService != null) {

				/*
				 * Update the progress.
				 */
				if (seekBar != null) {
					String position;
					int seekPosition = audioService.getCurrentPosition();
					// -1 means the service has no position. The time text then shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						position = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(seekPosition);
						position = "0:00";
					}
					setCurrentTimeText(position);

					// The runnable reschedules itself every 1000 ms only while playing. After
					// pause or stop the loop ends until updatePlayerUi posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * The track info view. (A member variable in order to remember it across onPrepareDialog.)
	 */
	private View trackInfoView;

	/**
	 * Scroll position of track info view's description text.
	 */
	int trackInfoScrollY;

	/**
	 * Title to show in track info window.
	 */
	String trackInfoTitle;

	/**
	 * Album name to show in track info window.
	 */
	String trackInfoAlbum;

	/**
	 * Artist name to show in track info window.
	 */
	String trackInfoArtist;

	/**
	 * Year to show in track info window.
	 */
	String trackInfoYear;

	/**
	 * Shoutcast info to show in track info window.
	 */
	String trackInfoShoutcast;

	/**
	 * Description to show in track info window.
	 */
	String trackInfoDescription;

	/**
	 * The original status text.
	 */
	private String statusText;

	/**
	 * If true, track info dialog is shown.
	 */
	boolean showingTrackInfo;

	/**
	 * The audio item to show in the metadata retriever progress and track info windows.
	 */
	AudioItem pendingItem;

	/**
	 * Async task to get track info for an asset, download, or stream.
	 */
	MetadataTask pendingTask;

	/**
	 * Last bad HTML received while retrieving metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * If true, attempt to expand the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * True if the refresh animation should start once the action is ready.
	 */
	private boolean refreshAnimating;

	/**
	 * If true, need the menu refresh action.
	 */
	private boolean needRefreshAction;

	/**
	 * The menu item for the refresh action.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The TextView widget used to display the total track time.
	 */
	private TextView totalTimeView;

	/**
	 * The TextView widget used to display the current track time.
	 */
	private TextView currentTimeView;

	/**
	 * The TextView widget used to display the now playing text.
	 */
	private TextView trackTitleView;

	/**
	 * The play button.
	 */
	private ImageButton playButton;

	/**
	 * The pause button.
	 */
	private ImageButton pauseButton;

	/**
	 * The playlist manager receiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The set ringtone service receiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Async task to update the download status of the audio items.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * The activity.
		 */
		Audio481221 activity;

        @Override
		protected final Boolean doInBackground(Object... args) {

        	boolean modified = false;

        	/*
        	 * Nothing to do if the playlist is null or the cache service
        	 * is not available.
        	 */
    		if (activity.playlist != null && activity.cacheService != null) {

	        	/*
	        	 *  Determine if storage is available.
	        	 */
	        	boolean storageAvailable = false;
				String state = Environment.getExternalStorageState();
				// A read-only mount counts as available, because the task only checks whether
				// cached files exist.
				if (Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					storageAvailable = true;
				}

	        	boolean allowAudio = ConnectivityChecker.isDownloadAllowed();

	        	/*
	        	 * If the audio service is available, handle the current track
	        	 * differently.
	        	 */
	        	if (activity.audioService != null) {
	        		// When the service plays a different playlist, currentItem is
	        		// AudioItem.none(), so no row here is treated as the current track.
	        		boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
	        		AudioItem currentItem;
	        		if (isCurrentPlaylist) {
	        			currentItem = activity.audioService.getCurrentItem();
	        		} else {
	        			currentItem = AudioItem.none();
	        		}
	        		int count = activity.playlist.size();
	        		modified = false;
	        		for (int i = 0; i < count && !isCancelled(); i++) {
	        			AudioItem item = activity.playlist.getItem(i);
	        			if (item == null) {
	        				continue;
	        			}
	        			String uri = item.uri;

			      		/*
			      		 * Determine if the current track is being handled.
			      		 */
			      		boolean isCurrentItem = false;
			      		// URIs are compared after normalizeUri and ignoring case, so differently
			      		// written forms of one URI match.
			      		if (currentItem != null && item.uri != null && currentItem.uri != null) {
			    			isCurrentItem = AudioItem.normalizeUri(item.uri)
			    					.equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
			    		}

		      			/*
		      			 * If the track is in the cache map, check the file status
		      			 * and update the status if necessary.
		      			 */
		      			if (activity.cacheService.isCached(uri)) {
			      			CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

			      			// An available item whose file is gone, or whose storage is unmounted,
			      			// becomes unavailable. An unavailable DOWNLOADED item becomes
			      			// available if its file exists, or is reset to READY.
			      			if (cacheItem.available) {

			      				/*
			      				 * Mark the item unavailable if its file is gone.
			      				 */
			      				if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
			      					activity.cacheService.setAvailable(uri, false);
			      					modified = true;
			      				}

			      			/*
			      			 * If the file state is DOWNLOADED, then check its status
			      			 * and update if necessary.
			      			 */
			      			} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
			      				if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
			      					activity.cacheService.setAvailable(uri, true);
			      				} else {
			      					activity.cacheService.setStatus(uri, CacheItem.Status.READY);
			      				}
			      				modified = true;
			      			}

		      				CacheItem.Status itemState = cacheItem.status;

			      			/*
			      			 * If downloading is allowed and this item is queued,
			      			 * then queue the download.
			      			 */
			      			if (allowAudio && itemState == CacheItem.Status.QUEUED) {
			      				// Streams are never queued for download, even when their cache
			      				// state is QUEUED.
			      				if (item.isDownloadable() && !item.mediaType.isStream()) {
			      					activity.cacheService.download(item.uri);
			      				}

			      			/*
			      			 * Stop the item if it is not being played.
			      			 */
			      			} else if ((itemState == CacheItem.Status.PLAYING ||
			      					itemState == CacheItem.Status.STREAMING) &&
			      					(!isCurrentPlaylist || !isCurrentItem)) {
		      					activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
		      					modified = true;
			      			}
		      			}

						/*
						 * Check the current track.
						 */
		      			if (isCurrentPlaylist && isCurrentItem) {
			      			if (activity.audioService.isPlaying()) {
			      				/*
					      		 * Set the state to PLAYING or STREAMING depending on the item
					      		 * type if the current track is playing.
					      		 */
			      				if (activity.audioService.isStreaming()) {
			      					activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
			      				} else {
			      					activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
			      				}
			      				modified = true;
			      			} else if (activity.audioService.isPaused()) {
			      				/*
					      		 * Set the state to PAUSED.
					      		 */
								activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
								modified = true;
							}
	        			}
		      		}

	        	} else {

		      		int count = activity.playlist.size();
		      		modified = false;
		      		for (int i = 0; i < count && !isCancelled(); i++) {
		      			AudioItem audioItem = activity.playlist.getItem(i);
		      			if (audioItem == null) {
		      				continue;
		      			}
		      			String uri = audioItem.uri;

		      			/*
		      			 * If the track is in the cache map, check the file status
		      			 * and update the status if necessary.
		      			 */
		      			if (activity.cacheService.isCached(uri)) {
			      			CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

			      			if (cacheItem.available) {
			      				if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
			      					// A file that still exists needs no change, so modified stays
			      					// false for it.
			      					continue;
			      				}
			      				activity.cacheService.setAvailable(uri, false);

			      			} else {
			      				if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
			      					continue;
			      				}
			      				if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
			      					activity.cacheService.setAvailable(uri, true);
			      				} else {
			      					activity.cacheService.setStatus(uri, CacheItem.Status.READY);
			      				}
			      			}
			      			modified = true;
		      			}
		      		}
	        	}
    		}

        	return modified;
		}

		@Override
		protected final void onPostExecute(Boolean modified) {
			/*
	    	 * Update the adapter if necessary.
	    	 */
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * The receiver for the Audio481221_PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syneren.kalimosodo.Audio481221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// restart must be computed before playlist is replaced, because matches() compares
				// against the old playlist. It is true only when a service exists and either has
				// no playlist or is playing this activity's playlist, so a load never hijacks
				// playback of a different playlist.
				boolean restart = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					restart = false;
				}
				// The repeat and shuffle modes stored in preferences override whatever modes the
				// loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio481221_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter refresh, so the current track index
					// is settled when the list redraws.
					syncServicePlaylist(playlist);

					/*
					 * Update the adapter.
					 */
					refreshPlaylistAdapter();

					/*
					 * Update the shuffle and repeat indicators.
					 */
					updateIndicators();

					/*
					 * Save the loaded playlist.
					 */
					savePlaylist();

					/*
					 * Reset the playlist for the player.
					 */
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					/*
					 * Update the play/pause buttons and the status/track title text.
					 */
					updatePlayerUi();

					/*
					 * Flash title if service is in pause state.
					 */
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startTitleBlink();
					}
				}

			} else if ("com.syneren.kalimosodo.Audio481221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.syneren.kalimosodo.Audio481221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same restart rule as for PLAYLIST_LOADED. It is evaluated before playlist is
				// reassigned.
				boolean restart = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					restart = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio481221_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					/*
					 * Update the adapter.
					 */
					refreshPlaylistAdapter();

					/*
					 * Update the shuffle and repeat indicators.
					 */
					updateIndicators();

					/*
					 * Reset the playlist for the player.
					 */
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				/*
				 * Stop the refresh animation.
				 */
				stopRefreshAnimation();

			} else if ("com.syneren.kalimosodo.Audio481221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing
			} else if ("com.syneren.kalimosodo.Audio481221.PlaylistManager.broadcast.ERROR".equals(action)) {


				String value = intent.getStringExtra("com.syneren.kalimosodo.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);

					switch (status) {

					/*
					 * Error saving the playlist.
					 */
					case ERROR_SAVING:
						break;

					/*
					 * Error loading the playlist.
					 */
					case ERROR_LOADING:
						break;

					/*
					 * Error expanding the playlist.
					 */
					case ERROR_EXPANDING:

						/*
						 * Stop the refresh animation.
						 */
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The receiver for the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syneren.kalimosodo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing
			} else if ("com.syneren.kalimosodo.SetRingtoneService.ERROR".equals(action)) {
				// Nothing
			}
		}
	}

	/**
	 * The audio service receiver instance.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Handles onClick events.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {

				if (audioService != null) {

					// Every Play press hands this activity's playlist to the service, so the
					// service switches to this list. The index is the playlist's current one, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent =
							new Intent(audioService.getPlayAction(), null,
									this, audioService.getClass());
					intent.putExtra("com.syneren.kalimosodo.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.syneren.kalimosodo.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {

				// When the service plays this playlist, it changes the track. Otherwise only the
				// local selection moves and the list is redrawn; nothing starts playing.
				if (isPlayingPlaylist()) {

					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);

				} else {
					if (playlist != null) {

						/*
						 * Set to previous track.
						 */
						playlist.previous();

						/*
						 * Reflect the change on the adapter.
						 */
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {

				if (isPlayingPlaylist()) {

					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);

				} else {
					if (playlist != null) {

						/*
						 * Set to next track.
						 */
						playlist.next(Playlist.Trigger.MANUAL);

						/*
						 * Reflect the change on the adapter.
						 */
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the button toggles between
				// exactly two states.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Creates the activity when it is first run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio481221_activity_title);

		/*
		 * Inflate layout for music controls.
		 */
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout, so R.id.music_controls still
			// finds the controls in onToolbarSwatchReady.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		/*
		 * Set the onClick listeners.
		 */
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

    	/*
    	 * Set up the RecyclerView.
    	 */
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

    	/*
    	 * Find and save the index of the activity.
    	 */
		if (activityIndex == -1) {
			// This finds this class's entry in the array. An entry matches when the package name
			// plus "." plus the entry equals the class name; for example, "Audio481221" matches
			// "com.syneren.kalimosodo.Audio481221". It stays -1 if there is no entry.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int index = -1;
			int length = classNames.length;
			for (int i = 0; i < length; i++) {
				if (className.equals(packagePrefix + classNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
    	}

		/*
        * Restore state from the activity recreation bundle.
        */
		boolean trackInfoPending;
        // trackInfoPending becomes true if the info dialog was showing or a metadata fetch for
        // pendingItem was in progress.
        if (savedInstanceState != null) {

        	/*
        	 * Restore the information for the track info dialog.
        	 */
        	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = trackInfoPending;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
          	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		trackInfoPending = true;
        	}
          	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
           	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
           	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
           	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
           	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	/*
        	 * Set status text.
        	 */
         	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
	    		setStatusText(statusText);
	    	}

         	refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
        	trackInfoPending = false;
        }

        /*
    	 * Check for an auto-play track and activity launch from notification.
    	 */
    	Intent intent = getIntent();
    	if (intent != null) {
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
    	}

    	/*
    	 * Set up the playlist unless the playlist manager is currently running.
    	 */
    	autoPlayPending = false;
    	// While the playlist manager is running, its broadcasts deliver the playlist, so the
    	// activity neither loads nor builds one itself.
    	boolean usePlaylistManager = !Audio481221_PlaylistManager.isLoadingOrExpanding(this);

    	if (usePlaylistManager) {

    		/*
    		 * Determine if refresh is possible.
    		 */
    		playlistExpandable = Playlist.isExpandable(this);

	       	if (playlistExpandable) {

				/*
				 * Load the playlist.
				 */
				needRefreshAction = true;
    			// 24 * 60 * 60 * 1000 = 86,400,000 ms. It is 0 while restoring the track info
    			// dialog or fetch.
    			final long minPlaylistLoadAge = (!showingTrackInfo &&
    					!trackInfoPending) ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylistIfStale(minPlaylistLoadAge);

    		} else {

    			/*
    			 * Create the playlist from the static arrays.
    			 */
    			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This path must equal the one in expandPlaylist so both builders describe the
				// same playlist.
				builder.path = "Audio481221/playlist_912163_653135_481221";
				builder.source = Playlist.PlaylistBuilder.PlaylistBuilderState.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio481221_track_files),
						resources.getStringArray(R.array.Audio481221_track_titles),
						resources.getStringArray(R.array.Audio481221_track_descriptions),
						resources.getStringArray(R.array.Audio481221_track_types));
				builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();

    			/*
    			 * Load the RecyclerView.
    			 */
    			refreshPlaylistAdapter();
    		}

    	} else {

    		 /*
    		 * Determine if refresh is possible.
    		 */
    		if (savedInstanceState == null) {
    			// On recreation these flags come from the saved bundle instead, so they are
    			// recomputed only on a fresh start.
    			needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
    		}

    		/*
    		 * If the playlist manager is expanding, then start the refresh animation.
    		 */
    		if (Audio481221_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

    	/*
    	 * Change to use music volume rather than call volume.
    	 */
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	/*
		 * Load the ad.
		 */
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		/*
		 * Get the current orientation and save it.
		 */
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Applies toolbar swatch colors to the views.
	 * @param toolbarColor   The toolbar swatch color, or -1 to use the toolbar theme.
	 */
	private void applyToolbarColors(int toolbarColor) {

		// Color.WHITE is 0xFFFFFFFF, which is -1 as an int. So the "-1 means use the toolbar
		// theme" sentinel is the same value as white, and a pure white toolbar color is never
		// applied literally.
		if (toolbarColor == Color.WHITE) {
			/*
			 * Use the text color of the toolbar theme, if any.
			 */
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// With no toolbar theme attribute (0), primaryColor keeps its current value: the field
			// initializer on the first call, or the last applied color later.
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
			}

		} else {
			primaryColor = toolbarColor;
		}

		/*
		 * The secondary color defaults to the primary one.
		 */
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The secondary color falls back to primaryColor inside the theme lookup. Without a
			// toolbar theme it simply equals primaryColor.
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
		}

        /*
		 * Apply the colors to the music controls.
		 */
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView view = findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(primaryColor);
		}
		view = findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(primaryColor);
		}
		ImageView image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(primaryColor);
		}
	}

	/**
	 * Handles actions that should occur when the toolbar swatch color is known.
	 *
	 * @param toolbarSwatchColor   The toolbar swatch color.
	 * @param toolbarColor         The computed toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarColor) {

		/*
		 * Set the background of the music controls as well.
		 */
		if (toolbarSwatchColor != Color.WHITE) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		/*
		 * Apply the toolbar colors.
		 */
		applyToolbarColors(toolbarColor);
	}

	/**
	 * Gets the event name.
	 */
	private static String getEventName() {
		// This returns "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Handles actions that should occur when the activity becomes fully visible.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		/*
		 * Bind to the audio service if it isn't already bound.
		 */
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent audioIntent = new Intent("com.syneren.kalimosodo.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.syneren.kalimosodo.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service when needed. The binding lasts until
			// unbindService in onStop.
			bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		/*
		 * Create and register a new receiver for the audio service.
		 */
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.syneren.kalimosodo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.syneren.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.syneren.kalimosodo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.syneren.kalimosodo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.syneren.kalimosodo.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		/*
         * Create and register a new set ringtone service receiver.
         */
		if (ringtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.syneren.kalimosodo.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.syneren.kalimosodo.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	        }
		}

        /*
		 * Create and register the playlist manager receiver.
		 */
		if (playlistReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.syneren.kalimosodo.Audio481221.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.syneren.kalimosodo.Audio481221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.syneren.kalimosodo.Audio481221.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.syneren.kalimosodo.Audio481221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.syneren.kalimosodo.Audio481221.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, intentFilter);
	        }
		}

		/*
		 * Update the player UI.
		 */
		updatePlayerUi();
	}

	/**
	 * Handles actions that should occur when the activity becomes fully visible
	 * after having been stopped.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

    	/*
    	 * If the playlist is expandable, attempt to refresh the playlist.
    	 */
    	if (playlistExpandable) {

    		AdHelper.resume();

    		/*
    		 * Expand the playlist if the state is PlaylistStatus.EXPANDED.
    		 */
    		PlaylistStatus status = Audio481221_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();

    		/*
    		 * Load the playlist if the state is PlaylistStatus.SAVED.
    		 */
    		} else if (status == PlaylistStatus.SAVED) {
    			final long minPlaylistLoadAge = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(minPlaylistLoadAge);
    		}
    	}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles actions that should occur when leaving the activity.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		/*
		 * Save the position in the list and the player state.
		 */
		savePlaybackState();

		retainedInstance = false;
	}

	/**
	 * Reloads the ad after a delay.
	 */
	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	/**
	 * Handles actions that should occur when the activity is no longer visible.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		/*
		 * Save the last playlist.
		 */
		if (playlistExpandable) {
			if (!Audio481221_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

	   /*
	     * If the sync task is running, cancel it.
	     */
   		if (syncTask != null) {
   			// After cancel, AsyncTask skips onPostExecute and calls onCancelled instead, which
   			// does nothing here.
   			syncTask.cancel(true);
   			syncTask = null;
	    }

		/*
    	 * Unbind from the audio service.
    	 */
		if (serviceBound || bindRequested) {
    		// A bind still waiting for its connection is unbound too. Both flags are reset so the
    		// next onStart binds again.
    		unbindService(playerConnection);
    		serviceBound = false;
    		bindRequested = false;
    	}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		/*
		 * Unregister the audio service receiver.
		 */
    	if (audioReceiver != null) {
    		broadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
    	}

		/*
		 * Unregister the set ringtone service receiver.
		 */
        if (ringtoneReceiver != null) {
    		broadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
        }

        /*
		 * Unregister the playlist receiver.
		 */
        if (playlistReceiver != null) {
    		broadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
        }

		/*
		 * Reset cached views.
		 */
		trackTitleView = null;
		seekBar = null;

		/*
		 * Stop the refresh animation.
		 */
        stopRefreshAnimation();
	}

	/**
	 * Handles actions that should occur when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {

		/*
		 * Cancel the current async task.
		 */
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		/*
		 * Free up memory.
		 */
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Gets called when the activity is retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// The flag marks a recreation for a configuration change. onPause resets it.
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called when saving the activity's state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

    	/*
		 * Save the item whose track info is being retrieved.
		 */
		if (pendingItem != null) {
			// Saving pendingItem lets onCreate mark the info fetch as pending after recreation.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		/*
		 * Save the last bad html received.
		 */
		outState.putString("LastBad7Html", lastBadHtml);

		/*
		 * Save the track info dialog state.
		 */
       	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open. Without it, onCreate reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
      	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      	outState.putString("TrackInfoDescription", trackInfoDescription);

		/*
		 * Save the refresh state and the status text.
		 */
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Gets called to notify the activity to restore its state.
	 * onCreate(Bundle savedInstanceState) does the restoring.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Expand the playlist.
	 */
	private void expandPlaylist() {

    	Intent intent = new Intent("com.syneren.kalimosodo.Audio481221.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(), Audio481221_PlaylistManager.class);

		/*
		 * Hand the playlist settings to the playlist manager.
		 */
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The playlist settings go through the manager's static setter before the service starts.
		// Track data goes as resource ids in the intent extras.
		builder.path = "Audio481221/playlist_912163_653135_481221";
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio481221_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.syneren.kalimosodo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio481221_track_files);
		intent.putExtra("com.syneren.kalimosodo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio481221_track_titles);
		intent.putExtra("com.syneren.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio481221_track_descriptions);
		intent.putExtra("com.syneren.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio481221_track_types);

		intent.putExtra("com.syneren.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481221_playlist.json");
		intent.putExtra("com.syneren.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		/*
		 * Start the refresh animation.
		 */
		startRefreshAnimation();
	}

	/**
	 * Refresh the adapter when the playlist changes and handle pending auto-play.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();

		/*
		 * Scroll to the saved position.
		 */
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState. With no saved value the list scrolls to
			// row 0.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		/*
		 * If a track should be auto-played, auto-play it.
		 */
		if (playlist != null && audioService != null) {
			// Auto-play starts only if the service is stopped, or paused on a different playlist.
			// It never interrupts active playback. autoPlayTrack is consumed even when nothing is
			// played.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending request, nothing happens and autoPlayPending stays false.
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
			}
			// autoPlayPending is cleared only when a playlist and a service are both present;
			// otherwise the request waits for onServiceConnected.
			autoPlayPending = false;
		}
	}

	/**
	 * Plays the selected track.
	 *
	 * @param trackIndex The track index.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		// Negative positions are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrackAt(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Plays the track at the specified track index.
	 *
	 * @param trackIndex The track index.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The selection is stored even when no service is connected, so Play starts from it
			// later.
			playlist.setCurrentIndex(trackIndex);
		}

		/*
		 * Call the audio service to play the track.
		 */
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null && adapter.playlist != null) {
			// The item comes from the adapter's playlist, which may be the service's instance
			// after onServiceConnected adopted it.
			audioItem = adapter.playlist.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {

			/*
			 * Set the audio service playlist.
			 */
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumePending(false);

			Intent intent =
					new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
			intent.putExtra("com.syneren.kalimosodo.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			/*
			 * Clear cached track title text view in case user picked a different track.
			 */
			trackTitleView = null;

			/*
			 * Bind to the audio service.
			 */
			if (!serviceBound) {
				bindRequested = true;
				// When not bound, the play intent also serves to bind, so the UI follows the
				// service once it connects.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Get the audio preferences.
	 */
	private SharedPreferences getAudioPreferences() {
		// A fixed preferences name, not getPreferences, so the modes do not depend on this class's
		// name.
		String key = "com.syneren.kalimosodo.AudioActivity";
		return getSharedPreferences(key, MODE_PRIVATE);
	}

	/**
	 * Sets the repeat mode and saves it to persistent storage.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the UI thread before returning.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the shuffle mode and saves it to persistent storage.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Each switch to SHUFFLE generates a fresh order. Turning shuffle off only changes the
			// mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				/*
				 * Shuffle servicePlaylist the same way playlist was shuffled
				 * if the track counts allow it.
				 */
				boolean done = false;
				if (playlist != null) {

					/*
					 * Copy playlist order only if either servicePlaylist
					 * list size is zero or the two list sizes are equal.
					 */
					if (playlist != null && playlist.shuffleOrder != null &&
							(servicePlaylist.items == null ||
							servicePlaylist.items.size() == 0 ||
							playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder =
	    						new ArrayList<Integer>(playlist.shuffleOrder);
						done = true;
					}
				}

				/*
				 * Shuffle randomly if necessary.
				 */
				if (!done) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Gets the saved repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// The stored value must be a RepeatMode constant name. Nothing stored yields OFF.
			repeatMode =
					Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Gets the saved shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// The stored value must be a ShuffleMode constant name. Nothing stored yields
			// SEQUENTIAL.
			shuffleMode =
					Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the playback state.
	 */
	private void savePlaybackState() {

		/*
		 * Save the position in the list.
		 */
		if (layoutManager == null) {
			return;
		}
		// This is the first fully visible row. NO_POSITION (-1), for example on an empty list, is
		// stored as 0.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				/*
				 * List index.
				 */
				editor.putInt("listIndex", position);

				/*
				 * Playlist state.
				 */
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Creates the options menu.
	 *
	 * @param menu The menu.
	 * @return boolean True for the menu to be displayed, false otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		/*
		 * Show the share action or remove it.
		 */
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		/*
		 * Add or remove the refresh action and save the menu item reference.
		 */
		if (needRefreshAction) {
			// The refresh item is kept so the animation can be started after the menu exists. A
			// start deferred before the menu was built runs now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Called at runtime when the user accesses the menu.
	 * Set the menu items based on shuffle and repeat mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		/*
		 * Set the shuffle mode.
		 */
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				// The submenu marks "on" for every mode except SEQUENTIAL.
				int modeId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				}
				MenuItem item = submenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		/*
		 * Set the repeat mode.
		 */
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				int modeId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = submenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options menu select events.
	 *
	 * @param item The new menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {

			case R.id.refresh: {
				/*
				 * Save the position in the list.
				 */
				savePlaybackState();

				/*
				 * Expand the playlist.
				 */
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.shuffle_mode_off:
				/*
				 * Turn shuffle off.
				 */
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				/*
				 * Turn shuffle on.
				 */
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_single:
				/*
				 * Set repeat to one track.
				 */
				if (playlist != null) {
					// Without a playlist, result stays false and the item goes to the superclass.
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				/*
				 * Set repeat to all tracks.
				 */
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				/*
				 * Turn repeat off.
				 */
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.stop:
				/*
				 * Stop player.
				 */
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			case R.id.share: {
				/*
				 * Share what is playing.
				 */
				String nowPlayingText = "";
				if (audioService != null && audioService.isActive()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0) {
						if (!text.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, text);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					/*
					 * Use the current playlist item if not playing.
					 */
					nowPlayingText = getNowListeningText(playlist.getCurrentItem());
				}

				// With nothing else to share, the activity's own title from activityIndex is used.
				if (nowPlayingText.length() == 0) {
					nowPlayingText =
							getString(R.string.listening_to,
									ActivityNames.getTitle(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				result = true;
				break;
			}

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true if the audio service is playing this playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds the context menu for the playlist item at the given position.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
	    		menu.setHeaderTitle(item.title);
	    		// Context menu group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4
	    		// share, 6 track info). The item id carries the playlist position, which
	    		// onContextItemSelected decodes.
	    		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles actions to perform when the context menu items are selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position. -1 means no position and goes straight to the
		// superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {

				case 1:

					if (!ringtoneEnabled) {
						break;
					}

					/*
					 * Request permission to write settings if necessary.
					 */
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, position);
						break;
					}

					applyWithStoragePermission(1, position);
					break;

				case 2:

					if (!notificationEnabled) {
						break;
					}

					/*
					 * Request permission to write settings if necessary.
					 */
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, position);
						break;
					}

					applyWithStoragePermission(2, position);
					break;

				case 3:

					if (!alarmEnabled) {
						break;
					}

					/*
					 * Request permission to write settings if necessary.
					 */
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, position);
						break;
					}

					applyWithStoragePermission(3, position);
					break;

				case 4: {

					if (!shareEnabled) {
						break;
					}

					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlayingText = getNowListeningText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText =
										getString(R.string.listening_to,
												ActivityNames.getTitle(this, activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
					break;
				}

				case 6:

					/*
					 * View the track info.
					 */
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingItem = audioItem;
			     			// Dialog 3 is the progress dialog. Its onPrepareDialog starts the
			     			// metadata fetch for pendingItem, so pendingItem must be set first.
			     			showDialog(3);
			     		}
					}
					break;

				case 11:

					/*
					 * Download the item and play it afterwards.
					 */
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isStream()) {

			    			// Each PendingIntent gets a fresh request code, because intents
			    			// differing only in extras with the same request code would resolve to
			    			// one PendingIntent and overwrite each other's extras.
			    			int requestCode = IdGenerator.next();
			    			String title = audioItem.title;

							/*
							 * Create the PendingIntent to play the track after the download.
							 */
							Intent playIntent = new Intent("com.syneren.kalimosodo.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.syneren.kalimosodo.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.syneren.kalimosodo.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.syneren.kalimosodo.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.syneren.kalimosodo.extra.PLAYLIST_MANAGER_PREFIX",
									Audio481221_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.syneren.kalimosodo.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio481221_PlaylistManager.newLoadIntent(this,
									"Audio481221_playlist.json");
							playIntent.putExtra("com.syneren.kalimosodo.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pi != null) {
								// A bound cache service is called directly. Otherwise the same
								// download is requested by starting AudioCacheService with an
								// intent.
								if (cacheService != null) {
									cacheService.enqueueDownload(audioItem.uri, false, true, pi);
								} else {
									Intent downloadIntent =
											new Intent("com.syneren.kalimosodo.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.syneren.kalimosodo.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.syneren.kalimosodo.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.syneren.kalimosodo.extra.AUTOPLAY_INTENT", pi);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();

							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:

					/*
					 * Queue the item for download.
					 */
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()) {
				    		if (!audioItem.mediaType.isStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.syneren.kalimosodo.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.syneren.kalimosodo.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.syneren.kalimosodo.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
				    		}
						}
					}
					break;

				case 13:

					/*
					 * Cancel a queued or running download.
					 */
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
								CacheItem.Status state = cacheService.cacheMap.getItem(uri).status;
								// Only queued or running downloads are cancelled. Any other state
								// sends nothing.
								if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.syneren.kalimosodo.FileDownloader.action.CANCEL",
											null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.syneren.kalimosodo.extra.FROM_URI", uri);
									cancelIntent.putExtra("com.syneren.kalimosodo.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra("com.syneren.kalimosodo.extra.AUDIO_CACHE_FILENAME",
											cacheService.currentFilename);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;

				case 14:

					playTrackAt(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:

					playTrackAt(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					/*
					 * Pause the track at this position if it is the current one.
					 */
					if (audioService != null) {
						boolean isCurrentPlaylist = false;
						if (playlist != null) {
							isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						}
						// Pause and stop act only when the position is the current track of the
						// playlist the service is playing. Other rows are ignored.
						if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setResumePending(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17:
					/*
					 * Stop the track at this position if it is the current one.
					 */
					if (audioService != null) {
						boolean isCurrentPlaylist = false;
						if (playlist != null) {
							isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						}
						if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setResumePending(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				case 18:
					/*
					 * Rewind the track at this position.
					 */
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						boolean updateView = false;
						// The playing track is sought to 0 and its saved position reset. For any
						// other track only the saved cache position is reset, and only if the
						// cache service is bound.
						if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getItemUri(position), 0);
				      		}
							updateView = true;
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(position), 0);
							updateView = true;
						}
						if (updateView) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					/*
					 * Delete the file.
					 */
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.syneren.kalimosodo.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.syneren.kalimosodo.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Apply the specified action when it is permitted to write to
	 * external storage.
	 *
	 * @param type     The type of action to be performed (1 for ringtone,
	 *                 2 for notification sound, and 3 for alarm sound).
	 * @param position The position of the playlist item.
	 */
	private void applyWithStoragePermission(int type, int position) {
		// The action and the position are stored because the permission result arrives
		// asynchronously and must resume this exact request.
		pendingType = type;
		pendingIndex = position;

		/*
		 * Request WRITE_EXTERNAL_STORAGE permission if necessary.
		 */
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			/*
			 * Explain why the storage permission is needed.
			 */
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio481221.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;

									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});

				return;
			}

			/*
			 * Request the permission.
			 */
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		/*
		 * Permission is already granted.
		 */
		switch (type) {
			// Context-menu types 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE (1),
			// TYPE_NOTIFICATION (2) and TYPE_ALARM (4). Type 3 therefore becomes 4, and any other
			// type does nothing.
			case 1:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// The pending action is cleared once it has been applied, or ignored for an unknown type.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Show an "OK" "Cancel" dialog to request a permission from the user.
	 *
	 * @param message               The message to display.
	 * @param okListener            The listener associated with the buttons.
	 * @param cancelListener        The listener associated with the cancel action.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener);
		// The Cancel button reuses okListener. Its whichButton is not BUTTON_POSITIVE, so the
		// listener's default branch clears the pending action. Back or outside-touch goes to
		// cancelListener instead.
		builder.setNegativeButton(android.R.string.cancel, okListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Handles the result of a permission request.
	 *
	 * @param requestCode	The request code.
	 * @param permissions	The permissions; not used.
	 * @param grantResults	An array of permission results.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			/*
			 * Permission request for ringtone type.
			 */
			case 1:
				// An empty grantResults array, as happens when the request is interrupted, is
				// treated as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			/*
			 * Permission request for notification type.
			 */
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			/*
			 * Permission request for alarm type.
			 */
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
		// The pending action is cleared after every result, including denials and request codes
		// handled by the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Requests the WRITE_SETTINGS permission.
	 *
	 * @param type     The type of action to be performed (1 for ringtone,
	 *                 2 for notification sound, and 3 for alarm sound).
	 * @param position The position of the playlist item.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingIndex = position;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI must name this app's package, otherwise the
								// settings screen opens for a different app.
								intent.setData(Uri.parse("package:com.syneren.kalimosodo"));
								// The user's choice comes back through onActivityResult with
								// request code 50. No result data is used; canWriteSettings is
								// checked again there.
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Returns true if the app can write system settings.
	 */
	private boolean canWriteSettings() {
		// Below API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check exists
		// and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		/*
		 * Otherwise assume permission is granted.
		 */
		return true;

	}

	/**
	 * Sets the selected track as the notification, ringtone or alarm.
	 *
	 * @param position The position of the playlist item.
	 * @param type     The type (1 for ringtone, 2 for notification sound,
	 *                 and 4 for alarm sound).
	 */
	private void setTrackAsSound(int position, int type) {

		/*
		 * Return without starting the service if no external storage is available.
		 */
		boolean isSDPresent = false;
		String state = Environment.getExternalStorageState();
		// Only a writable mount is accepted here. MEDIA_MOUNTED_READ_ONLY is rejected, unlike in
		// CacheSyncTask, which only checks that files exist.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isSDPresent = true;
		}
		if (!isSDPresent) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {

				/*
				 * A live stream can't be used as a sound.
				 */
				if (audioItem.mediaType.isStream()) {
					String message = getString(R.string.unable_to_set_live_stream,
							getSoundTypeLabel(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				/*
				 * Ringtones can only be set on devices with phone capability.
				 */
				boolean isPhoneCapable = isPhoneCapable();
				// Ringtone is refused on devices with no phone radio. Notification and alarm
				// sounds are allowed everywhere.
				if (!isPhoneCapable && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				/*
				 * Set the sound.
				 */
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.syneren.kalimosodo.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.syneren.kalimosodo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.syneren.kalimosodo.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the label of the sound type 1 (RINGTONE), 2 (NOTIFICATION_SOUND),
	 * or 4 (ALARM_SOUND).
	 *
	 * @param type   The sound type; 1 for RINGTONE, 2 for NOTIFICATION_SOUND,
	 *               and 4 for ALARM_SOUND.
	 * @return The label.
	 */
	private String getSoundTypeLabel(int type) {

		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager constants are valid. Any other value throws
			// IllegalArgumentException, so callers must convert the menu types 1 to 3 first.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Shows the track info dialog.
	 *
	 * @param item The audio item.
	 * @param metadata The metadata.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The task and item are cleared before posting, so a cancel arriving later finds no task.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					/*
					 * Set the strings.
					 */
					removeDialog(3);
					// A null or empty metadata result shows only the item title, and the stream
					// section is hidden.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// The title and song title are joined by a blank line; for example,
							// "Radio" and "Song" give "Radio", an empty line, then "Song".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								getString(metadata.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields are set before showDialog(2) because onPrepareDialog(2) reads
					// them.
					showDialog(2);
					if (item.mediaType.isStream() && trackInfoShoutcast.length() == 0 && isNewBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Determines whether or not the URL differs from the last bad HTML.
	 *
	 * @param url The URL.
	 * @return true if it is new, false otherwise.
	 */
	private boolean isNewBadHtml(String url) {
		// This is false for a null URL or one equal to lastBadHtml.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Overrides activity's onCreateDialog to produce the appropriate dialog.
	 *
	 * @param id The dialog's ID.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
			/*
			 * Track info window.
			 */
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
				// reach its widgets.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				dialog = builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
                        .create();
				break;

			/*
			 * Waiting for track info.
			 */
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				/*
				 * When the dialog is cancelled, cancel the operation.
				 */
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling with no running task leaves the dialog and pendingItem as
						// they are.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			/*
			 * Handle all other cases.
			 */
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Prepare the dialogs.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

			case 2:
				/*
				 * Track info window.
				 */
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				/*
				 * Title.
				 */
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title shows the "track has no title" text.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				/*
				 * Artist.
				 */
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider and text are shown or hidden together, so an empty field leaves
				// no empty section behind.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				/*
				 * Album.
				 */
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				/*
				 * Year.
				 */
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				/*
				 * Shoutcast.
				 */
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				/*
				 * Description.
				 */
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						/*
						 * Scroll to the saved position.
						 */
						final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text has been laid out; before
							// layout the content has no height to scroll through.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				break;


			case 3:
				/*
				 * Track info task.
				 */
				final AudioItem item = pendingItem;
				// With no item the dialog is removed in a posted runnable, after showDialog has
				// finished.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
					break;
				}
	        	if (item.mediaType.isStream()) {

					/*
					 * Get track info for a stream; check for metadata.
					 */
					if (isNewBadHtml(item.uri)) {

						pendingItem = item;

						RemoteMetadataTask task = new RemoteMetadataTask(new MetadataTask.Callback() {
							@Override
							public final void onMetadata(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
			    		});
	 					pendingTask = task;
				    	task.execute(new String[] {item.uri});
				    	break;
					}

					/*
					 * Show the track info without metadata.
					 */
					showTrackInfo(item, StreamMetadata.empty());
		    		break;
	        	}

 				pendingItem = item;

    	    	MetadataTask.Callback callback = new MetadataTask.Callback() {
    	    		@Override
			    	public final void onMetadata(StreamMetadata metadata) {
    	    			showTrackInfo(item, metadata);
	        		}
    	    	};

    	    	/*
    	    	 * Read the metadata from an asset or from the item's URI.
    	    	 */
    	    	if (item.isAsset()) {

	    	    	AssetMetadataTask task = new AssetMetadataTask(callback);
	    	    	pendingTask = task;
		    		try {
		    			String uri = item.uri;
		    			// A recreated screen restores this dialog before its playlist has loaded.
		    			String folder = playlist != null ? playlist.folder : null;
		    			// The asset path is folder + "/" + uri, for example "music" and "a.mp3"
		    			// give "music/a.mp3". A null or empty folder uses the uri alone.
		    			String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
				    	break;
					} catch (IOException e) {
		        		e.printStackTrace();

		        		pendingTask = null;
		        		pendingItem = null;

		           		if (handler != null) {
		        			handler.post(new Runnable() {
		        				@Override
		        				public final void run() {
		        					showTrackInfo(item, StreamMetadata.empty());
		        				}
		        			});
		        		}
						break;
					}
    	    	}

       	    	// Non-stream, non-asset items have their metadata fetched from their URI.
       	    	MetadataFetchTask task = new MetadataFetchTask(callback);
		    	pendingTask = task;
		    	task.execute(new String[] {item.uri});
		    	break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		/*
		 * Request code for writing system settings permission.
		 */
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				// The action resumes only if one is still pending and settings are now writable.
				// It then goes on to the storage permission step.
				if (pendingType != -1 && pendingIndex != -1) {
					applyWithStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Determines whether or not the device is phone-capable.
	 *
	 * @return true if the device is phone capable; false otherwise
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE disables the
		// ringtone option.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Gets the now listening text for the audio item.
	 *
	 * @param audioItem   The audio item.
	 * @return            The text.
	 */
	private String getNowListeningText(AudioItem audioItem) {

		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null
						&& album.length() > 0);
				boolean hasArtist = (artist != null
						&& artist.length() > 0);
				boolean hasYear = (year != null
						&& year.length() > 0);
				// Details are joined inside brackets in album, artist, year order. For example,
				// title "Song", album "Live" and artist "Band" give "Song (Live, Band)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// For remote items the URI is appended after a space.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlayingText = title;
			} else {
				// With no title, the URI alone is used. With neither, the text is empty.
				String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		// The result is always wrapped in the "listening to" string, even when empty, so callers'
		// length checks see the wrapper.
		nowPlayingText =
				getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * Starts the refresh animation, or marks it to start once the menu item exists.
	 */
	private void startRefreshAnimation() {

		// Without a menu item, the flag asks onCreateOptionsMenu to start the animation later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Stops the refresh animation.
	 */
	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// The flag is cleared even without a menu item, which drops any deferred start.
		refreshAnimating = false;
	}

	/**
	 * Updates the seek bar, the time texts, the status text and the play/pause buttons.
	 */
	private void updatePlayerUi() {

		/*
		 * Update seek bar.
		 */
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service plays another playlist or is absent, the controls are reset to an
			// idle look showing "no track".
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setStatusText(getString(R.string.no_track));
				stopTitleBlink();

				/*
				 * Reflect the changes on the adapter.
				 */
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					// The seek bar range is the track duration, in the same units as
					// getCurrentPosition.
					seekBar.setMax(audioService.getDuration());
					// The status is overwritten only when the title view is not cached, no status
					// is set, or "no track" is shown. playTrackAt nulls trackTitleView to force a
					// refresh after a track change.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					String value = "";
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						value = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						value = "0:00";
					}
					setCurrentTimeText(value);
					position = audioService.getDuration();
					if (position != -1) {
						value = TimeFormatter.format(position);
					} else {
						value = "0:00";
					}
					setTotalTimeText(value);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onStartTrackingTouch(SeekBar arg0) {}

					@Override
					public final void onStopTrackingTouch(SeekBar arg0) {}

					/**
					 * Seeks when the user moves the seek bar.
					 */
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only user drags seek the player. Programmatic setProgress calls pass
						// fromUser false, so progress updates never cause a seek. When this
						// playlist isn't playing, only the time text follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							String position = TimeFormatter.format(progress);
							setCurrentTimeText(position);
						}
					}
			    });

				/*
				 * Update the play/pause buttons.
				 */
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param minAgeMillisecs The maximum age in milliseconds of the saved
	 *                        JSON playlist.
	 */
	private void loadPlaylistIfStale(long minAgeMillisecs) {

		Intent intent = new Intent("com.syneren.kalimosodo.Audio481221.PlaylistManager.action.LOAD", null,
				this, Audio481221_PlaylistManager.class);

		intent.putExtra("com.syneren.kalimosodo.PlaylistManager.extra.FILENAME",
				"Audio481221_playlist.json");
		// The value is either 86,400,000 or 0.
		intent.putExtra("com.syneren.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillisecs);

		startService(intent);
	}

	/**
	 * Save the last playlist.
	 */
	private void savePlaylist() {

		/*
		 * Save the current playlist in JSON format.
		 */
		Intent intent = new Intent("com.syneren.kalimosodo.Audio481221.PlaylistManager.action.SAVE", null,
				this, Audio481221_PlaylistManager.class);
		intent.putExtra("com.syneren.kalimosodo.PlaylistManager.extra.FILENAME",
				"Audio481221_playlist.json");
		// The playlist is handed over through the static setter before the SAVE service starts.
		Audio481221_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows a toast.
	 *
	 * @param message The message to show.
	 */
	private void showToast(String message) {

		if (message == null || message.length() <= 0) {
			return;
		}
		// One toast is reused, so quick successive messages replace its text instead of queuing.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Update pause and play button visibility.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		// The pause button shows only when playing and the service is on this playlist. In every
		// other case the play button shows.
		isPlaying = (isPlaying && isPlayingPlaylist());

		/*
		 * Update the play button.
		 */
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		/*
		 * Update the pause button.
		 */
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the shuffle indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {

        	switch (shuffleMode) {

        	case SEQUENTIAL:
        		shuffleIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
        		shuffleIndicator.setColorFilter(secondaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
        		break;

        	// SHUFFLE keeps the current drawable and only switches it to the primary color.
        	case SHUFFLE:
        		shuffleIndicator.setColorFilter(primaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
        		break;

        	default:
        		shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
        		shuffleIndicator.setColorFilter(secondaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
	}

	/**
	 * Updates the repeat indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {

        	switch (repeatMode) {

        	/*
        	 * Repeat is off, so use the secondary color.
        	 */
        	case OFF:
        		repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
        		break;

        	/*
        	 * One track, so use the repeat-one icon in the primary color.
        	 */
        	case ONE_TRACK:
        		repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
        		repeatIndicator.setColorFilter(primaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
        		break;

        	case ALL_TRACKS:
        		/*
        		 * All tracks, so use the repeat icon in the primary color.
        		 */
        		repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        		repeatIndicator.setColorFilter(primaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
        		break;

        	default:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
        		repeatIndicator.setColorFilter(secondaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
	}

	/**
	 * Sets the total time text.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the current time text.
	 */
	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Set the now playing text and update status text.
	 */
	private void setStatusText(String text) {

		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stops the title blink.
	 */
	private void stopTitleBlink() {

		/*
		 * Stop title blink if it is active.
		 */
		if (titleBlinker != null && currentTimeView != null) {

			// Removing the callback stops further toggles. The time view is forced visible so a
			// stop during the hidden phase does not leave it blank.
			titleBlinker.handler.removeCallbacks(titleBlinker.runnable);
			titleBlinker.running = false;

			/*
			 * Make sure the time is visible.
			 */
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the title blink unless it is already running.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null) {
			// The running flag prevents a second post, which would double the blink rate.
			if (!titleBlinker.running) {
				titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.interval);
				titleBlinker.running = true;
			}
		}
	}

	/**
	 * Updates the shuffle and repeat indicators.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Runs a CacheSyncTask over the playlist once both it and the cache service are there.
	 */
	private void syncCache() {
		if (cacheService != null && playlist != null) {
			syncTask = new CacheSyncTask();
			syncTask.activity = this;
			syncTask.execute();
		}
	}

	/**
	 * Returns true if the cached file with the given name exists.
	 */
	boolean cachedFileExists(String fileName) {
		// Returns false without a cache service or with a null or empty name. The path comes from
		// the cache service.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track
	 * selected when the service is playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getEquivalence();

				/*
				 * Compare the activity's playlist with the service playlist.
				 */
				boolean same = true;
				// The two playlists count as the same if they are one instance or if all ten
				// compared fields are equal. A null activity playlist is never the same.
				if (playlist != servicePlaylist) {
					if (playlist != null) {
						if (!ObjectUtils.areEqual(servicePlaylist.name, playlist.name)
								|| !ObjectUtils.areEqual(servicePlaylist.id, playlist.id)
								|| !ObjectUtils.areEqual(servicePlaylist.className, playlist.className)
								|| !ObjectUtils.areEqual(servicePlaylist.folder, playlist.folder)
								|| !ObjectUtils.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode)
								|| !ObjectUtils.areEqual(servicePlaylist.advanceMode, playlist.advanceMode)
								|| !ObjectUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
								|| !ObjectUtils.areEqual(servicePlaylist.sourcePath, playlist.sourcePath)
								|| !ObjectUtils.areEqual(servicePlaylist.items, playlist.items)
								|| !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}

				if (!same) {
					// Returns before touching the service when the instances differ and the
					// service's playlist does not match the new one. Another activity's playback
					// then keeps its own playlist, and setPlaylist below is skipped.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					/*
					 * Find the service's current track in the new playlist.
					 */
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
							!AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						trackIndex = -1;
						if (currentItem != null) {

							/*
							 * Try the exact current track.
							 */
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										trackIndex = i;
										break;
									}
								}
							}

							/*
							 * Try a track with the same URI.
							 */
							if (trackIndex == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											trackIndex = i;
											break;
										}
									}
								}
							}
						}
					}

					// When nothing matches, trackIndex is -1 and the new playlist keeps the
					// current index it already had.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				/*
				 * Set the playlist state to the player state.
				 */
				newPlaylist.playerState = audioService.getState();
			}

			/*
			 * Reset the audio service playlist.
			 */
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

}
