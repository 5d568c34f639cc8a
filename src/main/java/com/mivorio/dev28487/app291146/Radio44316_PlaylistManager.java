/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from string-array resources on top of the current one, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in the status field and in
 * private SharedPreferences. The static isLoading, isSaving and isExpanding helpers read only the
 * stored copy, so a caller that has just a ContextWrapper can check progress. The last loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD
 * or setCurrentPlaylist must come first to give them input. Results go out as local broadcasts,
 * and a CANCEL intent is handled on the main thread in onStartCommand, which flags the running
 * loader and expander.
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

public class Radio44316_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance for as long as the process lives; EXPAND and
     * SAVE read it instead of taking a playlist in their intents.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each EXPAND and reached from onStartCommand and onDestroy on the main thread, so
     * it is volatile like the loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last setStatus call, and broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Radio44316_PlaylistManager() {
        super("Radio44316_PlaylistManager");
        // Starts as UNKNOWN but is not written to preferences here, so getStatus still reports
        // whatever an earlier instance stored until the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent aimed at this service. Its action equals getActionPrefix() plus
     * "action.LOAD", while the extra keys use a separate prefix without Radio44316.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.action.LOAD", null, context, Radio44316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist accept the file at any age. Without this extra,
        // onHandleIntent falls back to 86,400,000 ms (24 hours).
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist or null. On failure the status says why: STALE, NOT_FOUND or
     * ERROR_LOADING. If load leaves the loader cancelled, the result is null and the status stays
     * as the caller set it; a failed loader is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Each load replaces the loader, so onStartCommand and onDestroy cancel the one that is
        // reading now.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The clock is read before load, so time spent reading does not count toward the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        // Age in ms, e.g. now 1,000,000 and a timestamp of 400,000 give 600,000. The
                        // file is fresh only if maxAge is at least 600,000.
                        long age = currentTimeMillis - this.loader.timestamp;
                        // Zero or a negative maxAge turns the freshness check off.
                        if (maxAge <= 0) {
                            playlist = this.loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                            return playlist;
                        } else if (age >= 0 && age <= maxAge) {
                            playlist = this.loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                            return playlist;
                        } else {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // Reached when the loader reports failure without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Reached after a cancel with playlist still null, leaving the status at whatever
                // the caller set.
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name skips straight to ERROR_SAVING and an error broadcast. SAVING is
        // not set in that case.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a LOAD, so a cancel from onStartCommand reaches the
            // saver instead.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                // PLAYLIST_SAVED is sent only after save returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Shared by the invalid-input case and the IOException case. A null fileName simply leaves
        // the FILENAME extra out of the broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Uses commit rather than apply so the status is on disk before the next step. Readers using
     * getStatus then see it at once.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers must call setStatus before this. Null
     * arguments leave their extras out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving, since an EXPAND can end with savePlaylist.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Returns UNKNOWN when there are no preferences or STATUS was never written. valueOf throws
     * IllegalArgumentException on text that is not a constant name, and setStatus only ever stores
     * name().
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager. Because onCreate runs before onStartCommand
        // and onHandleIntent, it is set before any of them use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so a save that is under way can finish when the
        // service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Starts true and is cleared only in the EXPAND branch.
            boolean saveAfterExpanding = true;
            if ("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoading is true during the read. The not-loaded
                // broadcast also reports LOADING when a cancelled loader leaves the status
                // untouched.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                // Cancellation outranks the result: even a playlist read before the cancel is
                // dropped and reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success, so a failed or stale load keeps the
                    // previous playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING if
                    // the loader was cancelled.
                    notLoadedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static playlist. With none, it goes to ERROR_EXPANDING with neither
                // a file name nor an id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist;
                    String playlistId = playlist.id;
                    // Missing resource extras default to id 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME");
                    // A save follows only when the flag is true and the name is not empty. A null
                    // name with the flag set still reaches savePlaylist, which then reports
                    // ERROR_SAVING.
                    if ("".equals(fileName) || !intent.getBooleanExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = false;
                    }
                    // This flag is checked once, before the resources are read. A cancel that
                    // comes later is seen through expander.isCancelled below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is seeded with the current playlist's id and title,
                            // then fed the four string arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The location and owner are copied from the current playlist so
                                // the expanded playlist keeps them.
                                this.expander.location = playlist.location;
                                this.expander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: the status, then AudioService, then currentPlaylist, then the
                        // broadcast, with any save last. As a result, EXPANDED is stored before
                        // savePlaylist moves it to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist for valid input. With invalid
                // input it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread. That lets
        // the flags take effect at once instead of waiting behind the queued work.
        if (intent != null && "com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy and its own cancel
            // checks.
            stopSelf();
        }
        // super passes the intent on to the work queue as usual, and onHandleIntent does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
