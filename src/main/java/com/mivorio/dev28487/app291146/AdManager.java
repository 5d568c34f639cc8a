/*
 * Offers static ad hooks that the screens call when they build or come back to a screen; both do
 * nothing, so the slot layout is left untouched.
 */
package com.mivorio.dev28487.app291146;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: no ad is loaded, so the ad slot stays
 * empty (and, being empty, takes no room).
 */
public final class AdManager {
	private AdManager() {}

	/** Would fill the screen's content-ad slot. */
	public static void loadContentAd(Activity activity, LinearLayout slot) {}

	/** Would refresh the ads when a screen comes back (onRestart). */
	public static void refreshAds() {}
}
