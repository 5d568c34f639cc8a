/*
 * An Android screen that plays a radio playlist. It shows the playlist in a RecyclerView, with
 * play, pause and stop controls, and binds to AudioService for playback and to AudioCacheService
 * for cached files. The playlist is built from resource arrays in onCreate, or it is loaded and
 * expanded by Radio73046_PlaylistManager, whose results arrive through PlaylistManagerReceiver.
 * Each new list is pushed to the player with setPlaylist and shown through PlaylistAdapter. The
 * player's state comes back as local broadcasts to AudioServiceReceiver, which updates the title,
 * time, seek bar and buttons, and blinks the time while paused. onStart binds the player and
 * registers the receivers, and onStop undoes both and saves the playlist; the per-track context
 * menu covers sounds, sharing, track info and cache actions.
 */
package com.mivorio.dev28487.app291146;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio73046 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    // Member variables for services
    private AudioService audioService;
    /**
     * Assigned when cacheConnection connects. When it is null, the download and delete menu
     * actions start AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Set once the player connection delivers the service, and cleared on disconnect and in
     * onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart checks it
     * together with serviceBound, so a bind already in flight is not requested twice, and onStop
     * unbinds if either flag is set.
     */
    private boolean serviceBinding;
    /**
     * When true, index 0 is played once both the playlist and the service are present, either in
     * onServiceConnected or in setupPlaylistView; onCreate resets it and every consumer sets it
     * back to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingInstance;

    // Member variable for broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so the null check keeps each registration paired with exactly one
     * unregistration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Member variable for local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Member variables for playlist
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate and used both for the saved scroll position in setupPlaylistView and for
     * reading the first fully visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list the UI shows. When it matches the player's list, onServiceConnected swaps in the
     * service's own instance so that both share one object, including its current index and player
     * state.
     */
    private Playlist playlist;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever
     * of onServiceConnected and setupPlaylistView first sees both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Display rotation captured at the end of onCreate, or -1 if no display was returned.
     */
    private int lastRotation;
    /**
     * True when Playlist.isExpandable reports that the resource track arrays need expansion. It
     * decides whether the list goes through the manager service, whether onStop saves the playlist
     * file and whether onRestart refreshes ads; it is saved in the instance state.
     */
    private boolean playlistExpandable;

    // Member variables for permission handling
    private int pendingTrackIndex;
    /**
     * Together with pendingTrackIndex, it carries a sound assignment across the write-settings
     * screen and the storage permission prompt. The values 1, 2 and 3 are the ringtone,
     * notification and alarm menu groups, and -1 means nothing is waiting.
     */
    private int pendingRequestCode;

    // Member variables for UI controls
    private ImageButton playButton;
    /**
     * The play, pause and stop buttons are looked up lazily and wired to onClick in onCreate.
     * updateControlButtons looks play and pause up again if they are null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" so the title survives
     * recreation, and the stopped-state handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Flipped by the blink runnable on every tick, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast;

    // Member variables for colors
    int appNameResId;
    /**
     * Toolbar background from onToolbarSwatchReady, also applied to the music controls layout.
     */
    private int toolbarColor;
    private int themeColor;
    private int themeAccent;

    // Member variables for track info
    private View trackInfoView;
    /**
     * True while dialog 2 (track info) is on screen. Its OK button and cancel listener clear it,
     * it is saved as "ShowingTrackInfo", and onCreate uses it to choose a zero max age for the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * These text fields are filled by applyTrackInfo or emptied by clearTrackInfo, read by
     * onPrepareDialog to fill dialog 2, and saved and restored under keys of the same name.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState only
     * while the dialog shows, and reapplied by a posted scrollTo after the description is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. While non-null it also marks a lookup in flight, and
     * it is saved as "GettingTrackInfo" so that onCreate treats the dialog as still in use.
     */
    AudioItem pendingTrackItem;
    /**
     * The running background lookup for dialog 3. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and set to null when a result is shown or cleared.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI for which isNewHtml returns false, so a live stream at that URI skips the
     * Shoutcast lookup. It is volatile, so every thread reads the latest write, and it is saved as
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Member variable for menu
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner request made before the options menu existed. onCreateOptionsMenu
     * then expands the action view once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is loaded or can be
     * expanded through the manager, and saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    // Member variable for cache sync
    private CacheSyncTask syncTask;

    // Member variable for preferences
    private StreamMode streamMode;

    // Member variable for cache loader
    private CacheListener connectionLoader;

    private static boolean enabled = true;

    // Member variable for parent checking
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Inner class for cache sync
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose playlist and services the task reads. doInBackground dereferences it on
         * its first line, so it must be assigned before execute.
         */
        Radio73046 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles the cache entry of every playlist track with the files on disk and the
         * player's live state, and reports whether any entry changed so onPostExecute can redraw
         * the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheUpdated = false;

            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Compares against the service's current item only when the service plays this
                    // same list; otherwise a placeholder from AudioItem.empty() is the comparison
                    // target for isCurrentItem.
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int fileCount = activity.playlist.size();

                    // Checking isCancelled on every pass lets onStop's cancel stop the loop
                    // between tracks.
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(playingItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A pinned entry is marked not downloaded when caching is off or
                                // its file no longer exists; a pinned entry whose file is still
                                // there is left alone.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.isCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                // The state is read from the same CacheItem object that was
                                // fetched before the setters above were called.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on,
                                // and only for downloadable tracks that are not live streams.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !isCurrentItem)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // player's current track on this list is demoted to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // For the current track the status follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the status unchanged.
                            if (playlistMatches && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the pinned and downloaded checks run, and no
                    // playback status is written.
                    int fileCount = activity.playlist.size();

                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.isCached(cacheItem.fileName)) {
                                        // continue skips the cacheUpdated flag at the end of this
                                        // branch, so an unchanged pinned entry does not trigger a
                                        // redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Unpinned entries in any state other than DOWNLOADED are
                                        // skipped and cause no redraw.
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes the result to onPostExecute as an Object.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some entry changed; the
            // recycler and its adapter may both be absent.
            if (!isCancelled() && cacheUpdated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Member variables for context menu options
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareAsAction;

    // Member variables for blinking banner
    private BlinkHelper blinkHelper;

    // Member variables for handler and runnables
    private final Handler handler = new Handler();
    /**
     * Updates the time text, and the seek bar if it exists, then posts itself again one second
     * later only while the player is playing, so it stops once playback stops.
     */
    private Runnable progressRunnable;

    // Service connection for audio player
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
            }

            // If the player already holds a non-empty list equal to this one, its instance
            // replaces the UI list and the adapter, so index and state stay shared. Otherwise this
            // list is pushed to the player.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A launch-intent track takes priority over the first-track request; each is
                // consumed once, after the playlist is in place.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Service connection for audio cache
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // It first points the cache service at "audio_cache.dat" and then calls mergeAndDelete
            // with this screen's own file name; both calls run on every connection.
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio73046_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // Clearing the loader on disconnect drops any work tied to the old cache service.
            connectionLoader = null;
        }
    };

    // Blinking time text and seek bar progress updates
    {
        // The instance initializer runs before the constructor body. The blink runnable does
        // nothing while timeView is null, and each run flips blinkVisible, so successive runs show
        // and hide the time.
        this.blinkHelper = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (timeView != null) {
                    timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // A position of -1 from the service shows "0:00" as the time text. Each run re-posts
        // through whichever view it updated, the seek bar or the time view.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            timeView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * The -1 values mean "not set yet". appNameResId -1 triggers a lookup in onCreate.
     * pendingRequestCode and pendingTrackIndex -1 mean no sound assignment is waiting.
     * autoPlayTrack -1 means no track was requested.
     */
    public Radio73046() {
        this.recyclerView = null;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        // With these defaults the track context menu offers track info and share, while the
        // ringtone, notification and alarm entries stay hidden.
        this.shareAllowed = true;
        this.shareAsAction = true;
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        // Replaced in onStart by the value from PodcastPreferences.
        this.streamMode = StreamMode.STREAM;
        this.blinkVisible = false;
        this.toast = null;
        this.themeColor = -536870913;
        this.themeAccent = -536870913;
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
    }

    // Inner class for playlist manager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results from Radio73046_PlaylistManager. Loaded and expanded lists replace the
         * UI list, are pushed to the player and are redrawn; a failed load triggers expansion; an
         * expansion error hides the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean audioServiceHasSamePlaylist = false;

            if ("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Computed before the playlist field is replaced, so it compares the player's
                    // list with the old UI list. It is also true when the player holds no list,
                    // and it can only be true when audioService was non-null.
                    audioServiceHasSamePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                // Repeat is always reset to OFF on load, while shuffle comes from getShuffleMode,
                // so a stored shuffle choice survives reloads.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio73046_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order is: reconcile the index and state with the player, rebuild the
                    // adapter, then hand the list to the manager to be saved.
                    applyPlaylistToService(playlist);
                    setupPlaylistView();
                    savePlaylistFile();

                    if (audioServiceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be loaded, the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    audioServiceHasSamePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio73046_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    setupPlaylistView();

                    if (audioServiceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden after expansion even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Inner class for ringtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev28487.app291146.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Inner class for audio cache receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Inner class for audio service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the player holds this screen's list, so a different
         * screen's playback never changes this title, time or button state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.STATE");
                intent.getIntExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws when the state extra is missing or names no PlayerState.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Playing:
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts blinking the time; the blink needs
                    // timeView to have been looked up already.
                    case Paused:
                        updateControlButtons(false);
                        startBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updateControlButtons(false);
                        stopBlink();
                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title is taken from the service, the pause
                            // button shows and the time is reset to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so each row's playing indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0 and shows as that time.
                    int position = intent.getIntExtra("com.mivorio.dev28487.app291146.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev28487.app291146.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.NOW_PLAYING_TEXT");
                String displayText;

                // Empty or missing text shows no_track. When the player is stopped and a real
                // title is on screen, the title is blanked. Any other text is shown as sent; for
                // example, "Song" while playing shows "Song".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlayerState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    displayText = "";
                } else {
                    displayText = nowPlayingText;
                }

                setTrackTitle(displayText);
            } else if ("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev28487.app291146.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    // Errors replace the title text; an error without a message is ignored.
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Before pushing uiPlaylist to the player, it carries over the player's current track and
     * state. If the player's list is neither the playlist field itself nor the same as uiPlaylist,
     * nothing is pushed. Otherwise the index is kept when it still points at the player's current
     * item, and is found again in uiPlaylist first by item and then by URI. For example, if the
     * player plays item X at index 3 and X sits at index 5 in the new list, index 5 is set. A
     * player with no list just receives uiPlaylist.
     */
    private void applyPlaylistToService(Playlist uiPlaylist) {
        if (audioService != null && uiPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(uiPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            currentIndex = uiPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = uiPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // An index of -1 or any other index out of range leaves the UI list's own
                    // current index untouched.
                    if (uiPlaylist.isValidIndex(currentIndex)) {
                        uiPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player's state is copied into the list so that savePlaylistState can write
                // it later.
                uiPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(uiPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shuffle and repeat choices live in this named preference file, which is separate from
     * getPreferences, the per-activity file that holds the list position and track.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev28487.app291146.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Uses the stored "PLAYLIST_MODE" first, then the current playlist, then the player's mode,
     * and finally SEQUENTIAL. valueOf throws if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Negative indices are ignored; a valid click plays the track and logs a play event.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio73046");
        }
    }

    /**
     * Each entry uses its group id as the action and its item id as the track index, which
     * onContextItemSelected reads back. For example, Share on track 4 is group 4 with id 4.
     * Indices that are out of range or have no playlist get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs telephony, so devices without a phone type never offer it.
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio73046_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared static checker decides reachability using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from the write-settings screen opened by requestWriteSettings. The grant is
     * checked again with canWriteSettings rather than from resultCode; if granted, the pending
     * assignment continues to the storage step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio73046");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the player holds another list or is absent, prev and next move only this
                // list's cursor and redraw it, without starting playback.
                if (isPlayingPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the mode
                // getShuffleMode reports.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. For example, ONE_TRACK becomes
                // ALL_TRACKS with its toast; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            case 1: // ringtone
                // The ringtone, notification and alarm groups all first need the write-settings
                // grant. Without it, requestWriteSettings stores the pending request and the flow
                // resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettings(1, itemId);
                    return true;
                }
                break;

            case 2: // notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettings(2, itemId);
                    return true;
                }
                break;

            case 3: // alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettings(3, itemId);
                    return true;
                }
                break;

            case 4: // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String shareText = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // buildNowPlayingText returns an empty string when the item has
                            // neither title nor URI, in which case the text falls back to the app
                            // name.
                            shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog(3) lets onPrepareDialog start the
                        // lookup for it.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11: // download and play
                if (playlist != null) {
                    // It builds a play intent for the chosen track and hands it to the cache
                    // service as a PendingIntent to fire after the download. The intent carries
                    // the playlist id, the manager's action prefix and a PendingIntent that loads
                    // this screen's playlist file.
                    boolean autoPlay = true;
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String targetUri = audioItem.uri;
                        int requestCodePlay = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev28487.app291146.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);

                        if (autoPlay && currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        if (autoPlay) {
                            playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio73046_PlaylistManager.getActionPrefix());
                        }
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev28487.app291146.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio73046_PlaylistManager.createLoadIntent(this, "Radio73046_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodeGenerator.next().
                        // Intents differing only in extras count as equal, so a shared code would
                        // reuse an existing PendingIntent and drop the new extras.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);

                        // Flags of 0 give a PendingIntent tied to its own request code; if none is
                        // returned, a toast is shown and nothing is downloaded.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCodePlay, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same URI, auto-play flag and PendingIntent starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(targetUri, false, autoPlay, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", targetUri);
                                downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", autoPlay);
                                downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio73046");
                        return true;
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Plain download has the same limits as download-and-play: downloadable items
                    // that are not live streams, with no auto-play.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the menu still reports the
                // item as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15: // play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio73046");
                return true;

            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the player holds this list, and the index is
                    // only checked for range; the action goes to whatever the player is on.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String pauseAction = audioService.getPauseAction();
                        Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String stopAction = audioService.getStopAction();
                        Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean deletedItem = false;
                    // Playback stops only when the player holds this list. In either case the
                    // cached progress for the track's URI is reset to 0 and the list is redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        deletedItem = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        deletedItem = true;
                    }
                    if (deletedItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carrying the URI starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that matched but could not act still end here and report the selection as
        // handled.
        return true;
    }

    /**
     * It wires the controls and recycler, restores the track info and refresh state, then obtains
     * the playlist in one of three ways: built directly from resources, requested from the manager
     * as a LOAD, or taken from a manager that is already working.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio73046_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            // The controls stub is replaced with the radio layout. If inflation returns nothing,
            // the stub is hidden.
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id defined in the inflated layout instead of overriding it.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlsViewStub.inflate();
            if (inflatedControls == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // onCreate assumes the layout contains the recycler, since it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }

        // True while track info is being shown or fetched
        boolean restoreTrackInfoDialog = false;
        // restoreTrackInfoDialog is true when the track-info dialog was showing or a fetch was in
        // flight. The saved keys must match those written in onSaveInstanceState, including their
        // spelling.
        if (savedInstanceState != null) {
            // A saved pending item also forces restoreTrackInfoDialog true, so a fetch interrupted
            // by recreation counts as the dialog being in use.
            restoreTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if ((pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                restoreTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = getIntent();
        // A recreated screen does not play the launching intent's track again.
        if (incomingIntent != null && savedInstanceState == null) {
            // Only a fresh launch reads the auto-play index; -1 means none.
            autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, a list that needs no expansion is built synchronously from the
        // four resource arrays; an expandable one is requested from the manager as a LOAD of the
        // saved file.
        if (!Radio73046_PlaylistManager.isLoading(this)) {
            // Determine if playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio73046_track_types, R.array.Radio73046_track_files);

            if (!playlistExpandable) {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio73046/radio_playlist_291146_28487_73046";
                expander = expander.withResources(this,
                    R.array.Radio73046_track_files,
                    R.array.Radio73046_track_titles,
                    R.array.Radio73046_track_descriptions,
                    R.array.Radio73046_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupPlaylistView();
            } else {
                refreshNeeded = true;
                // The saved file may be up to 24 * 60 * 60 * 1000 = 86,400,000 ms old, but 0 is
                // passed while a track info dialog is being shown or restored.
                long maxAge = !showingTrackInfo && !restoreTrackInfoDialog ? 24 * 60 * 60 * 1000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.action.LOAD",
                    null, this, Radio73046_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio73046_playlist.json");
                loadIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out again; a
            // recreated screen keeps the restored value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio73046_track_types, R.array.Radio73046_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion shows the refresh spinner at once, or as soon as the menu
            // exists.
            if (Radio73046_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // The list the manager holds (the one onStop handed over) shows until its broadcast
            // brings the new one.
            playlist = Radio73046_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                setupPlaylistView();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to resolve the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and its inflated view is kept in trackInfoView so that
     * onPrepareDialog can fill it. Dialog 3 is an indeterminate progress dialog shown during the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling progress cancels the lookup and removes dialog 3, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-shown toolbar action when shareAsAction is set, and is removed
     * otherwise. Refresh is kept only when refreshNeeded is set, and a spinner requested before
     * the menu existed is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ending the lookup here stops a late result from posting dialogs to a screen that is going
     * away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only handled items return true without super. Both shuffle items leave handled false, so
     * super.onOptionsItemSelected also receives them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.refresh:
                // Refresh saves the list position, then asks the manager to rebuild the list from
                // resources.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio73046");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareText = "";
                Intent shareIntent;

                // Without a player track, the text describes the list's current item. With one, it
                // uses the player's title and appends the URI when the item is remote; for
                // example, "listening to" Song plus its URI. The app name is the fallback.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position, player state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 each section (artist, album, year, Shoutcast, description) is hidden when its
     * text is empty and shown otherwise. For dialog 3 a lookup for pendingTrackItem starts each
     * time the dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtistInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;

                if (!hasArtistInfo) {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbumInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

                if (!hasAlbumInfo) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYearInfo = trackInfoYear != null && trackInfoYear.length() > 0;

                if (!hasYearInfo) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcastInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

                if (!hasShoutcastInfo) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;

                if (!hasDescription) {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that scrollTo runs after the description has been laid
                            // out; run earlier, the saved offset could exceed the content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem track = pendingTrackItem;

            if (track != null) {
                // A live stream gets a Shoutcast lookup unless its URI equals lastBadHtml, in
                // which case the dialog opens straight away with empty loaded data.
                if (track.type.isLiveStream()) {
                    String uri = track.uri;
                    if (isNewHtml(uri)) {
                        pendingTrackItem = track;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio73046$15(this, track));
                        infoTask = task;
                        task.execute(new String[]{uri});
                    } else {
                        showTrackInfo(track, LoadedTrack.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    MetadataListener loader = new Radio73046$16(this, track);

                    // Asset tracks are read through an AssetFileDescriptor, and other tracks by
                    // URI with Mp3InfoTask.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(loader);
                        infoTask = task;

                        try {
                            String uri = track.uri;
                            String folder = playlist.folder;
                            // Example: folder "radio" and URI "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and a posted
                            // runnable handles the failure on the handler's thread.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Radio73046$17(this, track));
                            }
                        }
                    } else {
                        Mp3InfoTask task = new Mp3InfoTask(loader);
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // A null pending item closes the progress dialog with a toast and is reported to
                // analytics.
                if (handler != null) {
                    handler.post(new Radio73046$18(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundAfterPermission's storage request. The pending values
     * are cleared after every result, including codes this screen does not own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request codes 1, 2 and 3 are mapped to the ringtone, notification and alarm
                    // types. getSoundTypeName accepts only those and throws for anything else, so
                    // passing the request code straight through would fail for the alarm case.
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on restart only for screens whose playlist is expandable.
        if (playlistExpandable) {
            AdManager.refreshAds();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read under the same spelling in onCreate. The scroll offset is
     * captured only while the info dialog shows; otherwise the last value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * It binds the player with a START intent, creating the service if needed, and registers the
     * three receivers on LocalBroadcastManager, so only broadcasts from this app's process reach
     * them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);

        // Skipped while bound or while a bind is still pending, so repeated onStart calls do not
        // stack connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            String action = "com.mivorio.dev28487.app291146.audio.action.START";
            Intent startIntent = new Intent(action, null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            String stateAction = "com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(stateAction);
            filter.addAction("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291146.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            String ringtoneSetAction = "com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(ringtoneSetAction);
            filter.addAction("com.mivorio.dev28487.app291146.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            String playlistLoadedAction = "com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(playlistLoadedAction);
            filter.addAction("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is refreshed at once, in case the player is already bound from earlier.
        refreshPlaybackUi();
    }

    /**
     * The playlist file is saved unless the manager is already saving. onStop then cancels the
     * sync task, unbinds, unregisters the receivers, drops the cached title and seek bar views and
     * hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio73046_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // refreshPlaybackUi rewrites the title only when titleView is null, so clearing it makes
        // the next refresh show the player's current title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the toolbar and controls colors as they are, while the foreground
     * color is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBg, int colorFg) {
        if (colorBg != -1) {
            toolbarColor = colorBg;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorFg);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * pendingTrackIndex receives the track index here. The request code (1, 2 or
     * 3, matching the context-menu groups) is stored alongside it, so the permission callbacks can
     * finish the job later. Both are reset to -1 once the sound is set or the request is refused.
     */
    private void setSoundAfterPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage permission the request code doubles as the permission request code, so
        // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a dialog explains the request first; OK asks for
            // storage permission with pendingRequestCode, while cancel or dismiss drops the
            // pending assignment.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The position of default among the cases does not change Java switch
                        // matching; every button other than positive clears the pending values.
                        switch (which) {
                            // showPermissionDialog wires both buttons to this same listener.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio73046.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            }
        } else {
            // With storage already granted, the group number maps straight to its RingtoneManager
            // type and the pending values are cleared.
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M the write-settings grant does not exist at runtime, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * OK opens the system write-settings screen for this package under request code 50, and
     * onActivityResult resumes the flow. Cancel or dismiss clears the pending track.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev28487.app291146"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone service, which hides the ringtone entry and
     * blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasService = true;
        }
        return hasService;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The time view is looked up on first use and kept; onStop does not clear it, unlike
     * titleView.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Pause shows only while playing this screen's list; play is shown in every other case, and
     * the two buttons are never visible together.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink helper and makes the time view visible again.
     */
    private void stopBlink() {
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // A blink may have left the time hidden.
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list is handed to the manager through the static setter before the SAVE intent is sent,
     * so the request is made with the list already in place.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.action.SAVE", null, this, Radio73046_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio73046_playlist.json");
        Radio73046_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The mode is written to the UI list, the player's list and the "PLAYLIST_MODE" preference.
     * commit writes synchronously, so getShuffleMode reads the new value at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The player, the UI list and the "REPEAT_MODE" preference all receive the mode; the toast is
     * shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The seek bar goes back to 0 and the time to "0:00"; the bar is looked up if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Builds the info texts from the playlist item and any loaded stream data. Example: title
     * "Station" with song "Song" gives "Station", two line breaks, then "Song". A non-zero online
     * value selects the online string, followed by listeners, peak, maximum and bitrate lines.
     * Artist, album and year are emptied, so their dialog sections hide.
     */
    private void applyTrackInfo(AudioItem audioItem, LoadedTrack loadedTrack) {
        String newline = System.getProperty("line.separator");
        String shoutcastInfo;
        // A null or empty result keeps the plain title and an empty Shoutcast section.
        if (loadedTrack == null || loadedTrack == LoadedTrack.empty()) {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        } else {
            String title = audioItem.title;
            if (loadedTrack.getSongTitle().length() > 0) {
                title = title + newline + newline + loadedTrack.getSongTitle();
            }
            trackInfoTitle = title;
            int status = loadedTrack.online;
            int stringRes = status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

            shoutcastInfo = getString(stringRes) + newline +
                getString(R.string.metadata_current_listeners, loadedTrack.currentListeners, loadedTrack.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, loadedTrack.maxListeners) + newline +
                getString(R.string.metadata_bitrate, loadedTrack.bitrate);
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The common guard for most playback UI: a bound player whose list is the same as this
     * screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * An argument of -1 resolves the title color from the toolbar theme; if that theme attribute
     * is 0, the previous themeColor stays. The accent comes from the theme's secondary color, and
     * the play, pause and stop icons and the title and time texts are tinted with themeColor.
     */
    private void applyThemeColors(int themeColor) {
        int toolbarTheme;
        int compositeColor;

        if (themeColor == -1) {
            toolbarTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeAttributes.getTitleColor(ThemeAttributes.obtainStyle(this, toolbarTheme));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        compositeColor = this.themeColor;
        toolbarTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            compositeColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainStyle(this, toolbarTheme), this.themeColor);
        }
        themeAccent = compositeColor;

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(this.themeColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the chosen track to SetRingtoneService together with the playlist folder and the sound
     * type; the existing comment lists the checks done first.
     */
    private void setSound(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, playlist present, item valid, not a live
        // stream, and phone service for ringtones. Each failure shows a toast and stops.
        boolean isExternalStorageMounted = "mounted".equals(Environment.getExternalStorageState());

        if (isExternalStorageMounted) {
            AudioItem audioItem = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.type.isLiveStream()) {
                String soundTypeName = getSoundTypeName(soundType);
                String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the list cursor, then looks the item up through the adapter. With no adapter item or
     * no player nothing is sent. Otherwise the list is pushed and a play intent with the index
     * starts the service; if not yet bound, the same intent is used to bind, and
     * onServiceConnected refreshes the UI later.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = null;
        AudioItem item = null;

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi write the new
            // track's title.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reuses the existing adapter when there is one and only swaps its list; a new adapter is
     * created on first use. It then restores the saved scroll row and handles pending auto-play.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();

        if (existingAdapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73046);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePlaylistState; with nothing saved, the list scrolls to
            // row 0.
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts when the service is idle (stopped), or when it is paused on a
            // different playlist. A paused service on this same playlist keeps its place. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean shouldPlay = false;

                // Example: a paused player on another list plays the requested track, while a
                // paused player on this list keeps its place; a playing player is never
                // interrupted.
                if (audioService.isStopped()) {
                    shouldPlay = true;
                } else if (audioService.isPaused()) {
                    shouldPlay = !isSamePlaylist;
                }

                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean shouldPlay = false;

                if (audioService.isStopped()) {
                    shouldPlay = true;
                } else if (audioService.isPaused()) {
                    shouldPlay = !isSamePlaylist;
                }

                if (shouldPlay) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Called when a lookup finishes. The pending state is cleared at once, and the dialog work is
     * posted to the handler: it removes the progress dialog, fills the fields, shows dialog 2 from
     * the top and logs an event chosen by isNewHtml for the track's URI.
     */
    void showTrackInfo(final AudioItem track, final LoadedTrack loaded) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(track, loaded);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String status;
                    if (isNewHtml(track.uri)) {
                        status = "Valid 7";
                    } else {
                        status = "Invalid 7";
                    }
                    status = status + ".html";
                    Analytics.logEvent("Radio", "Show Track Info", status);
                }
            });
        }
    }

    /**
     * Ends a finished lookup, as showTrackInfo does, and empties the fields, so a fresh info dialog
     * shows nothing of the last track and starts at the top.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * The manager receives a list built without resource arrays plus the resource ids to expand it
     * from, and saves the result afterwards. The spinner stays until the expanded or error
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio73046.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio73046_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio73046/radio_playlist_291146_28487_73046";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio73046_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73046_track_files);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73046_track_titles);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73046_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73046_track_types);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio73046_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Example: title "T", artist "A", album "B", year "Y", with a URI gives "T (A, B, Y) uri".
     * With no title, the URI alone is used. A non-empty result is wrapped in the "listening
     * to" text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String trackName = item.title;
            String exactText;

            if (trackName == null || trackName.length() <= 0) {
                String uriText = item.uri;
                if (uriText != null && uriText.length() > 0) {
                    exactText = item.uri;
                    trackText = exactText;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String metaText = trackName + " (";

                    if (hasArtist) {
                        metaText = metaText + artist;
                        if (hasAlbum) {
                            metaText = metaText + ", " + album;
                        }
                        if (hasYear) {
                            metaText = metaText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        metaText = metaText + album;
                        if (hasYear) {
                            metaText = metaText + ", " + year;
                        }
                    } else if (hasYear) {
                        metaText = metaText + year;
                    }

                    metaText = metaText + ")";
                    exactText = metaText;
                } else {
                    exactText = trackName;
                }

                if (item.isRemote()) {
                    String uriText = item.uri;
                    if (exactText.length() > 0) {
                        exactText = exactText + " " + uriText;
                    } else {
                        exactText = uriText;
                    }
                }
                trackText = exactText;
            }
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Always returns "radio_event"; callers in this screen discard the result.
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * The first fully visible row is saved, or 0 when none is fully visible (-1). The list's
     * player state name and current index are also saved, but only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu item exists its action view expands now; otherwise progressWhenReady defers the
     * request to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean needProgress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needProgress = false;
        }

        progressWhenReady = needProgress;
    }

    /**
     * The action view collapses and any deferred spinner request is dropped.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The blink starts only once the time view has been looked up.
     */
    private void startBlink() {
        if (blinkHelper != null && timeView != null) {
            blinkHelper.start();
        }
    }

    /**
     * Only for the player on this list: it sets the title when no title view is cached, shows the
     * position or "0:00", starts the one-second updates while playing and sets the buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                int position;

                if (titleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service resolves for it.
     */
    private boolean isCached(String filePath) {
        if (audioCacheService != null && filePath != null && filePath.length() > 0) {
            return (new File(audioCacheService.getFilePath(filePath))).exists();
        }
        return false;
    }

    /**
     * Example: with lastBadHtml "u1", the URI "u2" is new and "u1" is not; a null URI never counts
     * as new.
     */
    private boolean isNewHtml(String uri) {
        boolean isNew = false;
        if (uri != null) {
            isNew = !uri.equals(lastBadHtml);
        }
        return isNew;
    }
}
