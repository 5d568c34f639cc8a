package com.mivorio.dev28487.app291146;

/**
 * The player that all screens share. Only what the playlist managers call is here yet: they report
 * each list they load or expand on their worker thread, and the player keeps the latest of each so
 * that it can stay in step with a list it is playing.
 */
public class AudioService {
	public enum PlayerState { Playing, Paused, Stopped, Preparing }

	/** The last playlist a manager read back from its file. */
	static volatile Playlist loadedPlaylist;
	/** The playlist as it was before a manager's last expansion (the managers hand over that copy). */
	static volatile Playlist expandedPlaylist;

	public static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}
}
