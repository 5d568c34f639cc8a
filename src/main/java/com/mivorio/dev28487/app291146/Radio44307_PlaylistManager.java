/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is recorded twice: in the volatile
 * status field for this instance, and in private SharedPreferences, which the static isLoading,
 * isSaving and isExpanding queries read from other components. A loaded or expanded playlist is
 * kept in the static loadedPlaylist, and EXPAND and SAVE work on that, so a LOAD or a
 * setLoadedPlaylist call must come first. CANCEL is acted on in onStartCommand on the main thread,
 * which can be while a job is still running.
 */
package com.mivorio.dev28487.app291146;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev28487.app291146.Playlist.PlaylistExpander;
import com.mivorio.dev28487.app291146.Playlist.PlaylistLoader;
import com.mivorio.dev28487.app291146.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio44307_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance; broadcastError and the NOT_LOADED broadcast send it so
	 * receivers learn why a job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing clears it, so later LOAD and EXPAND jobs handled by this instance are reported as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The current job's loader and expander are kept in fields so onStartCommand and onDestroy can
	 * cancel them from another thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it stays set after this instance is destroyed, for as long as the process lives;
	 * EXPAND and SAVE operate on it.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String packageName = "com.mivorio.dev28487.app291146";

	private static final String PREFS_NAME = packageName + ".Radio44307.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EMPTY_STRING = "";

	private static final String ACTION_LOAD = packageName + ".Radio44307.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = packageName + ".Radio44307.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = packageName + ".Radio44307.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = packageName + ".Radio44307.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_SAVED_ACTION = packageName + ".Radio44307.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_ACTION = packageName + ".Radio44307.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED_ACTION = packageName + ".Radio44307.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = packageName + ".Radio44307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = packageName + ".Radio44307.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = packageName + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = packageName + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = packageName + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = packageName + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = packageName + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = packageName + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = packageName + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = packageName + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = packageName + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Radio44307_PlaylistManager() {
		super("Radio44307_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * without this extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio44307_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
	 * failed. Only a successful parse sets FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		/* Instantiate loader */
		this.loader = new PlaylistLoader();
		if (this.loader == null) return null;
		Playlist playlist = null;
		
		/* Load playlist */
		try {
			// The clock is read before loading, so the time spent parsing does not count toward
			// the file's age.
			long currentTimeMillis = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A cancel leaves status unchanged; onHandleIntent reports a cancelled loader as
			// CANCELLED_LOADING.
			if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (this.loader.isCancelled() || this.loader.hasFailed()) return playlist;
			// Example: with maxAgeMillis 86,400,000 (one day), a file stamped 90,000,000 ms ago is
			// STALE; a timestamp later than now gives a negative age and is also STALE.
			long fileAgeMillis = currentTimeMillis - this.loader.timestamp;
			if (maxAgeMillis > 0 &&
				(fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// AudioService is told of the playlist here, but loadedPlaylist is set only by
			// onHandleIntent, after its cancel check.
			playlist = this.loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file gets its own NOT_FOUND status, so receivers can tell it apart from a
			// failed read.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Sends PLAYLIST_SAVED with the filename on success; a null playlist, a null or empty
	 * filename, or an IOException each end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
			filename == null ||
			EMPTY_STRING.equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		this.loader = new PlaylistLoader(playlist);
		if (this.loader == null) return;
		try {
			this.loader.save(this, filename);			
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			this.localBroadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set before the preferences are touched, so it is updated even when they are
	 * unavailable; commit writes synchronously, so a getStatus call elsewhere sees the new value
	 * at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences == null) return;
		Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putString(PREF_STATUS, status.name());
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the status last set, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);		
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so no reference to the running
	 * service is needed; EXPANDING counts as loading, and also as saving below.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has ever been saved.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = 
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null &&
			preferences.contains(PREF_STATUS)) {
			String statusName =
				preferences.getString(
					PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, and onHandleIntent runs only after onCreate.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is the one writing the file and is left running;
		// otherwise a running or pending loader is marked cancelled.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null &&
			(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename is checked, so isLoading reports true for the whole job.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Used only when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
			if (filename == null ||
				EMPTY_STRING.equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel request, or a cancelled loader or expander, is reported as
			// CANCELLED_LOADING even if a playlist was parsed.
			if (this.cancelled ||
				((this.loader != null &&
				  this.loader.isCancelled()))
					||
				   (this.expander != null &&
					this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers can fetch it through getLoadedPlaylist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.localBroadcastManager.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
				// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
				// loadPlaylist.
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Without a loaded playlist, expanding fails at once with ERROR_EXPANDING.
			final Playlist playlistToExpand = loadedPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;
			// Each of the four resource IDs defaults to 0, which names no resource, so callers
			// must supply all four arrays.
			final int filesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set it reaches
			// savePlaylist, which ends in ERROR_SAVING.
			final boolean saveAfterExpanding =
					!EMPTY_STRING.equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					this.expander =
						new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Folder, location and owner are copied from the loaded playlist so the
						// expanded one keeps them.
						this.expander.folder = playlistToExpand.folder;
						this.expander.location = playlistToExpand.location;
						this.expander.ownerClassName = playlistToExpand.ownerClassName;
						playlist =
							this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled expander is reported as a cancelled expand, not a success.
			if (this.expander != null &&
				this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService learns of the expanded playlist before the broadcast and before any
				// save.
				AudioService.onPlaylistExpanded(playlist);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.localBroadcastManager.sendBroadcast(broadcastIntent);
				// The save runs on this same worker thread, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds; savePlaylist reports an error when it is null.
			final Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing needs to be done here.
			// See onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a job
		// already running on the worker thread; super still queues the CANCEL intent, which
		// onHandleIntent then ignores.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null)
				this.loader.state = LoaderState.CANCELLED;
			if (expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);		
	}

	/**
	 * Prefix shared by every action and broadcast string above; the EXTRA_ keys use a shorter
	 * prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return packageName + ".Radio44307.PlaylistManager.";
	}
	
	/**
	 * Sets the playlist that EXPAND and SAVE will use, without running a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
