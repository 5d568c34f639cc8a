/*
 * Lists the stages and outcomes of loading, expanding and saving a playlist; loading and expanding
 * each have cancelled and error outcomes, and saving has an error one.
 */
package com.mivorio.dev28487.app291146;

/**
 * What a RadioNNNNN_PlaylistManager last did with its screen's playlist. The manager stores the
 * name in its SharedPreferences and sends it with its broadcasts; the screens read it back with
 * valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	FRESH,
	STALE,
	NOT_FOUND,
	LOADING,
	CANCELLED_LOADING,
	ERROR_LOADING,
	EXPANDING,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	EXPANDED,
	SAVING,
	ERROR_SAVING,
	SAVED
}
