package com.syneren.kalimosodo;

import android.content.Context;

/**
 * The audio settings kept in the app's preferences.
 */
public final class PodcastPreferences {

	/**
	 * The preferences file.
	 */
	private static final String PREFERENCES = "com.syneren.kalimosodo.PodcastPreferences";

	/**
	 * The key of the player type.
	 */
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {}

	/**
	 * Returns the stored player type, PlayerType.STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
