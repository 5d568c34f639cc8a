/*
 * Drives a playlist screen for radio and audio tracks: it shows the list in a RecyclerView, binds
 * to AudioService for playback, and keeps both in step through local broadcasts. The list is
 * either built straight from resource arrays or loaded and expanded by Radio44312_PlaylistManager,
 * whose broadcasts bring the result back to PlaylistManagerReceiver. The playlist field is shared
 * state: when the service holds a list that isSameAs ours, the two are synced or one object is
 * adopted, so index and player-state changes show in the adapter. onStart binds the service and
 * registers the receivers, and onStop undoes both and saves an expandable list. Track-info
 * dialogs, ringtone/notification/alarm setting behind runtime permissions, sharing and cache
 * actions hang off the row context menu and options menu.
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks, so row
 * taps arrive in onTrackClick and row context menus are built in onCreateTrackContextMenu.
 */
public class Radio44312 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * One checker is shared by every instance of this screen; isParentReachable is its only caller
	 * here.
	 */
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	static private boolean defaultEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list on screen; null until it is built, loaded or taken from the playlist manager. It
	 * may be swapped for the service's own object in onServiceConnected, after which both sides
	 * share one instance.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; every use first
	 * checks it for null, because the binder's reference can give null.
	 */
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleText;
	private TextView timeText;
	private SeekBar seekBar;

	/**
	 * Together with pendingRequestSlot, remembers which sound type and row a permission flow is
	 * for while the system dialog or settings screen is up; -1 means no flow is pending, and every
	 * exit path resets both to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestSlot = -1;

	/**
	 * Re-read from the podcast preferences on each onStart.
	 */
	private StreamMode streamType = StreamMode.STREAM;

	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once by whichever comes first, onServiceConnected or refreshAdapter, because playing needs
	 * both the service and a list.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playing row 0 when no explicit row is set; onCreate clears it, and the same
	 * consumers reset it.
	 */
	private boolean autoPlayPending;

	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * bindRequested covers the gap before the connection arrives, so onStart and playTrack do not
	 * bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get service
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			// A paused service playing this list shows the blinking time text at once, matching
			// what the Paused broadcast would do.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// The service's object replaces ours, so index moves made by the service are
					// seen by the adapter without copying. If the service holds a different
					// non-empty list, nothing is handed over and it keeps playing that list.
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = Radio44312_PlayerType;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// set the playlist if the service has none
					audioService.setPlaylist(playlist);
					audioService.playerType = Radio44312_PlayerType;
					audioService.setAutoPlay(false);
				}

				// An explicit row wins over autoPlayPending. Both flags are cleared even when
				// playTrack finds no adapter item and plays nothing, so auto-play is tried only
				// once.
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
		public void onServiceDisconnected(ComponentName name) {
			// let go of our service
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Connection for the cache service; cacheBound and cacheService are set here and read by the
	 * cache actions and CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get service
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			// The target data file is chosen before mergeAndDelete is called, so the merge runs
			// with the new file already current.
			cacheService.changeFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio44312_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// let go of our service
			cacheBound = false;
			// The loader is dropped along with the connection, so no cache callback stays attached
			// to a lost service.
			cacheLoader = null;
		}
	};

	// broadcast receivers
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it, and
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheListener cacheLoader;
	/**
	 * Cancelled and cleared in onStop, so no cache redraw is posted to a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Lookup running for the info dialog; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched. It is saved in the instance bundle so a recreated screen
	 * restarts the lookup, and showTrackInfo and resetTrackInfoState clear it once a lookup ends.
	 */
	AudioItem pendingInfoItem;
	/**
	 * True while the info dialog is up; its OK and cancel listeners clear it, and
	 * onSaveInstanceState saves it.
	 */
	boolean showingTrackInfo;
	/**
	 * These strings fill the info dialog in onPrepareDialog and round-trip through the instance
	 * bundle, so a rotated screen shows the same text without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description in the info dialog, restored after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * View inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * One reused Toast, so a new message replaces the text of the one already showing.
	 */
	private Toast toast = null;

	/**
	 * ARGB default tint for the controls, kept when no theme colour or swatch is given.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarColor;
	private String statusText;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * Set from Playlist.isExpandable. When true, the list comes through the playlist manager,
	 * onStop saves it, and onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; it is set only for expandable lists and survives
	 * recreation.
	 */
	private boolean needsRefresh;
	/**
	 * Refresh menu item, or null before the menu exists or when the menu has no refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh request made before refreshItem existed, so onCreateOptionsMenu can expand
	 * the action view once the menu is built.
	 */
	private boolean refreshPending;
	/**
	 * Next visibility for the blinking time text, flipped on each blink.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed and bound to that thread's looper; showTrackInfo
	 * and the info lookups post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation taken in onCreate, -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * -1 until onCreate fills in the default app name id, which the share fallback text uses.
	 */
	int appNameId = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Value that isNewHtml compares stream URIs against; volatile so writes from any thread are
	 * seen there, and saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Each run shows or hides the time text and flips the flag: starting from false, the first run
	 * hides it and the second shows it.
	 */
	private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (timeText != null) {
				timeText.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service, then posts itself again after 1000 ms
	 * only while the service is playing, so the loop ends on its own when playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position; the text falls back to "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeText.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a share line such as "Song (Artist, Album, 1999)"; remote items add " " and their
	 * URI, and the result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String trackDescription = "";

		if (item != null) {
			String trackTitle = item.title;
			// With no title, the URI alone is used, and the share-URL rule does not apply. A null
			// item gives an empty description, returned unwrapped.
			if ((trackTitle == null) || (trackTitle.length() <= 0)) {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					trackDescription = item.uri;
				}
			} else {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean haveArtist = (trackArtist != null)
						&& (trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null)
						&& (trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null)
						&& (trackYear.length() > 0);

				// The parenthesis lists only the parts present, comma-separated. For example,
				// title "Song" with only a year "1999" gives "Song (1999)".
				if (haveArtist || haveAlbum || haveYear) {
					trackTitle += " (";

					if (haveArtist) {
						trackTitle += trackArtist;
						if (haveAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (haveAlbum) {
						trackTitle += trackAlbum;
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (haveYear) {
						trackTitle += trackYear;
					}

					trackTitle += ")";
				}

				// Remote items carry their URI as well: "Song (1999)" with a stream URI becomes
				// "Song (1999) " followed by that URI.
				if (!item.isRemote()) {
					trackDescription = trackTitle;
				} else {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
					trackDescription = trackTitle;
				}
			}
		}

		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	/**
	 * Stores the type and row first, because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads the row back from pendingRequestSlot. The type
	 * doubles as the permission request code, so the result switch matches the RC_ constants.
	 */
	private void startRingtoneWithPermission(int type, int slot) {
		pendingRequestType = type;
		pendingRequestSlot = slot;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// permission not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain why the permission is needed before asking
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Radio44312.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel, or any other button, abandons the flow so a later result
							// cannot act on a stale row.
							pendingRequestType = -1;
							pendingRequestSlot = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestSlot = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				// ask for the permission directly
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// permission already granted
			switch (type) {
			// When the permission is already held, the sound is set right away; a type that is not
			// an RC_ constant does nothing.
			case RC_SET_RINGTONE_PERMISSION:
				setAsSound(slot,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case RC_SET_NOTIFICATION_PERMISSION:
				setAsSound(slot,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RC_SET_ALARM_PERMISSION:
				setAsSound(slot,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// The flow ends here, so the pending fields are cleared as on every other exit.
			pendingRequestType = -1;
			pendingRequestSlot = -1;
		}
	}

	/**
	 * Finishes an info lookup: it clears the running task at once, then posts the dialog work so
	 * showDialog and removeDialog run on the handler's thread whatever thread calls it. A null or
	 * LoadedTrack.empty() track gives the item title alone and no station block.
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack track) {
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					// The "getting info" progress dialog is removed before the result dialog is
					// shown.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";

					if (track != null && track != LoadedTrack.empty()) {
						final String lineSeparator = System
								.getProperty("line.separator");

						// The current song goes under the station title after a blank line, for
						// example "Station", an empty line, then "Song".
						if (track.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + track.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The station block is five lines: online status (online when non-zero),
						// current and unique listeners, peak, maximum, and bitrate, the last one
						// with no trailing separator.
						shoutcastInfo += getString(track.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_current_listeners,
								track.currentListeners, track.uniqueListeners)
								+ lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_peak_listeners,
								track.peakListeners)
								+ lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_max_listeners,
								track.maxListeners)
								+ lineSeparator;
						shoutcastInfo += getString(R.string.metadata_bitrate,
								track.bitrate);

					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens at the top of the description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					String validStatus;
					// The analytics label only records whether isNewHtml accepts the item's URI.
					if (isNewHtml(item.uri)) {
						validStatus = "Valid 7.html";
					} else {
						validStatus = "Invalid 7.html";
					}
					Analytics.logEvent("Radio", "Show Track Info", validStatus);
				}
			});
		}
	}

	/**
	 * Ends a finished lookup as showTrackInfo does, so a recreated activity does not start it
	 * again, and starts the next dialog at the top.
	 */
	void resetTrackInfoState() {
		infoTask = null;
		pendingInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode to our list and to the service's list, which may be the same object, then
	 * saves it under PLAYLIST_MODE so getShuffleMode and later lists start with it. commit()
	 * writes synchronously. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String onToastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist mediaPlaylist;
		if (audioService != null) {
			mediaPlaylist = audioService.getPlaylist();
		} else {
			mediaPlaylist = null;
		}
		if (mediaPlaylist != null) {
			mediaPlaylist.shuffleMode = mode;
		}

		// save the new setting
		SharedPreferences playerPrefs = getPlayerPreferences();
		if (playerPrefs != null) {
			SharedPreferences.Editor prefsEdit = playerPrefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PlayerPlaylistModePreference,
						mode.name());
				prefsEdit.commit();
			}
		}

		if (onToastMessage != null && onToastMessage.length() > 0) {
			showToast(onToastMessage);
		}
	}

	/**
	 * The service is told through its setter, while our list gets the field directly; the mode is
	 * saved under REPEAT_MODE in the shared player preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String onToastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// save the new setting
		SharedPreferences playerPrefs = getPlayerPreferences();
		if (playerPrefs != null) {
			SharedPreferences.Editor prefsEdit = playerPrefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PlayerRepeatModePreference,
						mode.name());
				prefsEdit.commit();
			}
		}

		if (onToastMessage != null && onToastMessage.length() > 0) {
			showToast(onToastMessage);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; back or
	 * an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Playing counts only when the service plays this list, so while another screen's list is
	 * playing, the play button shows here. Buttons are looked up lazily in case onCreate ran
	 * before the controls were inflated.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();

		// play button is visible when NOT playing
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// pause button is visible when playing
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise it checks whether the
	 * cache service's path for that name exists on disk.
	 */
	private boolean isCachedFile(String filename) {
		boolean result = false;

		if (cacheService != null && filename != null
				&& filename.length() > 0) {
			File cachedFile = new File(cacheService.getFilePath(filename));
			result = cachedFile.exists();
		}
		return result;
	}

	/**
	 * True for any non-null URI other than the last recorded one, so a URI equal to lastBadHtml is
	 * not queried again; a null URI always gives false.
	 */
	private boolean isNewHtml(String html) {
		return html != null
				&& !html.equals(lastBadHtml);
	}

	/**
	 * From API 23 the system setting grant is checked; on older releases no check is made and it
	 * gives true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Stores the type and row, then, on confirm, opens the system write-settings screen for this
	 * package with request code 50; onActivityResult re-checks the grant and continues the flow.
	 */
	private void requestWriteSettingsPermission(int type, int slot) {
		pendingRequestType = type;
		pendingRequestSlot = slot;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:com.mivorio.dev28487.app291146"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingRequestSlot = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestSlot = -1;
			}
		};

		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Devices with no TelephonyManager are treated as phones; otherwise any phone type other than
	 * PHONE_TYPE_NONE counts.
	 */
	private boolean isPhoneDevice() {
		boolean result = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Prepares list to be handed to the service. If the service holds a different list, nothing is
	 * done. If it holds a same-as list that is not our current object, list's index is repaired to
	 * the track actually playing, and the player state is copied in both cases. A service with no
	 * list simply receives list.
	 */
	private void syncPlaylist(Playlist list) {
		if (audioService == null || list == null) {
			return;
		}

		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.prepare();
			// When the service already holds our very list object, no index repair is needed. Only the
			// player state is copied before the list is handed over.
			if (!currentPlaylist.equals(playlist)) {
				// A list that is not isSameAs the service's one means another screen's playback;
				// returning here leaves that playback alone.
				if (!currentPlaylist.isSameAs(list)) {
					// not the same playlist -- do not sync
					return;
				}

				// set playing index appropriately
				int playing = currentPlaylist.getCurrentIndex();
				// The service list's index is trusted only when its item there is the service's
				// current item. For example, if index 3 no longer holds the playing track, the
				// track is looked up in the new list by item and then by URI, say at 5.
				if (playing == -1
						|| !AudioItem.areSame(currentPlaylist.getItem(playing), audioService.getCurrentItem())) {
					// doesn't look sane -- try the service's current item
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						playing = list.indexOf(item);
						if (playing == -1) {
							playing = list.indexOfUri(item.uri);
						}
					} else {
						playing = -1;
					}
				}

				// An index that is not found (-1) or out of range leaves list's own index
				// unchanged.
				if (list.isValidIndex(playing)) {
					list.setCurrentIndex(playing);
				}
			}

			// pause state
			list.playerState = audioService.getState();
		}

		audioService.setPlaylist(list);
		audioService.playerType = Radio44312_PlayerType;
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's list, so another
	 * screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED"
					.equals(action)) {
				String playerStateString = intent
						.getStringExtra("com.mivorio.dev28487.app291146.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev28487.app291146.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlayerState.
				AudioService.PlayerState playerState = AudioService.PlayerState
						.valueOf(playerStateString);

				switch (playerState) {
				case Playing:
					// refreshPlaybackUi also restarts the once-a-second progress loop, which ends
					// by itself when playback stops.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				case Preparing:
					// While preparing, the controls already show the playing state and the
					// position restarts at "0:00".
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						// The seek bar is looked up again because onStop sets it to null.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// The title is cleared unless it already shows the "no track" text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// update the current item indicator image
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int seekPos = intent
							.getIntExtra(
									"com.mivorio.dev28487.app291146.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent
							.getIntExtra(
									"com.mivorio.dev28487.app291146.extra.SEEK_POSITION",
									0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev28487.app291146.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the "no track" string. When the service is stopped and the
				// title shows something other than "no track", the title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev28487.app291146.broadcast.ERROR"
					.equals(action)) {
				String errorString = intent
						.getStringExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE");

				// Errors replace the title text; a missing message is ignored.
				if (errorString != null) {
					setTrackTitle(errorString);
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
	 * Reacts to the playlist manager's results: a loaded or expanded list becomes this screen's
	 * list, a failed load starts an expand, and an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus status;
			if ("com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// list; a service with no list also counts as using it.
				boolean playerIsUsingPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSameAs(playlist));
				// Loaded lists always start with repeat off and with the shuffle mode given by
				// getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio44312_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist == null) {
					return;
				}
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				// Sync with the service, show the list, and save it, in that order, so the saved
				// copy carries the repaired index and player state.
				syncPlaylist(playlist);
				refreshAdapter();
				savePlaylist();

				// When the player was on the old list, it is given the new object so both keep
				// sharing one list.
				if (playerIsUsingPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = Radio44312_PlayerType;
				}
				refreshPlaybackUi();
				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused) {
					startBlink();
				}
			} else if ("com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A list that could not be loaded is rebuilt by an expand request.
				reloadPlaylist();
			} else if ("com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playerIsUsingPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null list leaves the current one on screen, but the refresh animation is
				// stopped in every case.
				Playlist newPlaylist = Radio44312_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshAdapter();

					// No save here: reloadPlaylist's expand request already asks the manager to
					// save after expanding.
					if (playerIsUsingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = Radio44312_PlayerType;
					}
				}
				hideRefreshItem();
			} else if ("com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.STATUS");
				if (statusString == null) {
					return;
				}
				// valueOf throws if the extra names no PlaylistStatus; only ERROR_EXPANDING has a
				// visible effect, stopping the refresh animation.
				status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_SAVING:
					break;
				case ERROR_LOADING:
					break;
				case ERROR_EXPANDING:
					hideRefreshItem();
					break;
				default:
					break;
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
	 * Background pass that reconciles the cache service's per-URL states with the files on disk
	 * and with the player, then redraws the list when anything changed. activity must be set
	 * before execute, because doInBackground reads it with no null check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Radio44312 activity;

		@Override
		protected void onCancelled() {
			// nothing to do
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;

			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheSvc = activity.cacheService;
				}
			} else {
				// When caching is off, no file counts as present, so every pinned item is marked
				// not downloaded and every DOWNLOADED item is reset to NONE.
				boolean keepCache = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// Without a player, only disk state is checked: pinned items with a file are
				// skipped, other pinned items are marked not downloaded, and unpinned items are
				// rechecked only when marked DOWNLOADED.
				if (activity.audioService == null) {
					// No player
					int items = activity.playlist.size();
					for (int current = 0; current < items && !isCancelled(); ++current) {
						AudioItem item = activity.playlist.getItem(current);
						if (item == null) {
							continue;
						}
						String url = item.uri;

						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.pinned) {
								boolean fileExists = keepCache
										&& activity.isCachedFile(cacheItem.fileName);
								if (fileExists) {
									continue;
								}
								activity.cacheService.setDownloaded(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean fileExists = keepCache
										&& activity.isCachedFile(cacheItem.fileName);
								if (fileExists) {
									activity.cacheService.setDownloaded(
											url, true);
								} else {
									activity.cacheService.setStatus(url,
											CacheItem.CacheState.NONE);
								}
							}
							// Reached for each tracked item not skipped above, so the list is
							// redrawn whenever one was touched.
							changed = true;
						}
					}
				} else {
					// has player
					Playlist audioPlaylist = activity.audioService.getPlaylist();
					boolean playerIsUsingPlaylist = activity.playlist
							.isSameAs(audioPlaylist);
					// When another screen's list is playing, nowPlaying is AudioItem.empty(), so no
					// item here matches it.
					final AudioItem nowPlaying = (playerIsUsingPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty());

					int items = activity.playlist.size();
					for (int current = 0; current < items && !isCancelled(); ++current) {
						AudioItem item = activity.playlist.getItem(current);
						if (item == null) {
							continue;
						}
						String url = item.uri;

						boolean nowPlayingThisItem = item.isSameAs(nowPlaying);

						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.pinned) {
								boolean fileExists = keepCache
										&& activity.isCachedFile(cacheItem.fileName);

								if (!fileExists) {
									activity.cacheService.setDownloaded(url,
											false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = keepCache
										&& activity.isCachedFile(cacheItem.fileName);
								if (fileExists) {
									activity.cacheService.setDownloaded(
											url, true);
								} else {
									activity.cacheService.setStatus(url,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Auto-download starts only for downloadable items that are not live
							// streams.
							if (autoDownload
									&& cacheState == CacheItem.CacheState.QUEUED) {
								// cache automatic queued item
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!playerIsUsingPlaylist || !nowPlayingThisItem)) {
								// fix state
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The item the player holds gets its state from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused. In any other player state it
						// is left as is and the loop moves on.
						if (playerIsUsingPlaylist && nowPlayingThisItem) {
							// update state
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying()) {
								playState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								playState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.cacheService.setStatus(url, playState);
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or a pass with no change leaves the list as is.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Null or empty messages are dropped; the single Toast is created on first use and then only
	 * its text changes.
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
	 * A swatch of -1 means "use the toolbar theme's title colour". If the theme attribute resolves
	 * to nothing, the previous themeColor stays, starting from 0xdfffffff. The text colour is then
	 * the theme's secondary colour, with themeColor as the fallback, and the play, pause and stop
	 * icons plus the title and time texts are tinted.
	 */
	private void applyToolbarColors(int swatch) {

		if (swatch == -1) {
			int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatch = ThemeAttributes.getTitleColor(ThemeAttributes.obtainStyle(this, themeId));
				themeColor = swatch;
			}
		} else {
			themeColor = swatch;
		}

		toolbarTextColor = themeColor;
		int textThemeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
		if (textThemeId != 0) {
			toolbarTextColor = ThemeAttributes.getSecondaryColor(
					ThemeAttributes.obtainStyle(this, textThemeId), themeColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a list, a valid row, not a live stream, and,
	 * for ringtones only, a phone device. The first failure shows a toast; otherwise
	 * SetRingtoneService gets the item, the list's folder and the ringtone type.
	 */
	private void setAsSound(int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// external media not available
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;

		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		} else if (item.type.isLiveStream()) {
			// streams won't work for this purpose
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (!isPhoneDevice()
				&& type == RingtoneManager.TYPE_RINGTONE) {
			// no ringtones for devices without a phone
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_ITEM",
					item);
			intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
			intent.putExtra("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_TYPE",
					type);
			startService(intent);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException, so callers pass only those.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * The view is looked up lazily because onStop leaves the field to be found again, and the
	 * control layout may not have been inflated yet.
	 */
	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Moves the list's index to the row, then takes the item from the adapter; with no adapter or
	 * no item at that row, nothing is played. The service gets our list and a play intent with
	 * TRACK_INDEX, and the same intent binds the service when no connection exists yet.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Find out what index is supposed to be playing
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter
				.getItem(position) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = Radio44312_PlayerType;
			audioService.setAutoPlay(false);

			// designate a track to play
			Intent svcIntent = new Intent(audioService.getPlayAction(),
					null, this,
					audioService.getClass());

			svcIntent.putExtra(
					"com.mivorio.dev28487.app291146.extra.TRACK_INDEX",
					position);
			startService(svcIntent);

			// Clearing the cached title view makes refreshPlaybackUi write the new now-playing
			// text, since it sets the title only while this field is null.
			titleText = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(svcIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText keeps the shown text for the instance bundle and for the "no track" comparisons
	 * in the receiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * True only when the service's list isSameAs ours; it is the gate for every control update
	 * driven by the service.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));

		return result;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position,
					0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhoneDevice()) {
			contextMenu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(2,
					position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Collapsing the action view stops the refresh animation; the pending flag is cleared too, so
	 * a later menu build does not restart it.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * If the menu is not built yet, the request is stored and onCreateOptionsMenu applies it.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Publishes an empty, freshly built list to the manager, then asks the manager to expand from
	 * this screen's resource arrays and save the result under FILENAME. PlaylistManagerReceiver
	 * takes the expanded list from the manager, and the refresh animation runs until it arrives.
	 */
	private void reloadPlaylist() {
		Intent svcIntent = new Intent(
				"com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio44312_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = Radio44312_PlaylistPrefix;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio44312_PlaylistManager.setCurrentPlaylist(expander.build());

		svcIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44312_track_files);
		svcIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44312_track_titles);
		svcIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44312_track_descriptions);
		svcIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44312_track_types);
		svcIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME", FILENAME);
		svcIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(svcIntent);
		showRefreshItem();
	}

	/**
	 * A saved PLAYLIST_MODE wins. Without one, the mode comes from our list, then from the
	 * service, and finally defaults to SEQUENTIAL. valueOf throws on a saved name that is not a
	 * ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String storedMode = getPlayerPreferences().getString(PlayerPlaylistModePreference, null);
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
	 * Creates the adapter on first use and later only swaps its list, then scrolls to the row
	 * saved by savePlaybackState (0 if none).
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// create adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio44312));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int itemPos = prefs.getInt(PlaylistListIndexKey, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemPos);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only when the service is stopped, or paused on another list. If it
			// is playing anything, or paused on this list, the request is dropped, and both flags
			// are cleared either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Visibility is restored only when the time view exists, so a stopped blink never leaves the
	 * text hidden.
	 */
	private void stopBlink() {
		if (blinkTask != null) {
			if (timeText != null) {
				blinkTask.stop();
				timeText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onTrackClick(int itemPosition) {
		// Negative positions, which the adapter may report for rows no longer bound, are ignored.
		if (itemPosition < 0) {
			return;
		}

		playTrack(itemPosition);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio44312");
	}

	/**
	 * The manager is given the current list before the SAVE request starts, because it saves its
	 * own current list.
	 */
	private void savePlaylist() {
		Intent svcIntent = new Intent(
				"com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.action.SAVE", null, this,
				Radio44312_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME",
				FILENAME);

		Radio44312_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svcIntent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first started. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: the controls stub must be inflated before the buttons are looked
		// up, and the RecyclerView and layout manager must exist before refreshAdapter runs.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio44312_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			// NO_ID as the inflated id keeps the ids inside radio_controls, which the button
			// lookups rely on.
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getDefaultId(this);
		}

		boolean showingSavedTrackInfo;
		// Restores the track-info dialog state, the title, and the refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingSavedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingSavedTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A lookup that was still running counts as showing info, so the list load below asks
			// for a max age of 0.
			if (pendingInfoItem != null) {
				showingSavedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			showingSavedTrackInfo = false;
		}
		Intent intent = getIntent();

		// A recreated screen does not play the launching intent's track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// The list is built or loaded only when the manager is not already loading or expanding
		// one (as after a configuration change); otherwise its broadcast brings the list.
		if (!Radio44312_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio44312_track_types,
					R.array.Radio44312_track_files);

			if (playlistExpandable) {
				needsRefresh = true;

				// 1000*60*60*24 = 86,400,000 ms, one day. A screen restoring the info dialog sends
				// 0 instead.
				long maxAge = 0;
				if (!showingTrackInfo && !showingSavedTrackInfo) {
					// 1 day
					maxAge = 1000 * 60 * 60 * 24;
				}

				Intent svcIntent = new Intent(
						"com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.action.LOAD",
						null, this, Radio44312_PlaylistManager.class);
				svcIntent.putExtra("com.mivorio.dev28487.app291146.PlaylistManager.extra.FILENAME",
						FILENAME);
				svcIntent.putExtra(
						"com.mivorio.dev28487.app291146.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(svcIntent);
			} else {
				// A list that cannot be expanded is built straight from the four resource arrays
				// and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = Radio44312_PlaylistPrefix;
				Playlist.PlaylistExpander filled = expander.withResources(this,
						R.array.Radio44312_track_files,
						R.array.Radio44312_track_titles,
						R.array.Radio44312_track_descriptions,
						R.array.Radio44312_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// playlistExpandable is recomputed only on a fresh launch; a restored screen keeps
				// the saved value.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio44312_track_types,
						R.array.Radio44312_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Radio44312_PlaylistManager.isExpanding(this)) {
				// expanding
				showRefreshItem();
			}
			// The list the manager holds (the one onStop handed over) shows until its broadcast
			// brings the new one.
			playlist = Radio44312_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog ids for the managed-dialog calls; the preference keys below are shared with
	 * getPlayerPreferences and the activity's own preferences.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String PlayerPlaylistModePreference = "PLAYLIST_MODE";
	private static final String PlayerRepeatModePreference = "REPEAT_MODE";
	private static final String PlayerItemIndexPreference = "currentTrack";
	private static final String PlayerStatePreference = "playerState";
	private static final String PlaylistListIndexKey = "listIndex";
	private static final String Radio44312_PlaylistPrefix = "Radio44312/radio_playlist_291146_28487_44312";
	/**
	 * Player type written to the service on every hand-over, identifying this screen as the owner
	 * of the playback.
	 */
	private static final int Radio44312_PlayerType = 3;
	private static final String FILENAME = "Radio44312_playlist.json";

	/**
	 * Opens a preferences file named after AudioActivity, so shuffle and repeat settings are
	 * shared by every screen that opens the same name.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev28487.app291146.AudioActivity",
				MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// set the playlist on the player before calling play
				audioService.setPlaylist(playlist);
				audioService.playerType = Radio44312_PlayerType;

				Intent svcIntent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
				svcIntent
						.putExtra(
								"com.mivorio.dev28487.app291146.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
				svcIntent.putExtra(
						"com.mivorio.dev28487.app291146.extra.PLAYER_TYPE",
						Radio44312_PlayerType);

				startService(svcIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio44312");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent svcIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(svcIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent svcIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(svcIntent);
			}
		} else if (id == R.id.prev) {
			// With another list playing, the service is left alone and only our index moves,
			// redrawn through the adapter.
			if (isPlayingThisPlaylist()) {
				// if playing current playlist then do prev
				Intent svcIntent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(svcIntent);
			} else {
				// otherwise just move the highlight
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// if playing current playlist, do next
				Intent svcIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(svcIntent);
			} else {
				// otherwise just advance the highlight
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// A missing list counts as OFF, so the first tap still saves ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
		case 6:
			// track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Pending info item is stored before showDialog, because onPrepareDialog reads
					// it to start the lookup.
					audioItem.type.isLiveStream();
					pendingInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 1:
			// ringtone
			if (ringtoneEnabled) {
				// The system write-settings grant is needed first; without it the settings screen
				// is opened, and onActivityResult resumes the storage permission step.
				if (canWriteSettings()) {
					startRingtoneWithPermission(RC_SET_RINGTONE_PERMISSION, position);
				} else {
					requestWriteSettingsPermission(RC_SET_RINGTONE_PERMISSION, position);
				}
			}
			break;
		case 2:
			// notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					startRingtoneWithPermission(RC_SET_NOTIFICATION_PERMISSION, position);
				} else {
					requestWriteSettingsPermission(RC_SET_NOTIFICATION_PERMISSION, position);
				}
			}
			break;
		case 3:
			// alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					startRingtoneWithPermission(RC_SET_ALARM_PERMISSION, position);
				} else {
					requestWriteSettingsPermission(RC_SET_ALARM_PERMISSION, position);
				}
			}
			break;
		case 4:
			// share
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String shareText = describeItem(audioItem);
						// describeItem gives an empty string only for items with neither title nor
						// URI; the app name then fills the share text.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppInfo.getName(this, appNameId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 11:
			// download to cache, then play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int notifyId = RequestCodeGenerator.next();
					Playlist pl = playlist;
					final String title = audioItem.title;

					Intent finishIntent = new Intent(
							"com.mivorio.dev28487.app291146.audio.action.PLAY", null,
							this, AudioService.class);
					finishIntent.putExtra(
							"com.mivorio.dev28487.app291146.extra.TRACK_INDEX",
							position);
					finishIntent.putExtra(
							"com.mivorio.dev28487.app291146.extra.PLAYER_TYPE",
							Radio44312_PlayerType);

					if (pl != null) {
						finishIntent.putExtra(
								"com.mivorio.dev28487.app291146.extra.PLAYLIST_ID",
								pl.id);
					}

					finishIntent.putExtra(
							"com.mivorio.dev28487.app291146.extra.PLAYLIST_MANAGER_PREFIX",
							Radio44312_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						finishIntent.putExtra("com.mivorio.dev28487.app291146.extra.TITLE", title);
					}

					Intent loadIntent = Radio44312_PlaylistManager.createLoadIntent(this, FILENAME);
					finishIntent
							.putExtra(
									"com.mivorio.dev28487.app291146.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											RequestCodeGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(
							this, notifyId, finishIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service is called directly; otherwise the DOWNLOAD action
						// starts it with the same auto-play PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true,
									pendingIntent);
						} else {
							Intent svcIntent = new Intent(
									"com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							svcIntent.putExtra(
									"com.mivorio.dev28487.app291146.extra.FROM_URI",
									audioItem.uri);
							svcIntent
									.putExtra(
											"com.mivorio.dev28487.app291146.extra.AUTOPLAY",
											true);
							svcIntent
									.putExtra(
											"com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT",
											pendingIntent);
							startService(svcIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio44312");
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// download to cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Plain download with no auto-play, through the bound cache service or,
					// failing that, the DOWNLOAD action.
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						Intent svcIntent = new Intent(
								"com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						svcIntent.putExtra(
								"com.mivorio.dev28487.app291146.extra.FROM_URI",
								audioItem.uri);
						svcIntent.putExtra(
								"com.mivorio.dev28487.app291146.extra.AUTOPLAY",
								false);
						startService(svcIntent);
					}
				}
			}
			break;
		case 13:
			// cancel download
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio44312");
			break;
		case 16:
			// pause
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = Radio44312_PlayerType;
				audioService.setAutoPlay(false);
				Intent svcIntent = new Intent(audioService.getPauseAction(), null,
						this,
						audioService.getClass());
				startService(svcIntent);
			}
			break;
		case 17:
			// stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = Radio44312_PlayerType;
				audioService.setAutoPlay(false);
				Intent svcIntent = new Intent(audioService.getStopAction(), null,
						this,
						audioService.getClass());
				startService(svcIntent);
			}
			break;
		case 18:
			// reset the track and its cache progress
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = Radio44312_PlayerType;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// delete from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent svcIntent = new Intent(
								"com.mivorio.dev28487.app291146.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						svcIntent.putExtra(
								"com.mivorio.dev28487.app291146.extra.FROM_URI",
								audioItem.uri);
						startService(svcIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog infoDialog = new ProgressDialog(this);
			infoDialog.setMessage(getString(R.string.getting_track_info));
			infoDialog.setIndeterminate(true);
			infoDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			dialog = infoDialog;
		}
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);

			// The inflated view is kept in trackInfoView for onPrepareDialog and for saving its
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							// Closing the info dialog by OK or cancel clears showingTrackInfo, so
							// rotation does not reopen it.
							showingTrackInfo = false;
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops any running lookup and drops the service reference; the service itself was unbound
		// in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent svcIntent;
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			handled = true;
			// The scroll position and player state are saved before the reload replaces the list.
			savePlaybackState();
			reloadPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio44312");
			Analytics.logEvent("Radio", "Refresh", null);
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				svcIntent = new Intent(
						audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(svcIntent);
			}
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			String shareText = "";
			// With a track loaded, the share text is the service's now-playing text, skipping the
			// "no track" string, plus the stream URI for remote items. Otherwise it is
			// describeItem of the list's current row, and finally the app name.
			if ((audioService != null) && audioService.hasTrack()) {
				String radioName = audioService.getNowPlayingText();
				if ((radioName != null)
						&& (radioName.length() > 0)
						&& !radioName.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, radioName);
				}
				AudioItem shoutcastItem = audioService.getCurrentItem();
				if ((shoutcastItem != null) && shoutcastItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += shoutcastItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				shareText = describeItem(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfo.getName(this, appNameId));
			}
			handled = true;
			svcIntent = new Intent(Intent.ACTION_SEND);
			svcIntent.setType("text/plain");
			svcIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(svcIntent);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.shuffle_mode_off:
			// The shuffle items leave handled false, so after the mode change the item is also
			// passed to super.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Playback state is saved on every pause, so the next refreshAdapter scrolls back to the
		// same row.
		super.onPause();

		savePlaybackState();

		retainedInstance = false;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, for example during layout. With a list
	 * it also saves the player state name and current index, all committed synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int itemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemPos == -1) {
				itemPos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt(PlaylistListIndexKey, itemPos);
					if (playlist != null) {
						prefsEdit.putString(PlayerStatePreference, playlist.playerState.name());
						prefsEdit.putInt(PlayerItemIndexPreference, playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = pendingInfoItem;
			if (item != null) {
				boolean shoutcast = item.type.isLiveStream();

				if (shoutcast) {
					// The stream is queried only when isNewHtml is true for its URI. Otherwise
					// the dialog is shown at once with no station data.
					if (isNewHtml(item.uri)) {
						pendingInfoItem = item;

						Radio44312$15 callback = new Radio44312$15(this, item);

						ShoutcastInfoTask task = new ShoutcastInfoTask(
								callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					pendingInfoItem = item;
					Radio44312$16 callback = new Radio44312$16(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;

						try {
							String filePath = item.uri;
							String folder = playlist.folder;
							// A list folder prefixes the asset path: folder "audio" and URI
							// "a.mp3" open "audio/a.mp3"; an empty or null folder uses the URI as
							// is.
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}

							AssetFileDescriptor afd = getAssets().openFd(
									filePath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Radio44312$17(this, item));
							}
						}
					} else {
						Mp3InfoTask task = new Mp3InfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to look up, a runnable is posted to the handler and the failure is
				// logged.
				if (handler != null) {
					handler.post(new Radio44312$18(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, station block, description) shows its heading,
			// divider line and text only when its string is non-empty; otherwise all three are
			// hidden.
			if (showingTrackInfo && trackInfoView != null) {
				View heading;
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title shows the track_has_no_title string instead.
					tv.setText((trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View radioLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (radioLine != null) {
						radioLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (radioLine != null) {
						radioLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RC_SET_RINGTONE_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestSlot,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case RC_SET_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestSlot,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case RC_SET_ALARM_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestSlot, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestSlot = -1;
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
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		if (pendingInfoItem != null) {
			outstate.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outstate.putString("LastBad7Html", lastBadHtml);
		outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);

			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);
		outstate.putBoolean("StartProgressWhenActionReady", refreshPending);
		outstate.putBoolean("NeedRefreshAction", needsRefresh);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outstate.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getStreamMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// creating the service
			Intent svcIntent = new Intent(
					"com.mivorio.dev28487.app291146.audio.action.START",
					null, this, AudioService.class);
			svcIntent.putExtra(
					"com.mivorio.dev28487.app291146.extra.PLAYER_TYPE",
					Radio44312_PlayerType);
			bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register audio service receiver
		if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev28487.app291146.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev28487.app291146.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// register ringtone service receiver
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev28487.app291146.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneFilter);
			}
		}

		// register playlist manager receiver
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev28487.app291146.Radio44312.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlaybackUi();
	}

	private void refreshPlaybackUi() {
		// synchronize UI state with any pending playback activity
		if (!(audioService == null || !isPlayingThisPlaylist())) {
			if (audioService.hasTrack()) {
				if (titleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeText != null) {
					timeText.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Radio44312_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested covers a bind still waiting for its connection, so that bind is released
		// as well.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		titleText = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio44312_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accent) {
		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Permission request codes, one per sound type; they also travel in pendingRequestType between
	 * the dialogs and the result callbacks.
	 */
	static final int RC_SET_RINGTONE_PERMISSION = 1;
	static final int RC_SET_NOTIFICATION_PERMISSION = 2;
	static final int RC_SET_ALARM_PERMISSION = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestSlot != -1) {
					startRingtoneWithPermission(pendingRequestType, pendingRequestSlot);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestSlot = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
