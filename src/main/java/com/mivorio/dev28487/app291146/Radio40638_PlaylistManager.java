/*
 * Background IntentService that loads, expands and saves playlists on its worker thread and
 * reports each outcome through local broadcasts. LOAD, EXPAND and SAVE intents run one at a time
 * in onHandleIntent. CANCEL is caught earlier, in onStartCommand on the main thread, so it can set
 * the cancelled flag and cancel the active loader or expander while a job is running. The latest
 * playlist lives in a static field shared with callers through getCurrentPlaylist and
 * setCurrentPlaylist, and EXPAND works on whatever that field holds, so a playlist must be loaded
 * or set first. Each status change is also written to private shared preferences, so static
 * helpers such as isLoading can read it without a service instance.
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

public class Radio40638_PlaylistManager extends IntentService {

    /**
     * Extra keys use this prefix, while actions and broadcasts add the Radio40638 segment, so
     * senders and receivers must build keys from the matching prefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev28487.app291146.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.";
    private static final String PREFS_NAME = "com.mivorio.dev28487.app291146.Radio40638.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * Shared by every service instance and by callers; here it is replaced only after a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio40638_PlaylistManager() {
        super("Radio40638_PlaylistManager");
    }

    /**
     * Returns the stem without the "action." segment, so it is not the same string as
     * ACTION_PREFIX.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.";
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, ctx, Radio40638_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started here
        // accepts a file of any age.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during a save, because savePlaylist reuses playlistLoader and a
        // save in progress would otherwise be marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent takes intents one
            // by one and would see it only after the current job ended.
            if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf lets the service be destroyed, and onDestroy then cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the field and stores the enum name under STATUS_KEY with a synchronous commit, so a
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so callers set the failure status first; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns the stored name back into the enum, or gives UNKNOWN if the key was never written; the
     * value is the last one stored by any instance, even after the service has stopped.
     */
    private static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as saving here and as loading in isLoading, so both checks return true
        // during an expansion.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ((ACTION_PREFIX + "LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so status queries see the job
                // as started.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // An intent without this extra gets a limit of 86400000 ms, one day;
                // createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals overrides the load result, because
                    // loadPlaylist leaves the status unchanged on cancel; CANCELLED_LOADING is
                    // recorded here.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            result.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(result);
                        } else {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            result.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                }
            } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole expansion on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;
                    // Each resource id is 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename also passes this test; savePlaylist later rejects it and
                    // reports ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before this point stops the job before any expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // A local reference makes the copied fields and the expand call
                                // use the same expander, even if the field is reassigned.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.title = playlist.title;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the expansion overrides any result that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The status, AudioService and the shared field are all updated before
                            // the broadcast, and a requested save runs after it, so SAVING and
                            // SAVED follow EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                            if(saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is nothing to expand when no playlist was loaded or set, so no id can
                    // be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // If currentPlaylist is null, savePlaylist skips the write and reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on cancel, loader error, staleness, missing file or IO failure. The status set
     * here records which, except that a cancel leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the duration of the load does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - playlistLoader.timestamp;
                    // Example: with a limit of 86400000 and a timestamp 90000000 ms old, the age
                    // exceeds the limit and the status is STALE; a timestamp in the future gives a
                    // negative age and is stale too; a limit of 0 skips this check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the playlist is returned, ahead of the
                        // PLAYLIST_LOADED broadcast in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader means the SAVING check in onDestroy now guards this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // success becomes true only after save returns; an IOException leaves it false and
                // leads to the error broadcast below.
                success = true;
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
