package com.syneren.kalimosodo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad. The ad area is
 * hidden so it takes no room on the screen.
 */
public final class AdHelper {

	private AdHelper() {}

	/**
	 * Would load an ad into the layout; here it leaves the layout empty and hidden.
	 *
	 * @param activity The screen.
	 * @param layout   The ad area, or null.
	 */
	public static void loadAd(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Would resume the ad service; with no ads there is nothing to resume.
	 */
	public static void resume() {}
}
