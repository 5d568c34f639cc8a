/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome as an app-local broadcast. Each step writes a PlaylistStatus both to a field and to
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks work from
 * any ContextWrapper without the service instance. The static currentPlaylist is replaced after a
 * successful load or expand, and it is the playlist that EXPAND and SAVE work on, so one of those
 * must have set it first. Cancel requests are caught in onStartCommand on the calling thread,
 * which sets flags that the worker checks after its load or expand returns.
 */
package com.mivorio.dev28487.app291146;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio44315_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions are the shared prefix plus "broadcast." plus a name, such as the prefix
	 * followed by "broadcast.ERROR". getActionPrefix() only returns a literal, so it can be called
	 * here during static initialisation.
	 */
	private static final String BROADCAST_PREFIX = Radio44315_PlaylistManager.getActionPrefix()
        + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
        + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
        + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Actions use "action." where broadcasts use "broadcast.", so an action string can never equal
	 * a broadcast string.
	 */
	public static final String ACTION_PREFIX = getActionPrefix() + "action.";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String EXTRA_PREFIX = "com.mivorio.dev28487.app291146.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * 86400000 ms is 24 hours. It applies only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the staleness check, because loadPlaylist tests maxAgeMs >
	 * 0.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
        + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String SHARED_PREF_NAME = "com.mivorio.dev28487.app291146.Radio44315.PlaylistManager";
	private static final String SHARED_PREF_STATUS_KEY = "STATUS";
	/**
	 * Static, so it is shared by every instance of the service and by package code through the
	 * getter and setter.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the calling thread in onStartCommand and read on the worker thread, hence
	 * volatile. The shown code only ever sets it to true, and a new service instance starts with
	 * false.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so that onStartCommand and onDestroy can mark a running load or save as
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast
	 * report it, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio44315_PlaylistManager() {
		super("Radio44315_PlaylistManager"); // Used to name the worker thread, important only
		// for debugging.
	}
	
	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
	 * check, so a saved file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio44315_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio44315_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so an expand in progress reads
     * as busy to either check.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
    	|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
    	|| status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Get the current playlist status from Shared Preferences.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when the key is absent, for example before setStatus has ever run.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences
			= contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if(null != sharedPreferences && sharedPreferences.contains(SHARED_PREF_STATUS_KEY)) {
			// Parses the enum name that setStatus stores with status.name().
			result = PlaylistStatus.valueOf
				(sharedPreferences.getString(SHARED_PREF_STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
    /**
     * Load the {@link Playlist} from the specified file, returning it or {@code null} if a
     * problem occurs.
     * @param fileName The name of the file to load the playlist from.
     * @param maxAgeMs The playlist's maximum age in milliseconds before it is considered stale,
     * or zero for no maximum.
     * @return result The Playlist, or {@code null} if a problem occurs, the playlist is stale or
     * no playlist exists under the specified file name.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
    	Playlist result = null;

    	// A new loader for each load, stored in the field so that a cancel arriving on another
    	// thread can reach it.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if(null != playlistLoader) {
    		try {
    			// The time is taken before the file is read, so the playlist's age is measured
    			// from the start of the load.
    			long now = System.currentTimeMillis();
    			playlistLoader.load(this, fileName);
    			// A cancelled load returns null and leaves the status unchanged; a failed one is
    			// ERROR_LOADING. onHandleIntent decides what to broadcast.
    			if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    				// Not loaded, leave result as null.
    				if(playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    			} else {
    				// delta is the playlist's age. A negative delta, meaning a timestamp later
    				// than now, also counts as stale. Example: with maxAgeMs 86400000 and a
    				// timestamp 90000000 ms old, delta > maxAgeMs, so the result is STALE and null
    				// is returned.
    				long delta = now - playlistLoader.timestamp;
    				if(maxAgeMs > 0 && (delta < 0 || delta > maxAgeMs)) {
    					// Playlist is stale.
    					setStatus(PlaylistStatus.STALE);
    				} else {
                        // The status becomes FRESH, and AudioService is told of the playlist
                        // before the method returns it to onHandleIntent, which then broadcasts
                        // it.
                        result = playlistLoader.toPlaylist(this);
    				    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(result);
				    }
    			}
    		} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first
	    		// to get its own NOT_FOUND status.
	    		setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
	    		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return result;
    }

	/**
	 * Save the playlist to the specified file.
	 * @param playlist The playlist to save.
	 * @param fileName The name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name fails at once with ERROR_SAVING. A null name is
		// left out of the error broadcast.
		if(null == playlist || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is built from the playlist and stored in the field. onDestroy does not
			// cancel it while the status is SAVING, so a save that has started runs to the end.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(null != playlistLoader) {
				try {
					playlistLoader.save(this, fileName);
					// SAVED is written before the broadcast, so a receiver that calls isSaving
					// sees the save as finished.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is in place before any broadcast that
	 * follows the call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences
			= getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if(null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(null != editor) {
				editor.putString(SHARED_PREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status field, so callers set the error status before
	 * calling this. Null arguments are left out of the extras.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(null != fileName) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if(null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// All broadcasts go through this app-local manager. IntentService calls onCreate before
		// any onHandleIntent, so the manager exists before the first send.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any pending tasks.
		if(PlaylistStatus.SAVING != status && null != playlistLoader
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(null != playlistExpander && (playlistExpander.isPending()
			|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to the 24-hour DEFAULT_MAX_AGE when the intent has no max-age extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE);
				if(null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked only after loadPlaylist returns. The service's own
					// flag or a cancelled loader or expander, including one left from an earlier
					// request in this instance, counts, and CANCELLED_LOADING replaces whatever
					// status loadPlaylist set.
					if(cancelled
						|| null != playlistLoader && playlistLoader.isCancelled()
						|| null != playlistExpander && playlistExpander.isCancelled()) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(null != playlist) {
						// Loaded playlist ok.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						// Failed to load playlist.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current one plus four string-array resources
				// named by resource-id extras. Metadata is copied from the old playlist, and the
				// result replaces currentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist that expand() will operate on.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (null == oldPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = oldPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns the save off. A null name passes this test, and
					// savePlaylist then ends it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This is the only branch of EXPAND that returns early, so it skips both the
					// expander cancellation check and the success path.
					if (cancelled) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (null != resources) {
							// The expander is seeded with the old id and title. The lines below
							// copy annotation, creator, image, info and ownerClassName, so only
							// the tracks change.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.title);
							if (null != playlistExpander) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources
									.getStringArray(descriptionsId);
								String[] trackTypes = resources
									.getStringArray(trackTypesId);
								playlistExpander.annotation = oldPlaylist.annotation;
								playlistExpander.creator = oldPlaylist.creator;
								playlistExpander.image = oldPlaylist.image;
								playlistExpander.info = oldPlaylist.info;
								playlistExpander.ownerClassName = oldPlaylist.ownerClassName;
								newPlaylist = playlistExpander.expand(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander takes priority over a built result, so newPlaylist is
					// dropped and CANCELLED_EXPANDING is reported.
					if(null != playlistExpander && playlistExpander.isCancelled()) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != newPlaylist) {
							// Order of the success path: set status EXPANDED, notify AudioService,
							// replace currentPlaylist, broadcast, then optionally save. The save
							// moves the status on to SAVING, then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							// Expanded playlist ok.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action )) {
				// Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING
				// through savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist
					= Radio44315_PlaylistManager.getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled earlier in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the calling thread before the intent is queued, so a CANCEL reaches a
		// loader or expander while the worker is still busy with an earlier request.
		if (null != intent) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}

		// super queues the intent for onHandleIntent, including CANCEL, which does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
