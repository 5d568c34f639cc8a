/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, sending
 * commands as service intents and reading state back from local broadcasts. The playlist is either
 * built directly from resource arrays or loaded and expanded by Radio44307_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into a new list, adapter and service playlist.
 * AudioServiceReceiver keeps the seek bar, time text, title and play/pause buttons in step, and
 * ignores broadcasts unless the service is playing this screen's playlist. Per-track context menus
 * lead to sharing, a track info dialog filled by background lookups, ringtone setting behind two
 * permission prompts, and cache actions. onStart binds the service and registers receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so every service and receiver use falls
 * between the two.
 */
package com.mivorio.dev28487.app291146;

import android.Manifest;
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
 * The adapter calls back into onTrackClick and onCreateTrackContextMenu, and the inflated control
 * buttons call onClick, so a single instance handles every user action on the list and the
 * controls.
 */
public class Radio44307 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getDefaultId. The share actions pass it to
     * AppInfo.getName for the fallback text when a track gives no description.
     */
    int appNameId = -1;
    /**
     * Holds the pending ringtone action (1 ringtone, 2 notification, 3 alarm) while a permission
     * prompt or the system write-settings screen is open; -1 means nothing is pending. Every
     * prompt outcome resets both this field and pendingTrackIndex.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index parked alongside permissionRequestCode so that onActivityResult and
     * onRequestPermissionsResult know which item to set once the user answers; -1 when no request
     * is in flight.
     */
    private int pendingTrackIndex = -1;
    private StreamMode playerType = StreamMode.STREAM;
    /**
     * Created lazily by showToast and then reused, so a quick series of mode changes replaces the
     * shown text instead of queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    // Theme color management
    private int themeColor = -536870913;
    private int themeTintColor = -536870913;
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch is not -1; the same value paints
     * the music controls background.
     */
    private int toolbarColor;
    /**
     * Filled by playbackConnection when the bind completes and cleared in onDestroy. It is null
     * before the first connection, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding is raised before bindService is called and serviceBound when
     * onServiceConnected runs. onStop unbinds when either flag is set, so a bind still in progress
     * is undone as well as a finished one.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these three flags gates both the menu item in onCreateTrackContextMenu and the
     * matching group in onContextItemSelected, so a group can only act when its flag was already
     * true while the menu was built.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is forced into
     * the toolbar with the share icon.
     */
    private boolean shareMenuVisible = true;
    /**
     * Cancelled with interruption and dropped in onStop, so no reconciliation pass outlives the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected send the
     * same request as an intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Toggled on each blink tick; it names the visibility the next tick will apply, not the
     * current one.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread; showTrackInfo and onPrepareDialog post through
     * it so dialog changes run after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();
    private int startRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It
     * decides between the LOAD intent and a direct build in onCreate, whether onStop saves the
     * list and whether onRestart refreshes ads, and it survives recreation through the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateAdapter or service connection plays track 0 if nothing else is
     * playing; onCreate sets it false and both consumers reset it after use.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true, otherwise null; its
     * expanded action view serves as the refresh progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request that arrived before the menu existed, such as an expansion
     * started in onCreate; onCreateOptionsMenu replays it and the flag is saved across recreation.
     */
    private boolean refreshProgressActive;
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) is open; onPrepareDialog fills the dialog only when it is
     * set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;
    /**
     * The six trackInfo strings are written by showTrackInfo or clearTrackInfo, read by
     * onPrepareDialog for dialog 2 and saved in onSaveInstanceState, so a rotated screen can
     * rebuild the open dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private Playlist playlist;
    /**
     * The track whose details are being fetched; non-null means a lookup is under way. It is saved
     * under "GettingTrackInfo", and onCreate then asks the manager for a fresh playlist.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup task currently running for pendingTrackItem; cancelling the progress dialog or
     * destroying the screen cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose server page could not be used; isNewHtml skips the server
     * lookup for that same URI. Declared volatile, so a value written on any thread is visible to
     * the UI thread's next read.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the description in the info dialog; saved from the live view and restored
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog(2) and kept so that onPrepareDialog and onSaveInstanceState can
     * reach the dialog's fields and scroll view.
     */
    private View trackInfoView;
    private CacheListener cacheListener;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved in state,
     * and the Stopped handling compares it with the no_track text.
     */
    private String statusText;

    /**
     * The control views are looked up lazily where they are used; onStop nulls seekBar and
     * trackTitleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * On connect it adopts the service, refreshes the controls, reconciles the playlist and
     * consumes any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // called when the service connects
            LocalBinder binder = (LocalBinder) service;
            //get service
            audioService = (AudioService) binder.serviceRef.get();
            // The steps below check audioService for null rather than assume the binder reference
            // produced a service.
            serviceBound = true;
            refreshPlaybackUi();
            // The blink starts on a Paused broadcast, but broadcasts sent while the screen was
            // stopped never reached the unregistered receiver, so a paused state found on
            // reconnect restarts the blink here.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist restoredPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is handed this screen's list with
                // auto-play off. A service already holding the same playlist gives its own
                // instance to the screen and adapter, so both sides then share one object and its
                // current index and state.
                if (restoredPlaylist == null || restoredPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The value 3 is the same player type that this screen puts in every
                    // PLAYER_TYPE extra and assigns before each playlist hand-over.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(restoredPlaylist)) {
                        playlist = restoredPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(restoredPlaylist);
                        }
                    }
                }
                // The auto-play request from the launching intent is consumed once. For example,
                // AutoPlayTrack 2 plays index 2 and resets the field to -1, so a later reconnect
                // plays nothing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect it records the cache service and points it at the shared cache file name before
     * handing it this screen's own file name; onContextItemSelected and CacheSyncTask then call it
     * directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // called when the service connects
            LocalBinder binder = (LocalBinder) service;
            //get service
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio44307_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheListener is dropped together with the binding, so nothing keeps listening to a
            // service that is gone.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    /**
     * Each run flips the time text between visible and invisible; BlinkHelper decides when runs
     * happen. Callers that stop it set the view visible again, because a stop can land on an
     * invisible phase.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position, moves the seek bar and time text, and reposts itself after 1000
     * ms only while the service is playing, so the loop ends by itself once playback stops;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getPosition();
                // A position of -1 means the service has none. The text then shows "0:00", and
                // ProgressBar.setProgress clamps the -1 to the bar's minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Without a seek bar only the text updates. setCurrentTimeText has looked up
                // currentTimeView by this point, and the repost below relies on that lookup.
                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
     * PlaylistManagerReceiver, which stops the refresh progress started here; the refresh menu
     * item and the PLAYLIST_NOT_LOADED broadcast call this.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio44307_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio44307/radio_playlist_291146_28487_44307";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The starting playlist is stored with setLoadedPlaylist before the EXPAND intent is sent,
        // and it carries the id, modes and owner class set just above.
        Radio44307_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio44307_track_files);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio44307_track_titles);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio44307_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio44307_track_types);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44307_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * position and consumes any auto-play request. The scroll index comes from "listIndex",
     * written by saveListState, and defaults to row 0.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio44307));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a service the request stays pending; onServiceConnected
        // consumes it once the bind completes.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. With autoPlayTrack 2 and the service paused on this same list, nothing
                // plays, yet the request is still cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Both buttons use the same listener, which tells them apart by its which argument; a
     * back-press dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * This file holds the "PLAYLIST_MODE" and "REPEAT_MODE" keys written by setPlaylistMode and
     * setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {

        return getSharedPreferences("com.mivorio.dev28487.app291146.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. Without one, the current playlist's mode, then the service's mode, then
     * SEQUENTIAL is used. ShuffleMode.valueOf throws IllegalArgumentException when the stored name
     * matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A remote track then gets " " and its URI appended. With no title,
     * only the URI is used and artist, album and year are ignored. A non-empty result is passed
     * through listening_to; an empty one stays empty.
     */
    private String describeItem(AudioItem track) {
        String description = "";
        if (track != null) {
            final String title = track.title;
            if (title != null && title.length() > 0) {
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                // The parts present are joined with ", " in the fixed order artist, album, year;
                // for example, only album "B" and year "1999" give "Song (B, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    description = title;
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            description += album;
                            if (haveYear) {
                                description += ", " + year;
                            }
                        } else if (haveYear) {
                            description += year;
                        }
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                final String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    description = track.uri;
                }
            }
        }
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    /**
     * Compares playlist identity through isSameAs, not object equality, and is false when either
     * side is missing. It gates the broadcast handling and the prev/next routing.
     */
    private boolean isPlayingPlaylist() {

        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With the menu item ready, the action view is expanded at once; otherwise the request is
     * remembered and onCreateOptionsMenu expands it once the menu exists.
     */
    private void startRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Clears the remembered request too, so a menu built later does not show progress for a
     * finished expansion.
     */
    void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored before any playback starts.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio44307");
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track position; onContextItemSelected decodes both. An invalid
     * position or missing playlist builds no menu at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        final AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony hardware, so devices where hasPhone is false
        // never see it.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio44307_activity_title);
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

        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system write-settings screen opened by handleWriteSettingsPermission. If
     * the permission is now granted, the parked action moves on to the storage permission step;
     * otherwise the parked values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches control taps by view id. Play, pause and stop go to the service as intents; prev
     * and next go to the service only when it is playing this playlist, and otherwise just move
     * the list's own current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Before asking the service to play, the screen's playlist is handed over, and the
            // index sent is the list's current one, or 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio44307");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateTrackContextMenu and the group id picks the
     * action; an id of -1 and unknown groups go to the superclass. A known group that breaks
     * without acting still returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm all go through two gates: write-settings first,
            // then the storage permission inside handleRingtonePermission.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, trackIndex);
                    } else {
                        handleWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, trackIndex);
                    } else {
                        handleWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, trackIndex);
                    } else {
                        handleWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            }
            // The share text falls back to listening_to with the app name when describeItem yields
            // nothing, so the send intent never carries an empty text.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    int errorId = -1;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String description = describeItem(track);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Parking the track and calling showDialog(3) starts the lookup: onPrepareDialog(3)
            // reads pendingTrackItem and launches the matching task.
            case 6: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads only tracks that are downloadable and not live streams, through the bound
            // cache service or a DOWNLOAD intent with auto-play off.
            case 12: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                            return true;
                        } else {
                            final Intent iCache = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            iCache.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", track.uri);
                            iCache.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", false);
                            startService(iCache);
                            return true;
                        }
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download-then-play. The play intent is wrapped in a PendingIntent for
                        // the cache service to fire later. Each of the two PendingIntents gets its
                        // own RequestCodeGenerator request code, so the play intent and the
                        // playlist load intent never resolve to the same PendingIntent.
                        final int requestCode = RequestCodeGenerator.next();
                        final Playlist playlistCopy = playlist;
                        final String trackTitle = track.title;
                        
                        Intent intent = new Intent("com.mivorio.dev28487.app291146.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            intent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        intent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio44307_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev28487.app291146.extra.TITLE", trackTitle);
                        }
                        final Intent loadIntent = Radio44307_PlaylistManager.createLoadIntent(this, "Radio44307_playlist.json");
                        intent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                            } else {
                                final Intent iCache = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                iCache.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", track.uri);
                                iCache.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", true);
                                iCache.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(iCache);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio44307");
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancels a download only through a bound cache service; without one the group does
            // nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }
            // For the current track of the playlist the service is playing, playback stops and the
            // cached progress is reset to 0. For any other track only the progress is reset, which
            // needs the cache service.
            case 18: {
                boolean needListRefresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        needListRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        needListRefresh = true;
                    }
                    if (needListRefresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        } else {
                            final Intent iCache = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            iCache.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", track.uri);
                            startService(iCache);
                            return true;
                        }
                    }
                }
                break;
            }
            // Both groups just play the chosen track, the same as a tap on the row.
            case 14:
            case 15: {
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio44307");
                return true;
            }
            // Pause and stop apply only to the service's current track, and only when it is
            // playing this playlist; other rows do nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores saved fields, then decides where the playlist comes
     * from. If the manager is idle, an expandable list is requested with a LOAD intent and any
     * other list is built directly from the resource arrays. If the manager is already loading,
     * the list it holds is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio44307_activity_title);
        final ViewStub myViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (myViewStub != null) {
            // The stub is replaced by the radio_controls layout, which holds the play, pause and
            // stop buttons looked up just below.
            myViewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated controls keep the ids from their own layout. Those
            // ids (play, pause, stop, seekbar) are what the code looks up.
            myViewStub.setInflatedId(View.NO_ID);
            View inflatedView = myViewStub.inflate();
            if (inflatedView == null) {
                myViewStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not resize it, so content
        // updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getDefaultId(this);
        }
        boolean gettingTrackInfo = false;
        // Keys here mirror onSaveInstanceState exactly, including "LastBad7Html" and
        // "StartProgressWhenActionReady"; renaming one side loses that value on recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is written straight to the title view, so the last text stays on
            // screen before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play request. updateAdapter and the service connection consume a
            // value of 0 or more, once: a recreated screen does not ask again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // onCreate never asks to play track 0 on its own; only an explicit AutoPlayTrack extra
        // starts playback.
        autoPlayPending = false;
        if (!Radio44307_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44307_track_types,
                    R.array.Radio44307_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                intent = new Intent("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.action.LOAD", null, this,
                        Radio44307_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44307_playlist.json");
                // 24 * 3600 * 1000 = 86,400,000 ms, a maximum age of one day for the saved
                // playlist file. An open or pending track info dialog lowers it to 0.
                long maxPlaylistAge = 24 * 3600 * 1000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxPlaylistAge = 0;
                }
                intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                startService(intent);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio44307/radio_playlist_291146_28487_44307";
                final Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio44307_track_files,
                        R.array.Radio44307_track_titles, R.array.Radio44307_track_descriptions,
                        R.array.Radio44307_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                // A list that needs no expansion is built in place and shown at once, without any
                // round trip through the manager.
                playlist = loaded.build();
                updateAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio44307_track_types,
                        R.array.Radio44307_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running in the manager restarts the progress indicator, which is
            // replayed once the menu exists.
            if (Radio44307_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
            // The list the manager holds (the one onStop handed over) shows until its broadcast
            // brings the new one.
            playlist = Radio44307_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                updateAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded before theming.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }

        // -1 tells applyThemeColors that no swatch is known yet, so it resolves the color from the
        // toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the gathered track info and dialog 3 is the indeterminate progress shown
     * while it is fetched; both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) builds a fresh one. When no task is set, the
                // cancel leaves everything as it is.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater menuInflater = getMenuInflater();
        // The share item is promoted to always show in the toolbar; the refresh item is kept only
        // when needRefreshAction says the list can be refreshed.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A progress request made before the menu existed is replayed here, now that
        // refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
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

    /**
     * A running lookup is cancelled with interruption so it does not call back into a destroyed
     * screen; the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled return true; all others, including the two shuffle entries, go on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before expansion replaces the list, and updateAdapter
            // then scrolls back to it.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio44307");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            String description = "";
            // With a loaded track, the service's now-playing text is used unless it is empty or
            // equals no_track, and a remote track adds its URI. For example, "Song" with a remote
            // item gives listening_to("Song") followed by a space and the URI.
            if (audioService != null && audioService.hasTrack()) {
                description = audioService.getNowPlayingText();
                if (description != null && description.length() > 0
                        && !description.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, description);
                } else {
                    description = "";
                }
                final AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += nowPlayingItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem track = playlist.getCurrentItem();
                description = describeItem(track);
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
            }
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This item shows the no_current_track message whatever the playback state.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position on every pause means the next updateAdapter restores it even
        // when the process dies while stopped.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, server details, description) shows its heading,
        // divider line and text only when its string is non-empty, and hides all three otherwise;
        // a missing title shows track_has_no_title instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                String text;
                View hdr;
                View line;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    tv.setText(text);
                }

                hdr = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                hdr = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                hdr = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                hdr = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // scrolling at once would meet an unmeasured view and drop the saved
                        // position.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch server details, unless the URI equals lastBadHtml; then they are
            // shown with LoadedTrack.empty(). Other tracks read tags from an asset or a URI.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream whose URI is not lastBadHtml gets a server lookup; the task
                    // reports to Radio44307PlaybackHandler.
                    if (isNewHtml(track.uri)) {
                        // fetch shoutcast info
                        // The handler keeps its own copy of the track because showTrackInfo
                        // clears the activity field before the dialog is built.
                        final Radio44307PlaybackHandler listener = new Radio44307PlaybackHandler(this, track);
                        // fetch data from URL
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(pendingTrackItem.uri);
                    } else {
                        // same URI as the last failed one: show without server details
                        showTrackInfo(track, LoadedTrack.empty());
                    }
                } else {
                    final Radio44307MetadataHandler listener = new Radio44307MetadataHandler(this, track);
                    if (pendingTrackItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String file = pendingTrackItem.uri;
                            // A playlist folder is prefixed to asset paths; for example, folder
                            // "radio" and URI "a.mp3" open "radio/a.mp3". An empty or null folder
                            // leaves the URI as it is.
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                file = playlist.folder + "/" + file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            task.execute(afd);
                        } catch (IOException e) {
                            // The lookup is dropped and the dialog is replaced through a posted
                            // runnable rather than directly from inside onPrepareDialog; it shows
                            // the track's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio44307ErrorInfoRunnable(this, track));
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets are read by Mp3InfoTask straight
                        // from their URI.
                        final Mp3InfoTask task = new Mp3InfoTask(listener);
                        trackInfoTask = task;
                        task.execute(pendingTrackItem.uri);
                    }
                }
            } else {
                // Without a parked track a toast is posted instead of a lookup, and the failure is
                // logged.
                if (handler != null) {
                    handler.post(new Radio44307ToastRunnable(this));
                }
                // no track specified
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the action type (1 ringtone, 2 notification, 3 alarm) set in
     * handleRingtonePermission. The pendingTrackIndex field holds the track index here. Both fields are
     * cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens backed by an expandable playlist refresh their ads on restart.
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
        // Marks that the screen is being recreated for a configuration change; onPause clears the
        // mark again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with a START intent carrying player type 3, where BIND_AUTO_CREATE creates
     * it if needed, and registers the three local receivers. Each registration is guarded by a
     * null field that onStop clears, so a start after a stop registers them again exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stream mode is re-read from preferences on every start, so a change made on another
        // screen applies on return.
        playerType = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev28487.app291146.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev28487.app291146.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter managerFilter = new IntentFilter(
                    "com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Shows the current service state at once, in case broadcasts were sent while the
        // receivers were unregistered.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * cache syncing, unbinds, and unregisters all three receivers. The cached title and seek bar
     * views are dropped so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio44307_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch background of -1 leaves the stored toolbar color and controls background unchanged;
     * the title color is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchBackColor, int toolbarSwatchTitleColor) {
        final int toolbarColor = toolbarSwatchBackColor;
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarSwatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist goes into the manager's static holder before the SAVE intent is sent; onCreate
     * later reads the same holder back through getLoadedPlaylist while the manager is loading.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.action.SAVE", null, this,
                Radio44307_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44307_playlist.json");
        Radio44307_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION (no row fully visible) is stored as 0. commit() writes synchronously, so the
            // value is on disk before the screen stops.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState is stored by enum name and currentTrack as the list index,
                        // which is -1 when no track is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist, so another
     * screen's playback never changes these controls. STATE_CHANGED maps the state name with
     * PlayerState.valueOf, which throws for a null or unknown name, and ends by redrawing the
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.STATE");
                intent.getIntExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Playing and Preparing stop the blink and force the time text visible,
                    // because the blink may have stopped during an invisible phase.
                    case Playing: {
                        Radio44307.this.refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused shows the play button and starts blinking the time text; a later
                    // Playing, Preparing or Stopped ends the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra counts as 0, which shows "0:00".
            if ("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev28487.app291146.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev28487.app291146.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A real text arriving after the service
                // stopped is blanked while the title holds something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // service is stopped, we don't need this status text
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A service error message replaces the title; an error without a message leaves it as
            // it is.
            if ("com.mivorio.dev28487.app291146.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause; pause appears only when playing is true and the service
     * is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Acts only when the service is playing this playlist. The title is written only when its view
     * is not cached, which playTrackAt and onStop arrange by nulling trackTitleView. A playing
     * service also starts the one-second progress loop.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the loaded playlist to the service, keeping the now playing track's position if possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service's old playlist is a different list, the method returns without handing
        // anything over. Otherwise the old index is kept when its item still matches the service's
        // current item, and is searched in the new list by item, then by URI. For example, a
        // now-playing URI at old index 4 that sits at new index 2 makes 2 current.
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // The index search is skipped only when the service already holds this very object.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int pos = oldPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(oldPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            pos = loadedPlaylist.indexOf(nowPlaying);
                            if (pos == -1) {
                                pos = loadedPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(pos)) {
                        loadedPlaylist.setCurrentIndex(pos);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // A service with no previous playlist gets the new one directly, with no index or
            // state carried over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type; each failure shows its own toast and stops. The request
     * then goes to SetRingtoneService with the item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = null;
        if (playlist.isValidIndex(trackIndex)) {
            track = playlist.getItem(trackIndex);
        }
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (track.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
        return;
    }

    /**
     * The view is looked up once and cached; a layout without the time text silently drops the
     * update.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text is saved in state even when no
        // title view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Ends a finished lookup, like showTrackInfo, and empties the fields, so a fresh info dialog
     * shows nothing of the last track and starts at the top.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * The task and parked track are cleared at once; the posted runnable then removes the progress
     * dialog, fills the info fields and opens dialog 2. Server details add a second title line and
     * five status lines; an empty result keeps only the track's own title and description.
     */
    void showTrackInfo(AudioItem track, LoadedTrack details) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description = "";
                    if (details != null && details != LoadedTrack.empty()) {
                        String newline = System.getProperty("line.separator");
                        // title always from file
                        if (details.getSongTitle().length() > 0) {
                            // The file's title comes first, then a blank line, then the server's
                            // song title; for example, "Station" and "Song" give "Station", two
                            // line breaks, "Song".
                            trackInfoTitle = track.title + newline + newline + details.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        description += getString(details.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        description += newline + getString(R.string.metadata_current_listeners,
                                details.currentListeners, details.uniqueListeners);
                        description += newline
                                + getString(R.string.metadata_peak_listeners, details.peakListeners);
                        description += newline
                                + getString(R.string.metadata_max_listeners, details.maxListeners);
                        description += newline + getString(R.string.metadata_bitrate, details.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info",
                            Radio44307.this.isNewHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object, then commits it under PLAYLIST_MODE so getPlaylistMode finds it on the next load.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        // save to state
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, the screen's playlist through its field, and
     * REPEAT_MODE is committed; the load and expand handlers in this screen set repeat to OFF
     * whatever is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // save to state
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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

    // Returns true if the given URI differs from the last one whose 7.html was bad
    private boolean isNewHtml(String uri) {
        // A null URI counts as not new, so it never starts a server lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The index is set on the playlist first, and the item is read from the adapter, so a position
     * outside the adapter plays nothing. An unbound service is bound with the same play intent; a
     * bound one has its controls refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", position);
                startService(intent);

                // Nulling the title view makes refreshPlaybackUi write the new track's now-playing
                // text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(nameId);
    }

    /**
     * type (1, 2 or 3) doubles as the permission request code, so onRequestPermissionsResult can
     * map the answer back. The track index is parked in the pendingTrackIndex field until then.
     */
    private void handleRingtonePermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining first, a confirm dialog comes before the request;
            // OK requests with the parked permissionRequestCode, and cancel or dismissal clears
            // the parked values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio44307.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            // already has permission
            switch (type) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // With the permission already held no callback will come, so the parked values are
            // cleared right after acting.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install time, so the check
        // passes there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Parks the action, then offers the system screen for managing write settings for this
     * package; its result arrives in onActivityResult as request 50, and declining clears the
     * parked values.
     */
    private void handleWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev28487.app291146"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE
        // hides the ringtone option and blocks the ringtone type.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks themeColor from the swatch, or from the toolbar style's title color when the swatch is
     * -1, derives themeTintColor from the same style, and applies themeColor to the play, pause
     * and stop icons with SRC_IN and to the title and time texts.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            final int toolbarStyleId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                swatchColor = ThemeAttributes.getTitleColor(
                        ThemeAttributes.obtainStyle(this, toolbarStyleId));
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }

        themeTintColor = themeColor;

        int toolbarStyleId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            themeTintColor = ThemeAttributes
                    .getSecondaryColor(ThemeAttributes.obtainStyle(this, toolbarStyleId), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles the cache records of every track with the files on disk and with what the service
     * is playing, then redraws the list when anything changed. The activity field must be set
     * before execute, since doInBackground reads its playlist and services.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio44307 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CachePreferences.isCachingEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = playingPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // The loop checks for cancellation on every track, so onStop's cancel ends a
                    // long pass early.
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            boolean isNowPlaying = track.isSameAs(nowPlaying);
                            if (activity.audioCacheService.isTracked(filename)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(filename);
                                // there's a cached track
                                if (item.pinned) {
                                    boolean itemExists = cachingEnabled && activity.audioCacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && (new File(
                                            activity.audioCacheService.getFilePath(item.fileName)))
                                            .exists();
                                    if (!itemExists) {
                                        // track marked as a local file but it isn't there
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean itemExists = cachingEnabled && activity.audioCacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && (new File(
                                            activity.audioCacheService.getFilePath(item.fileName)))
                                            .exists();
                                    if (itemExists) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        // track marked as downloaded but it isn't there
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = item.state;
                                // check for automatic downloads
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the track the service is playing from this
                                    // list.
                                    if (!playingPlaylist || !isNowPlaying) {
                                        // check if it isn't the current track
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The now-playing track is marked STREAMING or PLAYING while playing
                            // and PAUSED when paused; a stopped service leaves its record as it
                            // is.
                            if (playingPlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playback status is touched.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            if (activity.audioCacheService.isTracked(filename)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(filename);
                                if (item.pinned) {
                                    boolean itemExists = cachingEnabled
                                            && activity.audioCacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && (new File(
                                            activity.audioCacheService.getFilePath(item.fileName)))
                                            .exists();
                                    if (!itemExists) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean itemExists = cachingEnabled
                                            && activity.audioCacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && (new File(
                                            activity.audioCacheService.getFilePath(item.fileName)))
                                            .exists();
                                    if (itemExists) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        // track marked as downloaded but it isn't there
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else {
                if (activity.playlist != null) {
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged pass leaves the list as drawn.
            final boolean changed = ((Boolean) result).booleanValue();
            if (!this.isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.mivorio.dev28487.app291146.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop, like the other two receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's list, with repeat OFF and
     * the saved shuffle mode; NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops
     * the refresh progress. PLAYLIST_SAVED and the other error states change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            Playlist loadedPlaylist;
            PlaylistStatus status;
            String statusName;
            // serviceUsesPlaylist is computed before playlist is replaced. Once replaced, the comparison
            // would be made against the new list.
            if ("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // only need to replace our playlist if the same as audioService
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio44307_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Only the loaded path saves the list again; the expanded path asked the
                    // manager to save through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // As on reconnect, a service found paused on this list restarts the blink that
                    // the missed Paused broadcast would have started.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // expand it
                expandPlaylist();
            } else if ("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // only need to replace our playlist if the same as audioService
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio44307_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops whether or not the manager produced a list, so a failed expansion
                // does not leave the indicator running.
                stopRefreshProgress();
            } else if ("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev28487.app291146.Radio44307.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent
                        .getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for a name that matches no constant; a missing
                    // status extra skips the switch.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }
}
