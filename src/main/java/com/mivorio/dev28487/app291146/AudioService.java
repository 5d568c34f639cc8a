/*
 * Plays a playlist's tracks through one MediaPlayer and tells the screens, by local broadcast,
 * about state, track, now-playing text, position and errors. Commands arrive either as start
 * intents in onStartCommand or as direct calls on the bound instance; both lead to play, pause,
 * resume or stopPlayback, which release and rebuild the MediaPlayer as needed. Every state change
 * goes through setState, which also copies the state into the held list and moves the service in
 * or out of the foreground. A PLAY for a list not yet held waits in the pending fields until
 * keepInStep delivers that list or a failure broadcast arrives.
 */
package com.mivorio.dev28487.app291146;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player that all screens share. The screens bind it (action START), hand it their Playlist
 * and drive it with intents whose actions come from the getters; it plays the list's items with
 * MediaPlayer and reports every change as a local broadcast, which each screen follows only while
 * the player holds its own list. The playlist managers report each list they load or expand on
 * their worker thread; the latest of each is kept, and the running player follows every report so
 * that it stays in step with a list it is playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing covers both a track being prepared and a list being loaded for a pending PLAY.
	 */
	public enum PlayerState { Playing, Paused, Stopped, Preparing }

	private static final String PACKAGE_PREFIX = "com.mivorio.dev28487.app291146.";
	private static final String ACTION_PLAY = PACKAGE_PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PACKAGE_PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PACKAGE_PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PACKAGE_PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PACKAGE_PREFIX + "audio.action.NEXT";
	/**
	 * One id for the player's notification, so each startForeground call replaces the one before.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "audio_player";

	/** The last playlist a manager read back from its file; each report also reaches the running player. */
	static volatile Playlist loadedPlaylist;
	/** The playlist as it was before a manager's last expansion (the managers hand over that copy). */
	static volatile Playlist expandedPlaylist;
	/** The running player, for the managers' reports; set and cleared on the main thread. */
	private static volatile AudioService running;

	/** The kind of player that the screens' intents name (the radio screens send 3); echoed in STATE_CHANGED. */
	public int playerType;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/** The player has prepared its source, so start, pause and position are allowed. */
	private boolean prepared;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * The list that the indexes in PLAY, NEXT and PREVIOUS refer to; null before any list and
	 * while a pending load runs.
	 */
	private Playlist playlist;
	/** A manager expanded the list since the player got it, so its indexes are no longer the screens'. */
	private boolean playlistOutdated;
	private AudioItem currentItem;
	/**
	 * True only while the source is a network uri; releasePlayer clears it.
	 */
	private boolean streaming;
	/**
	 * Holds the list's title during a pending load, then the track's title or uri.
	 */
	private String nowPlayingText = "";

	/** A PLAY of a list that the player did not hold waits for its manager to load it. */
	private boolean autoPlay;
	/**
	 * Meaningful only while autoPlay is set; pendingIndex is not reset by clearPendingPlay.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	/**
	 * Registered only while a load is pending and a manager prefix was given; clearPendingPlay is
	 * the one place that unregisters it.
	 */
	private BroadcastReceiver loadFailureReceiver;

	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Stays null until the bind completes, so a track started before then streams even
			// when a downloaded copy exists.
			cacheService = binder instanceof LocalBinder ? ((LocalBinder<AudioCacheService>) binder).serviceRef.get() : null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * The list is recorded at once, on the caller's thread, and the player is told later on the
	 * main thread.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
		keepInStep(playlist, false);
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
		keepInStep(playlist, true);
	}

	/**
	 * The managers call from their worker thread; the player's state is only touched on the main
	 * thread. Each report carries its own list, so two managers reporting at once lose neither.
	 */
	private static void keepInStep(final Playlist list, final boolean expanded) {
		// The service is read when the task runs, so a player destroyed in the meantime is
		// skipped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && list != null) {
					service.followManager(list, expanded);
				}
			}
		});
	}

	/**
	 * An expanded list has other entries than the one it came from, so the player's copy of it no
	 * longer matches the indexes that the screens send. A reloaded list replaces the player's copy,
	 * keeping the track being played, or is the list that a pending PLAY waited for.
	 */
	private void followManager(Playlist list, boolean expanded) {
		if (expanded) {
			// This only marks the held list stale; the next PLAY naming its id then reloads it
			// through loadAndPlay instead of using the old indexes.
			if (list.isSameAs(playlist)) {
				playlistOutdated = true;
			}
		}
		else if (autoPlay && list.id != null && list.id.equals(pendingPlaylistId)) {
			clearPendingPlay();
			setPlaylist(list);
			// pendingIndex is still valid here, since clearPendingPlay resets only the flag, the
			// id and the receiver.
			play(pendingIndex);
		}
		else if (list.isSameAs(playlist) && list != playlist) {
			if (currentItem != null) {
				// The playing track is looked up by type, uri and title first, then by uri alone,
				// for instance after a reload changed its title; when neither finds it, the new
				// list keeps its own current index.
				int index = list.indexOf(currentItem);
				if (index == -1) {
					index = list.indexOfUri(currentItem.uri);
				}
				if (list.isValidIndex(index)) {
					list.setCurrentIndex(index);
				}
			}
			// The new copy takes the live state, because setState wrote it only into the old copy.
			list.playerState = state;
			setPlaylist(list);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so manager reports posted from now on reach this instance.
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// a track that the cache has downloaded plays from its file instead of the network
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Notification channels exist from Android 8 on; on earlier versions NotificationCompat
		// ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		clearPendingPlay();
		unbindService(cacheConnection);
		stopForeground(true);
		// Cleared only while this instance is still the registered one, so a newer player created
		// in the meantime keeps receiving reports.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind can also set the player type from the bind intent, and each bind gets a new
		// binder object.
		readPlayerType(intent);
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A restart with no intent or action does nothing, and START_NOT_STICKY keeps the system
		// from recreating the service after it is killed.
		if (action == null) {
			return START_NOT_STICKY;
		}
		readPlayerType(intent);
		if (ACTION_PLAY.equals(action)) {
			onPlayIntent(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		}
		else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
			// advance and previous move the list's current index and return whether there is a
			// track to go to; when they return false, the current track is left as it is.
			if (playlist != null && (ACTION_NEXT.equals(action) ? playlist.advance(Playlist.AdvanceType.MANUAL) : playlist.previous())) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	private void readPlayerType(Intent intent) {
		if (intent != null) {
			// A missing extra keeps the previous type rather than resetting it.
			playerType = intent.getIntExtra(PACKAGE_PREFIX + "extra.PLAYER_TYPE", playerType);
		}
	}

	/**
	 * TRACK_INDEX of the held list, or with PLAYLIST_ID of that list: a list the player does not
	 * hold is loaded through PLAYLIST_LOAD_INTENT first. The track already playing plays on, a
	 * paused one resumes.
	 */
	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(PACKAGE_PREFIX + "extra.PLAYLIST_ID");
		// Loads unless the named list is held and not outdated: a PLAY for list "A" while holding
		// "A" after an expansion still reloads it, because the old indexes no longer apply.
		if (playlistId != null && !(playlistId.equals(playlist != null ? playlist.id : null) && !playlistOutdated)) {
			loadAndPlay(intent, playlistId, index);
			return;
		}
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			// Without an index the list's current track plays, or the first one when the current
			// index is -1.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		// The same track is already under way, so only the index is updated and a paused track
		// resumes; a PLAY while playing never restarts the track.
		if (player != null && state != PlayerState.Stopped && item != null && item.isSameAs(currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == PlayerState.Paused) {
				resume();
			}
			return;
		}
		play(index);
	}

	private void loadAndPlay(Intent intent, String playlistId, int index) {
		PendingIntent loadIntent = intent.getParcelableExtra(PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		String title = intent.getStringExtra(PACKAGE_PREFIX + "extra.TITLE");
		// The old track is released first, so none of its callbacks can act on the pending state.
		releasePlayer();
		clearPendingPlay();
		// the screen of the list held so far sees its track stop; the next list arrives from its manager
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
		// Holding no list while the load runs lets followManager match the pending PLAY by id, and
		// makes NEXT and PREVIOUS do nothing.
		setPlaylist(null);
		currentItem = null;
		setNowPlayingText(title != null ? title : "");
		autoPlay = true;
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		String prefix = intent.getStringExtra(PACKAGE_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
		if (prefix != null) {
			// the manager answers a load it cannot serve with NOT_LOADED, or ERROR when cancelled
			loadFailureReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent failure) {
					String status = failure.getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.STATUS");
					// Fails on NOT_LOADED, or on an ERROR whose STATUS ends in LOADING; any other
					// manager error is left alone.
					if (failure.getAction().endsWith("NOT_LOADED") || status != null && status.endsWith("LOADING")) {
						fail();
					}
				}
			};
			// Both actions carry the screen's manager prefix, so only that manager's broadcasts
			// are heard.
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(loadFailureReceiver, filter);
		}
		// Preparing is broadcast before the load is sent, so a failure from send comes after it
		// and ends in Stopped.
		setState(PlayerState.Preparing);
		try {
			// A missing load intent takes the same error path as a cancelled one.
			if (loadIntent == null) {
				throw new PendingIntent.CanceledException();
			}
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e) {
			fail();
		}
	}

	private void clearPendingPlay() {
		autoPlay = false;
		pendingPlaylistId = null;
		if (loadFailureReceiver != null) {
			broadcastManager.unregisterReceiver(loadFailureReceiver);
			loadFailureReceiver = null;
		}
	}

	/** Starts the list's track at index from its beginning: an asset, the cache's file, or the stream. */
	private void play(int index) {
		// Every new track starts from a released player and drops any pending list load.
		releasePlayer();
		clearPendingPlay();
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			setState(PlayerState.Stopped);
			return;
		}
		// The index and currentItem are set before the broadcasts, so receivers of TRACK_CHANGED
		// read the new track.
		playlist.setCurrentIndex(index);
		currentItem = item;
		// An empty or null title falls back to the uri, so an untitled stream shows its URL.
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcast(new Intent(PACKAGE_PREFIX + "broadcast.TRACK_CHANGED"));
		setState(PlayerState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String cachedFile = cachedFile(item);
			// streaming is reset here and set only on the network branch, so isStreaming is false
			// for assets and cached files.
			streaming = false;
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Assets sit under the playlist's folder: folder "radio" and uri "a.mp3" open
				// radio/a.mp3.
				try (AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			else if (cachedFile != null) {
				player.setDataSource(cachedFile);
			}
			else {
				player.setDataSource(item.uri);
				streaming = true;
			}
			// Preparation is asynchronous: onPrepared or onError finishes the job.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			fail();
		}
	}

	/** The path of the item's downloaded copy, or null when the cache holds none. */
	private String cachedFile(AudioItem item) {
		// Only pinned entries count as downloaded, assets are never looked up, and an entry whose
		// file has gone from disk falls back to streaming.
		if (cacheService == null || item.isAsset() || !cacheService.getCacheItem(item.uri).pinned) {
			return null;
		}
		String path = cacheService.getFilePath(item.uri);
		return path.length() > 0 && new File(path).exists() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set before the state check, so a later resume of a track paused while preparing can
		// start it directly.
		prepared = true;
		// a pause while preparing keeps the track paused once it is ready
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/** At a track's end: the same track again with ONE_TRACK, else the next one if the modes give one. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK restarts the finished player in place, without preparing again and without a
		// TRACK_CHANGED broadcast.
		if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			mp.seekTo(0);
			mp.start();
			broadcastPosition(0);
		}
		else if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
			play(playlist.getCurrentIndex());
		}
		else {
			// With no next track, playback ends and the service stops itself.
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Stopped first, so that the screens' title shows the error rather than being blanked by the stop. */
	private void fail() {
		// The name is captured before anything can change nowPlayingText, and it is what the error
		// message shows.
		String name = nowPlayingText;
		releasePlayer();
		clearPendingPlay();
		setState(PlayerState.Stopped);
		Intent error = new Intent(PACKAGE_PREFIX + "broadcast.ERROR");
		error.putExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, name));
		broadcast(error);
	}

	private void pause() {
		// A pause while preparing changes only the state; onPrepared then leaves the track
		// unstarted.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
			// The position is broadcast so the screens can show where playback paused.
			broadcastPosition(getPosition());
		}
		else if (state == PlayerState.Preparing && player != null) {
			setState(PlayerState.Paused);
		}
	}

	private void resume() {
		// If the track is not prepared yet, the state goes back to Preparing and onPrepared starts
		// it.
		if (prepared) {
			player.start();
			setState(PlayerState.Playing);
		}
		else {
			setState(PlayerState.Preparing);
		}
	}

	/** Stops and releases the player; the track starts again from its beginning when next played. */
	public void stopPlayback() {
		// stopSelf ends the started service; while screens are still bound, it stays until they
		// unbind.
		releasePlayer();
		clearPendingPlay();
		setState(PlayerState.Stopped);
		broadcastPosition(0);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there was no player, so these flags never outlive one.
		prepared = false;
		streaming = false;
	}

	private void setState(PlayerState newState) {
		state = newState;
		// The state is copied into the held list so that a screen reading its list sees the
		// player's state.
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent changed = new Intent(PACKAGE_PREFIX + "broadcast.STATE_CHANGED");
		changed.putExtra(PACKAGE_PREFIX + "extra.STATE", newState.name());
		changed.putExtra(PACKAGE_PREFIX + "extra.PLAYER_TYPE", playerType);
		broadcast(changed);
		// Stopped removes the notification; Paused keeps it but lets the service leave the
		// foreground; Preparing and Playing put the service in the foreground with a fresh
		// notification.
		if (newState == PlayerState.Stopped) {
			stopForeground(true);
		}
		else if (newState == PlayerState.Paused) {
			stopForeground(false);
		}
		else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	/** Tapping it opens the screen that owns the list. */
	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(R.string.app_name))
				.setOngoing(true);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
		// PendingIntent, updated with the latest owner; without an owner class a tap opens
		// nothing.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent changed = new Intent(PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		changed.putExtra(PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT", text);
		broadcast(changed);
	}

	private void broadcastPosition(int position) {
		Intent changed = new Intent(PACKAGE_PREFIX + "broadcast.POSITION_CHANGED");
		changed.putExtra(PACKAGE_PREFIX + "extra.SEEK_POSITION", position);
		broadcast(changed);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The getters let callers build command intents without knowing the action strings.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The screens hand over their list before they send PLAY, so that TRACK_INDEX is an index of it. */
	public void setPlaylist(Playlist playlist) {
		// Handing over the same list again keeps playlistOutdated; a different list, or null,
		// clears it.
		if (playlist != this.playlist) {
			this.playlist = playlist;
			playlistOutdated = false;
		}
	}

	/**
	 * Off, a PLAY that waits for its list to load is dropped and does not play when the list
	 * arrives: the screens turn it off when they take the player over.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		// With no pending list, turning autoPlay off only stores the flag.
		if (!autoPlay && pendingPlaylistId != null) {
			clearPendingPlay();
			setState(PlayerState.Stopped);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// With no list held, the mode is dropped rather than kept for the next list.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL is reported when no list is held.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** A track is preparing, playing or paused. */
	public boolean hasTrack() {
		return state != PlayerState.Stopped;
	}

	/** The track plays from the network, neither from an asset nor from the cache's file. */
	public boolean isStreaming() {
		return streaming && state != PlayerState.Stopped;
	}

	/** The item that the player plays or played last; null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The position in milliseconds, or -1 while no prepared track is playing or paused. */
	public int getPosition() {
		// player is non-null whenever prepared is true, because releasePlayer clears both
		// together.
		return prepared && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
	}
}
