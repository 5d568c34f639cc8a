/*
 * Turns a millisecond playback position into clock text, truncating to whole seconds.
 */
package com.mivorio.dev28487.app291146;

import java.util.Locale;

/** Playback positions as text. */
public final class TimeFormatter {
	private TimeFormatter() {}

	/** A position in milliseconds as m:ss, or h:mm:ss from one hour on ("0:00" at the start). */
	public static String format(int millis) {
		// Integer division truncates, so 3725999 ms gives 3725 s, then 1 h and 62 % 60 = 2 min,
		// printed as "1:02:05".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;

		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
