package com.syneren.kalimosodo;

import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's metadata in the background and hand it to a callback on
 * the main thread. A cancelled task does not call back.
 *
 * @param <Params> The kind of source the task reads.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

	/**
	 * Receives the metadata of a finished task.
	 */
	public interface Callback {

		/**
		 * Called on the main thread with the metadata, or StreamMetadata.empty() when none could
		 * be read.
		 *
		 * @param metadata The metadata.
		 */
		void onMetadata(StreamMetadata metadata);
	}

	/**
	 * The callback.
	 */
	private final Callback callback;

	/**
	 * Creates the task.
	 *
	 * @param callback The callback.
	 */
	protected MetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (callback != null) {
			callback.onMetadata(metadata != null ? metadata : StreamMetadata.empty());
		}
	}
}
