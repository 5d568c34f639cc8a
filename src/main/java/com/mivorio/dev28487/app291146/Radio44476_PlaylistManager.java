/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. It also writes its progress as a status name into
 * private shared preferences, which the static isLoading, isExpanding and isSaving checks read
 * back. A load reads a file through a PlaylistLoader, checks its age and publishes the result in
 * the static current playlist. Expand and save both start from that current playlist, and expand
 * can go on to a save. Cancel intents are caught in onStartCommand, which sets the volatile flags
 * that the worker checks after each long step.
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

public class Radio44476_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev28487.app291146.Radio44476.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev28487.app291146.Radio44476.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * The preferences file name is ACTION_PREFIX with its trailing dot removed.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * It is static, so a loaded playlist outlives each service instance and is shared with callers
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio44476_PlaylistManager() {
		super("Radio44476_PlaylistManager");
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException for a stored name
	 * that is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
			String valueName = sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(valueName);
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio44476_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a playlist that is being written is not marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
				&& (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending()
				|| this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// The status is set before the filename is checked, so pollers see LOADING at once.
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			final Playlist playlist = this.loadPlaylist(filename, maxAge);
			// Cancellation is tested before the null result. A cancelled load therefore sends an
			// ERROR broadcast with CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
			if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled())
					|| this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// loadPlaylist has already set the reason as STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			}
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced only on a successful load, before the broadcast
			// goes out, so receivers can read it.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(broadcast);
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expand works on whatever the last load, expand or setCurrentPlaylist left here.
			final Playlist playlist = Radio44476_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Each of the four extras must hold the id of a string-array resource, since they are
			// passed straight to getStringArray.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off the chained save, but a null one does not. With a null
			// filename and the flag true, savePlaylist reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (this.cancelRequested) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlist.id);
				return;
			} else {
				final Resources resources = this.getResources();
				if (resources != null) {
					this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (this.playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expander receives id and title through its constructor. The other
						// header fields are copied here so the expanded playlist keeps them.
						this.playlistExpander.annotation = playlist.annotation;
						this.playlistExpander.image = playlist.image;
						this.playlistExpander.creator = playlist.creator;
						this.playlistExpander.info = playlist.info;
						this.playlistExpander.ownerClassName = playlist.ownerClassName;
						expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled expander wins even if build returned a playlist, so that result is
			// dropped.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before currentPlaylist is replaced and before the broadcast
				// is sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				this.broadcastManager.sendBroadcast(broadcast);
				// The save runs after the EXPANDED broadcast, so the status goes on from EXPANDED
				// to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					this.savePlaylist(expandedPlaylist, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {	
			this.setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist is reported by savePlaylist as ERROR_SAVING.
			this.savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Returns null when the read is cancelled, fails, is stale, is missing or throws, and sets the
	 * matching status in each case but the first.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					if (this.playlistLoader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// For example, with maxAge 86400000 and a timestamp two hours old, fileAge is
				// 7200000 and the playlist is FRESH. A timestamp in the future gives a negative
				// age, which is STALE unless maxAge is 0 or less.
				final long fileAge = now - this.playlistLoader.timestamp;
				if (maxAge <= 0 || fileAge >= 0 && fileAge <= maxAge) {
					result = this.playlistLoader.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent stores it as current.
					AudioService.onPlaylistLoaded(result);
				} else {
					this.setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING. The field
	 * playlistLoader is replaced by a loader that wraps the playlist being written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader != null) {
			try {
				this.playlistLoader.save(this, filename);
				// SAVED is set only when save returns without throwing.
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
			} catch (IOException ie) {
				ie.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent still passes to super and reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field and the shared preference are updated together, and commit writes synchronously,
	 * so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}
}
