/*
 * Holds the public, mutable state of one cached URI, and callers read and write its fields
 * directly; empty() gives a NONE item with an empty file name instead of null.
 */
package com.mivorio.dev28487.app291146;

/**
 * The cache entry of one URI, as AudioCacheMap holds it. fileName is the name of the downloaded
 * file inside the cache directory (AudioCacheMap.getFilePath resolves it). pinned is the
 * "downloaded" flag that AudioCacheMap.setDownloaded sets. progress is the stored playback
 * position.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public boolean pinned;
	public int progress;

	/**
	 * A fresh untracked item, so callers never get null.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
