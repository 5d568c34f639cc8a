/*
 * Holds an immutable snapshot of a stream's listener counts, online flag, bitrate and song title;
 * empty() hands back one shared all-zero instance with an empty title.
 */
package com.mivorio.dev28487.app291146;

/**
 * A live stream's status as its server's SHOUTcast status page (7.html) gives it.
 */
public class LoadedTrack
{
	private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** The stream status: 1 while a source feeds the stream, 0 when it is down. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps. */
	public final int bitrate;
	private final String songTitle;

	/**
	 * Package-private, so every instance other than EMPTY comes from code in this package. It
	 * stores its arguments unchecked, so a null title stays null.
	 */
	LoadedTrack(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
			final int uniqueListeners, final int bitrate, final String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one "no stream data" value: the screens compare a result with it by reference.
	 */
	public static LoadedTrack empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
