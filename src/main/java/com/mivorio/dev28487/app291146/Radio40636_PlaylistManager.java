/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, choosing the
 * work by the intent action suffix (LOAD, EXPAND, SAVE, CANCEL) and reporting each outcome as a
 * local broadcast. Every change of state goes through setStatus, which writes both the volatile
 * field and private SharedPreferences, so the static isLoading/isExpanding/isSaving helpers can
 * read state without a service instance. CANCEL is acted on in onStartCommand on the main thread,
 * where it can interrupt the loader or expander that onHandleIntent is running. onDestroy
 * interrupts the same work. Failures go through broadcastError, which carries the status name at
 * the time of the failure.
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

public class Radio40636_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so afterwards every LOAD on this instance
     * ends as CANCELLED_LOADING and every EXPAND stops before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives service instances. A successful load or expand replaces it, and SAVE
     * and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio40636_PlaylistManager() {
        super(Radio40636_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev28487.app291146.Radio40636.PlaylistManager.";
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist. Without this extra, onHandleIntent
     * would fall back to 86400000 ms (one day).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio40636_PlaylistManager.class);
        ret.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", filename);
        ret.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return ret;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving. The value comes from
     * preferences, so the last persisted status is still reported after the service has stopped.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. PlaylistStatus.valueOf requires the
     * stored text to match a constant name exactly.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev28487.app291146.Radio40636.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop playlist loading (if in progress) without saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel reading
            }
        }

        // stop expanding (if in progress)
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns before any status is written, so the persisted status stays unchanged.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            final String filename = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // LOADING is stored before validation, so an empty or null filename moves LOADING to
            // ERROR_LOADING and broadcasts an error without a filename extra.
            setStatus(PlaylistStatus.LOADING);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result comes with a status of STALE, NOT_FOUND or ERROR_LOADING, or the
            // earlier status if the loader was cancelled.
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // if loading & expanding not yet already cancelled
            // and loadedPlaylist non-null, then send Broadcast intent that
            // playlist has been loaded (along with new playlist ID)
            // otherwise, send Broadcast intent that playlist not loaded

            if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) 
                    && (playlistExpander == null || !playlistExpander.isCancelled())) {
                // Reached only when neither the service flag, the loader nor a leftover expander
                // reports cancellation. The not-loaded broadcast below passes the status set
                // inside loadPlaylist so receivers can tell, for example, STALE from NOT_FOUND.
                if (loadedPlaylist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = loadedPlaylist;
                    playlistLoadedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", filename);
                    playlistLoadedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoadedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else {
                // A LOAD that finishes after a cancellation is reported as an error, even if a
                // playlist was read.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            // EXPANDING is stored before the null check, so a missing current playlist moves
            // EXPANDING to ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist currentPlaylistCopy = getCurrentPlaylist();
            if (currentPlaylistCopy == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept so the final error broadcast can name the playlist even when
            // expansion produced nothing.
            String currentPlaylistId = currentPlaylistCopy.id;

            // resource IDs of the string arrays used to expand the Current Playlist

            int urlsResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID", 0);
            // A missing resource-ID extra becomes 0, which the Resources lookups below cannot
            // resolve.
            int titlesResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // get filename and auto-save switch indicating if expanded playlist should be auto-saved after expanding

            String autoSaveToFilename = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty-string test. If the save flag is set, savePlaylist
            // then rejects the name with ERROR_SAVING after the expansion has already been
            // broadcast.
            boolean autoSaveToFilenameSwitch = !"".equals(autoSaveToFilename) && intent.getBooleanExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // if not cancelled and resources are available, expand the Current Playlist
            // with the URLs, titles, descriptions, and track types from the resources

            Playlist expandedPlaylist = null;

            // The flag is checked once before expanding. A cancel that arrives during expand is
            // detected afterwards through playlistExpander.isCancelled().
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistCopy.id);
                return;
            } else {
                Resources res = this.getResources();
                if (res != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it while expand
                    // runs.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.location);

                    if (playlistExpander != null) {
                        String[] urls = res.getStringArray(urlsResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copies the current playlist's metadata so the built playlist keeps it
                        // alongside the new tracks.
                        playlistExpander.title = currentPlaylistCopy.title;
                        playlistExpander.creator = currentPlaylistCopy.creator;
                        playlistExpander.annotation = currentPlaylistCopy.annotation;

                        // get additional properties from Current Playlist

                        playlistExpander.image = currentPlaylistCopy.image;
                        playlistExpander.ownerClassName = currentPlaylistCopy.ownerClassName;

                        expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // if expanding not yet already cancelled
            // and expanded playlist non-null, then send Broadcast intent that
            // playlist has been expanded (along with expanded playlist ID)
            // otherwise, send Broadcast intent that playlist not expanded

            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistCopy.id);
            } else if (expandedPlaylist != null) {
                // AudioService hears about the expansion before currentPlaylist is replaced and
                // before the broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);

                // notify AudioService of playlist expansion
                AudioService.onPlaylistExpanded(expandedPlaylist);

                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                playlistExpandedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(playlistExpandedIntent);
                // The auto-save runs after the EXPANDED broadcast. The status then moves on to
                // SAVING and ends as SAVED or ERROR_SAVING, each with its own broadcast.
                if (autoSaveToFilenameSwitch) {
                    savePlaylist(expandedPlaylist, autoSaveToFilename);
                }
            } else {
                // Also reached when getResources() returned null, because expandedPlaylist is
                // still null then.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }

        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // Saves the static current playlist, which savePlaylist rejects with ERROR_SAVING if
            // it is null.
            final String filename = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME");
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // do nothing (handled by onStartCommand)
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread, so a CANCEL takes effect while an earlier intent is still
        // being handled. super.onStartCommand still queues the CANCEL for onHandleIntent, which
        // ignores it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel reading
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example with a max age of 86400000: a file whose timestamp is 90000000 ms before the clock
     * reading gives elapsed 90000000 > 86400000, so the result is STALE and null. A timestamp
     * later than the clock reading gives a negative elapsed value and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before load, so the time spent reading the file does not count
                // towards the age.
                long systemTimeMillisecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // a playlist older than the max age is stale (a max age of 0 disables the check)
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long elapsedMillisecs = systemTimeMillisecs - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        Playlist playlist = playlistLoader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent decides whether a
                        // cancellation suppresses the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached when the loader was cancelled, which leaves the status as it was, or failed.
        return null;
    }

    /**
     * The field and the preference always get the same value. commit writes synchronously on the
     * worker thread, so a later getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev28487.app291146.Radio40636.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * SAVING is stored before the write, and it also blocks onDestroy from cancelling this loader,
     * which wraps the playlist being written.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } catch (final IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is whatever setStatus stored just before this call. The filename and id
     * extras are added only when non-null, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
