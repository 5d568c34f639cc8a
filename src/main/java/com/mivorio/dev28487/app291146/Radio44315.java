/*
 * Runs a screen that lists a radio playlist and plays it through a bound audio service. onCreate
 * inflates the playback controls and then gets the playlist in one of two ways: it builds the
 * playlist from resource arrays, or it asks the playlist manager service to load or expand it.
 * Manager results come back as local broadcasts, which replace the playlist, sync it into the
 * audio service and redraw the list. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters, so service callbacks and broadcasts reach
 * the screen only between those calls. Context menu actions cover ringtones through a chain of
 * permission steps, sharing, cache downloads, and a track info dialog whose lookup starts in
 * onPrepareDialog.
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
 * The activity is its own click listener for the play, pause and stop buttons, and the adapter's
 * listener for track taps and context menu creation. Each context menu item carries the playlist
 * index as its item id and the action as its group id, and onContextItemSelected decodes both.
 */
public class Radio44315 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so a single checker is shared by all instances of this screen; isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * onStop cancels and clears it, and CacheSyncTask checks isCancelled both inside its loops and
     * before redrawing the list.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy. It stays set after
     * onServiceDisconnected or an unbind in onStop, so code null-checks it rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate,
     * and it is compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated fresh each time onCreateDialog builds dialog 2. updateTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll position; both skip it while it is null.
     */
    private View trackInfoView;
    /**
     * -1 means not resolved yet. onCreate resolves it once from AppInfo, and the share fallback
     * passes it to AppInfo.getName.
     */
    int appNameResId = -1;
    /**
     * Text for the track info dialog. showTrackInfo fills the title, shoutcast and description
     * fields and blanks artist, album and year. All six are saved in the instance state so a
     * recreated dialog keeps its content, and updateTrackInfoViews hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Used to remember the selected item in case we show a dialog to save a ringtone, notification,
     * or alarm.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index paired with pendingRequestCode. Both are set together before a permission
     * step and reset together to -1 when it ends, and onActivityResult retries only when neither
     * is -1.
     */
    private int pendingRequestArg = -1;
    /**
     * Type of stream service to use, retrieved from preferences.
     */
    private StreamMode streamType = StreamMode.STREAM;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast statusToast = null;
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    // The item whose track info is being fetched
    AudioItem trackInfoItem;
    /**
     * Current task we're running to get track info.
     */
    TrackInfoTask infoTask;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it, updateTrackInfoViews
     * reapplies it after layout, and showTrackInfo and clearTrackInfo reset it to 0 so new info
     * opens at the top.
     */
    int trackInfoScrollY;
    /**
     * A uri that isNewHtml treats as broken, saved and restored as "LastBad7Html". Because the
     * field is volatile, a write from any thread is visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is expanded by the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * While we're trying to bind the service we should remember to start playing when bound.
     */
    private boolean autoPlayPending;
    /**
     * True only from onServiceConnected until onServiceDisconnected or onStop. playTrack binds
     * again while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call, so onStart does not issue a second bind while the
     * first is pending. onStop unbinds when this flag or serviceBound is set and then clears both.
     */
    private boolean serviceBindRequested = false;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Used to remember whether the app may offer setting ringtones/notification
     * sounds/and alarms.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Unlike the three flags above, sharing starts enabled, so the context menu offers Share and
     * group 4 acts on it.
     */
    private boolean shareAllowed = true;

    /**
     * Whether we should display the share command.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility that the blink runnable applies on its next run; it is flipped after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, which is the main thread for an activity. showTrackInfo and the error paths in
     * onPrepareDialog post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * This is used to track the current rotation of the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once both the playlist and the service are ready, read from the launch
     * intent's "AutoPlayTrack" extra; -1 means none. It is consumed by whichever of
     * onServiceConnected and refreshPlaylistView first finds both ready.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
     * the refresh item later. It is saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it when the playlist can be
     * expanded.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the user closes the info dialog. onPrepareDialog refills the
     * dialog's views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist displayed on the screen.
     */
    private Playlist playlist;
    private CacheListener cacheRequest;
    /**
     * Looked up with findViewById the first time they are needed, then cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Our interface to the audio service which plays music.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when we establish a connection to the service. We use this to send play requests.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to this app's LocalBinder. The reference taken from it is
            // null-checked below before use.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            // Marked bound, so playTrack now refreshes the UI instead of binding again.
            serviceBound = true;
            // If we're already playing a track, switch state to playing
            updatePlaybackUi();
            // If it's paused, make the time blink
            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // Three cases follow. If the service holds no tracks, it takes this screen's playlist.
            // If it holds the same playlist, the screen adopts the service's instance so that
            // index and player state agree. If it holds a different playlist, neither side
            // changes. Autoplay runs only when this screen already has a playlist.
            if (Radio44315.this.playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // If audio service has no playlist, update it.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(Radio44315.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (Radio44315.this.playlist.isSameAs(audioServicePlaylist)) {
                    // Synchronize our list to match rather than replacing
                    Radio44315.this.playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter keeps its own playlist reference, so it has to be pointed at the
                    // adopted instance as well.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A requested track index takes precedence over autoPlayPending, which starts
                // track 0. Clearing both here stops refreshPlaylistView from starting playback a
                // second time.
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
            // Only the flag changes; audioService still points at the old instance.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // The service switches to the common file first, so the merge below folds this
            // screen's own file into that common file rather than into whichever file was open
            // before.
            cacheService.changeFile("audio_cache.dat");

            // Make sure the activity's cache is mixed into the common cache
            cacheService.mergeAndDelete("Radio44315_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Status with track name.
     */
    private TextView trackTitleView;
    /**
     * Time position in current track, blinks to indicate paused state.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Each run flips the time view. Starting from blinkVisible false, the first run hides the
     * view, the next shows it, and so on. The stop paths set the view visible again because the
     * blink can stop on a hidden frame.
     */
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Runnable that updates the progress on the screen while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself after a pause or stop. A position of -1 shows "0:00". With no service
            // at all, nothing is updated and nothing is rescheduled.
            if (audioService != null) {
                if (seekBar != null) {
                    // If we have a seekbar, update it
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // No seekbar, just update the text
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /*
    * Returns shareable text for a given audio item.
    */
    private String formatNowPlaying(AudioItem item) {
        // Example: title "Song", empty album, artist "Band" and year "1999" give "Song (Band,
        // 1999)". Only a year gives "Song (1999)", and album "LP" with a year gives "Song (LP,
        // 1999)". A remote item then gets a space and its uri appended. With no title the uri
        // alone is used, and with neither title nor uri the method returns an empty string rather
        // than a listening_to sentence.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum, showArtist, showYear;
                showAlbum = album != null && album.length() > 0;
                showArtist = artist != null && artist.length() > 0;
                showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    title += " (";
                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (!showArtist) {
                        if (showYear) {
                            title += year;
                        }
                    } else {
                        title += artist;
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                // With no title, only a non-empty uri is used; the parentheses and the remote
                // check are skipped.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Requests the storage permission if we do not already have it, showing a rationale first
     * when needed; otherwise sets the ringtone right away.
     */
    private void setRingtoneWithPermission(int requestCode, int id) {
        // The request is stored before any check because the rationale dialog and
        // onRequestPermissionsResult read it back from these fields, not from parameters.
        pendingRequestCode = requestCode;
        pendingRequestArg = id;

        int cachePermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the storage permission is checked here. WRITE_SETTINGS is checked before this
        // method is called, in onContextItemSelected and onActivityResult.
        if (cachePermissionState != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener. Only OK keeps the pending fields,
                        // because the permission result still needs pendingRequestArg; every other
                        // outcome clears them.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing (user declined rationale)
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission. The result will be received in onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Radio44315.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Do nothing
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
            // nothing but still clears the pending fields.
            switch (requestCode) {
                case 1:
                    setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Creates and displays a dialog with specified info about the current track.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack info) {
        // Clearing these first marks the lookup as finished. onSaveInstanceState then stops saving
        // the item, so a recreated screen does not restart the fetch.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted, so it runs on the handler's thread whichever thread
            // delivers the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the spinner dialog 3 before dialog 2 is shown.
                    removeDialog(3);
                    // Format info
                    String shoutcastInfo = "";
                    // LoadedTrack.empty() is compared by identity. The known-bad path in
                    // onPrepareDialog passes it, and then, as with null info, the dialog shows
                    // only the title and description.
                    if (info != null && info != LoadedTrack.empty()) {
                        String eol = System.getProperty("line.separator");
                        String nowPlaying = info.getSongTitle();
                        if (nowPlaying.length() <= 0) {
                            trackInfoTitle = item.title;
                        } else {
                            // Example: title "Station" with song "Tune" gives "Station", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        }
                        // online is treated as a flag, so any non-zero value selects the online
                        // text. The listener, peak, maximum and bitrate lines follow, each on its
                        // own line.
                        String statusString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = statusString
                                + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // These lookups produce no artist, album or year, so those sections end up
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the uri had already been marked bad.
                    Analytics.logEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends a finished lookup as showTrackInfo does, so recreation does not start it again, and
     * starts the next info dialog at the top.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to the displayed and the loaded playlist and stores it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        // The mode is set on both objects because the service may hold a different instance of the
        // playlist. Either may be null before loading or binding.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        // Store the shuffle mode in the preferences so we remember between sessions.
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum name, which getPlaylistShuffleMode reads back with valueOf.
                // Renaming a constant would therefore make old stored values throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Works like setPlaylistMode, except that the service receives the mode through setRepeatMode
     * instead of a field, and the value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Store the repeat mode in the preferences so we remember between sessions.
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OK and Cancel call the same listener, which tells them apart by its which argument. The
     * cancel listener handles dismissal without either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when the service is playing this
     * screen's playlist; play appears in every other case, including when the service is busy with
     * another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Update play and pause button according to state
        if (isPlaying && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return true if html is valid and is not known to be broken, false otherwise
     */
    private boolean isNewHtml(String html) {
        // Callers pass an item's uri. A null uri counts as not new, so such an item skips the
        // shoutcast lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio44315_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission in the system settings, which is
     * needed before a ringtone, notification or alarm sound can be set.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int id) {
        // Saved so onActivityResult can retry the same request when the settings screen returns.
        pendingRequestCode = requestCode;
        pendingRequestArg = id;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing (user declined rationale)
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {// Open the settings screen; the result is received in onActivityResult()
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package.
                                intent.setData(Uri.parse("package:com.mivorio.dev28487.app291146"));
                                // Request code 50 is the code that onActivityResult checks for.
                                startActivityForResult(intent, 50);
                            }
                            break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Do nothing
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Creates or reuses an existing Toast instance to display an informative message.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. Because one Toast is reused, a new message replaces
        // the text of the toast instead of creating another.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Applies the color of the toolbar_theme attribute, or the specified custom color, to the
     * on-screen playback controls.
     *
     * @param customColor A custom color to be used for the controls. If -1, use the color of
     *                    the toolbar theme.
     */
    private void applyToolbarTheme(int customColor) {
        // With -1 the color comes from the toolbar_theme attribute. If that attribute does not
        // resolve (0), themeColor keeps its previous value.
        if (customColor == -1) {
            int themeRef = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                themeColor = ThemeAttributes.getTitleColor(ThemeAttributes.obtainStyle(this, themeRef));
            }
        } else {
            themeColor = customColor;
        }

        // toolbarTextColor starts as themeColor and is replaced by the style's secondary color
        // when the theme resolves, with themeColor passed as the second argument.
        toolbarTextColor = themeColor;
        int themeRef = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            toolbarTextColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainStyle(this, themeRef), themeColor);
        }

        // Color the on-screen controls
        ImageView img = (ImageView) findViewById(R.id.play);
        // The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
        // themeColor. Any view missing from the layout is skipped.
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the current file as the ringtone, notification sound, or alarm sound, depending on type.
     */
    private void setRingtone(int id, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and, for ringtones only, a phone radio. Any failure shows a long toast and sets
        // nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio44315.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type is refused.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio44315.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Send an intent to have the service save the ringtone.
                    Intent intent = new Intent(Radio44315.this, SetRingtoneService.class);
                    // SetRingtoneService does the work and receives the item, the playlist folder
                    // and the RingtoneManager type.
                    intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Radio44315.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio44315.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio44315.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up once and caches it; if it is still missing, the text is dropped.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Play the track with the specified index in the currently displayed playlist.
     */
    private void playTrack(int trackIndex) {
        // The playlist cursor moves first, so the playlist handed to the service already points at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter. With no adapter, no item at that index, or no service
        // yet, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent targets the service's own class and carries the track index as an
            // extra. The same intent is reused below for binding.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio44315.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Reset the track title view so it is looked up again
            trackTitleView = null;
            // Clearing trackTitleView above forces updatePlaybackUi, which sets the title only
            // when that field is null, to show the new track's text. When the service is not
            // bound, the UI update waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Keeps statusText in step with the displayed text, so the text survives recreation even when
     * the view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called to start the playlist manager to expand the built-in playlist in this app.
     */
    private void reloadPlaylist() {
        // Start expansion in the background service
        Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio44315_PlaylistManager.class);

        // Expansion rebuilds the playlist from the resource arrays, using the stored shuffle mode
        // and a repeat mode of OFF.
        Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio44315/radio_playlist_291146_28487_44315";
        builder.expandMode = expandMode;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.ownerClassName = getClass().getName();
        // The playlist definition is handed over through the manager's static setter before the
        // service starts, so the EXPAND action finds it there.
        Radio44315_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays supply files, titles, descriptions and track types. The manager
        // is told to save the result to the JSON file after expanding, and PlaylistManagerReceiver
        // takes the new list on PLAYLIST_EXPANDED.
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44315_track_files);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44315_track_titles);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44315_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44315_track_types);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44315_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the indeterminate progress indicator while the playlist is expanding
        showRefreshAction();
    }

    /**
     * Refreshes the RecyclerView from the current playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Update UI in RecyclerView
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as context and as both listeners;
            // later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio44315));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved index comes from this activity's own preferences, written by
        // savePlaybackState, not from the shared audio preferences. 0 is used when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reposition to previous index if we have one saved
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
        // If we're supposed to start playing a track right away, do so
        if (playlist != null && audioService != null) {
            // Autoplay runs here when the playlist arrives after the service is bound;
            // onServiceConnected covers the opposite order.
            if (autoPlayTrack >= 0) {
                boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track is played when the service is stopped, or
                // when it is paused on a different playlist. Either way the request is consumed
                // below, so it never fires twice. The same rule applies to autoPlayPending.
                if (audioService.isStopped() || audioService.isPaused() && !isMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMatch) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns a reference to the SharedPreferences used by the audio activities.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev28487.app291146.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode to be used by playlists which have no saved setting or have not been
     * created yet.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // Resolution order: the stored preference, then this screen's playlist, then the service,
        // then SEQUENTIAL. A stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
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

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone capable. Only PHONE_TYPE_NONE marks a device
        // without telephony.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void savePlaybackState() {
        // Remember which item was visible
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when the list is empty, so 0 is saved
            // instead.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            first = first == -1 ? 0 : first;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    // Also save whether we're playing
                    if (playlist != null) {
                        // The player state is stored by enum name together with the current index.
                        // Both are written only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the displayed playlist is the same as the one loaded in the audio service.
     */
    private boolean isPlayingPlaylist() {
        // Sameness is decided by isSameAs, so a different instance with the same content still
        // counts. A missing service or a missing screen playlist gives false.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * In Android M and above, checks whether we may write system settings; returns
     * true on older versions.
     */
    private boolean canWriteSettings() {
        // Below Android M (API 23) the WRITE_SETTINGS special permission does not exist, so the
        // method returns true there.
        boolean needsSpecialPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean canWriteSettings = true;
        if (needsSpecialPermission) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // Once the item is expanded, the deferred request is no longer needed.
            progressActive = false;
        } else {
            // No menu item yet, show the progress once the menu is created
            progressActive = true;
        }
    }

    /**
     * Collapses the item if it exists and also drops any deferred request, so the next menu
     * creation does not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    void updatePlaybackUi() {
        // Does nothing while the service is missing or playing another playlist, so playback of
        // another playlist does not show here.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only while the view is not cached; playTrack and onStop null
                // that field to force a refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Starts the one-second ticker while playing; progressUpdater stops rescheduling
                // itself once playback ends.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.action.SAVE", null, this, Radio44315_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44315_playlist.json");
        // As in reloadPlaylist, the manager receives the playlist through its static setter before
        // the SAVE action starts. The list is written to the same JSON file that LOAD reads.
        Radio44315_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service. If the service has a matching playlist
     * loaded, the current track index is carried over first; if its playlist is different,
     * nothing changes.
     */
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();

                // If the loaded playlist is not equal to the new playlist
                if (!audioPlaylist.equals(playlist)) {
                    // Reached when the service's playlist differs from this screen's current one.
                    // If it is not the same playlist either, the service keeps its own list
                    // untouched.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Update the current track index so it matches the new list's data
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The index is recomputed when the service has none, or when the service's
                    // entry at that index is not the item actually playing.
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Set the new index to the current item or to -1 on failure
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The lookup tries the item first, then the uri. Example: if the
                            // service is at index 4 playing a.mp3 and the new list holds a.mp3 at
                            // index 2, the index becomes 2. If neither lookup finds it, -1 fails
                            // isValidIndex and the new list keeps its own index.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // Try using URI search if index is -1
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's player state even when its index was left
                // unchanged.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackClick(int id) {
        // Negative ids come from the list header.
        if (id < 0) {
            // Ignore clicks on list header
            return;
        }
        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio44315");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int id) {
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }

        AudioItem item = playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id selects the action and the item id carries the playlist index; group 6
            // opens track info.
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check setRingtone makes later.
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See if user came back from app settings after granting WRITE_SETTINGS permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The request is retried only when one was stored. The retry still goes through
                // the storage permission check.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    // Try to set desired ringtone again
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // Still no permission after returning from the settings screen
                pendingRequestCode = -1;
                pendingRequestArg = -1;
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
            switch (view.getId()) {
                case R.id.play: {
                    // Start or resume playing
                    if (audioService != null) {
                        // Play replaces the service's playlist with this screen's and starts at
                        // the playlist's current index, or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio44315.this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio44315");
                    }
                }
                break;
                case R.id.pause: {
                    // Pause playback
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getPauseAction(), null, Radio44315.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                case R.id.stop: {
                    // Stop playback
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio44315.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                case R.id.prev: {
                    // Skip to previous track
                    if (isPlayingPlaylist()) {
                        // When the service is playing this playlist, the service moves to another
                        // track. Otherwise only the displayed cursor moves and the rows are
                        // redrawn.
                        Intent playIntent = new Intent(audioService.getPreviousAction(), null, Radio44315.this, audioService.getClass());
                        startService(playIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio44315.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case R.id.next: {
                    // Skip to next track
                    if (isPlayingPlaylist()) {
                        Intent playIntent = new Intent(audioService.getNextAction(), null, Radio44315.this, audioService.getClass());
                        startService(playIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio44315.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                // The current mode comes from getPlaylistShuffleMode, so a stored preference
                // decides first. Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    // Toggle between sequential and shuffle mode
                    if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Switch between current, all, and off.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
                    // playlist the current mode counts as OFF, so the press selects ONE_TRACK.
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
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateTrackContextMenu.
        final int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            Intent intent;
            switch (group) {
                case 1:
                    // Groups 1 to 3 run the permission chain. Example on Android M without
                    // WRITE_SETTINGS: requestWriteSettingsPermission opens the settings screen.
                    // onActivityResult(50) then calls setRingtoneWithPermission, which may request
                    // storage access, and onRequestPermissionsResult finally calls setRingtone
                    // with the stored index.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = formatNowPlaying(audioItem);
                                // formatNowPlaying returns an empty string only when the item has
                                // neither a title nor a uri.
                                if (shareText.length() == 0) {
                                    // Fall back to something more meaningful than an empty string
                                    shareText = getString(R.string.listening_to, AppInfo.getName(Radio44315.this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Radio44315.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio44315.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: {
                    // Download the track and play it once it is cached
                    if (playlist == null) {
                        break;
                    }
                    // Only downloadable items that are not live streams are fetched.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // Two separate request codes come from RequestCodeGenerator. PendingIntents that
                    // differ only in their extras count as the same, so equal codes with flag 0
                    // would return the existing one and drop these extras.
                    int requestCode = RequestCodeGenerator.next();
                    Playlist playlistRef = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev28487.app291146.audio.action.PLAY", null, Radio44315.this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
                    if (playlistRef != null) {
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_ID", playlistRef.id);
                    }
                    playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_MANAGER_PREFIX", Radio44315_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev28487.app291146.extra.TITLE", title);
                    }

                    // Add intent with request to service to load playlist if it's currently unloaded
                    Intent intentToLoadPlaylist = Radio44315_PlaylistManager.createLoadIntent(Radio44315.this, "Radio44315_playlist.json");
                    PendingIntent pendingLoadIntent = PendingIntent.getService(Radio44315.this, RequestCodeGenerator.next(), intentToLoadPlaylist, 0);
                    playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                    // When no PendingIntent is returned, nothing is downloaded and an error toast
                    // is shown.
                    PendingIntent pendingIntent = PendingIntent.getService(Radio44315.this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // When the cache service is bound, the download starts directly with the
                        // play intent. Otherwise a DOWNLOAD intent carries the uri, the autoplay
                        // flag and the same PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            // Send a download request to the service.
                            intent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio44315");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track at once.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio44315");
                    break;
                case 12: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // The same download as group 11, but with autoplay off and no play intent.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                    } else {
                        // Send intent to request download
                        intent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
                case 13: {
                    // Cancel download of file from audio cache
                    if (playlist == null || cacheService == null) {
                        break;
                    }
                    // Cancelling needs the bound cache service; unlike downloads, there is no
                    // intent fallback.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }
                    cacheService.cancelDownload(audioItem.uri);
                }
                break;
                case 17: {
                    // Stop playback of file
                    if (audioService == null) {
                        break;
                    }
                    // Stop and pause act only when the chosen row is the current track of the
                    // playlist the service is playing; otherwise the item is ignored.
                    boolean matchesPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // If this file is the one playing, stop playback
                    if (matchesPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Radio44315.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 16: {
                    // Pause playback of file
                    if (audioService == null) {
                        break;
                    }
                    boolean matchesPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // If this file is the one playing, pause playback
                    if (matchesPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Radio44315.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 18: {
                    // Reset the cached playback state of the file
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    boolean remove = false;
                    // For the playing track, playback stops at once and, when the cache service is
                    // bound, its saved progress goes to 0. For any other track only the progress
                    // is reset, which needs the cache service.
                    boolean matchesPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // If this file is the one playing, stop playback first
                    if (matchesPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        remove = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        // Remove cached playback state
                        cacheService.setProgress(playlist.getUri(index), 0);
                        remove = true;
                    }
                    // Rows are redrawn only when something was changed above.
                    if (remove) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19: {
                    // Delete downloaded file
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }
                    // Deletion uses the bound cache service when available, and otherwise a DELETE
                    // intent carrying the uri.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        // Send intent to request deletion
                        intent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
                case 6: {
                    // Show track info dialog
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }
                    audioItem.type.isLiveStream();
                    // Remember which item we're fetching info for
                    trackInfoItem = audioItem;
                    // Only the item is stored here. Showing dialog 3 runs onPrepareDialog, which
                    // starts the lookup for trackInfoItem.
                    showDialog(3);
                }
                break;
                default:
                    // Unknown groups go to the superclass. Every handled group returns true, even
                    // when a guard skipped the action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up toolbar
        setToolbarTitle(R.string.Radio44315_activity_title);

        // Inflate the playback controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub before the buttons are looked up, because the
        // buttons live in that layout.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                // If the controls could not be inflated, just hide the ViewStub
                musicControls.setVisibility(View.GONE);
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

        // The layout is expected to contain R.id.recycler, since the calls below and the playback
        // methods dereference it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoreTrackInfoDialog = false;
        // Resolved once and then used by both share fallbacks.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }
        // Handle stuff restored from bundle, if bundle isn't null
        if (savedInstanceState != null) {
            // restoreTrackInfoDialog is true when the info dialog was showing or a lookup was
            // pending. Its only effect is to shorten the playlist's maximum age below.
            restoreTrackInfoDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore active indeterminate progress indicator if one was animating
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // Launch extras are read only on first creation; a recreated screen keeps autoPlayTrack at
        // -1.
        if (launchIntent != null && savedInstanceState == null) {
            // -1 when the launcher asked for no track; a recreated screen does not ask again.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is not loading, load or build the playlist here.
        if (!Radio44315_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded by the manager service, and the result arrives as a
            // broadcast. Otherwise the playlist is built from the resource arrays right here and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44315_track_types, R.array.Radio44315_track_files);

            // Start service to load the playlist
            if (playlistExpandable) {
                // Make sure the "refresh" command is displayed
                refreshNeeded = true;
                // The maximum age is 0 while an info dialog is being restored, and otherwise
                // 86400000 ms, which is 24 hours.
                long maxAgeMs = showingTrackInfo || restoreTrackInfoDialog ? 0L : 86400000L;
                Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.action.LOAD", null, this, Radio44315_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44315_playlist.json");
                intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
                startService(intent);
            } else {
                Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio44315/radio_playlist_291146_28487_44315";
                Playlist.PlaylistExpander expanderBuilder = builder.withResources(this, R.array.Radio44315_track_files, R.array.Radio44315_track_titles, R.array.Radio44315_track_descriptions, R.array.Radio44315_track_types);
                expanderBuilder.expandMode = expandMode;
                expanderBuilder.shuffleMode = shuffleMode;
                expanderBuilder.repeatMode = repeatMode;
                expanderBuilder.ownerClassName = getClass().getName();
                // Built synchronously, so refreshPlaylistView can show the list before onStart
                // binds the service; autoplay then waits for onServiceConnected.
                playlist = expanderBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh screen recomputes playlistExpandable, and a
            // recreated screen keeps its restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio44315_track_types, R.array.Radio44315_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Service is already expanding, show the refresh indicator
            if (Radio44315_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // The list the manager holds (the one onStop handed over) shows until its broadcast
            // brings the new one.
            playlist = Radio44315_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the initial rotation of the display
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation; displayRotation stays -1 if no display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are applied last, after the controls have been inflated.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Each creation inflates a new view and stores it in trackInfoView, so
                // updateTrackInfoViews fills the view of the dialog that was just built.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel clears the flag. onPrepareDialog then
                                // stops refilling the dialog, and the saved state no longer marks
                                // it as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            }
            case 3:
                // Spinner shown while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running lookup and discards the dialog; with no task
                        // running, the spinner simply closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is pinned to the toolbar as an action with its own icon.
        if (shareMenuVisible) {
            // Configure the share menu
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Hide the command
            menu.removeItem(R.id.share);
        }

        // Display or remove the "Refresh" item depending on whether it's needed
        if (refreshNeeded) {
            // The refresh item is kept only when the playlist can be expanded. A deferred spinner
            // request is honoured now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            // Disable the refresh item altogether
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the references are dropped. The service is only
        // forgotten here; the unbind happens in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save our playback state so we retain position, then expand the playlist again
                savePlaybackState();
                // Saving first records the visible row, so refreshPlaylistView scrolls back to it
                // after the expansion.
                reloadPlaylist();
                // Analytics
                String actionName = "Refresh";
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", actionName, "Radio44315");
                Analytics.logEvent("Radio", actionName, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Turn off shuffle
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items are left unhandled and are passed on to the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                // Switch to shuffle mode
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; otherwise they
                // fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio44315.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Share now playing text
                String shareText = "";
                // The service's now-playing text wins when the service has a track, unless that
                // text is the no_track placeholder. A remote item's uri is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is formatted instead.
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = formatNowPlaying(audioItem);
                }
                if (shareText.length() == 0) {
                    // Fall back to something more meaningful than an empty string
                    shareText = getString(R.string.listening_to, AppInfo.getName(Radio44315.this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the first visible item's index and the playback state
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields. Each section is shown only
     * when its text is non-empty, header and divider line included. Missing views are skipped
     * individually.
     */
    void updateTrackInfoViews() {
        final ScrollView scrollView;
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A missing title shows the track_has_no_title text rather than an empty line.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section toggles its heading, divider and text together: non-empty text shows
            // all three, and anything else hides them.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        // The saved position is restored only when the description section is
                        // shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is refilled only while showingTrackInfo is set.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams use a shoutcast lookup unless their uri was marked bad, in
                    // which case the dialog opens with only the title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            // The callback is built with the activity and the item.
                            Radio44315$15 callback = new Radio44315$15(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Show message saying it's unable to retrieve info
                            showTrackInfo(item, LoadedTrack.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Radio44315$16 callback = new Radio44315$16(this, item);
                        // Assets are opened as file descriptors, with a non-empty playlist folder
                        // as prefix. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                task.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is cleared and a
                                // runnable is posted in its place.
                                e.printStackTrace();
                                // Cancel info task
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio44315$17(this, item));
                                }
                            }
                        } else {
                            // Other items are read by Mp3InfoTask from their uri.
                            Mp3InfoTask task = new Mp3InfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item, a runnable is posted instead and the error is logged to
                    // analytics.
                    if (handler != null) {
                        handler.post(new Radio44315$18(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the codes setRingtoneWithPermission passes to requestPermissions. A
        // denied or cancelled request sets nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, now we can copy the file
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, now we can copy the file
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, now we can copy the file
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here whatever the result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A lookup that is still pending is saved, so onCreate can put it back into trackInfoItem
        // after recreation.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save its vertical scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save the currently displayed text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before binding, so a second onStart does not bind again while this
            // bind is pending. BIND_AUTO_CREATE creates the service if it is not already running.
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev28487.app291146.audio.action.START", null, Radio44315.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for AudioService
        if (audioReceiver == null) {
            // Each receiver is created only while its field is null, and onStop clears the field,
            // so each start registers every receiver exactly once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291146.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev28487.app291146.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh text and button states
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // On stop, the playlist is saved only when it came from the manager and no save is already
        // under way.
        if (playlistExpandable && !Radio44315_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBindRequested) {
            // Unbinding also covers a bind that is still in progress, which is why
            // serviceBindRequested is checked too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister receivers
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Hide indeterminate progress
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastingColor) {
        // -1 means no swatch color, and the background is left as it is. The contrasting color
        // still goes to applyToolbarTheme, where -1 again selects the theme color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contrastingColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the audio cache states of the playlist's items in line with the files on disk and
     * with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         */
        Radio44315 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the main thread and reads the activity's playlist and services directly. It
            // returns false when either the playlist or the cache service is missing.
            if (activity.playlist == null || activity.cacheService == null) {
                return false;
            }

            boolean cacheEnabled = CachePreferences.isCachingEnabled();
            boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

            boolean changed = false;

            if (activity.audioService != null) {
                // Get state of loaded playlist and mark cache items for what is/isn't playing
                boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service is playing another playlist, AudioItem.empty() is used as the
                // current item; because matches is false, no row is treated as current either way.
                AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // The loop checks isCancelled on every pass, so cancelling from onStop ends it
                // early.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String url = track.uri;
                    boolean isCurrentItem = track.isSameAs(currentItem);

                    // Verify that kept and downloaded files still exist
                    if (activity.cacheService.isTracked(url)) {
                        CacheItem ci = activity.cacheService.getCacheItem(url);
                        // Ensure kept files still exist.
                        if (ci.pinned) {
                            // A kept file counts as present only when caching is enabled and its
                            // stored name resolves to an existing file; otherwise it is marked as
                            // not downloaded.
                            boolean exists = cacheEnabled && activity.cacheService != null && (ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists());
                            if (!exists) {
                                // File no longer exists.
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            // Check for files that should exist and restore state to downloaded
                            boolean exists = cacheEnabled && activity.cacheService != null && (ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists());
                            // For a downloaded entry the state is rewritten either way, so changed
                            // is set even when the file is still there.
                            if (exists) {
                                // File exists. Only mark downloaded.
                                activity.cacheService.setDownloaded(url, true);
                            } else {
                                // File removed. Reset the state for this item.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState status = ci.state;
                        // Start downloads of queued files
                        if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                            // Queued entries are downloaded only when auto download is on, and
                            // only for downloadable tracks that are not live streams.
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                activity.cacheService.download(track.uri);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) {
                            // A row still marked playing or streaming is set to STOPPED unless it
                            // is the service's current item.
                            if (!matches || !isCurrentItem) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item then gets STREAMING, PLAYING or PAUSED from the service; a
                    // stopped service leaves its entry unchanged.
                    if (matches && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // No audio service: only check that kept and downloaded files still exist
                int count = activity.playlist.size();
                // Without the service only the file checks run. Intact kept files, and entries in
                // any other state, skip the changed flag.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String url = track.uri;
                    if (activity.cacheService.isTracked(url)) {
                        CacheItem ci = activity.cacheService.getCacheItem(url);

                        // Ensure kept files still exist
                        if (ci.pinned) {
                            boolean exists = cacheEnabled && activity.cacheService != null && (ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists());
                            if (exists) {
                                continue;
                            }
                            // File no longer exists.
                            activity.cacheService.setDownloaded(url, false);
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            // Check if the file still exists
                            boolean exists = cacheEnabled && activity.cacheService != null && (ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists());
                            if (exists) {
                                // File exists. Only mark downloaded.
                                activity.cacheService.setDownloaded(url, true);
                            } else {
                                // File removed. Reset the state for this item.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only if something changed and the task was not cancelled;
            // onCancelled does nothing.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                // Update UI
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playback broadcasts registered in onStart for state, position, now-playing text,
     * track change and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service is playing this screen's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.STATE");
                intent.getIntExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is converted with valueOf.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Stopped:
                        // On stop, the seek bar and time reset, blinking ends with the time left
                        // visible, and a real track title is cleared.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Stop blinking the time
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // If the status text has a track title, clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button before playback
                            // starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            // Stop blinking the time
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing: {
                        // Start or resume the progress ticker
                        updatePlaybackUi();
                        // updatePlaybackUi restarts the one-second ticker for the playing state.
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            // Stop blinking the time
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Start blinking the time to display the paused state
                        if (progressBlinker != null) {
                            // Paused keeps the time blinking until another state arrives.
                            progressBlinker.start();
                        }
                    }
                    break;
                    default:
                        break;
                }

                // All rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int timeMs = intent.getIntExtra("com.mivorio.dev28487.app291146.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeMs);
                    setCurrentTimeText(TimeFormatter.format(timeMs));
                } else {
                    int timeMs = intent.getIntExtra("com.mivorio.dev28487.app291146.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(timeMs));
                }
            } else if ("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Real text is dropped while the service
                // is stopped and the title already shows a track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't display text if no track is currently playing.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev28487.app291146.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null error message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev28487.app291146.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the playlist,
     * a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one. A service with no playlist counts as matching.
                boolean audioServiceHasSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio44315_PlaylistManager.getCurrentPlaylist();
                // When the manager holds no playlist, everything stays as it was.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    // Each loaded list gets repeat set to OFF and shuffle taken from the stored
                    // preference.
                    playlist.shuffleMode = shuffleMode;

                    // Make sure we update the audio service so the track indexes match
                    syncAudioServicePlaylist(playlist);
                    refreshPlaylistView();
                    // After loading, the list is saved again through the manager.
                    savePlaylist();

                    // If the audio service has the same playlist as us, update it too.
                    if (audioServiceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If it's paused, make the time blink
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the built-in playlist instead
                reloadPlaylist();
            } else if ("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Refresh the view from the expanded playlist
                boolean audioServiceHasSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The same steps as for a loaded list, without the save, followed by hiding the
                // refresh spinner.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio44315_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure we update the audio service so the track indexes match
                    syncAudioServicePlaylist(playlist);
                    refreshPlaylistView();

                    // If the audio service has the same playlist as us, update it too.
                    if (audioServiceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh indeterminate progress
                hideRefreshAction();
            } else if ("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev28487.app291146.Radio44315.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error changes the screen; save and load errors are
                    // ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Remove any indeterminate progress indicator
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
