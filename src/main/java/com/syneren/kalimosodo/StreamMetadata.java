package com.syneren.kalimosodo;

/**
 * Metadata of a track for the track info dialog: the song title and, for a live stream, the
 * statistics of its server.
 */
public class StreamMetadata {

	/**
	 * The one shared "nothing known" instance; callers compare with it by ==.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata("");

	/**
	 * Stream status: 1 on air, 0 off air.
	 */
	public int status;

	/**
	 * Listeners connected now.
	 */
	public int currentListeners;

	/**
	 * Distinct listeners connected now.
	 */
	public int uniqueListeners;

	/**
	 * The most listeners seen at once.
	 */
	public int peakListeners;

	/**
	 * The most listeners the server allows.
	 */
	public int maxListeners;

	/**
	 * Bitrate in kbit/s.
	 */
	public int bitrate;

	/**
	 * The song title.
	 */
	private final String songTitle;

	/**
	 * Creates metadata with the given song title.
	 *
	 * @param songTitle The song title; null is taken as "".
	 */
	StreamMetadata(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * Returns the shared empty metadata.
	 */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * Returns the song title, never null.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
