/*
 * Loads, expands and saves a playlist on a background worker, one request at a time, and reports
 * each outcome by a local broadcast. The intent's action picks the job, and onHandleIntent runs
 * the jobs in queue order. onStartCommand sees a cancel request at once and flags the running
 * loader or expander. Every status change goes through setStatus, which also stores the status in
 * shared preferences, so the static isLoading, isSaving and isExpanding queries can read it from
 * other components. The last loaded or expanded playlist is kept in a static field shared across
 * the process.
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

public class Radio40624_PlaylistManager extends IntentService {

	/**
	 * The preferences file name is derived from this prefix by dropping its final dot.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev28487.app291146.Radio40624.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions and broadcasts, so receivers should use these
	 * public constants rather than rebuild the keys.
	 */
	private static final String PROJECT_PREFIX = "com.mivorio.dev28487.app291146.PlaylistManager.";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_STATUS = PROJECT_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = PROJECT_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PROJECT_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PROJECT_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PROJECT_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PROJECT_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PROJECT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PROJECT_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PROJECT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// Preference names
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);	// Trim trailing "."
	/**
	 * Key under which setStatus stores the enum name and getStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Max age used when a load request has no max-age extra: 86,400,000 ms.
	 */
	private static final long MILLISECS_1_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Static, so it outlives a single intent; it is set after a successful load or expand, and
	 * save and expand read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status; broadcasts read it for EXTRA_STATUS, while the static
	 * queries read the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request in onStartCommand; onHandleIntent checks it after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast here goes through it, so only receivers in this app
     * process get them.
     */
    private LocalBroadcastManager broadcastManager;

	public Radio40624_PlaylistManager() {
		super("Radio40624_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist skip the age check, so a stored playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio40624_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the read succeeded, was not cancelled and is fresh enough,
	 * and otherwise returns null with the status telling why. Example: with maxAgeMS 86,400,000
	 * and a timestamp two days old, ageMS is 172,800,000, so the status is STALE and null is
	 * returned. A future timestamp gives a negative ageMS and is also STALE, unless maxAgeMS is 0
	 * or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist playlist = null;
		// Kept in the field so that a cancel arriving in onStartCommand can reach this loader
		// while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays LOADING and null is returned; the caller checks
				// loader.isCancelled() itself. A failed read is ERROR_LOADING.
				boolean cancelled = loader.isCancelled();
				boolean failed = loader.hasFailed();
				if (failed) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!cancelled && !failed) {
					long ageMS = now - loader.timestamp;
					if (maxAgeMS <= 0 || ageMS >= 0 && ageMS <= maxAgeMS) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file has its own status, apart from read errors, so the not-loaded
				// broadcast can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a loader built from it. On success the status is SAVED and the
	 * filename is broadcast. A null playlist, a null or empty filename, or an IOException ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy then sees this saving loader; the SAVING
			// status keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the stored value in step; commit writes synchronously, so getStatus sees
	 * the new status as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers learn which error happened; filename and playlist id
	 * are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Reads the stored status, so any component can call it without a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING; 
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(final ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
		// end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
	 * with valueOf.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only load work is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread for one intent at a time; each branch first sets a start status so
	 * the static queries see the work as it begins.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent passes 0, which means no
				// limit.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_1_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// A cancel wins over any result, so even a loaded playlist is not broadcast
					// once a cancel flag is seen.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// get the new list.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell why loading failed.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands the current playlist with tracks from four string-array resources named
				// by the intent, and may save the result.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Kept because playlist is later reassigned to the built result, and the error
					// broadcasts must name the list that was asked for.
					final String originalPlaylistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A save after expanding is possible only when the filename is not empty.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					String[] files, titles, descriptions, trackTypes;
					if (cancelled) {
						// Cancelled explicitly
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Starts from the current playlist's id and title, and the lines below
							// copy its other descriptive fields so the built list keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								// the owner screen goes with the list, for the player's notification
								expander.ownerClassName = playlist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// The expander can be cancelled from onStartCommand during expand. The
					// original id is reported because playlist may now hold the built one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expanded list before the broadcast and before
						// any save.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        currentPlaylist = playlist;
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save's own status and broadcast come after the expanded ones.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist was last loaded or expanded; savePlaylist reports an
				// error if there is none.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the job it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// stopSelf leads to onDestroy, which also cancels any loader or expander still
            	// pending or running.
            	stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }
}
