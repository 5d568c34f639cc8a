/*
 * Each test drives AudioService by calling onStartCommand with the screens' action intents and
 * idling the main looper, so the player's callbacks and broadcasts run. The test then checks the
 * sequence of STATE broadcasts, the playlist's index and player state, and the foreground
 * notification. Robolectric's ShadowMediaPlayer plays every source, and advancing the looper's
 * clock plays a track to its end. states() drains the broadcast list, while statesKeeping() leaves
 * it in place for later extra checks. The playlist manager's static callbacks and its load intent
 * are exercised the way the screens use them.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The prefix of every action and extra name that the service and the tests share.
	 */
	private static final String P = "com.mivorio.dev28487.app291146.";
	/** Every track lasts 10 s in Robolectric's player and prepares at once. */
	private static final int DURATION = 10000;

	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// MediaInfo(DURATION, 0) applies to every source, so idling the looper for DURATION
		// reaches the end of any track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		// list() also sets the owner class that the notification opens.
		playlist = list("Radio40636/radio_playlist_291146_28487_40636");
	}

	/** The managers report to the running player, so none may outlive its test. */
	@After
	public void tearDown() {
		controller.destroy();
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Three file tracks titled A, B and C at indexes 0, 1 and 2.
	 */
	private static Playlist list(String id) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "t").expand(
				new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"});
		// The activity that the notification's content intent opens, which the first test checks.
		expander.ownerClassName = P + "Radio40636";
		return expander.build();
	}

	/** Sends an intent as the screens do and lets the player and the broadcasts run. */
	private void send(String action, int trackIndex) {
		// A trackIndex of -1 leaves TRACK_INDEX out, as the pause, stop, next and previous calls
		// here do.
		Intent intent = new Intent(action);
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		// The value 3 is checked to come back on the broadcasts.
		intent.putExtra(P + "extra.PLAYER_TYPE", 3);
		service.onStartCommand(intent, 0, 1);
		// Delivers the player's callbacks and the local broadcasts before the test looks at them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The STATE extras broadcast since the last call. */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		// Clearing means each call sees only the broadcasts since the previous drain.
		broadcasts.clear();
		return states;
	}

	@Test
	public void playsATrackByIndexAndShowsItInTheForeground() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);

		// statesKeeping, so the NOW_PLAYING_TEXT check and the last-broadcast check below still
		// see these broadcasts.
		assertEquals(List.of("Preparing", "Playing"), statesKeeping());
		assertEquals("B", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(3, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.PLAYER_TYPE", 0));
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		assertEquals("http://localhost/b.mp3", service.getCurrentItem().uri);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Radio40636", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	private List<String> statesKeeping() {
		// Copies the list before states() clears it, and puts the copy back afterwards.
		List<Intent> kept = new ArrayList<>(broadcasts);
		List<String> states = states();
		broadcasts.addAll(kept);
		return states;
	}

	private String extra(String action, String name) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith(action)) {
				return intent.getStringExtra(P + "extra." + name);
			}
		}
		// No broadcast with that action has arrived.
		return null;
	}

	@Test
	public void pauseResumeNextPreviousAndStop() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// Advances the clock 3 s into track A, and the pause then reports that as SEEK_POSITION
		// 3000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		states();

		send(service.getPauseAction(), -1);
		assertEquals(List.of("Paused"), statesKeeping());
		assertEquals(3000, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));
		assertTrue(service.hasTrack() && service.isPaused());
		states();

		// the play button resumes the paused track where it was
		send(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals(List.of("Playing"), states());
		assertEquals(3000, service.getPosition());

		// Next loads a new track, so it prepares again. Previous from B then goes back to A.
		send(service.getNextAction(), -1);
		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals("B", service.getCurrentItem().title);
		send(service.getPreviousAction(), -1);
		assertEquals("A", service.getCurrentItem().title);
		states();

		send(service.getStopAction(), -1);
		assertEquals(List.of("Stopped"), statesKeeping());
		// Stop reports a SEEK_POSITION of 0, and getPosition returns -1 once no track is held.
		assertEquals(0, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// Before any repeat mode is set, the end of B moves on to C.
		endTrack();
		assertEquals("C", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// ONE_TRACK plays C again at its end.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		endTrack();
		assertEquals("C", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// OFF at the last track stops the player.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		endTrack();
		assertTrue(service.isStopped());

		// ALL_TRACKS wraps from the last track, C, to the first, A.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		endTrack();
		assertEquals("A", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	private void endTrack() {
		// Moves the looper's clock on by a full track length, so the shadow player completes and
		// the end-of-track handling runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
	}

	@Test
	public void anUnplayableSourceBroadcastsAnError() {
		// Setting b.mp3 as the data source now throws, so the player fails while it is preparing.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/b.mp3"), new IOException("unreadable"));
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);

		assertEquals(List.of("Preparing", "Stopped"), statesKeeping());
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(P + "broadcast.ERROR", last.getAction());
		assertEquals("Unable to play B", last.getStringExtra(P + "extra.ERROR_MESSAGE"));
		// After the error the item stays current, but the player is stopped.
		assertNotNull(service.getCurrentItem());
		assertTrue(service.isStopped());
	}

	@Test
	public void keepsInStepWithTheManagersReloadedAndExpandedLists() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// the same list read back from its file, in another order: the player plays on from it
		Playlist reloaded = new Playlist.PlaylistExpander(playlist.id, "t").expand(
				new String[] {"http://localhost/c.mp3", "http://localhost/b.mp3"}, new String[] {"C", "B"},
				new String[] {"", ""}, new String[] {"file", "file"}).build();
		// Static callbacks fed by the playlist manager. The list with another id leaves the held
		// playlist alone.
		AudioService.onPlaylistLoaded(reloaded);
		AudioService.onPlaylistLoaded(list("Radio40638/another"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPlaylist() == reloaded && service.isPlaying());
		// The player adopts the new object and records B's index and Playing on it.
		assertEquals(1, reloaded.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, reloaded.playerState);

		// once expanded, the held copy no longer has the screens' indexes: PLAYLIST_ID loads it again
		AudioService.onPlaylistExpanded(reloaded);
		shadowOf(Looper.getMainLooper()).idle();
		// This PLAY carries only the list's id, without a track index or a load intent, and the
		// service ends stopped.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.PLAYLIST_ID", playlist.id), 0, 1);
		assertTrue(service.isStopped());
	}

	/** The screens' download-and-play intent, for a list that the player does not hold. */
	@Test
	public void playsByPlaylistIdThroughTheManagersLoadIntent() throws Exception {
		Context context = context();
		String file = "Radio40636_playlist.json";
		// The PendingIntent wraps the manager's load intent for the named file, and
		// PLAYLIST_MANAGER_PREFIX is the manager's action prefix.
		Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYER_TYPE", 3)
				.putExtra(P + "extra.PLAYLIST_ID", playlist.id).putExtra(P + "extra.TITLE", "C")
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio40636_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
						Radio40636_PlaylistManager.createLoadIntent(context, file), 0));
		// A list with another id is held, so this PLAY must go through the load.
		service.setPlaylist(list("Radio40638/another"));

		// no saved file: the manager answers NOT_LOADED and the player gives up with an error
		runLoad(play);
		assertEquals(List.of("Preparing", "Stopped"), statesKeeping());
		assertEquals("Unable to play C", extra("ERROR", "ERROR_MESSAGE"));
		// The failed load also drops the list that was held.
		assertEquals(null, service.getPlaylist());
		states();

		// Saves the list to the file that the load intent names, so the second load finds it.
		new Playlist.PlaylistLoader(playlist).save(context, file);
		runLoad(play);
		assertEquals(List.of("Preparing", "Preparing", "Playing"), states());
		// isSameAs rather than identity, because the loaded list is a new object read from the
		// file.
		assertTrue(service.getPlaylist().isSameAs(playlist));
		assertEquals("C", service.getCurrentItem().title);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
	}

	/** Sends the PLAY, then runs on its manager the load intent that the player sent. */
	private void runLoad(Intent play) {
		// Each run pops recorded starts until it reaches the manager's own.
		service.onStartCommand(play, 0, 1);
		Intent load;
		do {
			// the player's own bind of the cache is recorded among the started services too
			load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!load.getComponent().getClassName().equals(Radio40636_PlaylistManager.class.getName()));
		// onHandleIntent is called on this thread, so the load has finished before the idle
		// delivers the manager's answer to the player.
		Robolectric.buildService(Radio40636_PlaylistManager.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
