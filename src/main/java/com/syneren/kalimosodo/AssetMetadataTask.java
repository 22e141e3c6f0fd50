package com.syneren.kalimosodo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the song title from an asset's own tags.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	/**
	 * Creates the task.
	 *
	 * @param callback The callback.
	 */
	public AssetMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return MetadataFetchTask.toMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		} catch (RuntimeException e) {
			return StreamMetadata.empty();
		} finally {
			MetadataFetchTask.release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// Nothing left to do with it.
			}
		}
	}
}
