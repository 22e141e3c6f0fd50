package com.syneren.kalimosodo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view, makes the layout's Toolbar the action
 * bar, tells the screen the toolbar's colour once it is known and offers Up navigation to a parent
 * screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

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

		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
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
	 * Called to load the ad again after a delay; the ad service is a stand-in that shows none.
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
			String self = activity.getClass().getSimpleName();
			for (String name : activity.getResources().getStringArray(R.array.activity_000_classes)) {
				if (!name.equals(self)) {
					return true;
				}
			}
			return false;
		}
	}
}
