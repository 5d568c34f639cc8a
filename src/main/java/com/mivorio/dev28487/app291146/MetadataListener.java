package com.mivorio.dev28487.app291146;

/**
 * Receives the tags that {@link Mp3InfoTask} or {@link AssetInfoTask} read, on the main thread.
 */
public interface MetadataListener
{
	/**
	 * @param metadata the file's tags (empty strings where it has none), or null when the file
	 *            could not be read
	 */
	void onMetadataLoaded(MediaMetadata metadata);
}
