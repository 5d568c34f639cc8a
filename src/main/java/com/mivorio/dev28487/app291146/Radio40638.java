/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause, stop, previous, next, shuffle and repeat controls. The playlist is either built
 * here from resource arrays, or loaded, expanded and saved by Radio40638_PlaylistManager, which
 * hands lists over through its static current-playlist slot and reports back through local
 * broadcasts. onStart binds the audio service and registers the receivers, and onStop saves the
 * list, unbinds and unregisters them, so every service reference is checked for null. Row context
 * menus can set a track as a ringtone, notification or alarm sound after write-settings and
 * storage permission steps, share it, manage its cached download, or open a track-info dialog.
 * That dialog is filled by background lookup tasks and kept across recreation through the saved
 * instance state.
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
 * The playlist adapter calls back into this activity through onTrackClick and
 * onCreateTrackContextMenu, and the player buttons report to onClick.
 */
public class Radio40638 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Set up in onCreate. saveListPosition reads the first fully visible row from layoutManager,
	 * and refreshPlaylistView scrolls back to it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate fills in AppInfo's default. It names the app in the fallback share
	 * text.
	 */
	int appNameId = -1;
	/**
	 * The list on screen. Manager broadcasts replace it, and onServiceConnected swaps in the
	 * service's own object when both describe the same playlist, so they share one current index.
	 */
	private Playlist playlist;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
	 * the instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource arrays need expanding by the manager. It gates the save in onStop and
	 * the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView or onServiceConnected plays index 0 and then clears it.
	 * onCreate sets it to false.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set by updateRefreshAction while the refresh item does not exist yet. It is replayed in
	 * onCreateOptionsMenu.
	 */
	private boolean progressPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	private static boolean ready = true;
	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable uses it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set once
	 * onServiceConnected runs. onStart binds only when both are false, which avoids a second
	 * binding, and onStop unbinds when either is true and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * Context menu entries for these sound types are added only when their flag is true. Sharing
	 * is on by default.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Null until onServiceConnected runs, and cleared again in onDestroy. Every use checks for
	 * null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Each receiver is non-null only while it is registered with localBroadcastManager, between
	 * onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The request code (1, 2 or 3) and row index kept across the permission dialogs and the
	 * settings screen. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamMode playerType = StreamMode.STREAM;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1. Either refreshPlaylistView
	 * or onServiceConnected uses it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * One Toast is reused, so a quick series of shuffle or repeat messages replaces the text
	 * instead of queueing several toasts.
	 */
	private Toast statusToast = null;
	/**
	 * The last title given to setTrackTitle. It is kept even when the view is missing, so
	 * onSaveInstanceState can store it.
	 */
	private String statusText;
	/**
	 * Starting colours, used until applyThemeColors replaces them from the theme or the toolbar
	 * swatch.
	 */
	private int textColor = -536870913;
	private int highlightColor = -536870913;
	private int toolbarColor;
	/**
	 * The menu's refresh item. It is null before the menu is created, and also when refreshNeeded
	 * removed the item.
	 */
	private MenuItem refreshItem;
	private CacheSyncTask cacheTask;

	/**
	 * These views are looked up lazily by their setters. onStop clears trackTitleView and seekBar,
	 * so the next call finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * The current phase of the paused-time blink. blinkTimer flips it on each tick.
	 */
	private boolean textBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that builds the
	 * activity. showTrackInfo relies on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// Toggles the elapsed time display on and off while playback is paused.
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		// Applies the stored phase, then flips it. With the flag at false, the first tick hides
		// the time and the next one shows it.
		@Override
		public final void run() {
			if (Radio40638.this.currentTimeView != null) {
				Radio40638.this.currentTimeView
						.setVisibility(Radio40638.this.textBlinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				Radio40638.this.textBlinkVisible = !Radio40638.this.textBlinkVisible;
			}
		}
	});

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled from the trackInfo fields in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * The lookup currently running. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the info dialog is up. The dialog's OK and cancel handlers set it false, and it
	 * is saved so a recreated screen shows the dialog again.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * fillTrackInfo fills these, and they are saved and restored with the instance state. An empty
	 * or null value hides that row of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up. When it is non-null in the saved state, onCreate
	 * treats a lookup as in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The URI of the last stream whose info lookup failed. It is volatile, so a write made on
	 * another thread is seen here; isNewHtml compares against it.
	 */
	volatile String lastBadHtml;

	private int lastRotation = -1;

	/**
	 * Order matters here. Views and the list are set up before saved state is read, because
	 * restoring statusText writes into the title view, and the playlist is chosen last, because
	 * refreshPlaylistView needs recyclerView and layoutManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio40638_activity_title);

		// Fills the stub with the radio controls. NO_ID keeps the inflated root's own id, and the
		// stub is hidden when nothing was inflated.
		ViewStub playerControlsView = (ViewStub) this
				.findViewById(R.id.music_controls);
		if (playerControlsView != null) {
			playerControlsView.setLayoutResource(R.layout.radio_controls);
			playerControlsView.setInflatedId(View.NO_ID);
			View playerControls = playerControlsView.inflate();
			if (playerControls == null) {
				playerControlsView.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not cached yet, and gets onClick as its listener when
		// present.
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
		// Row changes do not change the RecyclerView's own size.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// -1 means not set yet, so AppInfo supplies the default.
		if (this.appNameId == -1) {
			this.appNameId = AppInfo.getDefaultId(this);
		}

		boolean hasTrackInfo;
		// hasTrackInfo is true if the info dialog was showing or a lookup was still running
		// (pendingTrackItem restored). It picks the reload age further down.
		if (savedInstanceState != null) {
			hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = hasTrackInfo;
			// The key matches the one onSaveInstanceState writes.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				hasTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			// These flags overwrite whatever the fields held, so a recreated screen keeps the
			// refresh state it had.
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hasTrackInfo = false;
		}

		Intent intent = this.getIntent();
		// A recreated screen does not play the launching intent's track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;
		// There are three start-up paths. When the manager is not loading and the playlist is
		// expandable, it is loaded by the manager service. A playlist that is not expandable is
		// built here from the resource arrays. While the manager is busy, the flags are kept and
		// only a running expansion is reflected.
		if (!Radio40638_PlaylistManager.isLoading(this)) {
			// Checks the track types and files arrays to decide whether the list must be expanded
			// by the manager or can be built from the resources here.
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio40638_track_types,
					R.array.Radio40638_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// Example: on a plain start this is 86,400,000 ms (24 hours). With the info dialog
				// up or a lookup pending, the LOAD request is sent with a max age of 0 instead.
				long reloadThreshold;
				if (!this.showingTrackInfo && !hasTrackInfo) {
					reloadThreshold = 86400000L;
				} else {
					reloadThreshold = 0L;
				}

				Intent loadIntent = new Intent(
						"com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.action.LOAD",
						null, this, Radio40638_PlaylistManager.class);
				loadIntent.putExtra(
						"com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME",
						"Radio40638_playlist.json");
				loadIntent.putExtra(
						"com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS",
						reloadThreshold);
				// The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
				// PlaylistManagerReceiver, which onStart registers.
				this.startService(loadIntent);
			} else {
				// At this point playlist and audioService are both null, so getShuffleMode returns
				// the stored PLAYLIST_MODE or, with none stored, SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio40638/radio_playlist_291146_28487_40638";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio40638_track_files,
						R.array.Radio40638_track_titles, R.array.Radio40638_track_descriptions,
						R.array.Radio40638_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = this.getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = this.getClass().getName();
				this.playlist = tracks.build();
				this.refreshPlaylistView();
			}
		} else {
			// Only a fresh start works the flags out again. A recreated screen keeps the values
			// restored from the bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio40638_track_types,
						R.array.Radio40638_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			// If the menu is not built yet, updateRefreshAction leaves progressPending set, and
			// onCreateOptionsMenu shows the progress later.
			if (Radio40638_PlaylistManager.isExpanding(this)) {
				this.updateRefreshAction();
			}

			// The list the manager holds (the one onStop handed over) shows until its broadcast
			// brings the new one.
			this.playlist = Radio40638_PlaylistManager.getCurrentPlaylist();
			if (this.playlist != null) {
				this.refreshPlaylistView();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The rotation at creation is recorded in lastRotation.
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the title colour from the toolbar theme, because no
		// swatch colour has arrived yet.
		this.applyThemeColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refreshAds();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			Intent intent;
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					// The service receives this playlist before the PLAY intent. The intent
					// carries the current index, or 0 when there is no playlist, and player type
					// 3.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev28487.app291146.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mivorio.dev28487.app291146.extra.PLAYER_TYPE",
							3);
					this.startService(intent);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio40638");
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist, it moves the track itself. Otherwise only
				// the local current index moves, and the list is redrawn so the highlight follows.
				if (this.isPlaylistPlaying()) {
					intent = new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (viewId == R.id.next) {
				if (this.isPlaylistPlaying()) {
					intent = new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				String message;
				// SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
				if (viewId == R.id.indicator_shuffle) {
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						message = this
								.getString(R.string.audio_shuffle_is_on);
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
					} else {
						message = this
								.getString(R.string.audio_shuffle_is_off);
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
					}
				} else if (viewId == R.id.indicator_repeat) {
					// Each tap steps OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a
					// playlist the mode counts as OFF, so the first tap picks ONE_TRACK.
					Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
					case OFF:
						message = this.getString(R.string.repeating_current_song);
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = this.getString(R.string.repeating_all_songs);
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = this.getString(R.string.repeat_is_off);
						this.setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Brings the title, time and play/pause buttons in line with the service. It does nothing
	 * unless the service is bound and holds this playlist, so a service busy with another list
	 * leaves the controls alone.
	 */
	private void syncPlaybackUi() {
		if (this.audioService != null) {
			if (this.isPlaylistPlaying()) {
				if (this.audioService.hasTrack()) {
					// playTrack and onStop clear trackTitleView, so the title is rewritten from
					// the service only on the first call after either of them.
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					String time;
					// A position of -1 shows as "0:00".
					if (position != -1) {
						time = TimeFormatter.format(position);
					} else {
						time = "0:00";
					}

					this.setCurrentTimeText(time);
					// While playing, this starts the once-a-second progressUpdater loop.
					if (this.audioService.isPlaying()) {
						if (this.currentTimeView != null) {
							this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
						}
					}
				} else {
					this.setCurrentTimeText("0:00");
				}

				boolean isPlaying = this.audioService.isPlaying();
				this.updatePlayPauseButtons(isPlaying);
			}

		}
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when the service is playing this
	 * playlist; in every other case play is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause;
		showPause = isPlaying && this.isPlaylistPlaying();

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
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks only that the service and this screen hold the same playlist, as judged by isSameAs.
	 * The play state is not checked here.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * Blinking is requested even when the time view is not found yet; the blink runnable then does
	 * nothing.
	 */
	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Restores visibility after stopping, so the time is never left hidden halfway through a
	 * blink.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Stores the request and item index, then either asks for storage permission and returns, or
	 * sets the sound at once. Request codes 1, 2 and 3 map to the ringtone, notification and alarm
	 * types. Every path that finishes resets the pending pair to -1.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		// The pair is stored first, so the rationale dialog and onRequestPermissionsResult can
		// read it after this method returns.
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		int permission = android.support.v4.content.ContextCompat
				.checkSelfPermission(this,
						"android.permission.WRITE_EXTERNAL_STORAGE");
		// Any result other than PERMISSION_GRANTED takes the request path. The pending pair stays
		// set for onRequestPermissionsResult.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmation(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								// showConfirmation uses this one listener for both buttons.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									Radio40638.this.pendingRequestCode = -1;
									Radio40638.this.pendingItemIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio40638.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													Radio40638.this.pendingRequestCode);
									return;
								default:
									Radio40638.this.pendingRequestCode = -1;
									Radio40638.this.pendingItemIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								Radio40638.this.pendingRequestCode = -1;
								Radio40638.this.pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
			}

			return;
		}

		// Reached only with permission granted. Codes outside 1, 2 and 3 do nothing but still
		// clear the pending pair.
		switch (requestCode) {
		case 1:
			this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * type is a RingtoneManager type, named by getRingtoneTypeName. The request is refused when external
	 * storage is not mounted, when the item is a live stream, and, for the ringtone only, on a device
	 * without a phone type.
	 */
	private void setAsRingtone(int itemIndex, int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state refuses the
		// request with a toast naming the sound type.
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on any device. A ringtone also
						// needs hasTelephony to be true.
						if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService gets the item, the playlist folder and the
							// RingtoneManager type. Its RINGTONE_SET and ERROR broadcasts go to
							// SetRingtoneReceiver.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
							intent.putExtra(
									"com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_TYPE",
									type);
							this.startService(intent);
						} else {
							Toast toast = Toast
									.makeText(
											this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						String text = this
								.getString(
										R.string.unable_to_set_live_stream,
										new Object[] { this
												.getRingtoneTypeName(type) });
						Toast toast = Toast.makeText(this, text,
								Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String text = this
					.getString(
							R.string.unable_to_set_no_external_storage,
							new Object[] { this.getRingtoneTypeName(type) });
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Gives the display name of the sound type, used in the refusal toasts.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			// Every call in this class passes one of these three types.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(stringId);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers the back key and touches outside the dialog, which press neither button.
	 */
	private void showConfirmation(String message,
			DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Attaches an adapter the first time and otherwise swaps the playlist into the existing one.
	 * It then scrolls to the listIndex that saveListPosition stored (0 if none) and handles any
	 * auto-play request.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, this.playlist, R.layout.audio_list_row_radio40638));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences globalPrefs = this.getPreferences(Context.MODE_PRIVATE);
		if (globalPrefs != null) {
			int listIndex = globalPrefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// This reads as stopped, or paused on a different playlist. Example: a service
				// paused on this same playlist keeps its paused track and nothing new starts; a
				// stopped service plays the requested row.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				// The request is dropped even when it did not play, so the launch intent is acted
				// on only once. Without a bound service, this block is skipped and
				// onServiceConnected keeps the request.
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayFirst) {
					return;
				}

				boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
					this.playTrack(0);
				}
			}

			this.autoPlayFirst = false;
		}
	}

	/**
	 * The mode goes to both the local and the service copies of the playlist, and is stored under
	 * PLAYLIST_MODE, so later getShuffleMode calls and new playlists pick it up. The menu path
	 * passes null text and shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}

		Playlist audioPlaylist;
		if (this.audioService != null) {
			audioPlaylist = this.audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			this.showToast(text);
		}

	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored mode first, then the lists' own.
		String storedMode = this.getAppPreferences().getString("PLAYLIST_MODE", null);
		// A stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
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
	 * The service is updated before the local playlist, and the mode is stored under REPEAT_MODE
	 * in the shared preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			this.showToast(text);
		}

	}

	/**
	 * Opened by a fixed file name rather than the activity's own preferences, so the shuffle and
	 * repeat values live in that named file.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences(
				"com.mivorio.dev28487.app291146.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible, which
	 * is stored as 0. The current track index and player state are also written when a playlist
	 * exists.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int itemIndex = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}

			SharedPreferences globalPrefs = this.getPreferences(Context.MODE_PRIVATE);
			if (globalPrefs != null) {
				SharedPreferences.Editor editor = globalPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
					if (this.playlist != null) {
						editor.putString(
								"playerState",
								this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * The manager reads the list from its static slot rather than from the intent, so
	 * setCurrentPlaylist must run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.action.SAVE",
				null, this, Radio40638_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME",
				"Radio40638_playlist.json");
		Radio40638_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Only a playlist shell (id, modes and owner) goes into the manager's slot. The resource array
	 * ids travel in the intent for the manager to fill it, and SAVE_AFTER_EXPANDING asks for the
	 * result to be saved. The reply arrives as PLAYLIST_EXPANDED, and the refresh progress is
	 * shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Radio40638_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio40638/radio_playlist_291146_28487_40638";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio40638_PlaylistManager.setCurrentPlaylist(expander.build());
		intent
				.putExtra(
						"com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio40638_track_files);
		intent
				.putExtra(
						"com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio40638_track_titles);
		intent
				.putExtra(
						"com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio40638_track_descriptions);
		intent
				.putExtra(
						"com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio40638_track_types);
		intent
				.putExtra(
						"com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME",
						"Radio40638_playlist.json");
		intent
				.putExtra(
						"com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		this.startService(intent);
		this.updateRefreshAction();
	}

	/**
	 * Empty or null messages are ignored. The single statusToast gets new text and is shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.statusToast != null) {
				this.statusToast.setText(message);
				this.statusToast.show();
			}
		}

	}

	/**
	 * When a refresh item exists, its action view is expanded and nothing is left pending.
	 * Otherwise progressPending stays true, and onCreateOptionsMenu calls this again once the item
	 * exists. The flag is also saved across recreation.
	 */
	private void updateRefreshAction() {
		// delay is true only when there is no refresh item to expand yet.
		boolean delay;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			delay = false;
		} else {
			delay = true;
		}

		this.progressPending = delay;
	}

	/**
	 * Collapses the refresh item's action view, if there is one, and drops any pending request
	 * from updateRefreshAction.
	 */
	private void hideRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.progressPending = false;
	}

	/**
	 * Looks the time view up once and caches it, so both the blink runnable and progressUpdater
	 * can use currentTimeView.
	 */
	private void setCurrentTimeText(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this
					.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					this.setSoundWithPermission(this.pendingRequestCode,
							this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the 1, 2 and 3 from setSoundWithPermission. A first grant result of
	 * PERMISSION_GRANTED sets the sound for the stored item index. The pending pair is cleared
	 * afterwards in every case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The stored index is used, not the dialog's. A denied or empty result sets nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * The positive button opens the system MANAGE_WRITE_SETTINGS screen for this package with
	 * request code 50, and onActivityResult picks it up from there. The negative button or a
	 * cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		this.showConfirmation(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Radio40638.this.pendingRequestCode = -1;
							Radio40638.this.pendingItemIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							settingsIntent
									.setData(Uri
											.parse("package:com.mivorio.dev28487.app291146"));
							Radio40638.this.startActivityForResult(
									settingsIntent, 50);
							return;
						default:
							Radio40638.this.pendingRequestCode = -1;
							Radio40638.this.pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio40638.this.pendingRequestCode = -1;
						Radio40638.this.pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Null counts as not new. Example: after a failed lookup of a stream URI, the same URI gives
	 * false and later requests skip the network lookup.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * path the service gives for it.
	 */
	private boolean isCachedFilePresent(String file) {
		return this.cacheService != null && file != null && file.length() > 0
				&& new File(this.cacheService.getFilePath(file)).exists();
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.updateRefreshAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			processed = true;
			break;
		case R.id.share:
			// Share text is chosen in order: the service's now-playing text (skipped when empty or
			// equal to no_track) plus a remote item's URI, then the local current item's label,
			// then a generic line naming the app.
			String message = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String trackTitle = this.audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
					message = this.getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message = message + " ";
					}

					message = message + currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = this.playlist.getCurrentItem();
				message = this.buildTrackLabel(currentItem);
			}

			if (message.length() == 0) {
				message = this.getString(R.string.listening_to, AppInfo.getName(
						this, this.appNameId));
			}

			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", message);
			this.startActivity(shareIntent);
			processed = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		// The list position is saved first, so refreshPlaylistView can scroll back once the
		// expanded list arrives.
		case R.id.refresh:
			this.saveListPosition();
			this.expandPlaylist();
			getAnalyticsEvent();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio40638");
			Analytics.logEvent("Radio", "Refresh", null);
			processed = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			}

			processed = true;
			break;
		default:
			break;
		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			processed = false;
		}

		return processed;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23. Earlier versions have no runtime check for
		// this, so the answer there is true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * "phone" is the telephony service name. When no manager is returned, the device is treated as
	 * having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService("phone");
		return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio40638_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public final void onTrackClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		this.playTrack(itemIndex);
		getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio40638");
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		int menuOrder = 0;
		if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
			AudioItem item = this.playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, menuOrder, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && this.hasTelephony()) {
				menu.add(1, itemIndex, menuOrder, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed) {
				menu.add(2, itemIndex, menuOrder, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed) {
				menu.add(3, itemIndex, menuOrder, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed) {
				menu.add(4, itemIndex, menuOrder, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist index set in onCreateTrackContextMenu; -1 goes straight to super.
		int itemIndex = menuItem.getItemId();
		// A case that ends with break still reaches the return true after the switch. Only an
		// unknown group, or item id -1, is passed to super.
		if (itemIndex != -1) {
			AudioItem item;
			switch (menuItem.getGroupId()) {
			// Groups 1, 2 and 3 double as the request codes. Write-settings access is settled
			// first, and setSoundWithPermission then handles the storage permission.
			case 1:
				if (this.ringtoneAllowed) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(1, itemIndex);
					} else {
						this.requestWriteSettingsPermission(1, itemIndex);
					}

					return true;
				}
				break;
			case 2:
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(2, itemIndex);
					} else {
						this.requestWriteSettingsPermission(2, itemIndex);
					}

					return true;
				}
				break;
			case 3:
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(3, itemIndex);
					} else {
						this.requestWriteSettingsPermission(3, itemIndex);
					}

					return true;
				}
				break;
			case 4:
				if (this.shareAllowed) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						item = this.playlist.getItem(itemIndex);
						if (item != null) {
							String content = this.buildTrackLabel(item);
							if (content.length() == 0) {
								content = this.getString(R.string.listening_to, AppInfo.getName(
										this, this.appNameId));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", content);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Only the pending item is stored here. Showing dialog 3 runs onPrepareDialog, which
			// starts the lookup for that item.
			case 6:
				if (this.playlist != null) {
					item = this.playlist.getItem(itemIndex);
					if (item != null) {
						item.type.isLiveStream();
						this.pendingTrackItem = item;
						this.showDialog(3);
					}
				}

				return true;
			case 14:
			case 15:
				this.playTrack(itemIndex);
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio40638");
				return true;
			// Pause and stop act only when the row is the service's current item in this same
			// playlist. Otherwise nothing is sent.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService
								.getPlaylist())
						&& this.playlist.isCurrentIndex(itemIndex)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
					return true;
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService
								.getPlaylist())
						&& this.playlist.isCurrentIndex(itemIndex)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
					return true;
				}
				break;
			// For the playing row, playback stops and the cached progress is reset to 0. For any
			// other row only the progress is reset, and that needs the cache service.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean dirty = false;
					if (this.playlist.isSameAs(this.audioService
							.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();
						if (this.cacheService != null) {
							this.cacheService.setProgress(
									this.playlist.getUri(itemIndex), 0);
						}

						dirty = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(
								this.playlist.getUri(itemIndex), 0);
						dirty = true;
					}

					if (dirty) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Downloads the track, then plays it. A PLAY intent for AudioService is wrapped in a
			// PendingIntent and given to the cache, together with a PendingIntent that reloads the
			// playlist file. Each PendingIntent takes its own RequestCodeGenerator code, so the
			// two are not merged with each other.
			case 11:
				if (this.playlist != null) {
					item = this.playlist.getItem(itemIndex);
					if (item != null
							&& item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = RequestCodeGenerator.next();
						Playlist requestPlaylist = this.playlist;
						String trackTitle = item.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev28487.app291146.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(
								"com.mivorio.dev28487.app291146.extra.TRACK_INDEX",
								itemIndex);
						playIntent.putExtra(
								"com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
						if (requestPlaylist != null) {
							playIntent
									.putExtra(
											"com.mivorio.dev28487.app291146.extra.PLAYLIST_ID",
											requestPlaylist.id);
						}

						playIntent
								.putExtra(
										"com.mivorio.dev28487.app291146.extra.PLAYLIST_MANAGER_PREFIX",
										Radio40638_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent
									.putExtra(
											"com.mivorio.dev28487.app291146.extra.TITLE",
											trackTitle);
						}

						Intent loadIntent = Radio40638_PlaylistManager.createLoadIntent(
								this, "Radio40638_playlist.json");
						playIntent
								.putExtra(
										"com.mivorio.dev28487.app291146.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												RequestCodeGenerator.next(), loadIntent,
												0));
						PendingIntent playbackIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);
						if (playbackIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with AUTOPLAY true carries the same PendingIntent.
						if (this.cacheService != null) {
							this.cacheService.startDownload(item.uri,
									false, true, playbackIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev28487.app291146.extra.FROM_URI",
											item.uri);
							cacheIntent
									.putExtra(
											"com.mivorio.dev28487.app291146.extra.AUTOPLAY",
											true);
							cacheIntent
									.putExtra(
											"com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT",
											playbackIntent);
							this.startService(cacheIntent);
						}

						getAnalyticsEvent();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio40638");
						return true;
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					item = this.playlist.getItem(itemIndex);
					if (item != null
							&& item.isDownloadable() && !item.type.isLiveStream()) {
						// Same route without playback: AUTOPLAY is false and no play intent is
						// attached.
						if (this.cacheService != null) {
							this.cacheService.download(item.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev28487.app291146.extra.FROM_URI",
											item.uri);
							cacheIntent
									.putExtra(
											"com.mivorio.dev28487.app291146.extra.AUTOPLAY",
											false);
							this.startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (this.playlist != null && this.cacheService != null) {
					item = this.playlist.getItem(itemIndex);
					if (item != null) {
						this.cacheService
								.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					item = this.playlist.getItem(itemIndex);
					if (item != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(item.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev28487.app291146.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev28487.app291146.extra.FROM_URI",
											item.uri);
							this.startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * The local current index moves first, even when no service is bound. With a service, it is
	 * given the playlist and the PLAY intent. Clearing trackTitleView lets syncPlaybackUi rewrite
	 * the title, and if no binding exists yet the same intent is used to bind, so
	 * onServiceConnected does the sync instead.
	 */
	private void playTrack(int itemIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(itemIndex);
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent
					.putExtra(
							"com.mivorio.dev28487.app291146.extra.TRACK_INDEX",
							itemIndex);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.syncPlaybackUi();
			}

		}
	}

	/**
	 * Example: title "Song", album "LP", no artist and year "1999" give "Song (LP, 1999)". Remote
	 * items get a space and their URI appended. With no title, the label is just the URI, or
	 * empty. A non-empty result is formatted through listening_to; an empty one stays empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song" with only artist "Band" gives "Song (Band)". Fields
				// present are joined with ", " in the order album, artist, year.
				if (hasAlbum || hasArtist || hasYear) {
					label = label + title + " (";
					if (hasAlbum) {
						label = label + album;
						if (hasArtist) {
							label = label + ", " + artist;
						}

						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasArtist) {
						label = label + artist;
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasYear) {
						label = label + year;
					}

					label = label + ")";
				} else {
					label = title;
				}

				if (item.isRemote()) {
					if (label.length() > 0) {
						label = label + " ";
					}

					label = label + item.uri;
				}
			} else {
				String audioUri = item.uri;
				if (audioUri != null && audioUri.length() > 0) {
					label = item.uri;
				}
			}
		}

		// Example: "Song (Band)" is wrapped by listening_to. An item with neither title nor URI
		// gives "", which callers replace with the generic app line.
		label = label.length() > 0 ? this.getString(R.string.listening_to, label) : "";
		return label;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			return builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int which) {
									Radio40638.this.showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Radio40638.this.showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(this.getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the running task and discards the managed progress dialog.
					// Without a running task, cancel does nothing else.
					if (Radio40638.this.trackInfoTask != null) {
						Radio40638.this.trackInfoTask.cancel(true);
						Radio40638.this.trackInfoTask = null;
						Radio40638.this.pendingTrackItem = null;
						Radio40638.this.removeDialog(3);
					}

				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			if (id == 3) {
				final AudioItem trackItem = this.pendingTrackItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// A stream whose URI failed before skips the network and shows the item's
						// own data with LoadedTrack.empty().
						if (this.isNewHtml(trackItem.uri)) {
							this.pendingTrackItem = trackItem;
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio40638$15(this, trackItem));
							this.trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[] { trackItem.uri });
							return;
						}

						this.showTrackInfo(trackItem, LoadedTrack.empty());
						return;
					}

					this.pendingTrackItem = trackItem;
					MetadataListener listener = new Radio40638$16(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetTask;

						try {
							String filePath = trackItem.uri;
							String folder = this.playlist.folder;
							// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3". A null
							// or empty folder opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
							assetTask.execute(new AssetFileDescriptor[] { this.getAssets()
									.openFd(path) });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							// The asset cannot be opened: the dialog shows what the item itself holds.
							if (this.handler != null) {
								this.handler.post(new Radio40638$17(this, trackItem));
							}
							return;
						}
					}

					Mp3InfoTask mp3Task = new Mp3InfoTask(listener);
					this.trackInfoTask = mp3Task;
					mp3Task.execute(new String[] { trackItem.uri });
					return;
				}

				// With no item to look up, a runnable is posted to the handler and an error is
				// logged.
				if (this.handler != null) {
					this.handler.post(new Radio40638$18(this));
				}

				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (this.showingTrackInfo && this.trackInfoView != null) {
			TextView textView = (TextView) this.trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
			}

			View labelView = this.trackInfoView
					.findViewById(R.id.artist_heading);
			View divider = this.trackInfoView
					.findViewById(R.id.artist_line);
			textView = (TextView) this.trackInfoView
					.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}

				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			labelView = this.trackInfoView.findViewById(R.id.album_heading);
			divider = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}

				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			labelView = this.trackInfoView.findViewById(R.id.year_heading);
			divider = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}

				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}

				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			labelView = this.trackInfoView.findViewById(R.id.description_heading);
			divider = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}

				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted, so it runs after the ScrollView has laid out the
						// new text and the restored offset can apply.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Radio40638.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}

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
			View scrollObj = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollObj != null) {
				this.trackInfoScrollY = scrollObj.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Lookup listeners can call this. The task and pending item are cleared at once, and the
	 * dialog work is posted to the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack info) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio40638.this.removeDialog(3);
					Radio40638.this.fillTrackInfo(item, info);
					Radio40638.this.trackInfoScrollY = 0;
					Radio40638.this.showingTrackInfo = true;
					Radio40638.this.showDialog(2);
					// After a failed lookup (Radio40638$15), lastBadHtml equals item.uri, so a failed
					// stream is logged as "Invalid 7.html".
					Analytics.logEvent("Radio", "Show Track Info", Radio40638.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}

	}

	/**
	 * Info counts as real only when it is not the LoadedTrack.empty() object; this is a reference
	 * comparison. Title example: item title "Radio" and stream title "Song" give "Radio", two line
	 * separators, then "Song". Artist, album and year are set to "" so their rows are hidden. The
	 * description always comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, LoadedTrack info) {
		String shoutcastInfo;
		if (info != null && info != LoadedTrack.empty()) {
			String crlf = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
			// The status line depends on info.online being nonzero. It is followed by current and
			// unique listeners, peak, maximum and bitrate, each on its own line.
			shoutcastInfo = this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ crlf
					+ this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ crlf
					+ this.getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ crlf
					+ this.getString(R.string.metadata_max_listeners, info.maxListeners)
					+ crlf
					+ this.getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			this.trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		this.trackInfoShoutcast = shoutcastInfo;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	@Override
	protected void onToolbarSwatchReady(
			int mutedColor, int titleColor) {
		if (mutedColor != -1) {
			this.toolbarColor = mutedColor;
			LinearLayout playerControls = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(titleColor);
	}

	/**
	 * A titleColor of -1 takes the title colour from the toolbar theme style. highlightColor
	 * starts as the text colour and then takes the style's secondary colour. Play, pause and stop
	 * are tinted with SRC_IN, and the title and time get the text colour.
	 */
	private void applyThemeColors(int titleColor) {
		int color;
		if (titleColor == -1) {
			color = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
			if (color != 0) {
				this.textColor = ThemeAttributes.getTitleColor(ThemeAttributes.obtainStyle(this, color));
			}
		} else {
			this.textColor = titleColor;
		}

		this.highlightColor = this.textColor;
		color = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
		if (color != 0) {
			this.highlightColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainStyle(this, color), this.textColor);
		}

		ImageView button = (ImageView) this.findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) this.findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getStreamMode(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev28487.app291146.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// These service broadcasts are listened for: state, now-playing text, position, track
		// change and error.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev28487.app291146.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(
						this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.mivorio.dev28487.app291146.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver,
						intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver,
						intentFilter);
			}
		}

		this.syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable
				&& !Radio40638_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so the loop ends on pause or
	 * stop. The seek bar is updated when present; otherwise only the time text changes. A position
	 * of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio40638.this.audioService != null) {
				if (Radio40638.this.seekBar != null) {
					int position = Radio40638.this.audioService.getPosition();
					if (position != -1) {
						Radio40638.this.seekBar.setProgress(position);
						Radio40638.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Radio40638.this.seekBar.setProgress(position);
						Radio40638.this.setCurrentTimeText("0:00");
					}

					if (Radio40638.this.audioService.isPlaying()) {
						Radio40638.this.seekBar.postDelayed(Radio40638.this.progressUpdater, 1000L);
					}
				} else {
					int position = Radio40638.this.audioService.getPosition();
					if (position != -1) {
						Radio40638.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Radio40638.this.setCurrentTimeText("0:00");
					}

					if (Radio40638.this.audioService.isPlaying()) {
						Radio40638.this.currentTimeView.postDelayed(Radio40638.this.progressUpdater, 1000L);
					}
				}
			}

		}
	};
	/**
	 * Takes the service from the LocalBinder's reference. If the service already holds a non-empty
	 * playlist that isSameAs ours, this screen adopts the service's object and gives it to the
	 * adapter. If the service's list is null or empty, the service gets ours. A pending row
	 * request then plays first; otherwise autoPlayFirst plays row 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			Radio40638.this.audioService = (AudioService) ((LocalBinder) service).serviceRef
					.get();
			Radio40638.this.serviceBound = true;
			Radio40638.this.syncPlaybackUi();
			if (Radio40638.this.audioService != null
					&& Radio40638.this.isPlaylistPlaying()
					&& Radio40638.this.audioService
							.getState() == AudioService.PlayerState.Paused) {
				Radio40638.this.startBlinking();
			}

			if (Radio40638.this.playlist != null && Radio40638.this.audioService != null) {
				Playlist audioPlaylist = Radio40638.this.audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (Radio40638.this.playlist.isSameAs(audioPlaylist)) {
						Radio40638.this.playlist = audioPlaylist;
						Radio40638.this.audioService.playerType = 3;
						Radio40638.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Radio40638.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					Radio40638.this.audioService.setPlaylist(Radio40638.this.playlist);
					Radio40638.this.audioService.playerType = 3;
					Radio40638.this.audioService.setAutoPlay(false);
				}

				if (Radio40638.this.autoPlayTrack >= 0) {
					Radio40638.this.playTrack(Radio40638.this.autoPlayTrack);
					Radio40638.this.autoPlayTrack = -1;
					Radio40638.this.autoPlayFirst = false;
					return;
				}

				if (Radio40638.this.autoPlayFirst) {
					Radio40638.this.playTrack(0);
					Radio40638.this.autoPlayFirst = false;
				}

			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio40638.this.serviceBound = false;
		}
	};
	/**
	 * Switches the cache to the shared audio_cache.dat file and merges this activity's own cache
	 * file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			Radio40638.this.cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef
					.get();
			Radio40638.this.cacheBound = true;
			Radio40638.this.cacheService.changeFile("audio_cache.dat");
			Radio40638.this.cacheService
					.mergeAndDelete("Radio40638_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio40638.this.cacheBound = false;
			Radio40638.this.cacheListener = null;
		}
	};
	private CacheListener cacheListener;

	/**
	 * Every broadcast is ignored while the service holds a different playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio40638.this.isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev28487.app291146.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev28487.app291146.extra.PLAYER_TYPE",
						0);
				switch (AudioService.PlayerState.valueOf(stateString)) {
				// A track being prepared gets its title and the pause button at once, and its time
				// is reset to zero.
				case Preparing:
					if (Radio40638.this.audioService != null) {
						Radio40638.this.setTrackTitle(Radio40638.this.audioService
								.getNowPlayingText());
					}

					Radio40638.this.updatePlayPauseButtons(true);
					Radio40638.this.stopBlinking();
					if (Radio40638.this.seekBar != null) {
						Radio40638.this.seekBar.setProgress(0);
					}

					Radio40638.this.setCurrentTimeText("0:00");
					break;
				// The title is cleared unless it already shows no_track.
				case Stopped:
					Radio40638.this.resetProgress();
					Radio40638.this.updatePlayPauseButtons(false);
					Radio40638.this.stopBlinking();
					if (Radio40638.this.statusText != null && !Radio40638.this.statusText.equals(Radio40638.this.getString(R.string.no_track))) {
						Radio40638.this.setTrackTitle("");
					}
					break;
				case Playing:
					Radio40638.this.syncPlaybackUi();
					Radio40638.this.updatePlayPauseButtons(true);
					Radio40638.this.stopBlinking();
					break;
				case Paused:
					Radio40638.this.updatePlayPauseButtons(false);
					Radio40638.this.startBlinking();
					break;
				default:
					break;
				}

				// Every state change redraws the list, so the rows' play state follows the
				// service.
				RecyclerView.Adapter adapter = Radio40638.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (Radio40638.this.seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.mivorio.dev28487.app291146.extra.SEEK_POSITION",
									0);
					Radio40638.this.seekBar.setProgress(position);
					Radio40638.this.setCurrentTimeText(TimeFormatter
							.format(position));
				} else {
					int position = intent
							.getIntExtra(
									"com.mivorio.dev28487.app291146.extra.SEEK_POSITION",
									0);
					Radio40638.this.setCurrentTimeText(TimeFormatter
							.format(position));
				}
			} else {
				String text;
				// Empty text becomes no_track. A stopped service with a real title shown clears
				// the title instead.
				if ("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					text = intent
							.getStringExtra("com.mivorio.dev28487.app291146.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = Radio40638.this.getString(R.string.no_track);
					} else if (Radio40638.this.audioService != null && Radio40638.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio40638.this.statusText != null && !Radio40638.this.statusText.equals(Radio40638.this.getString(R.string.no_track))) {
						text = "";
					}

					Radio40638.this.setTrackTitle(text);
				} else {
					String message;
					if (!"com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED"
							.equals(action)) {
						// Service errors are shown in the title line. TRACK_CHANGED is accepted by
						// the filter but changes nothing here.
						if ("com.mivorio.dev28487.app291146.broadcast.ERROR"
								.equals(action)) {
							message = intent
									.getStringExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE");
							if (message != null) {
								Radio40638.this.setTrackTitle(message);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Checks each playlist item's cache record against the files on disk and the service's play
	 * state, on a background thread. The loop stops early when the task is cancelled, and dirty
	 * reports whether any record changed.
	 */
	final class CacheSyncTask extends
			AsyncTask<Void, Void, Boolean> {
		Radio40638 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean dirty = false;
			if (this.owner.playlist != null
					&& this.owner.cacheService != null) {
				boolean cacheAllowed = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (this.owner.audioService != null) {
					boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					// With the service on another playlist, AudioItem.empty() stands as the
					// current item; isCurrentItem matters only together with samePlaylist.
					AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.owner.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							// A pinned item whose file is gone, or with caching off, is marked not
							// downloaded. A DOWNLOADED item is marked downloaded again if its file
							// exists, and reset to NONE if not.
							if (this.owner.cacheService.isTracked(url)) {
								CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (!(cacheAllowed && this.owner.isCachedFilePresent(cacheItem.fileName))) {
										this.owner.cacheService.setDownloaded(url, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && this.owner.isCachedFilePresent(cacheItem.fileName)) {
										this.owner.cacheService.setDownloaded(url, true);
									} else {
										this.owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									dirty = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-stream items
								// start downloading. An item still marked PLAYING or STREAMING
								// that is not the service's current item is set to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.owner.cacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
									this.owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

							// The service's current item is marked STREAMING or PLAYING while it
							// plays, and PAUSED while paused.
							if (samePlaylist && isCurrentItem) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										this.owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										this.owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}

									dirty = true;
								} else if (this.owner.audioService.isPaused()) {
									this.owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run. Each record that changes sets
					// dirty.
					int count = this.owner.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (this.owner.cacheService.isTracked(url)) {
								CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (cacheAllowed && this.owner.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}

									this.owner.cacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheAllowed && this.owner.isCachedFilePresent(cacheItem.fileName)) {
										this.owner.cacheService.setDownloaded(url, true);
									} else {
										this.owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}

								dirty = true;
							}
						}
					}
				}
			} else if (this.owner.playlist != null) {
				AudioCacheService service = this.owner.cacheService;
			}

			return dirty;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!this.isCancelled() && result.booleanValue() && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On LOADED or EXPANDED, the manager's playlist is adopted with repeat OFF and the current
	 * shuffle mode. The service's position is merged into it, and the service gets it when it had
	 * no playlist or the same one. Only LOADED saves the list back, because expandPlaylist already
	 * asked for SAVE_AFTER_EXPANDING. NOT_LOADED falls back to expanding from the resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceUsesPlaylist = false;
			if ("com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				if (Radio40638.this.audioService != null
						&& (Radio40638.this.audioService
								.getPlaylist() == null || Radio40638.this.audioService
								.getPlaylist().isSameAs(Radio40638.this.playlist))) {
					serviceUsesPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio40638.this.getShuffleMode();
				Playlist newPlaylist = Radio40638_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio40638.this.playlist = newPlaylist;
					Radio40638.this.playlist.repeatMode = repeatMode;
					Radio40638.this.playlist.shuffleMode = shuffleMode;
					Radio40638.this.mergePlaylistState(Radio40638.this.playlist);
					Radio40638.this.refreshPlaylistView();
					Radio40638.this.savePlaylist();
					if (serviceUsesPlaylist) {
						Radio40638.this.audioService.setPlaylist(Radio40638.this.playlist);
						Radio40638.this.audioService.playerType = 3;
					}

					Radio40638.this.syncPlaybackUi();
					if (Radio40638.this.audioService != null
							&& Radio40638.this.isPlaylistPlaying()
							&& Radio40638.this.audioService
									.getState() == AudioService.PlayerState.Paused) {
						Radio40638.this.startBlinking();
					}
				}

			} else if ("com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Radio40638.this.expandPlaylist();
			} else if ("com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (Radio40638.this.audioService != null
						&& (Radio40638.this.audioService
								.getPlaylist() == null || Radio40638.this.audioService
								.getPlaylist().isSameAs(Radio40638.this.playlist))) {
					serviceUsesPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio40638.this.getShuffleMode();
				Playlist newPlaylist = Radio40638_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio40638.this.playlist = newPlaylist;
					Radio40638.this.playlist.repeatMode = repeatMode;
					Radio40638.this.playlist.shuffleMode = shuffleMode;
					Radio40638.this.mergePlaylistState(Radio40638.this.playlist);
					Radio40638.this.refreshPlaylistView();
					if (serviceUsesPlaylist) {
						Radio40638.this.audioService.setPlaylist(Radio40638.this.playlist);
						Radio40638.this.audioService.playerType = 3;
					}
				}

				Radio40638.this.hideRefreshProgress();
			} else if (!"com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev28487.app291146.Radio40638.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Radio40638.this.hideRefreshProgress();
						return;
					default:
						return;
					}
				}

			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.mivorio.dev28487.app291146.SetRingtoneService.ERROR"
						.equals(action);
			}

		}
	}

	/**
	 * Merges the service's state into sourcePlaylist and hands it to the service. If the service's
	 * list is a different object that isSameAs the source, the service's current item is looked up
	 * in the source. Example: if the service's index 3 no longer holds its current item and that
	 * item sits at index 5 in the source, the source moves to 5. A service list describing another
	 * playlist returns early without any handover.
	 */
	private void mergePlaylistState(Playlist sourcePlaylist) {
		if (this.audioService != null && sourcePlaylist != null) {
			Playlist audioPlaylist = this.audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.equals(this.playlist)) {
					if (!audioPlaylist.isSameAs(sourcePlaylist)) {
						return;
					}

					int currentIndex = audioPlaylist.getCurrentIndex();
					// The service's own index is used when it still points at the current item.
					// Otherwise the item is searched by object, then by URI. An index that is
					// still -1 leaves the source's index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(
							audioPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = sourcePlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = sourcePlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (sourcePlaylist.isValidIndex(currentIndex)) {
						sourcePlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The player state is copied even when the list is the same object, so the rows
				// show the service's state.
				sourcePlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(sourcePlaylist);
			this.audioService.playerType = 3;
		}

	}
}
