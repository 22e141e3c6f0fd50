package com.syneren.kalimosodo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies the track's audio
 * (an asset, or the cached download of a remote file) into the shared folder for that sound type,
 * adds the copy to the media store marked as that type, and sets it as the default sound. Reports
 * with the local broadcast RINGTONE_SET, or ERROR with a readable reason in MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Broadcast action sent when the sound was set.
	 */
	static final String RINGTONE_SET = "com.syneren.kalimosodo.SetRingtoneService.RINGTONE_SET";

	/**
	 * Broadcast action sent when the sound could not be set.
	 */
	static final String ERROR = "com.syneren.kalimosodo.SetRingtoneService.ERROR";

	/**
	 * Extra of ERROR: the readable reason.
	 */
	static final String MESSAGE = "com.syneren.kalimosodo.SetRingtoneService.MESSAGE";

	/**
	 * Creates the service.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.syneren.kalimosodo.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.syneren.kalimosodo.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.syneren.kalimosodo.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);

		int label;
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				label = R.string.ringtone;
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}

		/*
		 * Open the track's audio: the asset, or the downloaded copy of a remote file.
		 */
		InputStream in;
		try {
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			} else {
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
				String path = cacheMap != null && cacheMap.isCached(item.uri) ? cacheMap.getPath(item.uri) : null;
				if (path == null || !new File(path).exists()) {
					sendError(getString(R.string.unable_to_set_not_downloaded, getString(label), item.title));
					return;
				}
				in = new FileInputStream(path);
			}
		} catch (IOException e) {
			sendError(getString(R.string.unable_to_set_copy_failed, getString(label), item.title));
			return;
		}

		/*
		 * Copy it into the shared folder for the sound type.
		 */
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		long size = 0;
		try (InputStream input = in) {
			dir.mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = input.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					size += n;
				}
			}
		} catch (IOException e) {
			sendError(getString(R.string.unable_to_set_copy_failed, getString(label), item.title));
			return;
		}

		/*
		 * Add the copy to the media store (replacing an older entry for the same file) and make
		 * it the default sound.
		 */
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.SIZE, size);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null) {
			sendError(getString(R.string.unable_to_set_media_store, getString(label), item.title));
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

		Intent done = new Intent(RINGTONE_SET);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/**
	 * Broadcasts ERROR with the reason.
	 *
	 * @param message The readable reason.
	 */
	private void sendError(String message) {
		Intent error = new Intent(ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}
}
