/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome as a local broadcast. The current playlist lives in a
 * static field: a successful load or expand replaces it, and later EXPAND and SAVE intents read
 * it. So an EXPAND or SAVE needs a prior load or a call to setCurrentPlaylist. Each status change
 * is also written to private SharedPreferences, which lets the static
 * isLoading/isSaving/isExpanding queries read it without a service instance. A CANCEL intent is
 * handled at once on the main thread in onStartCommand, which flags the loader or expander that
 * the worker may be running.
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

public class Radio44311_PlaylistManager extends IntentService {

	/**
	 * Shared by the static accessors and the worker thread; it is only replaced with a non-null
	 * playlist after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only a CANCEL intent sets this, and nothing here clears it, so it stays true for every later
	 * intent this service instance handles.
	 */
	private volatile boolean cancelled;
 	
	public Radio44311_PlaylistManager() {
		super("Radio44311_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist; the 24-hour default in
	 * onHandleIntent applies only when this extra is absent.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.action.LOAD", null, context, Radio44311_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null for a missing file, a loader failure, a stale file or a cancelled load. The
	 * status it leaves behind tells the caller which case happened.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		try {
			// The loader is stored in the field before load() runs so that onStartCommand or
			// onDestroy can mark it CANCELLED part-way through.
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// On cancel nothing is read and the status is left as it was, normally LOADING.
				// A loader error is ERROR_LOADING.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from a time taken before load(). A negative age, meaning
					// a timestamp in the future, counts as stale. Example: limit 86400000, file
					// saved 2 h ago, age 7200000, so it is fresh.
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, skips the save and ends in ERROR_SAVING
		// plus an ERROR broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field here matters because onDestroy does not cancel the loader
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);						
					setStatus(PlaylistStatus.SAVED);
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(bcastIntent);
					// Returning here is the only way to avoid the ERROR_SAVING tail, so an
					// IOException from save() falls through to it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so getStatus, which reads the same preferences file, sees
		// the new value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries whatever status was set just before, so receivers can tell a cancel
	 * from an error.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			bcastIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", fileName);
		} 
		if (playlistId != null) {
			bcastIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving here, and in isLoading, because an expand can end in a
		// save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored name must match a PlaylistStatus constant, otherwise valueOf throws
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(statusName);
			} 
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
		// While saving, the loader is left running so the write can finish; an expander is
		// cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was already read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcastIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", fileName);
							bcastIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						} else {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is, for example, NOT_FOUND, STALE or ERROR_LOADING,
							// whichever loadPlaylist set.
							bcastIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS", status.name());
							bcastIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps the source fixed for the whole expand, even if the
				// static field is replaced meanwhile.
				Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					String id = toExpand.id;
					// All four resource ids must be supplied; 0 is the fallback when an extra is
					// missing.
					int filesResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME");
					// Only an empty name blocks saving here. A null name passes this check and
					// then makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					// A cancel that arrived before this intent ran stops the expand before any
					// expander exists.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId),
										titles[] = res.getStringArray(titlesResId),
										descriptions[] = res.getStringArray(descriptionsResId),
										trackTypes[] = res.getStringArray(trackTypesResId);
								expander.creator = toExpand.creator;
								expander.image = toExpand.image;
								expander.ownerClassName = toExpand.ownerClassName;
								// The expander takes creator, image and owner class from the
								// source playlist, so the expanded copy keeps them.
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A null expander, which happens when getResources() returned null, leaves
					// expanded null and leads to ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							bcastIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(bcastIntent);
							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast, so a failed save
								// arrives later as a separate ERROR broadcast and does not undo
								// the expand.
								savePlaylist(expanded, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A SAVE that comes before any load or expand finds currentPlaylist null and ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect without waiting behind running work. The CANCEL intent is still passed on to
		// super, and onHandleIntent ignores it there.
		if (intent != null && "com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which checks the loader and expander once more.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
