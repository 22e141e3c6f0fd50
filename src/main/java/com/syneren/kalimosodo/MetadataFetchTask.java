package com.syneren.kalimosodo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the song title from the tags of a track at a URI.
 */
public class MetadataFetchTask extends MetadataTask<String> {

	/**
	 * Creates the task.
	 *
	 * @param callback The callback.
	 */
	public MetadataFetchTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return toMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		} catch (RuntimeException e) {
			return StreamMetadata.empty();
		} finally {
			release(retriever);
		}
	}

	/**
	 * Makes metadata of a song title read from tags; no title gives StreamMetadata.empty().
	 *
	 * @param title The title, or null.
	 */
	static StreamMetadata toMetadata(String title) {
		return title != null && title.length() > 0 ? new StreamMetadata(title) : StreamMetadata.empty();
	}

	/**
	 * Releases a retriever.
	 *
	 * @param retriever The retriever.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// Released as far as it can be.
		}
	}
}
