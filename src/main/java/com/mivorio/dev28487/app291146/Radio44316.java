/*
 * Runs a screen that shows an audio playlist in a RecyclerView and drives playback by sending
 * play, pause, stop, previous and next commands to AudioService as startService intents. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Radio44316_PlaylistManager. The activity hands that manager a playlist through a static setter,
 * and the manager reports back through local broadcasts that PlaylistManagerReceiver applies to
 * the activity and the service. The audio service connection, AudioServiceReceiver and onStart
 * keep the play/pause buttons, time text and title in step with the service. Context-menu actions
 * set ringtones after permission steps, share text, show track-info dialogs filled by background
 * tasks, and drive AudioCacheService. Binding and receiver registration happen in onStart and are
 * undone in onStop.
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

public class Radio44316 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  private static boolean enabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent is
   * reachable, using the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Background colour from onToolbarSwatchReady, which is then painted onto the music_controls
   * layout.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved under
   * "StatusText" and reapplied in onCreate, and the receivers compare it with the no_track string.
   */
  private String statusText;
  /**
   * Null until the service connection delivers the instance and again after onDestroy, so almost
   * every use is guarded by a null check.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Set only by cacheServiceConnection. While it is null, the cache context actions fall back to
   * starting AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop, so a sync cannot post results after the screen is stopped.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its ScrollView offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info ScrollView. It is captured when state is saved,
   * restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is shown.
   */
  int trackInfoScrollY;
  /**
   * The six trackInfo strings feed the sections of dialog 2. setTrackInfo fills them, setting
   * artist, album and year to "", so those three sections stay hidden unless a saved bundle
   * restores other text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. onPrepareDialog(3) reads it to start the fetch, and it is
   * parcelled under "GettingTrackInfo" so a recreated screen knows a fetch was under way.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo when results arrive.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live-stream uri equal to this value skips the network lookup and shows empty info. Being
   * volatile, a write made on another thread is visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * Result of Playlist.isExpandable. It decides whether onStop saves the playlist file and
   * onRestart refreshes ads, and it survives recreation through the saved bundle.
   */
  private boolean playlistExpandable;
  /**
   * When true, onServiceConnected or refreshAdapter plays track 0 once both a playlist and the
   * service exist, then clears the flag.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Menu item whose action view is expanded while a refresh is in progress. It is null before
   * onCreateOptionsMenu runs and when the refresh item is removed from the menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh started before the menu existed, so that onCreateOptionsMenu can expand
   * the action view once the item is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 should be on screen. The dialog's OK and cancel listeners clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheListener playlistLoader;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate asks AppInfo for a default id. The share fallback text uses it to name the
   * app.
   */
  int appNameResId = -1;
  /**
   * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex carry one
   * ringtone request across the settings screen, the permission dialog and the permission result.
   * -1 in either field means no request is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private StreamMode streamType = StreamMode.STREAM;
  /**
   * Created once by showToast and reused, so repeated messages update one toast instead of
   * creating a new one each time.
   */
  private Toast toast = null;
  /**
   * Tint for the play, pause and stop icons and the title and time text; applyToolbarColors
   * replaces it. controlThemeColor holds the theme's secondary colour derived from it.
   */
  private int controlColor = -536870913;
  private int controlThemeColor = -536870913;
  /**
   * serviceStarting marks a bindService call whose connection has not arrived yet. Together with
   * serviceBound it stops onStart and playTrack from binding twice, and onStop unbinds when either
   * flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * These flags gate both the context-menu entries and their handlers; the ringtone, notification
   * and alarm flags start false, and the share flags start true.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Visibility that the next blink tick applies to the time view; the blink runnable flips it
   * after each tick.
   */
  private boolean progressBlinkVisible = false;
  /**
   * Built while the activity is constructed, so runnables posted to it run on the main thread
   * where the dialogs and views are touched.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" extra, or -1. It is consumed once by onServiceConnected
   * or refreshAdapter and then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * On connect, the service is stored and the controls are refreshed. The blink restarts if the
   * service is paused on this list. The two playlists are then reconciled: a non-empty service
   * list matching ours replaces ours, and an empty or missing one is replaced by ours. Any pending
   * auto-play then starts.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is expected to be a LocalBinder; its serviceRef yields the running
      // AudioService.
      Radio44316.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      Radio44316.this.serviceBound = true;
      Radio44316.hasTimeDisplay();
      Radio44316.this.updatePlaybackUi();
      // A paused track on this list shows the blinking time, matching what AudioServiceReceiver
      // does on a Paused broadcast.
      if (Radio44316.this.audioService != null && Radio44316.this.isPlayingThisPlaylist()
          && Radio44316.this.audioService.getState() == AudioService.PlayerState.Paused) {
        Radio44316.this.startBlinking();
      }
      if (Radio44316.this.playlist != null && Radio44316.this.audioService != null) {
        Playlist servicePlaylist = Radio44316.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Adopting the service's own instance keeps the current index and player state the
          // service is tracking, and the adapter is pointed at that same object.
          if (Radio44316.this.playlist.isSameAs(servicePlaylist)) {
            Radio44316.this.playlist = servicePlaylist;
            Radio44316.this.audioService.playerType = 3;
            Radio44316.this.audioService.setAutoPlay(Radio44316.isCacheEnabled());
            Radio44316.isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) Radio44316.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Radio44316.this.audioService.setPlaylist(Radio44316.this.playlist);
          Radio44316.this.audioService.playerType = 3;
          Radio44316.this.audioService.setAutoPlay(Radio44316.isCacheEnabled());
        }
        Radio44316.isCacheEnabled();
        // A requested index takes precedence over autoPlayPending. Both are cleared, so a later
        // reconnect does not replay the track.
        if (Radio44316.this.autoPlayTrack >= 0) {
          Radio44316.this.playTrack(Radio44316.this.autoPlayTrack);
          Radio44316.this.autoPlayTrack = -1;
          Radio44316.this.autoPlayPending = false;
          return;
        }
        if (Radio44316.this.autoPlayPending) {
          Radio44316.this.playTrack(0);
          Radio44316.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio44316.this.serviceBound = false;
    }
  };
  /**
   * On connect, the cache service is switched to the "audio_cache.dat" file and mergeAndDelete is
   * called with this screen's own cache file name.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio44316.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
      Radio44316.this.cacheServiceBound = true;
      Radio44316.this.audioCacheService.changeFile("audio_cache.dat");
      Radio44316.this.audioCacheService.mergeAndDelete("Radio44316_cache.dat");
      Radio44316.isCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio44316.this.cacheServiceBound = false;
      // The loader is dropped on disconnect because it depends on the cache service.
      Radio44316.this.playlistLoader = null;
      Radio44316.isCacheEnabled();
    }
  };
  /**
   * This toggles the time view between VISIBLE and INVISIBLE on each tick. INVISIBLE keeps
   * the view's space, so the controls do not shift while blinking.
   */
  private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
    @Override
    public final void run() {
      if (Radio44316.this.timeCurrentView != null) {
        int visibility;
        if (Radio44316.this.progressBlinkVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        Radio44316.this.timeCurrentView.setVisibility(visibility);
        Radio44316.this.progressBlinkVisible = !Radio44316.this.progressBlinkVisible;
      }
    }
  });
  /**
   * Each tick reads the position from the service and writes it to the seek bar, when there is
   * one, and to the time text. A position of -1 shows "0:00". The runnable reposts itself every
   * 1000 ms only while the service reports playing, so the chain ends on its own once playback
   * stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Radio44316.this.audioService != null) {
        if (Radio44316.this.seekBar != null) {
          int position = Radio44316.this.audioService.getPosition();
          if (position != -1) {
            Radio44316.this.seekBar.setProgress(position);
            Radio44316.this.setTimeText(Radio44316.formatTime(position));
          } else {
            Radio44316.this.seekBar.setProgress(position);
            Radio44316.this.setTimeText("0:00");
          }
          if (Radio44316.this.audioService.isPlaying()) {
            Radio44316.this.seekBar.postDelayed(Radio44316.this.progressUpdater, 1000L);
          }
          return;
        }
        // With no seek bar, only the time text is updated and the repost goes through the time
        // view.
        Radio44316.hasTimeDisplay();
        int position = Radio44316.this.audioService.getPosition();
        if (position != -1) {
          Radio44316.this.setTimeText(Radio44316.formatTime(position));
        } else {
          Radio44316.this.setTimeText("0:00");
        }
        if (Radio44316.this.audioService.isPlaying()) {
          Radio44316.this.timeCurrentView.postDelayed(Radio44316.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty. For example, artist
   * "A" and year "1999" without an album give "Song (A, 1999)", and only a year gives "Song
   * (1999)". Remote items get their uri appended, and an item with no title falls back to its uri.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A title is known to be non-empty here, so a remote item becomes title, space, uri; for
        // example "Song" and uri U give "Song U".
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // Empty text is returned unwrapped, so the callers can fall back to the app name.
    return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
  }

  /**
   * Storage permission is checked before the ringtone is written. When it is missing, the
   * rationale dialog or the system request is shown, and the result comes back to
   * onRequestPermissionsResult with the same request code (1, 2 or 3), which then calls
   * setRingtone.
   */
  private void setRingtoneWithPermission(int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    // When storage permission is already granted, the ringtone is set right away.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog is shown only when the system reports that an explanation is due,
      // typically after an earlier denial; otherwise the permission is requested directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // The shared listener hears both the OK and Cancel buttons. Only OK goes on to request
            // the permission.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Radio44316.this.pendingRequestCode = -1;
                Radio44316.this.pendingItemIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // The stored pendingRequestCode is reused so that the permission result maps back
                // to the same ringtone type.
                ActivityCompat.requestPermissions(Radio44316.this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio44316.this.pendingRequestCode);
                return;
              default:
                Radio44316.this.pendingRequestCode = -1;
                Radio44316.this.pendingItemIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio44316.this.pendingRequestCode = -1;
            Radio44316.this.pendingItemIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the same values
    // ringtoneTypeName accepts.
    switch (requestCode) {
      case 1:
        this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Pending values are cleared only on the granted path; the other paths clear them in their
    // dialog or permission-result handlers.
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Clears the task and pending item at once, then does the UI work on the handler: closes
   * progress dialog 3, copies the info into the fields, resets scrolling, shows dialog 2, and logs
   * whether the uri differed from lastBadHtml.
   */
  void showTrackInfo(final AudioItem item, final LoadedTrack info) {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog discards the managed progress dialog instead of just hiding it, so the
          // next showDialog(3) builds a fresh one.
          Radio44316.this.removeDialog(3);
          Radio44316.this.setTrackInfo(item, info);
          Radio44316.this.trackInfoScrollY = 0;
          Radio44316.this.showingTrackInfo = true;
          Radio44316.this.showDialog(2);
          Analytics.logEvent("Radio", "Show Track Info", Radio44316.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Writes the shuffle mode to this screen's playlist and to the service's playlist, since these
   * may be different objects. The mode name is stored under PLAYLIST_MODE, where getPlaylistMode
   * reads it first. A toast appears only for a non-empty message.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = this.getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the new mode is already stored when getPlaylistMode next
        // runs.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Same pattern as setPlaylistMode for the repeat mode: the service is updated through
   * setRepeatMode, the playlist field is set directly, and the name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences preferences = this.getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Fills the dialog fields from a track and optional stream metadata. The empty LoadedTrack is
   * compared by reference and treated like null. With metadata, a song title is appended after a
   * blank line, for example "Station", blank line, "Live", and five stream lines are built.
   */
  private void setTrackInfo(AudioItem item, LoadedTrack info) {
    String shoutcastText;
    if (info != null && info != LoadedTrack.empty()) {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      // Five lines are joined with the platform line separator: online status, current and unique
      // listeners, peak listeners, maximum listeners, and bitrate.
      shoutcastText = new StringBuilder()
          .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
          .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
          .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * One listener serves both buttons, so callers tell OK from Cancel by the which argument; a
   * separate listener handles cancellation by back or outside tap.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when playing and the service's list is this one. Play shows
   * otherwise, and hidden buttons use GONE.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && this.isPlayingThisPlaylist();
    // Buttons are looked up lazily and cached, so this works whether or not onCreate found them.
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean isSeekEnabled() {
    return false;
  }

  /**
   * Resolves the name through the cache service's getFilePath and checks that the file exists on
   * disk. Returns false while the service is unbound or when the name is null or empty.
   */
  private boolean cachedFileExists(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
   * non-null uri counts as new.
   */
  private boolean isNewHtml(String uri) {
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  /**
   * The write-settings screen is opened for this package with request code 50. onActivityResult
   * then rechecks canWriteSettings and resumes the stored request through
   * setRingtoneWithPermission, which still has to pass the storage permission check.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Radio44316.this.pendingRequestCode = -1;
            Radio44316.this.pendingItemIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev28487.app291146"));
            Radio44316.this.startActivityForResult(intent, 50);
            return;
          default:
            Radio44316.this.pendingRequestCode = -1;
            Radio44316.this.pendingItemIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio44316.this.pendingRequestCode = -1;
        Radio44316.this.pendingItemIndex = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded list to the service while keeping the service's position. If the
   * service holds a matching but different object, the service's current item is looked up in the
   * new list and made current there. The service's player state is then copied across.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The index search is skipped only when the service already holds this very object.
        if (!servicePlaylist.equals(this.playlist)) {
          // The service is playing an unrelated playlist, so it is left untouched and keeps that
          // list.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only while its item there still equals the
          // service's current item. Otherwise the new list is searched by item and then by uri;
          // for example, a track moved from index 4 to 6 resolves to 6.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An unresolved index (-1) leaves the new list's own current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = this.audioService.getState();
      }
      // Reached when the service had no list, or after the index sync; in both cases the service
      // now holds the new list.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Ignores null or empty messages, so callers can pass an optional message without checking it.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private static boolean hasTimeDisplay() {
    return true;
  }

  /**
   * A colour of -1 means "use the theme": the toolbar theme's title colour is taken, and if the
   * theme attribute is missing the previous controlColor stays. The icons are tinted with SRC_IN,
   * which keeps each drawable's shape and replaces its colour.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeAttributes.getTitleColor(ThemeAttributes.obtainStyle(this, themeId));
        this.controlColor = color;
      }
    } else {
      this.controlColor = color;
    }
    // controlThemeColor falls back to controlColor when the toolbar theme attribute cannot be
    // resolved.
    this.controlThemeColor = this.controlColor;
    int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.controlThemeColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainStyle(this, themeId), this.controlColor);
    }
    ImageView playView = (ImageView) this.findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) this.findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.controlColor);
    }
    TextView timeView = (TextView) this.findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.controlColor);
    }
    ImageView stopView = (ImageView) this.findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The checks run in order: external storage must be "mounted", a playlist must exist, the index
   * must be valid, the track must not be a live stream, and the ringtone type needs a phone. The
   * work itself is done by SetRingtoneService.
   */
  private void setRingtone(int itemIndex, int ringtoneType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // The phone check applies only to TYPE_RINGTONE; notification and alarm sounds can still
          // be set on devices without a phone.
          if (!this.canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item, the playlist folder and the type.
          // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          this.startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * The view is looked up lazily because onStop drops some cached views; this one is fetched on
   * demand when still unset.
   */
  private void setTimeText(String text) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }

  private static boolean showsNowPlayingText() {
    return true;
  }

  /**
   * The current index is set on the playlist before the adapter check, so the list highlights the
   * choice even when no service is connected yet. Playback starts only if the adapter has an item
   * at that index and the service exists.
   */
  private void playTrack(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    // recyclerView is assigned in onCreate; this method assumes it is set.
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      // Auto-play is turned off so that playback starts only because of this explicit request.
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Clearing the cached view makes updatePlaybackUi look it up again and set the title from
      // the service, because it writes the title only while this field is null.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceStarting = true;
        // When the activity is not yet bound, the UI is refreshed later in onServiceConnected
        // rather than here.
        this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      this.updatePlaybackUi();
    }
  }

  /**
   * statusText is recorded even when the title view is missing, so the text still reaches the
   * saved state.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  private static boolean isCacheEnabled() {
    return false;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Only the ringtone, notification and alarm types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return this.getString(resId);
  }

  /**
   * Lowercases "Radio" and appends "_event", giving "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The playlist template is passed through the static Radio44316_PlaylistManager.setCurrentPlaylist, not
   * through the intent, so it must be set before startService. The outcome returns as a
   * PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Radio44316_PlaylistManager.class);
    // The builder describes the target playlist: a fixed id, automatic expansion, the stored
    // shuffle mode, repeat OFF, and this class as owner.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Radio44316/radio_playlist_291146_28487_44316";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = this.getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = this.getClass().getName();
    Radio44316_PlaylistManager.setCurrentPlaylist(builder.build());
    // Only resource array ids are sent, so the manager reads the file, title, description and type
    // arrays itself.
    intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44316_track_files);
    intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44316_track_titles);
    intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44316_track_descriptions);
    intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44316_track_types);
    intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44316_playlist.json");
    intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    // The refresh spinner stays up until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
    // ERROR_EXPANDING status.
    this.showRefreshAction();
  }

  /**
   * Creates the adapter on first use, with this activity as both click and menu listener, and
   * otherwise swaps in the current playlist. It then restores the scroll position saved by
   * savePlaybackState and handles any pending auto-play.
   */
  private void refreshAdapter() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio44316));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // getPreferences is this activity's private file, the same one savePlaybackState writes
    // "listIndex" to; the default 0 scrolls to the top.
    SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // && binds tighter than ||, so playback starts when the service is stopped, or when it is
        // paused on a different list. A service that is playing, or paused on this same list, is
        // not interrupted.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          this.playTrack(this.autoPlayTrack);
        }
        // The requested index is consumed even when it was not played, so a later refresh does not
        // retry it.
        this.autoPlayTrack = -1;
      } else {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          this.playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Shared preferences file named after AudioActivity; it holds the PLAYLIST_MODE and REPEAT_MODE
   * strings.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.mivorio.dev28487.app291146.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Resolves shuffle mode in order: the stored name, this screen's playlist, the service, and
   * finally SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    String storedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    if (mode == null) {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * This writes to getPreferences(MODE_PRIVATE), this activity's private file, which is separate from the
   * shared file used by getPrefs. -1 from findFirstCompletelyVisibleItemPosition means no row is
   * fully visible and is stored as 0.
   */
  private void savePlaybackState() {
    if (this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          // Player state and current track are written only when a playlist exists; the scroll
          // position is written regardless.
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Compares lists with isSameAs rather than by reference. Most UI updates are gated on it, so
   * service events about another playlist leave this screen unchanged.
   */
  private boolean isPlayingThisPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Forces the time view back to VISIBLE, so stopping mid-blink cannot leave it hidden.
   */
  private void stopBlinking() {
    if (this.progressBlinker != null && this.timeCurrentView != null) {
      this.progressBlinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before Android M, WRITE_SETTINGS is granted at install time, so only newer versions need the
   * Settings.System.canWrite check.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager does not block setting a ringtone.
   */
  private boolean canSetRingtone() {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the menu exists, the refresh action view is expanded now. Otherwise startProgressWhenReady
   * records the request for onCreateOptionsMenu to replay.
   */
  private void showRefreshAction() {
    boolean pending;
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    this.startProgressWhenReady = pending;
  }

  /**
   * Zeroes the seek bar, found lazily, and shows "0:00".
   */
  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    this.setTimeText("0:00");
  }

  /**
   * Collapses the action view if present and cancels any deferred start, so a menu created later
   * does not show progress.
   */
  private void hideRefreshAction() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Acts only while the service plays this playlist. The title is taken from the service only when
   * the title view is not cached. The time is set from the position, "0:00" for -1 or no track,
   * and the progress chain is started while playing.
   */
  private void updatePlaybackUi() {
    if (this.audioService != null && this.isPlayingThisPlaylist()) {
      if (this.audioService.hasTrack()) {
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (this.audioService.isPlaying() && this.timeCurrentView != null) {
          this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setTimeText("0:00");
      }
      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Uses the same static handoff as expandPlaylist, so the playlist is set on the manager before
   * the SAVE intent starts it.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.action.SAVE", null, this,
        Radio44316_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44316_playlist.json");
    Radio44316_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  private void startBlinking() {
    if (this.progressBlinker != null) {
      this.progressBlinker.start();
    }
  }

  @Override
  public final void onTrackClick(int index) {
    if (index < 0) {
      return;
    }
    this.playTrack(index);
    Radio44316.getAnalyticsEventName();
    this.getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio44316");
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && this.canSetRingtone()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio44316_activity_title);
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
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
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
          this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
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
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Playback resumes at the playlist's current index, or index 0 when no playlist exists
          // yet.
          intent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          Radio44316.getAnalyticsEventName();
          this.getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio44316");
          return;
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      } else {
        // When the service is playing this list, previous and next are delegated to it. Otherwise
        // only the playlist's current index moves and the rows are redrawn; nothing is played.
        if (id == R.id.prev) {
          if (this.isPlayingThisPlaylist()) {
            this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next) {
          if (this.isPlayingThisPlaylist()) {
            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceType.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          // Toggles based on the resolved mode, so a stored PLAYLIST_MODE wins over the playlist's
          // own field.
          if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            return;
          }
          this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current mode from
          // the playlist, or OFF when there is none; each step shows its own toast.
          Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case OFF:
              this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        boolean changed = false;
        // "break groups" leaves the outer switch and skips the analytics block below. A plain
        // break inside the inner switch, after a download starts in 11 or playback in 14 and 15,
        // falls through to that block.
        groups:
        switch (groupId) {
          case 1:
            if (this.ringtoneEnabled) {
              // Write-settings is checked first; setRingtoneWithPermission then handles storage,
              // so both permissions are in place before setRingtone runs.
              if (this.canWriteSettings()) {
                this.setRingtoneWithPermission(1, itemId);
                return true;
              }
              this.requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (this.notificationEnabled) {
              if (this.canWriteSettings()) {
                this.setRingtoneWithPermission(2, itemId);
                return true;
              }
              this.requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (this.alarmEnabled) {
              if (this.canWriteSettings()) {
                this.setRingtoneWithPermission(3, itemId);
                return true;
              }
              this.requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (this.shareEnabled) {
              if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                  String text = this.buildNowPlayingText(track);
                  // An empty track text falls back to "listening to" plus the app name, the same
                  // fallback the options-menu share uses.
                  String shareText = text.length() == 0
                      ? this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                this.startActivity(intent);
                return true;
              }
            }
            break;
          default:
            switch (groupId) {
              case 11:
                if (this.playlist != null) {
                  AudioItem track = this.playlist.getItem(itemId);
                  // Downloads are offered only for downloadable, non-live tracks; others leave the
                  // switch without action.
                  if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    // PendingIntent matching ignores extras, so a fresh request code keeps this
                    // track's play intent separate from earlier pending play intents that differ
                    // only in their extras.
                    int requestCode = RequestCodeGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = track.title;
                    Intent playIntent = new Intent("com.mivorio.dev28487.app291146.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev28487.app291146.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_MANAGER_PREFIX", Radio44316_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.mivorio.dev28487.app291146.extra.TITLE", title);
                    }
                    // The play intent also carries a PendingIntent that reloads this screen's
                    // playlist file, alongside the playlist id and the manager's action prefix.
                    Intent loadIntent = Radio44316_PlaylistManager.createLoadIntent(this, "Radio44316_playlist.json");
                    playIntent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent != null) {
                      // The bound cache service is called directly. Without it, an AUTOPLAY
                      // DOWNLOAD intent carrying the same PendingIntent starts AudioCacheService
                      // instead.
                      if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD", null,
                          this.getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", track.uri);
                      downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT", autoPlayIntent);
                      this.startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break groups;
              case 12:
                if (this.playlist != null) {
                  AudioItem track = this.playlist.getItem(itemId);
                  if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (this.audioCacheService != null) {
                      this.audioCacheService.download(track.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                    return true;
                  }
                }
                break groups;
              case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                  AudioItem track = this.playlist.getItem(itemId);
                  if (track != null) {
                    this.audioCacheService.cancelDownload(track.uri);
                    return true;
                  }
                }
                break groups;
              case 14:
              case 15:
                this.playTrack(itemId);
                break;
              case 16:
                // Pause, and stop in group 17, apply only when the service holds this list and the
                // chosen track is its current one.
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoPlay(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                break groups;
              case 17:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoPlay(false);
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                break groups;
              case 18:
                if (this.audioService != null && this.playlist != null) {
                  // For the current track, playback is stopped before the stored progress is reset
                  // to 0. For any other track, only the progress is reset, which needs the cache
                  // service. Rows are redrawn only when something changed.
                  if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.audioService.stopPlayback();
                    if (this.audioCacheService != null) {
                      this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                  } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                  }
                  if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              case 19:
                if (this.playlist != null) {
                  AudioItem track = this.playlist.getItem(itemId);
                  if (track != null) {
                    if (this.audioCacheService != null) {
                      this.audioCacheService.deleteCachedFile(track.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev28487.app291146.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", track.uri);
                    this.startService(deleteIntent);
                    return true;
                  }
                }
                break groups;
              default:
                return super.onContextItemSelected(item);
            }
            Radio44316.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio44316");
            return true;
        }
      } else if (this.playlist != null) {
        AudioItem track = this.playlist.getItem(itemId);
        if (track != null) {
          track.type.isLiveStream();
          this.pendingTrackItem = track;
          this.showDialog(3);
        }
      }
      // Every action with a valid index reports handled, including disabled ones that broke out of
      // the switch.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio44316_activity_title);
    ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // The inflated controls keep the id from their own layout instead of taking the stub's id.
      stub.setInflatedId(View.NO_ID);
      // If nothing is inflated, the stub is hidden so no empty space is reserved.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = (ImageButton) this.findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1) {
      this.appNameResId = AppInfo.getDefaultId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A parcelled pending item means an info fetch was interrupted. It counts as restoring,
      // which forces a fresh playlist load below.
      this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The saved title is reapplied at once, before the service reconnects and reports its own
      // text.
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = this.getIntent();
    // Extras are read only on a fresh start; on recreation the index was already consumed.
    if (intent != null && savedInstanceState == null) {
      // -1 means no track was asked for. A valid index is played once the service is bound or the
      // adapter is refreshed; a recreated screen does not ask again.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // While the manager is already loading, a second LOAD is not started; the else branch takes
    // its current list.
    if (!Radio44316_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio44316_track_types, R.array.Radio44316_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // Reload immediately when restoring track info, otherwise allow a day-old cached playlist
        long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
        Intent loadIntent = new Intent("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.action.LOAD", null, this,
            Radio44316_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", "Radio44316_playlist.json");
        loadIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
        // triggers expandPlaylist.
        this.startService(loadIntent);
      } else {
        // A non-expandable playlist is built at once from the four resource arrays and shown
        // without a broadcast round-trip.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio44316/radio_playlist_291146_28487_44316";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio44316_track_files,
            R.array.Radio44316_track_titles, R.array.Radio44316_track_descriptions, R.array.Radio44316_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = this.getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = this.getClass().getName();
        this.playlist = resourceBuilder.build();
        this.refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // One isExpandable check sets both flags, but only on a fresh start, because saved state
        // already restored them.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio44316_track_types,
            R.array.Radio44316_track_files);
      }
      if (Radio44316_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
      // The list the manager holds (the one onStop handed over) shows until its broadcast brings
      // the new one.
      this.playlist = Radio44316_PlaylistManager.getCurrentPlaylist();
      if (this.playlist != null) {
        this.refreshAdapter();
      }
    }
    // The hardware volume keys change media volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.lastRotation = defaultDisplay.getRotation();
    }
    // -1 makes applyToolbarColors take the title colour from the toolbar theme until a swatch
    // arrives.
    this.applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                Radio44316.this.showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Radio44316.this.showingTrackInfo = false;
              }
            }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling interrupts the running task and removes the dialog, so the next request
            // builds a new one. Without a task, the dialog just closes.
            if (Radio44316.this.trackInfoTask != null) {
              Radio44316.this.trackInfoTask.cancel(true);
              Radio44316.this.trackInfoTask = null;
              Radio44316.this.pendingTrackItem = null;
              Radio44316.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The info task is cancelled and the references are dropped, so a late result cannot reach
    // this destroyed activity.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        this.savePlaybackState();
        this.expandPlaylist();
        Radio44316.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio44316");
        Analytics.logEvent("Radio", "Refresh", null);
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String text = "";
        // The service's text is preferred unless it is empty or equals no_track; a remote current
        // item then appends its uri. With no service track, the text comes from the playlist's
        // current item.
        if (this.audioService != null && this.audioService.hasTrack()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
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

  @Override
  protected void onPause() {
    // State is saved on every pause, so refreshAdapter and the next launch restore a recent scroll
    // position.
    super.onPause();
    this.savePlaybackState();
    this.retainingInstance = false;
  }

  /**
   * For dialog 2, each section (artist, album, year, stream info, description) is shown only when
   * its text is non-empty and hidden with GONE otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Sections are filled only while showingTrackInfo is set and the content view exists.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
              : this.getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // scrollTo is posted so it runs after the current pass, once the new text has been set
            // on the view.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio44316.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (id == 3) {
      final AudioItem track = this.pendingTrackItem;
      if (track != null) {
        if (track.type.isLiveStream()) {
          if (this.isNewHtml(track.uri)) {
            this.pendingTrackItem = track;
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackPlaybackCallback(this, track));
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] {track.uri});
            return;
          }
          this.showTrackInfo(track, LoadedTrack.empty());
          return;
        }
        this.pendingTrackItem = track;
        TrackMetadataCallback tagListener = new TrackMetadataCallback(this, track);
        if (track.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          this.trackInfoTask = assetTask;
          try {
            String uri = track.uri;
            String folder = this.playlist.folder;
            // Asset paths join the playlist folder and the uri; for example, folder "music" and
            // uri "a.mp3" give "music/a.mp3", and an empty folder uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
              this.handler.post(new TrackInfoErrorRunnable(this, track));
            }
            return;
          }
        }
        Mp3InfoTask mp3Task = new Mp3InfoTask(tagListener);
        this.trackInfoTask = mp3Task;
        mp3Task.execute(new String[] {track.uri});
        return;
      }
      // No pending item means there is nothing to fetch; an error runnable is posted and the case
      // is logged.
      if (this.handler != null) {
        this.handler.post(new ToastErrorRunnable(this));
      }
      Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * An empty grantResults array counts as denied. Codes 1, 2 and 3 map to the ringtone,
   * notification and alarm types, as in setRingtoneWithPermission.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared after every result, including codes handed to super.
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Ads are refreshed on return only for expandable playlists.
    if (this.playlistExpandable) {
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
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.streamType = PodcastPreferences.getStreamMode(this);
    if (!this.serviceBound && !this.serviceStarting) {
      this.serviceStarting = true;
      Intent intent = new Intent("com.mivorio.dev28487.app291146.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev28487.app291146.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev28487.app291146.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    this.updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved on stop unless the manager is already saving, so a new save does not
    // overlap one in progress.
    if (this.playlistExpandable && !Radio44316_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // A bind still pending at this point is undone as well, so the next onStart binds again.
    if (this.serviceBound || this.serviceStarting) {
      this.unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again; a null title view also lets
    // updatePlaybackUi rewrite the title from the service.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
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
   * LOADED and EXPANDED both adopt the manager's playlist: they apply repeat OFF and the stored
   * shuffle mode, sync the service's position, redraw, and push the list to the service when
   * appropriate. NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING hides the
   * refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = false;
      if (loaded) {
        // updateService is decided against the old playlist, before the field is replaced: the
        // service gets the new list only if it had none or was on this screen's list.
        if (Radio44316.this.audioService != null
            && (Radio44316.this.audioService.getPlaylist() == null || Radio44316.this.audioService.getPlaylist().isSameAs(Radio44316.this.playlist))) {
          updateService = true;
        }
        Playlist.RepeatMode repeatMode = Radio44316.getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio44316.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio44316_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Radio44316.this.playlist = loadedPlaylist;
          Radio44316.this.playlist.repeatMode = repeatMode;
          Radio44316.this.playlist.shuffleMode = shuffleMode;
          Radio44316.this.syncServicePlaylist(Radio44316.this.playlist);
          Radio44316.this.refreshAdapter();
          // After a load, the list is written back to the file with the repeat and shuffle modes
          // just applied.
          Radio44316.this.savePlaylist();
          if (updateService) {
            Radio44316.this.audioService.setPlaylist(Radio44316.this.playlist);
            Radio44316.this.audioService.playerType = 3;
          }
          Radio44316.isSeekEnabled();
          Radio44316.hasTimeDisplay();
          Radio44316.this.updatePlaybackUi();
          if (Radio44316.this.audioService != null && Radio44316.this.isPlayingThisPlaylist()
              && Radio44316.this.audioService.getState() == AudioService.PlayerState.Paused) {
            Radio44316.this.startBlinking();
          }
          Radio44316.isCacheEnabled();
        }
        return;
      }
      if ("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio44316.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Radio44316.this.audioService != null
            && (Radio44316.this.audioService.getPlaylist() == null || Radio44316.this.audioService.getPlaylist().isSameAs(Radio44316.this.playlist))) {
          updateService = true;
        }
        Playlist.RepeatMode repeatMode = Radio44316.getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio44316.this.getPlaylistMode();
        Playlist expandedPlaylist = Radio44316_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          Radio44316.this.playlist = expandedPlaylist;
          Radio44316.this.playlist.repeatMode = repeatMode;
          Radio44316.this.playlist.shuffleMode = shuffleMode;
          Radio44316.this.syncServicePlaylist(Radio44316.this.playlist);
          Radio44316.this.refreshAdapter();
          if (updateService) {
            Radio44316.this.audioService.setPlaylist(Radio44316.this.playlist);
            Radio44316.this.audioService.playerType = 3;
          }
          Radio44316.isCacheEnabled();
        }
        // The spinner is hidden even when no playlist came back, so a failed expansion does not
        // leave it running.
        Radio44316.this.hideRefreshAction();
        return;
      }
      if (!"com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev28487.app291146.Radio44316.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          // An unknown status string makes valueOf throw IllegalArgumentException.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Radio44316.this.hideRefreshAction();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Radio44316.isCacheEnabled();
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates the
   * buttons, time, blink and title and redraws the rows. POSITION_CHANGED moves the progress,
   * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!Radio44316.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.STATE");
        intent.getIntExtra("com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(state)) {
          case Preparing:
            if (Radio44316.this.audioService != null) {
              Radio44316.this.setTrackTitle(Radio44316.this.audioService.getNowPlayingText());
            }
            // Preparing already shows pause and zeroed progress, before any position arrives.
            Radio44316.this.updatePlayPauseButtons(true);
            Radio44316.this.stopBlinking();
            if (Radio44316.this.seekBar != null) {
              Radio44316.this.seekBar.setProgress(0);
            }
            Radio44316.this.setTimeText("0:00");
            break;
          case Stopped:
            Radio44316.this.resetProgress();
            Radio44316.this.updatePlayPauseButtons(false);
            Radio44316.this.stopBlinking();
            // On stop, the title is blanked unless it already shows no_track.
            if (Radio44316.this.statusText != null
                && !Radio44316.this.statusText.equals(Radio44316.this.getString(R.string.no_track))) {
              Radio44316.this.setTrackTitle("");
            }
            break;
          case Playing:
            Radio44316.isSeekEnabled();
            Radio44316.hasTimeDisplay();
            // updatePlaybackUi restarts the one-second progress chain, which ended when playback
            // last paused or stopped.
            Radio44316.this.updatePlaybackUi();
            Radio44316.this.updatePlayPauseButtons(true);
            Radio44316.this.stopBlinking();
            break;
          case Paused:
            Radio44316.this.updatePlayPauseButtons(false);
            Radio44316.this.startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = Radio44316.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio44316.this.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev28487.app291146.extra.SEEK_POSITION", 0);
          Radio44316.this.seekBar.setProgress(position);
          Radio44316.this.setTimeText(Radio44316.formatTime(position));
          return;
        }
        Radio44316.hasTimeDisplay();
        int position = intent.getIntExtra("com.mivorio.dev28487.app291146.extra.SEEK_POSITION", 0);
        Radio44316.this.setTimeText(Radio44316.formatTime(position));
        return;
      }
      if ("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        Radio44316.showsNowPlayingText();
        String nowPlaying = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.NOW_PLAYING_TEXT");
        if (nowPlaying != null && nowPlaying.length() != 0) {
          // When the service is stopped, incoming text is blanked unless the title already shows
          // no_track. An empty or missing text becomes no_track.
          if (Radio44316.this.audioService != null && Radio44316.this.audioService.getState() == AudioService.PlayerState.Stopped
              && Radio44316.this.statusText != null
              && !Radio44316.this.statusText.equals(Radio44316.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = Radio44316.this.getString(R.string.no_track);
        }
        Radio44316.this.setTrackTitle(nowPlaying);
        return;
      }
      if (!"com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev28487.app291146.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio44316.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles the cache records of each playlist track with the files on disk and with playback.
   * Tracks no longer current lose PLAYING or STREAMING, and the current track gets its live state.
   * Returns whether any record changed, so onPostExecute redraws only then.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute; doInBackground reads it without a null check.
     */
    Radio44316 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean cachingEnabled = CachePreferences.isCachingEnabled();
        boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentItem);
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A record flagged as downloaded loses that flag when caching is off or
                // its file is gone.
                if (cacheItem.pinned) {
                  if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued records start downloading only when auto-download is allowed and the
                // track is downloadable and not live.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.download(track.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track becomes STREAMING or PLAYING while playing and PAUSED while
              // paused; in any other state it is left unchanged.
              if (isCurrentPlaylist && isCurrentTrack) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service, only the downloaded flag and state are reconciled against the
          // files; no downloads or playback states are touched.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.pinned) {
                  if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
