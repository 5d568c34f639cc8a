/*
 * Gives every radio screen the same lifecycle. onCreate asks the subclass for its layout and wires
 * the toolbar, showing Up only when the parent is reachable; onPostCreate reads the toolbar's
 * colours and passes them back; onStart logs a View event and posts one delayed ad load. The
 * subclass answers the abstract questions, while the base owns the handler and the ad runnable. Up
 * restarts the first parent and finishes this screen.
 */
package com.mivorio.dev28487.app291146;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the radio screens: it sets the subclass's content, puts up the toolbar with its title,
 * takes Up to the parent screen, logs the screen's analytics names and loads the ads once, a while
 * after the screen has started.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** The screen is drawn and running before the ad slot is filled. */
	static final long AD_LOAD_DELAY_MS = 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set on the first onStart and never cleared, so later restarts of the same instance do not
	 * post the ad load again.
	 */
	private boolean adLoadPosted;
	private final Runnable adLoader = new Runnable() {
		@Override
		public void run() { onDelayedAdLoad(); }
	};

	/** Tells whether a screen's parent (the first of its parent class names) can be opened. */
	public static class ParentChecker {
		/**
		 * The parent is reachable when the activity names one and the app declares it. flavor is the
		 * look the caller was written for; this app has one look, so it narrows nothing.
		 */
		public boolean isReachable(MivorioActivity activity, String flavor) {
			String[] parents = activity.getParentClassNamesArray();
			return parents != null && parents.length > 0
					&& new Intent().setClassName(activity, parents[0]).resolveActivity(activity.getPackageManager()) != null;
		}
	}

	/** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	/**
	 * Called once the subclass's onCreate has built its views, with the toolbar's background and
	 * title colours; -1 when there is no toolbar colour.
	 */
	protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

	protected abstract boolean isParentReachable();

	/** The class names of the parent screens; Up opens the first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	// The screens declare these two flags (all false); no screen here is a detail screen or paints
	// its own window colour, so the base has no branch that reads them.
	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// Also null when the layout has no view with id toolbar; then no action bar is set and Up
		// is never shown.
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;

		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// getSupportActionBar is non-null here because setSupportActionBar has just been given
			// a toolbar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the subclass's onCreate, so the views it inflates (the controls) exist.
		int bgColor = -1;
		int textColor = -1;
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;

		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// Only a plain colour background yields a colour; any other drawable leaves bgColor at
			// -1.
			if (background instanceof ColorDrawable) { bgColor = ((ColorDrawable) background).getColor(); }
			// The toolbar's own context carries its theme overlay, which holds the title colour.
			textColor = ThemeAttributes.getTitleColor(toolbar.getContext());
		}
		onToolbarSwatchReady(bgColor, textColor);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());

		if (!adLoadPosted) {
			adLoadPosted = true;
			handler.postDelayed(adLoader, AD_LOAD_DELAY_MS);
		}
	}

	@Override
	protected void onDestroy() {
		// If the screen closes within AD_LOAD_DELAY_MS of its first start, removing the pending
		// post keeps onDelayedAdLoad from running on a destroyed activity.
		handler.removeCallbacks(adLoader);
		super.onDestroy();
	}

	/**
	 * Called once, AD_LOAD_DELAY_MS after the screen first starts; the screens call it first and then
	 * fill their ad slot. The base holds no slot of its own.
	 */
	public void onDelayedAdLoad() {}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();

		// Without an action bar, as on screens whose toolbar is off, the activity's own title is
		// set instead.
		if (actionBar != null) { actionBar.setTitle(resId); }
		else { setTitle(resId); }
	}

	/** Ends the screens' onCreateOptionsMenu(Menu) once they have inflated their items; showMenu says whether the menu is shown. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		// Both the framework's answer and showMenu must be true, so passing false hides a menu the
		// subclass has already inflated.
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled only when a parent can be opened; otherwise the item falls through to the
		// framework.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP brings back the parent already below this screen instead of stacking a new one.
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// Finishing removes this screen, so Back from the parent does not return to it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
