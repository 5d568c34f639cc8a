/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives play, pause and stop
 * through a bound AudioService, and mirrors that service's state in the controls, title and time
 * text. The list reaches the screen in one of two ways. It is built straight from resource arrays,
 * or it comes from Radio44311_PlaylistManager, which loads or expands it and reports back by local
 * broadcast through a static current-playlist slot. Audio broadcasts, a one-second position poller
 * and a pause blinker keep the display current. A per-track context menu opens a metadata dialog,
 * sets a track as a system sound after permission steps, shares it, and runs cache actions. Dialog
 * and refresh state go into the saved instance state so a recreated screen can pick them up.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Serves as the click listener for the control buttons and as both listeners of PlaylistAdapter.
 * refreshPlaylistAdapter passes this activity as the context and as both listeners when it builds
 * the adapter.
 */
public class Radio44311 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the five audio-service actions that onStart registers with the local broadcast
     * manager. Because the class is inner and not static, it reads and writes the activity's views
     * and fields directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Drops every broadcast unless this screen's list is the one the service holds, so
            // playback of another list cannot move this screen's title, seek bar or buttons.
            // Before the service binds, isCurrentPlaylist is false, so broadcasts in that window
            // are ignored as well.
            if (!isCurrentPlaylist())
                return;
            if ("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.STATE");
                intent.getIntExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name outside PlayerState and
                // NullPointerException when the STATE extra is missing, so the sender must put one
                // of the enum names in the intent.
                switch (AudioService.PlayerState.valueOf(state)) {
                default:
                    break;

                case Stopped: 
                    // The seek bar is looked up again here because onStop sets the cached
                    // reference to null. A layout without the seek bar just leaves the field null,
                    // and the other steps still run.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(com.mivorio.dev28487.app291146.R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    // The time view may have been left invisible partway through a pause blink.
                    // Stopping the blinker alone does not restore it, so it is forced visible.
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // statusText mirrors the title through setTrackTitle. The check keeps the
                    // no-track placeholder in place instead of swapping it for an empty string,
                    // and blanks only a title left over from the stopped track.
                    if (statusText != null && !statusText.equals(getString(com.mivorio.dev28487.app291146.R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Preparing shows the pause button at once, before any audio plays, and resets the
                // time to 0:00 and the seek bar to 0 so the previous track's position does not
                // linger while the new one loads.
                case Preparing: 
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // Paused leaves the last position on screen and starts the blinker that toggles
                // the time view. Every other state stops it and forces the view visible.
                case Paused: 
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null)
                        progressBlinker.start();
                    break;

                case Playing: 
                    // updatePlaybackState posts the one-second progressUpdater when the service
                    // reports playing, so position polling restarts from this broadcast after a
                    // pause or a new track.
                    updatePlaybackState();
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // After any state change the whole list is redrawn so that the per-row state drawn
                // by the adapter follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                // Position broadcasts set the seek bar when it is cached and the time text in
                // every case. The seek position is formatted by TimeFormatter without conversion,
                // so it must be in the unit TimeFormatter expects.
                if ("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev28487.app291146.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.mivorio.dev28487.app291146.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    return;
                }
                if ("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no-track string. A non-empty text is
                    // replaced by an empty one when the service is stopped and the title shows
                    // something other than the placeholder, which matches what the Stopped branch
                    // does to the title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(com.mivorio.dev28487.app291146.R.string.no_track);
                    else
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(com.mivorio.dev28487.app291146.R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                    return;
                }
                // TRACK_CHANGED is part of the filter, but this receiver makes no change for it.
                if ("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED".equals(action))
                    return;
                if ("com.mivorio.dev28487.app291146.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title. A broadcast without a message leaves the
                    // current title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                    return;
                }
            }
        }

        public AudioServiceReceiver()
        {
            super();
        }
    }

    /**
     * Walks the playlist off the UI thread and brings each tracked cache record into line with the
     * files on disk and with the service's current track. It returns true when any record was
     * touched so that onPostExecute redraws the list. The owner field must be set before execute,
     * because doInBackground reads the list and both services through it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {

        @Override
        protected final Object doInBackground(Object params[]) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            // Without a list or a bound cache service nothing is checked, and the task returns
            // false.
            if (currentPlaylist != null && owner.cacheService != null) {
                // With caching disabled, the file checks below never run and fileExists stays
                // false. Every pinned record is then marked not downloaded, and every DOWNLOADED
                // record falls back to NONE.
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // samePlaylist tells whether the service is playing this list. When it is not,
                    // the current-item comparison is made against AudioItem.empty(), and the
                    // live-state stamping below is skipped anyway because it also requires
                    // samePlaylist.
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem nowPlayingItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is tested before each item, so the cancel call that onStop makes
                    // ends the walk between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(nowPlayingItem);
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                boolean fileExists;
                                // A pinned record keeps its state while its file exists. When the
                                // file is gone, or caching is off, it is marked not downloaded and
                                // counted as a change.
                                if (cacheItem.pinned) {
                                    fileExists = false;
                                    if (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) fileExists = true;
                                    }
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) fileExists = true;
                                    }
                                    if (fileExists)
                                        owner.cacheService.setDownloaded(uri, true);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED record is handed to the cache
                                // service when the item can be downloaded and is not a live
                                // stream. Otherwise a record left PLAYING or STREAMING for a track
                                // that is not the service's current one is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.download(item.uri);
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is stamped with its live state:
                            // STREAMING or PLAYING while it plays, depending on isStreaming, and
                            // PAUSED while paused. When the service is stopped, the record keeps
                            // whatever the steps above left.
                            if (samePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. A pinned record whose
                    // file exists and an unpinned record that is not DOWNLOADED are skipped by
                    // continue. Every other tracked record is updated and counts as a change.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                boolean fileExists = false;
                                if (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                    if (file.exists()) fileExists = true;
                                }
                                if (cacheItem.pinned) {
                                    if (fileExists) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileExists)
                                        owner.cacheService.setDownloaded(uri, true);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task uses the raw AsyncTask type, so doInBackground
            // returns Object and onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            // A cancelled task, a pass that changed nothing, or a destroyed list view leads to no
            // redraw.
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Activity the task works on. It must be assigned before execute, because doInBackground
         * reads it with no null check.
         */
        Radio44311 owner;
        CacheSyncTask()
        {
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded lists replace the shown list. A
     * failed load falls back to expanding from the resource arrays. An expand error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusValue = null;
            if ("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist p;
                Playlist.RepeatMode repeat;
                Playlist.ShuffleMode shuf;
                // handToService is decided before playlist is replaced. The service receives the
                // new list only when it holds none or holds the list this screen showed until now,
                // so another screen's playback is not disturbed.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat is reset to OFF on every load, while shuffle comes from
                // getPlaylistShuffleMode, which reads the stored PLAYLIST_MODE first.
                repeat = Playlist.RepeatMode.OFF;
                shuf = getPlaylistShuffleMode();
                // The manager passes the list through its static current-playlist slot, not
                // through the intent. When that slot is null, the screen keeps its old list.
                p = Radio44311_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                  playlist = p;
                  playlist.repeatMode = repeat;
                  playlist.shuffleMode = shuf;
                  // playlist already points at p here, so inside syncServicePlaylist the fields
                  // playlist and newPlaylist refer to the same object during the comparison with
                  // the service's list.
                  syncServicePlaylist(playlist);
                  refreshPlaylistAdapter();
                  // The loaded path writes the list back through the manager. The expand request
                  // from loadPlaylistFromResources already asks the manager to save after
                  // expanding, so the expanded branch below skips this.
                  savePlaylist();
                  if (handToService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                  }
                  updatePlaybackState();
                  // When the service is already paused on this list, the time blink is restarted,
                  // as onServiceConnected does, because replacing the list and adapter does not
                  // start it.
                  if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && progressBlinker != null)
                    progressBlinker.start();
                }
            } else if ("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays, and the
                // refresh animation starts for the duration of that expansion.
                loadPlaylistFromResources();
                return;
            } else if ("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist p;
                Playlist.RepeatMode repeat;
                Playlist.ShuffleMode shuf;
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                repeat = Playlist.RepeatMode.OFF;
                shuf = getPlaylistShuffleMode();
                p = Radio44311_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                  playlist = p;
                  playlist.repeatMode = repeat;
                  playlist.shuffleMode = shuf;
                  syncServicePlaylist(playlist);
                  refreshPlaylistAdapter();
                  if (handToService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                  }
                }
                // This runs even when the manager's slot is null, so the refresh animation stops
                // once any expansion result arrives.
                stopRefreshAnimation();
                return;
            } else {
                if ("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    return;
                if ("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.ERROR".equals(action)) {
                    statusValue = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS");
                    if (statusValue != null) {
                        // valueOf throws for a status name outside PlaylistStatus. Only
                        // ERROR_EXPANDING has an effect here: it ends the animation that
                        // loadPlaylistFromResources started. Load and save errors change nothing
                        // on screen.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                        switch (status) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: 
                            break;

                        case ERROR_EXPANDING: 
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                        }
                    }
                    return;
                }
            }
        }

        public PlaylistManagerReceiver()
        {
            super();
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions. Both actions, and
     * any other, return without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if (!"com.mivorio.dev28487.app291146.SetRingtoneService.ERROR".equals(action))
                    return;
            }
            return;
        }

        public SetRingtoneReceiver()
        {
            super();
        }
    }


    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no-track string to decide when to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. doInBackground checks isCancelled between items.
     */
    private Radio44311.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState captures it, onPrepareDialog
     * re-applies it after layout, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2. showTrackInfo fills them, onPrepareDialog shows each section only when
     * its text is non-empty, and onSaveInstanceState stores them for onCreate to restore.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as GettingTrackInfo and restored
     * in onCreate, where it also sets the saved list's max age to 0. showTrackInfo,
     * clearTrackInfo, the progress dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that differsFromLastBad compares against. A live stream with this URI skips the network
     * lookup and gets a title-only dialog. volatile makes a write on one thread visible to reads
     * on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list the manager has to expand. It decides whether
     * onStop saves the list and whether onRestart refreshes ads, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and a list are ready. onServiceConnected and
     * refreshPlaylistAdapter act on it only when autoPlayTrack is unset, and each clears it after
     * use.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and again when the menu drops the refresh item. While
     * it is null, startRefreshAnimation only records refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the menu existed. onCreateOptionsMenu replays it,
     * stopRefreshAnimation clears it, and it is saved across recreation.
     */
    private boolean refreshPending;
    private boolean refreshAvailable;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it. onPrepareDialog fills the
     * view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter. It may be the very object the service holds, because
     * onServiceConnected adopts the service's copy when both describe the same playlist, so
     * changes to its index or modes then reach playback too.
     */
    private Playlist playlist;
    private CacheListener cacheState;
    /**
     * Views cached lazily through findViewById. onStop clears seekBar and trackTitleView so the
     * next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getDefaultId.
     */
    int sourceId = -1;
    /**
     * Sound type of a permission request in progress, where 1 is ringtone, 2 notification and 3
     * alarm, and -1 means none. It also serves as the permission request code, so
     * onRequestPermissionsResult can tell the types apart.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that belongs to pendingPermissionType. Both fields are set together and reset to
     * -1 together once a request ends.
     */
    private int pendingTrackIndex = -1;
    private StreamMode streamType = StreamMode.STREAM;
    private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBindRequested blocks a second bindService in the window between the bind call and
     * onServiceConnected. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Decide which entries onCreateTrackContextMenu adds and whether onContextItemSelected acts on
     * them. Of the four entry flags, only share starts as true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the share action stays in the options menu, shown as an icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareButtonVisible = true;
    /**
     * Phase of the pause blink: the next tick shows the time view when true and hides it when
     * false, then flips.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * onServiceConnected or refreshPlaylistAdapter starts it, whichever first finds both the
     * service and a list, and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder holding a reference to the service. If that reference
            // yields null, audioService stays null, updatePlaybackState returns at once, and the
            // null check below skips the list hand-off.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackState();
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && progressBlinker != null) {
                progressBlinker.start();
            }
            // While the list is still loading through the manager, the hand-off and auto-play
            // wait. The playlist receiver and refreshPlaylistAdapter take them up once the list
            // arrives.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist p = audioService.getPlaylist();
            // A service with no list, or an empty one, takes this screen's list. A service already
            // holding the same playlist keeps its own object, and this screen adopts it and
            // repoints the adapter, so index and player state follow playback. A different list in
            // the service is left untouched.
            if(p == null || p.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
            }
            // autoPlayTrack takes precedence over autoPlayPending, and both are cleared after the
            // start so it runs once. Unlike refreshPlaylistAdapter, this path starts playback
            // without checking whether the service is busy.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last reference until a new connection
            // replaces it or onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // changeFile runs before mergeAndDelete, so the contents of Radio44311_cache.dat are
            // merged after the service has switched to audio_cache.dat.
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio44311_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cached listener state is dropped along with the connection.
            cacheState = null;
        }
    };
    /**
     * Toggles the time view on each tick while playback is paused; BlinkHelper sets the timing.
     * Every caller that stops it also sets the view visible, because the last tick may have left
     * it hidden.
     */
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reads the service position and reschedules itself one second later only while the service is
     * playing, so the chain ends on its own after a pause or stop. A position of -1 puts -1 into
     * the seek bar and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar the next run is posted through currentTimeView.
                // setCurrentTimeText just above has looked that view up if it was not cached.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the now-playing line used for sharing. It is the title, followed by artist, album and
     * year in parentheses when any of them is present, and, for a remote track, a space and the
     * URI. The whole text is wrapped by the listening_to string. Example: title T, artist A, no
     * album, year Y gives T (A, Y). Title T with no metadata on a remote track gives T, a space,
     * then the URI.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without an artist, the parentheses hold the album and the year: album L with
                // year Y gives (L, Y), and the year alone gives (Y). With all three empty, no
                // parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            title += year;
                        }
                    } else {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (track.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.uri;
                }
            } else {
                // With no title, the URI alone is used. A null track leaves the text empty, and
                // empty text is returned unwrapped.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }
        // Empty text is returned as empty rather than wrapped, so callers can tell that nothing
        // was found and fall back to the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Stores the type and index, then takes one of three paths. When storage write permission is
     * held, the sound is set at once. Otherwise a rationale comes first if the system asks for
     * one, or the permission is requested directly with type as the request code.
     * onRequestPermissionsResult reads the stored index back.
     */
    private void requestSoundPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first; the permission is requested again if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingPermissionType, which
                                        // equals type because it was set on entry.
                                        ActivityCompat.requestPermissions(Radio44311.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, any other button and dismissing the dialog all
                                        // drop the pending request, so a later result cannot act
                                        // on a stale index.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value sets
            // nothing, but the pending fields are still cleared below.
            switch (type) {
                case 1:
                    setAudioAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a lookup. The work is posted through handler, which was created with the activity,
     * so it runs there whatever thread calls this. It closes the progress dialog, fills the dialog
     * fields, opens dialog 2 and logs whether the URI matched lastBadHtml.
     */
    void showTrackInfo(final AudioItem track, final LoadedTrack info) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // An empty result, either null or the LoadedTrack.empty() instance compared by
                    // identity, shows the playlist title alone. Otherwise the stream's song title
                    // follows after a blank line, and the Shoutcast block lists status, current
                    // and unique listeners, peak, max and bitrate, one per line.
                    if (info == null || info == LoadedTrack.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        int status = R.string.metadata_status_online;
                        // An online value of 0 selects the offline string; any other value shows
                        // online.
                        if (info.online == 0) {
                            status = R.string.metadata_status_offline;
                        }
                        trackInfoShoutcast = getString(status) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    // The description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (differsFromLastBad(track.uri)) {
                        Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Ends a finished lookup, as showTrackInfo does, so the saved state holds no pending item and a
     * fresh info dialog starts at the top.
     */
    void clearTrackInfo() {
        pendingTrackItem = null;
        trackInfoTask = null;
        trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to this screen's list and to the service's list, which may be a
     * different playlist. It then stores the mode under PLAYLIST_MODE, where
     * getPlaylistShuffleMode and later loads read it first. commit writes synchronously before the
     * toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same order as setPlaylistMode: service, local list, then REPEAT_MODE in the shared
     * preferences. Lists built or loaded by this screen start with repeat OFF whatever value is
     * stored.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons and tells OK from Cancel by the which argument.
     * Dismissing with back or outside the dialog calls the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Play and pause swap visibility. Pause shows only when the caller says playing and the
     * service holds this list; play shows otherwise. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI never counts as different.
     */
    private boolean differsFromLastBad(String uri) {
        // Example: with lastBadHtml null, any non-null URI counts as different, so a first lookup
        // after a fresh start is treated as valid.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds this screen's own object, nothing is re-indexed. If it
                // holds another object for the same playlist, the new list's index is set to the
                // service's track: the service list's current index when it still points at the
                // service's current item, otherwise the position of that item in the new list,
                // found by item and then by URI. An unrelated service list returns early and is
                // left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before it is handed over, so
                // rows draw the right state at once.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * From API 23, writing system sound settings needs a user grant on a system screen. OK opens
     * that screen with request code 50, and onActivityResult resumes the flow with the stored type
     * and index. Any other answer drops it.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev28487.app291146"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * A single Toast is created on first use and reused; each call sets new text on it and shows
     * it again.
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
     * -1 means no recommended color. The text color then comes from the toolbar theme's title
     * color, or keeps its previous value when the theme attribute is missing. The secondary color
     * derives from the same theme, with textColor as default. The icons are tinted with SRC_IN,
     * which keeps their shape and replaces their color.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeAttributes.getTitleColor(ThemeAttributes.obtainStyle(this, themeId));
                textColor = swatchColor;
            }
        } else {
            textColor = swatchColor;
        }

        secondaryColor = textColor;
        int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainStyle(this, themeId), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView position = (TextView) findViewById(R.id.time_current);
        if (position != null) {
            position.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the track at index to SetRingtoneService, or shows a long toast that says why not:
     * storage not mounted, no list, an index with no item, a live stream, or a ringtone on a
     * device without a phone radio. Notification and alarm sounds do not need the radio.
     */
    private void setAudioAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        // Environment reports "mounted" only when external storage is present and writable.
        if ("mounted".equals(state)) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean hasRadio = hasCellularRadio();
                        if (hasRadio || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)});
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view lazily. A layout without it silently skips the update.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local index first, then gives the service this list and starts its play action
     * with the index. When the adapter has no item there, or the service is not bound, only the
     * local index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing trackTitleView makes updatePlaybackState rewrite the title from the service,
        // since it sets the title only when that view is null.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBindRequested = true;
            // Binding with the play intent lets onServiceConnected refresh the screen once the
            // service is up.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackState();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored before the view lookup, so the text survives into
        // onSaveInstanceState even when the view is missing.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private String getSoundTypeName(int soundType) {
        int messageId;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(messageId);
    }

    private static String getAnalyticsEventName() {
        // Returns radio_event, taken from the activity type string.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from resources. An empty list built with this screen's id and modes goes
     * into the manager's static slot. The manager is then asked to expand it from the four
     * resource arrays and save it to Radio44311_playlist.json. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the animation started
     * here.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio44311_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio44311/radio_playlist_291146_28487_44311";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio44311_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44311_track_files);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44311_track_titles);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44311_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44311_track_types);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44311_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current list, then
     * scrolls to listIndex. That value is written by savePlaybackPosition into this activity's own
     * preferences, not into the shared AudioActivity file that holds the modes.
     */
    private void refreshPlaylistAdapter() {
        PlaylistAdapter adapter;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio44311));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        // Auto-play needs both a list and a bound service. Without the service the request waits
        // for onServiceConnected.
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // Auto-play here runs only if the service is idle (stopped), or is paused on some other
        // list. In every case the request is used up, so it never fires twice.
        if (autoPlayTrack >= 0) {
            boolean isAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Example: with the service playing another list, isStopped and isPaused are both
            // false, so nothing starts, yet autoPlayTrack still becomes -1.
            if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Preferences file named after AudioActivity, holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev28487.app291146.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins. Failing that comes the current list's mode, then the service's, then
     * SEQUENTIAL. valueOf throws when the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current index in this activity's preferences. Without a layout manager nothing is
     * saved.
     */
    private void savePlaybackPosition() {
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
     * False before the service binds or while there is no list. Otherwise the two playlists are
     * compared with isSameAs, not by identity.
     */
    private boolean isCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, system settings need no runtime grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item shows its action view. When the menu is not built yet, the
     * request is stored in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even without a menu item, so a stop cancels a start that has not
     * been replayed yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Refreshes the title, time and buttons from the service when it holds this list. The time
     * shows 0:00 without a track or a position. While playing, one updater run is posted through
     * currentTimeView, which is skipped when that view is not cached.
     */
    private void updatePlaybackState() {
        if (audioService == null || !isCurrentPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager reads the list from its static slot, so setCurrentPlaylist must run before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.action.SAVE", null, this, Radio44311_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44311_playlist.json");
        Radio44311_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are ignored; any other index is played and logged.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio44311");
    }

    /**
     * Item ids carry the track index and group ids carry the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected decodes them. The ringtone entry also
     * needs a phone radio, and without a valid index no menu is built.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem selectedTrack = playlist.getItem(trackIndex);
        if (selectedTrack != null) {
            menu.setHeaderTitle(selectedTrack.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasCellularRadio()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio44311_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Checks through the shared parentChecker, passing the material label.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The grant is read through
     * canWriteSettings rather than resultCode. With the grant, a stored request moves on to the
     * storage permission step; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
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
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play gives the service this list and starts it at the list's current index, or 0 with no
        // list, with player type 3 in the intent.
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio44311");
        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.prev) {
            // When the service plays this list, prev and next go to the service. Otherwise only
            // this list's cursor moves and the rows redraw; playback does not start.
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles from the effective mode: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL. Each change shows a toast.
            Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a list it starts from
            // OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track index, as set in
     * onCreateTrackContextMenu. Handled groups return true even when a check fails and nothing
     * happens, so the event does not reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selectedTrack;
        Intent intent = null;
        int trackIndex = item.getItemId();
        // -1 carries no track index, so it goes to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                // track info
                if (playlist != null) {
                    // Showing dialog 3 triggers onPrepareDialog, which starts the metadata task
                    // for pendingTrackItem.
                    selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        selectedTrack.type.isLiveStream();
                        pendingTrackItem = selectedTrack;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                // Sound entries first make sure system settings may be written, then ask for
                // storage permission. Both steps keep the type and index in the pending fields.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    int messageId = 0;
                    if (playlist != null) {
                        selectedTrack = playlist.getItem(trackIndex);
                        if (selectedTrack != null) {
                            String trackTitle = buildNowPlayingText(selectedTrack);
                            // When the track yields no text, the share uses listening_to with the
                            // app name for sourceId.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
                            }
                            Intent shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                            intent = shareIntent;
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                // play and cache
                if (playlist != null) {
                    selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                        // Separate request codes from RequestCodeGenerator keep each PendingIntent
                        // distinct; otherwise PendingIntents for the same service and action with
                        // different extras would collapse into one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedTrack.title;
                        // The play intent carries the index, player type, list id, the manager's
                        // action prefix, the title when there is one, and a PendingIntent that
                        // loads Radio44311_playlist.json. All of it travels inside
                        // playPendingIntent.
                        Intent playIntent = new Intent("com.mivorio.dev28487.app291146.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_MANAGER_PREFIX", Radio44311_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev28487.app291146.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio44311_PlaylistManager.newLoadIntent(this, "Radio44311_playlist.json");
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // When no PendingIntent is returned, an error toast ends the action before
                        // any download starts.
                        if (playPendingIntent == null) {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts by a direct call.
                        // Otherwise the same request goes as a DOWNLOAD intent with AUTOPLAY true
                        // and the play PendingIntent attached.
                        if (cacheService != null) {
                            cacheService.startDownload(selectedTrack.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", selectedTrack.uri);
                            downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio44311");
                        return true;
                    }
                }
                return true;
            case 12:
                // cache only
                if (playlist != null) {
                    selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                        // Cache-only follows the same route without a play request: a direct
                        // download, or a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(selectedTrack.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", selectedTrack.uri);
                        downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // cancel caching
                if (playlist != null && cacheService != null) {
                    selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        cacheService.cancelDownload(selectedTrack.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both play the chosen track.
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio44311");
                return true;
            case 16:
                // Pause acts only on the track the service is playing from this list; for any
                // other track it does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop has the same guard as pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Resets the track's saved progress to 0. When it is the service's current track,
                // playback stops first. The list redraws when anything changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // delete from cache
                if (playlist != null) {
                    selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        // With the cache service bound the file is deleted by a direct call;
                        // otherwise a DELETE intent carries the URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedTrack.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", selectedTrack.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean wasShowingTrackInfo = false;
        Display defaultDisplay;
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio44311_activity_title);
        // Inflates the radio controls into the stub. setInflatedId with NO_ID keeps the id of the
        // inflated layout's own root.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so it can skip relayout when adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppInfo.getDefaultId(this);
        }

        boolean wasGettingTrackInfo = false;
        // Everything restored here was written by onSaveInstanceState under the same keys.
        if (bundle != null) {
            // Restores the info-dialog state. wasShowingTrackInfo holds whether the info dialog
            // was open, and wasGettingTrackInfo whether a fetch was pending.
            wasShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // A recreated screen does not play the launching intent's track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every create.
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file and arrives
        // later by broadcast, while a fixed list is built straight from the resource arrays and
        // shown at once.
        if (!Radio44311_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44311_track_types, R.array.Radio44311_track_files);
            if (playlistExpandable) {
                long expire;
                refreshAvailable = true;
                // Max age for the saved list: 0 when a track-info dialog was open or loading
                // before recreation, otherwise 86400000 ms, which is 24 hours.
                if (wasShowingTrackInfo || wasGettingTrackInfo) {
                    expire = 0L;
                } else {
                    expire = 86400000L;
                }
                Intent loadIntent = new Intent("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.action.LOAD", null, this, Radio44311_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44311_playlist.json");
                loadIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS", expire);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio44311/radio_playlist_291146_28487_44311";
                builder = builder.withResources(this, R.array.Radio44311_track_files, R.array.Radio44311_track_titles, R.array.Radio44311_track_descriptions, R.array.Radio44311_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flags, and a
            // recreation keeps the values it restored.
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio44311_track_types, R.array.Radio44311_track_files);
                playlistExpandable = expandable;
                refreshAvailable = expandable;
            }
            // A running expansion gets its animation back, stored as pending until the menu
            // exists.
            if (Radio44311_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // The list the manager holds (the one onStop handed over) shows until its broadcast
            // brings the new one.
            playlist = Radio44311_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistAdapter();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a recommended color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs for showDialog: 2 is the track-info view and 3 the indeterminate progress
     * shown while metadata loads. The framework keeps each created dialog, so content that changes
     * per showing is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                // trackInfoView is kept so that onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes dialog 3 so the next
                        // showDialog creates it fresh. When no task is set, nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share stays in the menu as an always-shown icon when shareButtonVisible is true;
        // otherwise it is removed.
        if (shareButtonVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when refresh is available, and a pending animation request
        // is replayed now that the item exists.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata lookup and drops the service reference. Unbinding and receiver
        // removal happen in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        boolean repeatModeSet = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items set the mode silently and report not handled, so they still pass
                // to the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a list. Without one nothing is set and the item falls through
                // to the superclass.
                repeatModeSet = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    repeatModeSet = true;
                }
                handled = repeatModeSet;
                break;
            case R.id.repeat_mode_all:
                repeatModeSet = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    repeatModeSet = true;
                }
                handled = repeatModeSet;
                break;
            case R.id.repeat_mode_single:
                repeatModeSet = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    repeatModeSet = true;
                }
                handled = repeatModeSet;
                break;
            case R.id.refresh:
                // The scroll position and state are saved before the rebuild, so
                // refreshPlaylistAdapter can return to the same row afterwards.
                savePlaybackPosition();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio44311");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    handled = true;
                    break;
                }
                handled = true;
                break;
            case R.id.share:
                String trackTitle = "";
                // Share prefers the service's now-playing text, skipping the no-track placeholder,
                // plus the current item's URI when it is remote. That item may belong to another
                // list. Without a service track, the text comes from this list's current item, and
                // the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackTitle = buildNowPlayingText(currentItem);
                    }
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(intent);

                return true;
            default:
                handled = false;
                break;
        }
        if(handled){
            return true;
        }
        if(super.onOptionsItemSelected(item)){
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause saves the scroll row and the list's state and index.
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the info view from the stored
     * fields. For 3 it starts the lookup for pendingTrackItem, or reports that none exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textview;
        if (id == 2) {
            // Runs only while showingTrackInfo is set, so a restored dialog is filled from the
            // restored fields.
            if (showingTrackInfo && trackInfoView != null) {
                textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View line;

                // Each section follows the same rule: heading, divider line and text become
                // VISIBLE together when the field has text and GONE otherwise, so empty sections
                // take no space.
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artist_heading != null)
                        artist_heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artist_heading != null)
                        artist_heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(artist_text != null)
                        artist_text.setVisibility(View.GONE);
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(album_heading != null)
                        album_heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(album_heading != null)
                        album_heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(album_text != null)
                        album_text.setVisibility(View.GONE);
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(year_heading != null)
                        year_heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(year_heading != null)
                        year_heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(year_text != null)
                        year_text.setVisibility(View.GONE);
                }

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(shoutcast_text != null)
                        shoutcast_text.setVisibility(View.GONE);
                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(description_heading != null)
                        description_heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null) {
                            // post delays scrollTo until the view has been laid out with the new
                            // text, so the saved offset has room to apply.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(description_heading != null)
                        description_heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(description_text != null)
                        description_text.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // Live streams query the stream through ShoutcastInfoTask unless the URI matches
                // lastBadHtml; in that case the dialog opens with the title alone. Other tracks
                // read their tags, assets through an AssetFileDescriptor and everything else
                // through Mp3InfoTask.
                if (track.type.isLiveStream()) {
                    if (differsFromLastBad(track.uri)) {
                        pendingTrackItem = track;
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoPlaybackCallback(this, track));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, LoadedTrack.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    final MetadataListener listener = new TrackInfoMetadataListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackUri = track.uri;
                            String folder = playlist.folder;
                            // Asset paths gain the list's folder when one is set. Example: folder
                            // audio and uri a.mp3 give audio/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackUri);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is abandoned, its state
                            // cleared, and a fallback runnable posted with the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, track));
                            }
                        }
                    } else {
                        Mp3InfoTask mp3Task = new Mp3InfoTask(listener);
                        trackInfoTask = mp3Task;
                        mp3Task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog closes, the user gets a toast and the
                // case is logged.
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 match the sound types. A grant sets the stored track; a denial does
        // nothing. The pending fields are cleared in every case, including codes handed to the
        // superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for an expandable list.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info-dialog state, refresh flags and title under the keys onCreate reads back.
     * The scroll offset is read from the dialog only while it is open; otherwise the key is left
     * out and onCreate restores 0.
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
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stream mode is read again on each start.
        streamType = PodcastPreferences.getStreamMode(this);
        // Binds with a START intent unless a bind is live or already requested; onServiceConnected
        // finishes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev28487.app291146.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once and kept until onStop unregisters it and sets the field
        // to null.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev28487.app291146.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev28487.app291146.Radio44311.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // When the service is already bound, the controls reflect its state at once.
        updatePlaybackState();
    }

    /**
     * Reverses onStart. An expandable list is saved unless the manager is already saving. Then the
     * cache task is cancelled, the service unbound, the receivers removed and cached views dropped
     * so the next onStart begins clean. stopRefreshAnimation also clears refreshPending.
     */
    @Override
    protected void onStop() {
        super.onStop();
        boolean saveNeeded;
        if (playlistExpandable) {
            saveNeeded = !Radio44311_PlaylistManager.isSaving(this);
        } else {
            saveNeeded = false;
        }
        if (saveNeeded) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A requested bind is enough to unbind, because bindService was already called even if
        // onServiceConnected has not arrived.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int recommendedTextColor) {
        // A swatch of -1 leaves the controls' background unchanged. The recommended text color, or
        // the theme color when that is -1, is applied by applyThemeColors.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(recommendedTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Selects audio_main as the screen layout.
        setContentView(R.layout.audio_main);
    }

}
