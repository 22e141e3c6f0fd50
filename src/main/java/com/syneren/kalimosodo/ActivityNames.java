package com.syneren.kalimosodo;

import android.content.Context;

/**
 * Names the app's screens.
 */
public final class ActivityNames {

	private ActivityNames() {}

	/**
	 * Returns the title of the screen at the index of activity_000_classes: the string
	 * resource named after its class with "_activity_title" appended.
	 *
	 * @param context The context.
	 * @param index   The index in activity_000_classes.
	 * @return The title, or "" when the index is out of range or the screen has no title.
	 */
	public static String getTitle(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
				context.getPackageName());
		return id != 0 ? context.getString(id) : "";
	}
}
