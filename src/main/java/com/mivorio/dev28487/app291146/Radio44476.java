/*
 * Runs a radio playlist screen that shows its list in a RecyclerView through PlaylistAdapter and
 * plays tracks through a bound AudioService. The list is either built directly from resource
 * arrays or loaded and expanded by Radio44476_PlaylistManager, which answers with local
 * broadcasts. onCreate picks the source; onStart binds the service and registers the two
 * receivers; onStop undoes both and hands the list to the manager for saving. The playlist field
 * is shared state: the service connection and the manager receiver may swap in the service's or
 * the manager's instance. isPlayingPlaylist gates every playback UI update on the service holding
 * a matching list. Track info is fetched by a background task behind progress dialog 3 and shown
 * in dialog 2.
 */
package com.mivorio.dev28487.app291146;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The ninth radio screen, written after its siblings (Radio73046 the closest): its list comes from
 * its own arrays through Radio44476_PlaylistManager, it plays through the shared AudioService, and
 * its track info runs through Radio44476$15..$18. The context menu offers track info and share, the
 * only groups that its siblings add.
 */
public class Radio44476 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * The file the manager loads from and saves to; the same name goes with every LOAD, SAVE and
	 * EXPAND intent.
	 */
	private static final String PLAYLIST_FILE = "Radio44476_playlist.json";
	/**
	 * Prefix of the manager's action and broadcast names; the trailing dot lets "action.X" or
	 * "broadcast.X" be appended directly.
	 */
	private static final String MANAGER = "com.mivorio.dev28487.app291146.Radio44476.PlaylistManager.";
	/**
	 * Prefix of the extra keys sent to and received from the manager.
	 */
	private static final String EXTRA = "com.mivorio.dev28487.app291146.PlaylistManager.extra.";
	/**
	 * Prefix of the audio service's actions, broadcasts and extras.
	 */
	private static final String AUDIO = "com.mivorio.dev28487.app291146.";
	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. Every use checks for null
	 * because the connection arrives some time after onStart asks for it.
	 */
	private AudioService audioService;
	/** Set once the player connection arrives; reset on disconnect and in onStop. */
	private boolean serviceBound;
	/** True from bindService until onStop, so a bind is not repeated before the connection arrives. */
	private boolean serviceBinding;
	/**
	 * Both receivers are created and registered in onStart, then unregistered and nulled in
	 * onStop; null means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Assigned, not copied, when the service or the manager hands over its instance. This screen
	 * and the service may then share one object whose current index and state both sides change.
	 */
	private Playlist playlist;
	/** Track index requested by the launching intent; -1 means none. */
	private int autoPlayTrack = -1;
	/**
	 * True when the arrays describe a list the manager must expand. It decides whether the refresh
	 * item exists, whether onStop saves the list and whether onRestart refreshes ads.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
	/** The title currently shown, kept for restoring after recreation. */
	private String statusText;
	/**
	 * Flipped on each blink run. It starts false, so the very first run hides the time.
	 */
	private boolean blinkVisible;
	/** -1 until onCreate looks up the app's id, which names the app in a share with nothing playing. */
	private int appNameId = -1;
	/**
	 * The colour tinting the play, pause and stop icons and the title and time text;
	 * applyThemeColors overwrites it.
	 */
	private int themeColor = -536870913;

	// The track info: the fields are saved in onSaveInstanceState, so dialog 2 survives recreation.
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Set when a lookup is requested and cleared when the lookup ends or is cancelled. It is saved
	 * across recreation, so a lookup in progress is known again afterwards.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup, kept so that cancelling the progress dialog or destroying the screen can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/** The uri of the last live stream whose status page could not be read; it is not asked again. */
	volatile String lastBadHtml;

	/**
	 * Null until onCreateOptionsMenu runs, and stays null when the list is not expandable.
	 * showRefreshAction and hideRefreshAction expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is asked for before the menu exists; onCreateOptionsMenu starts
	 * the spinner and clears it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is saved, so a recreated screen gets the
	 * same menu.
	 */
	private boolean refreshNeeded;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there and may
	 * touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	// Each run flips the time text between visible and invisible while playback is paused.
	private final BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Reschedules itself once a second only while the service reports playing, so the updates stop by
	// themselves on pause or stop. A position of -1 means none is known and is shown as "0:00".
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int position = audioService.getPosition();
				if (seekBar != null) {
					seekBar.setProgress(position);
				}
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeView != null) {
					// Posting through timeView runs the next update on the UI thread.
					timeView.postDelayed(this, 1000L);
				}
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// serviceBound is set even if the reference from the binder is null, so later code
			// still checks audioService itself.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			// This runs before the playlist hand-over below, so it updates the UI only if the
			// service already held a list matching this one.
			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}

			// A service holding a matching, non-empty playlist shares that instance with the list;
			// one with none, or an empty one, gets this screen's. Another screen's list is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						// Adopting the service's instance means the index and state the service
						// changes are exactly what the adapter reads at bind time.
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A missing or empty service list is replaced by this screen's list, even when
					// another screen put it there.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A requested auto-play track is consumed once.
				if (autoPlayTrack >= 0) {
					// setupPlaylistView uses the request only when the service is already bound,
					// so a request made before the connection arrived is handled here.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			// serviceBinding stays set, so onStart does not bind again until onStop has unbound.
			serviceBound = false;
		}
	};

	/**
	 * Handles the manager's replies. A loaded or expanded list replaces this screen's, a missing
	 * or stale saved list starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean toService = false;

			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean loaded = (MANAGER + "broadcast.PLAYLIST_LOADED").equals(action);
				// Whether the service had no playlist, or held the old one, is decided before the
				// field is replaced; only then does the new playlist go to the service.
				if (audioService != null) {
					toService = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}
				// The manager hands the list over through a static rather than in the intent. A
				// null leaves the current list in place, though an expansion still stops the
				// spinner below.
				Playlist managerPlaylist = Radio44476_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					// Whatever modes the list arrives with, repeat is forced OFF and shuffle is
					// taken from preferences, the same way onCreate builds a list.
					playlist.repeatMode = Playlist.RepeatMode.OFF;
					playlist.shuffleMode = getShuffleMode();
					// The service gets the list only when it has none or its list matches this
					// one; in the matching case the current index and player state are carried
					// over.
					applyPlaylistToService(playlist);
					setupPlaylistView();
					// A loaded playlist is written back through the manager; an expanded one was
					// already saved by the manager (SAVE_AFTER_EXPANDING).
					if (loaded) {
						savePlaylistFile();
					}
					if (toService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					if (loaded) {
						refreshPlaybackUi();
						if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
							startBlink();
						}
					}
				}
				// The spinner is stopped after an expansion even when the manager had no list to
				// give.
				if (!loaded) {
					hideRefreshAction();
				}
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// A saved playlist that is missing or stale is rebuilt from the arrays.
				expandPlaylist();
			} else if ((MANAGER + "broadcast.ERROR").equals(action)) {
				// valueOf throws for a name that is not a PlaylistStatus constant. Only an expansion
				// error needs handling: it stops the refresh spinner.
				String status = intent.getStringExtra(EXTRA + "STATUS");
				if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
					hideRefreshAction();
				}
			}
		}
	}

	/**
	 * Keeps the controls, title, seek bar and row highlights in step with the service's
	 * broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The audio service is shared, so broadcasts are ignored unless it plays this screen's list.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ((AUDIO + "broadcast.STATE_CHANGED").equals(action)) {
				// The STATE extra must be the name of a PlayerState constant; valueOf throws otherwise.
				switch (AudioService.PlayerState.valueOf(intent.getStringExtra(AUDIO + "extra.STATE"))) {
					case Playing:
						// Re-reading the service also starts the once-a-second progress updates
						// while it plays.
						refreshPlaybackUi();
						updateControlButtons(true);
						stopBlink();
						break;
					case Paused:
						updateControlButtons(false);
						startBlink();
						break;
					case Stopped:
						resetSeekBar();
						updateControlButtons(false);
						stopBlink();
						// On stop the title is blanked, unless it shows the "no track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							// While preparing, the title comes straight from the service and the
							// seek bar starts again from zero.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						stopBlink();
						resetSeekBar();
						break;
					default:
						break;
				}
				// Redrawn after every state change so the row icons follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ((AUDIO + "broadcast.POSITION_CHANGED").equals(action)) {
				// A missing extra reads as position 0.
				int position = intent.getIntExtra(AUDIO + "extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
				}
				setTimeText(TimeFormatter.format(position));
			} else if ((AUDIO + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String nowPlayingText = intent.getStringExtra(AUDIO + "extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". After a stop that blanked the title, late metadata is
				// suppressed and the title stays blank.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ((AUDIO + "broadcast.ERROR").equals(action)) {
				// A null message leaves the title as it was.
				String errorMsg = intent.getStringExtra(AUDIO + "extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Carries the service's current track and player state over to a newly loaded playlist before
	 * handing it to the service. A service playlist that does not match is left as it is.
	 */
	private void applyPlaylistToService(Playlist uiPlaylist) {
		if (audioService != null && uiPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very instance, no index remapping is done.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(uiPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at its current item;
					// otherwise the item is searched for by item, then by uri.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: if the service's index is 2 but its item 2 is no longer the
					// service's current item, the current item is looked up in uiPlaylist, first
					// with indexOf and then by uri with indexOfUri.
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
					// Only a valid index is applied; otherwise uiPlaylist keeps its own current
					// index.
					if (uiPlaylist.isValidIndex(currentIndex)) {
						uiPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The state is copied even when no remapping was done, so the rows show the
				// service's playing mark.
				uiPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no list, had a matching one, or held this very
			// instance; a non-matching list returned early above.
			audioService.setPlaylist(uiPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A named preferences file, separate from getPreferences (which holds this screen's list
	 * position and track). This one holds the shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev28487.app291146.AudioActivity", MODE_PRIVATE);
	}

	/** As in the sibling screens, a list starts in the stored mode, or sequential when none is stored. */
	private Playlist.ShuffleMode getShuffleMode() {
		// valueOf throws for a stored string that is not a ShuffleMode constant; setShuffleMode
		// writes name(), which always matches.
		return Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", "SEQUENTIAL"));
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Radio", "Play", "Radio44476");
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		// The group id selects the action and the item id carries the track index: 4 share, 6 track info.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				// Track info is offered only for a real item. Share stays offered either way, so
				// onContextItemSelected can report the missing item.
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio44476_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Without a bound service no button does anything, not even stop.
		if (audioService == null) {
			return;
		}
		Intent intent;
		if (id == R.id.play) {
			// Play first makes sure the service holds this screen's list, even if another screen's
			// list was there.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// With no playlist, track index 0 is sent.
			intent.putExtra(AUDIO + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra(AUDIO + "extra.PLAYER_TYPE", 3);
			Analytics.logEvent("Radio", "Play", "Radio44476");
		} else if (id == R.id.pause) {
			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		} else if (id == R.id.stop) {
			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		} else {
			return;
		}
		// The command is sent as a started-service intent, which reaches the service whether or
		// not this screen is bound at that moment.
		startService(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track index and goes to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// The item is looked up in the list as it stands at selection time, not when the menu was
		// built.
		AudioItem audioItem = playlist != null ? playlist.getItem(itemId) : null;

		switch (item.getGroupId()) {
			case 4: // share
				// Shares the track's text, or the app name when that text is empty, as plain text.
				if (audioItem != null) {
					String text = buildNowPlayingText(audioItem);
					if (text.length() == 0) {
						// Example: an item with no title and a null uri builds an empty text, so
						// the app's name is shared instead.
						text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
					}
					startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
				} else {
					Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				return true;
			case 6: // track info
				// The progress dialog's onPrepareDialog starts the lookup for pendingTrackItem.
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio44476_activity_title);

		// The play, pause and stop buttons live in the layout inflated here, so they are looked up
		// only after inflation.
		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id defined in the inflated layout.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			musicControlsViewStub.inflate();
		}
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		stopButton = (ImageButton) findViewById(R.id.stop);
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Adapter changes do not resize the RecyclerView itself, so it can skip relayout of its
		// own size when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getDefaultId(this);
		}

		// True when the track-info dialog was showing or a lookup was in flight.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			trackInfoPending = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// The saved lookup item is restored here; a non-null item marks track info as pending
			// just as a showing dialog does.
			if ((pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
				trackInfoPending = true;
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
				// Restored through setTrackTitle, so the view shows the text and statusText stays
				// in step.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated screen does not play the launching intent's track again.
		if (savedInstanceState == null) {
			autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
		}

		// A load or expansion already running in the manager is not restarted.
		if (!Radio44476_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44476_track_types, R.array.Radio44476_track_files);

			// A list that cannot be expanded is built from the arrays at once. An expandable one is
			// loaded from its saved file by the manager, and the refresh action is offered.
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id is used in expandPlaylist.
				expander.id = "Radio44476/radio_playlist_291146_28487_44476";
				expander = expander.withResources(this, R.array.Radio44476_track_files, R.array.Radio44476_track_titles,
						R.array.Radio44476_track_descriptions, R.array.Radio44476_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				setupPlaylistView();
			} else {
				refreshNeeded = true;
				// A saved list up to a day old is used; any age while track info is showing or
				// being fetched, so the dialog finds its list again.
				Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Radio44476_PlaylistManager.class);
				loadIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
				// 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, one day; 0 is sent while track
				// info is pending.
				loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", trackInfoPending ? 0L : 24 * 60 * 60 * 1000L);
				startService(loadIntent);
			}
		} else {
			// On a fresh start during a running load the flags are worked out again here; after
			// recreation they already came from the saved state above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio44476_track_types, R.array.Radio44476_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio44476_PlaylistManager.isExpanding(this)) {
				// An expansion already under way shows the spinner again; showRefreshAction defers
				// it if the menu does not exist yet.
				showRefreshAction();
			}
			// The list the manager holds (the one onStop handed over) shows until its broadcast
			// brings the new one.
			playlist = Radio44476_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				setupPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while the screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// -1 makes applyThemeColors use the toolbar theme's title colour until a swatch supplies a
		// foreground colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Kept in a field so that the track-info members and onSaveInstanceState reach its views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Cleared on OK and on cancel, so the dialog is not reopened after recreation.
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
				// Dialog 3 shows an indeterminate spinner while the lookup runs; onPrepareDialog
				// starts the lookup each time it is shown.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and drops the dialog, so the next one is built fresh.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem shareItem = menu.findItem(R.id.share);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setIcon(R.drawable.ic_share_black_24dp);

		// The refresh item exists only for expandable lists. A spinner requested before the menu
		// existed is started now.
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

	@Override
	protected void onDestroy() {
		// The lookup is cancelled so its result does not arrive after the screen is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt.
				savePlaylistState();
				expandPlaylist();
				Analytics.logEvent("Radio", "Refresh", "Radio44476");
				return true;
			case R.id.goto_current_track:
				// This screen offers no jump to the current track; the item only says so.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
				break;
			case R.id.repeat_mode_single:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
				return true;
			case R.id.repeat_mode_all:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
				return true;
			case R.id.repeat_mode_off:
				setRepeatMode(Playlist.RepeatMode.OFF);
				return true;
			case R.id.share:
				startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, nowPlayingShareText()));
				return true;
			case R.id.stop:
				// Stop needs the service for its action name, so it does nothing before the
				// service is bound.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			default:
				break;
		}
		// The shuffle items also go to the base class, as in the sibling screens.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The service's title and the stream's uri; else the list's current item; else the app's name.
	 * The "no track" text is never shared.
	 */
	private String nowPlayingShareText() {
		String shareText = "";
		if (audioService == null || !audioService.hasTrack()) {
			// Without a service track, the list's current item is used; buildNowPlayingText
			// already wraps it in the "listening to" text.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
		} else {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isRemote()) {
				// Example: with service title "News" on a remote item with uri U, the text is the
				// "listening to" text for "News", a space, then U. With an empty title, U alone.
				shareText = (shareText.length() > 0 ? shareText + " " : shareText) + currentItem.uri;
			}
		}
		return shareText.length() > 0 ? shareText : getString(R.string.listening_to, AppInfo.getName(this, appNameId));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// List position, player state and current track are kept each time the screen leaves the front.
		savePlaylistState();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled from the fields each time it is shown, but only while
		// showingTrackInfo is set.
		if (id == 2) {
			if (showingTrackInfo) {
				updateTrackInfoViews();
				refreshTrackInfoDialog();
			}
		} else if (id == 3) {
			AudioItem track = pendingTrackItem;

			if (track != null) {
				// A live stream's status is asked only when its uri is not the last bad one; for that
				// one, empty stream info is shown at once.
				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio44476$15(this, track));
						infoTask = task;
						task.execute(new String[]{track.uri});
					} else {
						// LoadedTrack.empty() makes applyTrackInfo show only the item's title and
						// description.
						showTrackInfo(track, LoadedTrack.empty());
					}
				} else {
					MetadataListener listener = new Radio44476$16(this, track);
					// An asset is opened here on the UI thread and given to the task as a
					// descriptor; any other track goes to Mp3InfoTask by its uri.
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							// Asset paths are prefixed with the list's folder when it has one.
							String folder = playlist.folder;
							String path = folder != null && !"".equals(folder) ? folder + "/" + track.uri : track.uri;
							// openFd throws IOException for a missing asset, and also for an asset
							// stored compressed in the package.
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							// Posted: a dialog is not removed from inside onPrepareDialog.
							handler.post(new Radio44476$17(this, track));
						}
					} else {
						Mp3InfoTask task = new Mp3InfoTask(listener);
						infoTask = task;
						task.execute(new String[]{track.uri});
					}
				}
			} else {
				// Also posted, rather than run inside onPrepareDialog.
				handler.post(new Radio44476$18(this));
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshAds();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a lookup is pending, so its absence on restore means none was running.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is on screen.
		if (showingTrackInfo && trackInfoView != null) {
			// Read from the ScrollView itself, because the field is not kept up to date while the
			// user scrolls.
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	@Override
	protected void onStart() {
		super.onStart();

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(AUDIO + "audio.action.START", null, this, AudioService.class);
			startIntent.putExtra(AUDIO + "extra.PLAYER_TYPE", 3);
			// bindService hands this intent to the service's onBind; BIND_AUTO_CREATE creates the
			// service if it is not running.
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// onStop unregisters and nulls the receivers, so a start/stop cycle never registers one twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(AUDIO + "broadcast.STATE_CHANGED");
			filter.addAction(AUDIO + "broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(AUDIO + "broadcast.POSITION_CHANGED");
			filter.addAction(AUDIO + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
			filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(MANAGER + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Refreshes at once in case the service is still bound from before; otherwise
		// onServiceConnected does it when the connection arrives.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is not saved again while the manager is still writing it.
		if (playlistExpandable && !Radio44476_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		// Both binding flags are reset, so onStart binds again.
		if (serviceBound || serviceBinding) {
			// unbindService is called even while the bind is still pending, so no connection
			// arrives at a stopped screen.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// A null titleView makes refreshPlaybackUi read the title from the service again.
		titleView = null;
		// Progress updates skip a null seek bar until resetSeekBar looks it up again.
		seekBar = null;
		// Collapses the spinner and drops any deferred request for it.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int colorBg, int colorFg) {
		// A background colour of -1 means no swatch; the controls keep their background.
		if (colorBg != -1) {
			findViewById(R.id.music_controls).setBackgroundColor(colorBg);
		}
		applyThemeColors(colorFg);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void setTimeText(String timeText) {
		// timeView stays null until the first time text is set, which is why startBlink does
		// nothing before then.
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		timeView.setText(timeText);
	}

	private void setTrackTitle(String title) {
		// statusText mirrors the title so that it survives recreation.
		statusText = title;
		// onStop and playTrack null titleView, and refreshPlaybackUi takes that as its cue to read
		// the title from the service again.
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		titleView.setText(title);
	}

	private void updateControlButtons(boolean isPlaying) {
		// Pause shows only while this screen's list plays; play and pause never show together.
		boolean showPause = isPlaying && isPlayingPlaylist();
		playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void startBlink() {
		// Does nothing until the time view has been looked up.
		if (timeView != null) {
			blinkHelper.start();
		}
	}

	private void stopBlink() {
		blinkHelper.stop();
		// A blink may have left the time hidden.
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaylistFile() {
		Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Radio44476_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		// The manager takes the playlist through this static, set before its service is started.
		Radio44476_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Applied to this list and the service's, and kept under "PLAYLIST_MODE". */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
		// The mode is set on both lists because they may be different objects: this screen's and
		// whatever the service holds, even another screen's list.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (audioService != null && audioService.getPlaylist() != null) {
			audioService.getPlaylist().shuffleMode = shuffleMode;
		}
		// commit() writes synchronously; getShuffleMode reads this value for every list built
		// later.
		getAppPreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
	}

	/** Applied to the service and this list, and kept under "REPEAT_MODE". */
	private void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Lists built in this screen start with repeat OFF whatever is stored here.
		getAppPreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private boolean isPlayingPlaylist() {
		// Matching is left to isSameAs, so a different instance of the same list also counts; a
		// null service list goes to isSameAs unchecked.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void applyThemeColors(int color) {
		// With -1 the toolbar theme's title colour is used; when it cannot be resolved the last one stays.
		if (color != -1) {
			themeColor = color;
		} else {
			int toolbarTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeAttributes.getTitleColor(ThemeAttributes.obtainStyle(this, toolbarTheme));
			}
		}
		// SRC_IN keeps each icon's shape and replaces its colour with themeColor.
		for (int id : new int[]{R.id.play, R.id.pause, R.id.stop}) {
			((ImageView) findViewById(id)).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		((TextView) findViewById(R.id.track_title)).setTextColor(themeColor);
		((TextView) findViewById(R.id.time_current)).setTextColor(themeColor);
	}

	private void playTrack(int trackIndex) {
		// The index is set on the list before the adapter is asked for the item. Nothing plays if the
		// adapter has no item there or no service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The adapter returns null when it has no playlist, so nothing plays then.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(AUDIO + "extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// The next refreshPlaybackUi reloads the title from the service.
			titleView = null;
			// When not yet bound, binding with the play intent lets onServiceConnected refresh the
			// UI; when bound, it is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setupPlaylistView() {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			// The adapter is created once, for the first list; later lists reuse it through
			// setPlaylist, which redraws every row.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio44476));
		} else {
			adapter.setPlaylist(playlist);
		}
		// Back to the position that savePlaylistState kept.
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));

		// Auto-play starts when the service is stopped, or paused on another list; the request is
		// used up either way.
		if (playlist != null && audioService != null && autoPlayTrack >= 0) {
			// && binds tighter than ||, so this reads as stopped, or paused on a different list.
			// Paused on this same list leaves the pause alone.
			if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
	}

	/** Shows a live stream's info: its status from the stream's server, or empty when it had none. */
	void showTrackInfo(final AudioItem track, final LoadedTrack loaded) {
		// Task and pending item are cleared at once; the dialog swap runs on the handler.
		infoTask = null;
		pendingTrackItem = null;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				// The progress dialog is removed, not dismissed, so the next lookup builds a new
				// one.
				removeDialog(3);
				applyTrackInfo(track, loaded);
				// A new result always opens scrolled to the top.
				trackInfoScrollY = 0;
				updateTrackInfoViews();
				showingTrackInfo = true;
				refreshTrackInfoDialog();
				showDialog(2);
				// The event label depends on whether the uri is the last bad one at the moment
				// this runs.
				Analytics.logEvent("Radio", "Show Track Info", (isNewHtml(track.uri) ? "Valid 7" : "Invalid 7") + ".html");
			}
		});
	}

	private void applyTrackInfo(AudioItem audioItem, LoadedTrack loadedTrack) {
		// The platform line separator, which is "\n" on Android.
		String newline = System.getProperty("line.separator");
		// Without stream info only the item's title shows. Otherwise the song follows the title after
		// a blank line, and status, listeners and bitrate form the stream section.
		trackInfoTitle = audioItem.title;
		trackInfoShoutcast = "";
		// empty() is compared by identity, as one shared value that carries no stream info.
		if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
			if (loadedTrack.getSongTitle().length() > 0) {
				// Example: for title "A" and song "B" the title becomes "A", two line breaks, then
				// "B".
				trackInfoTitle = trackInfoTitle + newline + newline + loadedTrack.getSongTitle();
			}
			// Any non-zero online value counts as online.
			trackInfoShoutcast = getString(loadedTrack.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, loadedTrack.currentListeners, loadedTrack.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, loadedTrack.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, loadedTrack.bitrate);
		}
		// No artist, album or year is set here, so updateTrackInfoViews hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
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
	 * Fills dialog 2's views from the fields, once it has been created; a section (heading, line and
	 * text) shows only when its text is not empty, and an empty title reads "no title".
	 */
	void updateTrackInfoViews() {
		// Returns early until onCreateDialog(2) has inflated the view.
		if (trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
				? trackInfoTitle : getString(R.string.track_has_no_title));
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	private void showSection(int headingId, int lineId, int textId, String text) {
		// null and "" both hide the section.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** Scrolls dialog 2 to trackInfoScrollY: the top for a new lookup, the kept place after recreation. */
	void refreshTrackInfoDialog() {
		if (trackInfoView != null) {
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// Posted so that the scroll runs after the dialog has been laid out.
			scrollView.post(new Runnable() {
				@Override
				public final void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Radio44476_PlaylistManager.class);
		// A skeleton list with the same id and modes is staged for the manager; the arrays go along
		// as extras, and the manager saves the list once it has expanded it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id as the list built in onCreate.
		expander.id = "Radio44476/radio_playlist_291146_28487_44476";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// Staged before startService, so it is in place when the manager handles the intent.
		Radio44476_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio44476_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio44476_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio44476_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio44476_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until the manager's EXPANDED broadcast or its ERROR broadcast with
		// ERROR_EXPANDING hides it, or onStop does.
		showRefreshAction();
	}

	/**
	 * Example: title "T", artist "A", album "B", year "Y", with a uri gives "T (A, B, Y) uri". With no
	 * title, the uri alone is used. A non-empty result is wrapped in the "listening to" text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title == null || item.title.length() == 0) {
				text = item.uri != null ? item.uri : "";
			} else {
				String details = "";
				// Example: with artist "A", no album and year "Y", details becomes "A, Y" and the
				// text "T (A, Y)".
				for (String part : new String[]{item.artist, item.album, item.year}) {
					if (part != null && part.length() > 0) {
						details = details.length() > 0 ? details + ", " + part : part;
					}
				}
				text = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
				// The uri is added only after a non-empty title; without one it is already the
				// whole text.
				if (item.isRemote()) {
					text = text + " " + item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void savePlaylistState() {
		// -1 means no fully visible row, and it is stored as 0.
		int firstVisible = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit().putInt("listIndex", firstVisible);
		if (playlist != null) {
			// name() is called on playerState, so it must be set on any list saved here.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	private void showRefreshAction() {
		// Before the menu exists the request is remembered and applied in onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The deferred request is dropped too, so a later onCreateOptionsMenu does not start the
		// spinner.
		progressWhenReady = false;
	}

	/**
	 * Acts only while the bound service plays this screen's list. The title is rewritten only when
	 * titleView is null: onStop and playTrack null it so that the next refresh reads the service's.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
					// setTimeText just above has looked up timeView, so the post always has a
					// view.
					timeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/** True when the uri differs from the last bad one; a null uri gives false. */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
}
