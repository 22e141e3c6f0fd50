package com.syneren.kalimosodo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from the theme of a context.
 */
public final class ThemeUtils {

	private ThemeUtils() {}

	/**
	 * Returns the resource id that a theme attribute points to.
	 *
	 * @param context The context whose theme is read.
	 * @param attr    The attribute.
	 * @return The resource id, or 0 when the attribute is unset or holds no resource.
	 */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * Returns a context whose theme is the context's theme with the given theme laid over it.
	 */
	public static Context wrapTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * Returns the theme's primary text colour (android:textColorPrimary), or black when unset.
	 */
	public static int getPrimaryTextColor(Context context) {
		return getTextColor(context, android.R.attr.textColorPrimary, 0xFF000000);
	}

	/**
	 * Returns the theme's secondary text colour (android:textColorSecondary), or the fallback
	 * when unset.
	 */
	public static int getSecondaryTextColor(Context context, int fallback) {
		return getTextColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * Returns the colour a theme attribute holds, or 0 when unset.
	 */
	public static int resolveColor(Context context, int attr) {
		return getTextColor(context, attr, 0);
	}

	/**
	 * Returns the default colour of a colour or colour-list attribute, or the fallback.
	 */
	private static int getTextColor(Context context, int attr, int fallback) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		try {
			ColorStateList colors = array.getColorStateList(0);
			return colors != null ? colors.getDefaultColor() : fallback;
		} finally {
			array.recycle();
		}
	}
}
