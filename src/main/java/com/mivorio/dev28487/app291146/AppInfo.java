/*
 * Looks up the app's name in two steps: getDefaultId gives the label's string resource id, and
 * getName turns an id into its text.
 */
package com.mivorio.dev28487.app291146;

import android.content.Context;

/** The app's name, for the share text when a track gives none. */
public final class AppInfo {
	private AppInfo() {}

	/** The string resource of the app's name: the application's label in the manifest. */
	public static int getDefaultId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int id) {
		return context.getString(id);
	}
}
