/*
 * Gives fixed answers to the cache settings, so every caller takes the caching and auto-download
 * paths; the private constructor keeps the class from being instantiated.
 */
package com.mivorio.dev28487.app291146;

/**
 * Download cache settings. Nothing in the app changes them, so they hold their defaults: caching
 * on, and queued downloads resumed when a screen refreshes its list.
 */
public final class CachePreferences {
	private CachePreferences() {
	}

	public static boolean isCachingEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
