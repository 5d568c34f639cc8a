/*
 * Records user events through one static call, writing each as an info line to the Android log.
 */
package com.mivorio.dev28487.app291146;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each event is only written to
 * the log (tag "Analytics").
 */
public final class Analytics {
	private Analytics() {}

	/** An event of a category (the screen type, "Radio"), an action and an optional label. */
	public static void logEvent(String category, String action, String label) {
		// A null label drops its part: ("Radio", "Play", null) gives "Radio / Play".
		Log.i("Analytics", category + " / " + action + (label != null ? " / " + label : ""));
	}
}
