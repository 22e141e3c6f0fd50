package com.syneren.kalimosodo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view, makes the layout's Toolbar the action
 * bar, tells the screen the toolbar's colour once it is known, offers Up navigation to a parent
 * screen and reloads the ad a while after the screen is resumed.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * The delay after onResume before the ad is loaded again, in milliseconds.
	 */
	private static final long AD_RELOAD_DELAY_MILLIS = 60 * 1000;

	/**
	 * Runs the delayed ad load on the main thread.
	 */
	private final Handler adHandler = new Handler();

	/**
	 * Calls onDelayedAdLoad.
	 */
	private final Runnable adRunnable = new Runnable() {
		@Override
		public final void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * The toolbar set as the action bar, or null.
	 */
	private Toolbar toolbar;

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * Returns true if Up navigation leads to a parent screen.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * Returns the class names (relative to the package) of the screens that may be the parent.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Returns the kind of the screen, as analytics would name it.
	 */
	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Returns the title of the screen, as analytics would name it.
	 */
	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Returns true if the status bar takes the theme's colorPrimaryDark.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Returns true if the screen shows the details of one item; Up then just closes it.
	 */
	protected abstract boolean isDetailActivity();

	/**
	 * Returns true if the layout's Toolbar (id toolbar) is the action bar.
	 */
	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}

		if (isToolbarEnabled()) {
			toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/**
	 * Tells the screen the toolbar's colour once its views exist (after the subclass's onCreate).
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			int swatchColor = background instanceof ColorDrawable ?
					((ColorDrawable)background).getColor() : ThemeUtils.resolveColor(this, R.attr.colorPrimary);
			// Color.WHITE asks the screen to use the text colours of the toolbar theme.
			onToolbarSwatchReady(swatchColor, Color.WHITE);
		}
	}

	/**
	 * Called once the toolbar's colour is known.
	 *
	 * @param toolbarSwatchColor The toolbar's background colour.
	 * @param toolbarColor       The colour for text and icons on that background, or Color.WHITE
	 *                           to use the text colours of the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarColor) {}

	/**
	 * Sets the title shown in the toolbar.
	 *
	 * @param resId The string resource of the title.
	 */
	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Finishes creating the options menu that the subclass inflated.
	 *
	 * @param inflater       The menu inflater used.
	 * @param menu           The menu.
	 * @param keepIconColors True to keep the icons as drawn; false tints them with the toolbar
	 *                       theme's text colour so they stay readable on the toolbar.
	 * @return True for the menu to be displayed.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
		if (!keepIconColors) {
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, theme));
				for (int i = 0; i < menu.size(); i++) {
					Drawable icon = menu.getItem(i).getIcon();
					if (icon != null) {
						icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
					}
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles Up: a detail screen closes; otherwise the first other screen named by
	 * getParentClassNamesArray is brought to the front.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			if (!isDetailActivity()) {
				String parent = ParentChecker.findParent(this, getParentClassNamesArray());
				if (parent != null) {
					Intent intent = new Intent();
					intent.setClassName(this, parent);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adHandler.postDelayed(adRunnable, AD_RELOAD_DELAY_MILLIS);
	}

	@Override
	protected void onPause() {
		adHandler.removeCallbacks(adRunnable);
		super.onPause();
	}

	/**
	 * Called a while after the screen is resumed, to load the ad again.
	 */
	public void onDelayedAdLoad() {}

	/**
	 * Tells whether a screen has a parent screen to go Up to.
	 */
	public static class ParentChecker {

		/**
		 * Returns true if a parent screen can be reached from the activity.
		 *
		 * @param activity        The activity.
		 * @param navigationStyle The app's navigation style (such as "material"); a parent is
		 *                        reached the same way in every style.
		 * @return true if activity_000_classes names another screen of the app.
		 */
		public boolean isReachable(Activity activity, String navigationStyle) {
			return findParent(activity, activity.getResources().getStringArray(R.array.activity_000_classes)) != null;
		}

		/**
		 * Returns the full class name of the first screen in the list that exists and is not
		 * the activity itself, or null.
		 */
		static String findParent(Activity activity, String[] classNames) {
			String packagePrefix = activity.getPackageName() + ".";
			for (String name : classNames) {
				String className = packagePrefix + name;
				if (className.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					Class.forName(className);
					return className;
				} catch (ClassNotFoundException e) {
					// Not a screen of this app.
				}
			}
			return null;
		}
	}
}
