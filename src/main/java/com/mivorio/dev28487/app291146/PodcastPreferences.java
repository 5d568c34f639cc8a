/*
 * Reads playback settings from the app's default SharedPreferences, turning the stored string back
 * into a StreamMode by its constant name.
 */
package com.mivorio.dev28487.app291146;

import android.content.Context;
import android.preference.PreferenceManager;

/** The playback settings, kept in the default shared preferences. */
public final class PodcastPreferences {
	static final String STREAM_MODE = "stream_mode";

	private PodcastPreferences() {}

	/** The stream mode set under STREAM_MODE; STREAM when none is set. */
	public static StreamMode getStreamMode(Context context) {
		// valueOf throws IllegalArgumentException for a string that is not a StreamMode constant
		// name, so the value under this key must be written with name().
		return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(STREAM_MODE, StreamMode.STREAM.name()));
	}
}
