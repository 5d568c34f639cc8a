/*
 * Background service that loads a playlist file, expands the current playlist from string-array
 * resources and saves it back, handling one intent at a time on the IntentService worker thread.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE, and each step records a PlaylistStatus through
 * setStatus. setStatus also persists the status to private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it without a service instance. Results go
 * out as local broadcasts carrying a filename, playlist id or status name. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first; CANCEL is acted on in onStartCommand instead.
 */
package com.mivorio.dev28487.app291146;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev28487.app291146.Playlist.PlaylistExpander;
import com.mivorio.dev28487.app291146.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio73046_PlaylistManager extends IntentService {

	/**
	 * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name() string.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_PREFIX = "com.mivorio.dev28487.app291146.";
	private static final String ACTION_BASENAME = "Radio73046.PlaylistManager";
	private static final String ACTION_BASE = ACTION_PREFIX + ACTION_BASENAME + ".";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BROADCAST_BASE = ACTION_PREFIX + ACTION_BASENAME + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String SHARED_PREFS_BASE = ACTION_PREFIX + ACTION_BASENAME;
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel work.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static so it outlives one service instance, since an IntentService stops itself once its
	 * queue empties; EXPAND and SAVE rely on the playlist left by an earlier LOAD.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate; every broadcast goes only to receivers in this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	public Radio73046_PlaylistManager() {
        super("Radio73046_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets one day instead, from the default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio73046_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on failure, cancellation, staleness or I/O error. Status stays LOADING when the
	 * loader only reports cancellation; a failed loader is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long now;
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// The time is taken before loading, so a slow load does not add to the measured age.
			now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms before
			// now, the age exceeds the limit and the result is STALE; a timestamp later than now
			// gives a negative age, also STALE. A maxAgeMillis of 0 skips both checks.
			long ageMillis = now - loader.timestamp;
			if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// Reached only on a fresh load, after the status is already FRESH.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file is NOT_FOUND rather than ERROR_LOADING, and playlist stays null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING plus an error broadcast; only a successful save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first, then the name is written with commit(), which is synchronous, so
	 * a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_BASE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends whatever status was set last, so each caller sets its failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Gives UNKNOWN when nothing has been stored; the stored name always comes from status.name()
	 * in setStatus, so valueOf maps it back to the same constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_BASE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREFS_KEY_STATUS)) {
			String statusName = preferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving; an expand with
	 * saveAfterExpanding set does end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);	
	}
    
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save under way is not flagged as cancelled;
		// only pending or running work is cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is set before the filename is checked, so observers see LOADING even when
			// the request fails at once.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: if a CANCEL came in during the load, the
					// outcome is CANCELLED_LOADING even when loadPlaylist returned a playlist. The
					// cancelled flag stays set for the rest of this instance, so any later LOAD
					// queued on it also ends here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published only on success; a failed, stale or missing load leaves the
						// previous playlist in place.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// Expansion works from the static playlist; with none, it fails at once with
				// ERROR_EXPANDING and no id in the broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String id = playlist.id;

					// Parse parameters
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one leaves the flag as given, and
					// savePlaylist then reports ERROR_SAVING after the expand has succeeded.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Now actually expand
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {

						// Get the strings used for expanding from app resources
						Resources resources = getResources();
						if (resources != null) {
							// The expander is given the source playlist's id and title here and
							// its location, owner class name, image and annotation below, before
							// expand is called.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.location = playlist.location;
								expander.ownerClassName = playlist.ownerClassName;
								expander.image = playlist.image;
								expander.annotation = playlist.annotation;
								// Do the expansion ...
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before newPlaylist, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source one for later EXPAND and SAVE
						// intents.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
						
						// The EXPANDED broadcast is already sent; a failing save afterwards moves
						// the status to ERROR_SAVING and sends a separate error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the work it cancels; the intent still goes to super, and onHandleIntent
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander  != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels a loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
