/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. It records progress as a PlaylistStatus in a volatile field and in
 * a private SharedPreferences file, so the static checks such as isLoading work without a service
 * instance. onHandleIntent chooses a path by action: LOAD goes through loadPlaylist; EXPAND builds
 * a new playlist from the static currentPlaylist plus resource string arrays and can then call
 * savePlaylist; SAVE writes currentPlaylist. A cancel request is handled in onStartCommand on the
 * main thread, where it flags the instance and cancels the active loader or expander. EXPAND and
 * SAVE depend on currentPlaylist having been set earlier by a load, an expand or
 * setCurrentPlaylist.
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

public class Radio44312_PlaylistManager extends IntentService {
    /**
     * Every action string is this prefix plus a suffix, so getActionPrefix lets callers match any
     * of this service's actions with one string.
     */
    public static final String ACTION_BASE = "com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    /**
     * The extra keys are private, and createLoadIntent is the builder in this class that fills
     * them.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev28487.app291146.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_EXPANDED_PLAYLIST = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions are public so receivers can register for them; every broadcast here goes
     * through LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_BASE = "com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    /**
     * The status is stored under a single key in this private preferences file, and the static
     * status checks read it from there.
     */
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev28487.app291146.Radio44312.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even when it is
     * asked through another context.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING counts as saving because an expand request can end by calling savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.EXPANDING)
                || (status == PlaylistStatus.SAVING)) {
            result = true;
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Returns UNKNOWN when the preferences are null or the key is absent; otherwise it maps the
     * stored enum name back with valueOf.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PREF_KEY_STATUS))) {
            String statusString = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on the main thread and read by the worker. Nothing in this class
     * resets it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service. It is replaced after a successful
     * load or expand and read by the EXPAND and SAVE paths.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These hold the operation in progress so that onStartCommand and onDestroy can cancel it from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio44312_PlaylistManager() {
        super("Radio44312_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The current status name travels with the error, so receivers can tell which stage failed;
     * filename and playlist id are added only when non-null.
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
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns null when loading is cancelled, fails, throws or finds a stale playlist. A cancel
     * without a failure sets no status here; the caller detects the cancel and sets the status
     * itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if ((loader != null)) {
            try {
                // Taking the time before load means the time spent loading is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled())
                        && (!loader.hasFailed())) {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
                    // now, age is 90000000, so the playlist is STALE. A timestamp later than now
                    // gives a negative age, which is also stale.
                    long age = (now - loader.timestamp);
                    // A non-positive maximum age accepts a playlist of any age.
                    if ((maxAgeMillisecs > 0L)
                            && ((age < 0L)
                            || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The fresh playlist goes to AudioService here; the caller then makes it
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING plus an error broadcast.
     * So does an IOException. Only a completed save sets SAVED and sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean handled = false;
        if ((playlist != null)
                && (filename != null)
                && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader because the loader is what does the writing.
            loader = new Playlist.PlaylistLoader(playlist);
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
                broadcastManager.sendBroadcast(broadcast);
                handled = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!handled) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the status that static callers read is up to date once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio44312_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a saved playlist of any age loads.
        // Without this extra, onHandleIntent uses one day.
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING. A pending or running expander is
        // always cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && ((loader.isPending())
                || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && ((expander.isPending())
                || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            String playlistId;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if ((filename != null)
                        && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result: a cancel reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled
                            || ((loader != null)
                            && (loader.isCancelled()))
                            || ((expander != null)
                            && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // currentPlaylist is replaced before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set in
                            // loadPlaylist, which tells receivers why nothing was loaded.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The expand reads the playlist already held in currentPlaylist and does not load
                // one.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveExpandedPlaylist = ((!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_EXPANDED_PLAYLIST, false)));
                    Playlist expanded = null;
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id and title, and the next lines copy
                            // annotation, image, creator and owner, so the expanded playlist keeps
                            // the metadata of the current one.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expander.creator = playlist.creator;
                                expander.ownerClassName = playlist.ownerClassName;
                                // The four parallel string arrays go to expand, and build produces
                                // the new playlist.
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation wins over success here too, so a cancelled expand is reported
                    // even if build returned a playlist.
                    if ((expander != null)
                            && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // Order: EXPANDED is stored, AudioService is told, currentPlaylist is
                        // replaced, the broadcast is sent, and only then the optional save runs.
                        // The save moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                        if (saveExpandedPlaylist) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a worker
        // that is busy with an earlier request. The cancel intent is still passed to super and
        // queued, and onHandleIntent ignores it.
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
