/*
 * Drives a Robolectric activity of type A through shared tests, with each subclass passing its
 * screen class to the constructor. setUp starts a loopback HttpServer that answers /listen.pls and
 * /7.html and counts both kinds of fetch. It routes localhost:8000 to that server through a
 * JVM-wide ProxySelector and builds a fresh ServiceHost, whose AudioService is the player the
 * assertions read. Each test calls open, which sets up the activity and pumps started services
 * until none remain; tearDown then winds the activity down and restores the previous selector.
 * Helpers find rows by track type, pick context-menu entries and wait for the track-info dialog,
 * which a lookup fills off the main thread.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of a radio screen, run through the screen, its playlist manager and the player as the app
 * joins them; a screen's test (RadioNNNNNTest) names its class, and overrides a job only where its
 * path differs. The stations are the screen's own arrays: a live stream and a playlist file at the
 * stream stub's address (localhost:8000) and the tagged MP3 asset. A loopback server started here
 * stands in for the stub: the proxy selector sends localhost:8000 to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioScreenJobs<A extends MivorioActivity> {
	/**
	 * The uri that the served playlist names; a row of type "playlist" is expected to carry this
	 * uri once the manager has expanded it.
	 */
	static final String STREAM = "http://localhost:8000/stream";

	final Application app = RuntimeEnvironment.getApplication();
	final Class<A> screenClass;
	/**
	 * The screen's simple class name, which prefixes its resource arrays, its saved playlist file
	 * and its manager's preference file.
	 */
	final String name;
	ServiceHost services;
	AudioService player;
	/**
	 * Set by open and used by tearDown and by tests that recreate or destroy the screen; null
	 * until a test opens a screen.
	 */
	ActivityController<A> controller;
	/** The status line of /7.html, or null to answer 404. */
	volatile String status = "5,1,9,32,4,128,Test Artist - Test Song";
	/**
	 * Incremented on the server's own thread and read on the test thread, hence atomic; tests
	 * assert exact counts, such as one playlist fetch per expansion.
	 */
	final AtomicInteger playlistFetches = new AtomicInteger(), statusFetches = new AtomicInteger();
	private HttpServer stub;
	private ProxySelector proxies;

	RadioScreenJobs(Class<A> screenClass) {
		this.screenClass = screenClass;
		name = screenClass.getSimpleName();
	}

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; the app never sees that port, since it reaches
		// the server only through the proxy selector.
		stub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		stub.createContext("/", exchange -> {
			// body stays null for any other path, which gives the 404 below.
			String path = exchange.getRequestURI().getPath(), body = null;
			if (path.equals("/listen.pls")) {
				playlistFetches.incrementAndGet();
				body = "[playlist]\nNumberOfEntries=1\nFile1=" + STREAM + "\n";
			} else if (path.equals("/7.html")) {
				statusFetches.incrementAndGet();
				// A null status gives a 404, so a stream's status lookup fails.
				body = status == null ? null : "<html><body>" + status + "</body></html>";
			}
			byte[] bytes = (body != null ? body : "Not found").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		stub.start();
		// A request sent through an HTTP proxy carries the full URI, which is why the handler goes
		// by getPath: it yields /listen.pls either way.
		final Proxy toStub = new Proxy(Proxy.Type.HTTP, stub.getAddress());
		// The default selector is JVM-wide, so the previous one is kept for tearDown to put back.
		proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList("localhost".equals(uri.getHost()) && uri.getPort() == 8000 ? toStub : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		// Every source the player sets gets a 60000 ms duration and no preparation delay, so
		// playback starts as soon as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// A new host for each test, so the player's state never carries over between tests.
		services = new ServiceHost(app);
		player = services.player;
	}

	/** Stops the screen, so that its receivers hear nothing of the next test (the broadcast manager outlives a test). */
	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		ProxySelector.setDefault(proxies);
		stub.stop(0);
	}

	/** Starts the screen and runs the services it starts until the list is shown. */
	A open(Intent intent) {
		// setup() runs create, start and resume and makes the window visible; pump then runs the
		// manager and player intents the screen started, so the list is filled before the screen
		// is returned.
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		pump();
		return controller.get();
	}

	A open() {
		return open(new Intent(app, screenClass));
	}

	void pump() {
		// Returns only when no started service intent is left.
		services.run();
	}

	String[] array(String kind) {
		// Looks the array up by name, e.g. RadioNNNNN_track_titles for kind "titles"; a name with
		// no array gives identifier 0, and getStringArray(0) throws Resources.NotFoundException.
		return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
	}

	static PlaylistAdapter adapter(MivorioActivity screen) {
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	static View row(MivorioActivity screen, int position) {
		// Only rows that are laid out have a view holder; for any other position the lookup gives
		// null.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The first row of a kind: the live stream or the asset. */
	static int rowOf(MivorioActivity screen, AudioItem.TrackType type) {
		PlaylistAdapter list = adapter(screen);
		// Scans in adapter order, so the lowest position of that type wins.
		for (int i = 0; i < list.getItemCount(); i++) {
			if (list.getItem(i).type == type) {
				return i;
			}
		}
		throw new AssertionError("no " + type + " row");
	}

	static String text(Object parent, int id) {
		return ((TextView) find(parent, id)).getText().toString();
	}

	static boolean shown(Object parent, int id) {
		return find(parent, id).getVisibility() == View.VISIBLE;
	}

	private static View find(Object parent, int id) {
		// A Dialog is not a View, so each one is searched through its own findViewById.
		return parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
	}

	/** Long-presses a row and picks an entry of its context menu. */
	static void contextItem(MivorioActivity screen, int position, int title) {
		// The long click must be handled; the menu it opens is taken to be the latest dialog, an
		// AlertDialog whose list holds MenuItems.
		assertTrue(row(screen, position).performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by their title text against the string resource, not by item id.
			if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
				// No view is passed; position and id are both the entry's index.
				entries.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + screen.getString(title));
	}

	/**
	 * The track-info dialog once the lookup has shown it. Robolectric prepares a managed dialog only
	 * when it creates it (Android does on each showDialog), so a test reads one lookup's dialog.
	 */
	static Dialog trackInfo() throws InterruptedException {
		// A one-element array, because the lambda can capture only an effectively final local.
		Dialog[] info = new Dialog[1];
		ServiceHost.waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// The scrollview marks a track-info dialog; when several are shown, the last one
				// in the list is kept.
				if (dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null) {
					info[0] = dialog;
				}
			}
			return info[0] != null;
		});
		return info[0];
	}

	/** The stub's listeners as the track info shows them: those connected, then the figure that the screen puts in brackets (most screens: the unique listeners). */
	String listeners() {
		// In the default status line "5,1,9,32,4,…", 5 is the first field and 4 the fifth, giving
		// "5 (4)"; a screen that brackets another figure overrides this.
		return "5 (4)";
	}

	static String sharedText(MivorioActivity screen) {
		// getNextStartedActivity consumes the intent, so a later call sees the activity started
		// after it.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void firstStartShowsTheArraysThroughTheManagerThenTheSavedFile() {
		// Read straight from resources before opening, to compare with what the manager built.
		String[] titles = array("titles"), descriptions = array("descriptions"), files = array("files"), types = array("types");
		A screen = open();
		// each entry in its place; the playlist file became the one stream that it names
		PlaylistAdapter list = adapter(screen);
		assertEquals(titles.length, list.getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list.getItem(i).title);
			// A "playlist" row expects STREAM, the one entry of the served /listen.pls; every
			// other row keeps its file from the array.
			assertEquals(types[i].equals("playlist") ? STREAM : files[i], list.getItem(i).uri);
		}
		assertEquals(titles[0], text(row(screen, 0), R.id.item_title));
		assertEquals(descriptions[0], text(row(screen, 0), R.id.item_description));
		// One fetch: the manager expanded the playlist once.
		assertEquals(1, playlistFetches.get());
		assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());

		// the next start within a day shows the saved list without expanding again
		controller.pause().stop().destroy();
		screen = open();
		assertEquals(titles.length, adapter(screen).getItemCount());
		assertEquals(STREAM, adapter(screen).getItem(rowOf(screen, AudioItem.TrackType.STREAM)).uri);
		// Still one fetch, which shows that the saved list was used and not a new expansion.
		assertEquals(1, playlistFetches.get());
	}

	@Test
	public void aTapPlaysTheRowAndTheControlsFollowThePlayer() {
		A screen = open();
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		row(screen, asset).performClick();
		pump();
		assertTrue(player.isPlaying());
		assertEquals(array("titles")[asset], player.getCurrentItem().title);
		assertEquals(player.getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
		assertFalse(shown(screen.getWindow().getDecorView(), R.id.play));
		assertTrue(shown(screen.getWindow().getDecorView(), R.id.pause));
		// Advancing the looper clock by 3100 ms moves the player 3 whole seconds, shown as 0:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));

		// a list that the manager brings anew keeps the row that plays
		shadowOf(screen).clickMenuItem(R.id.refresh);
		pump();
		assertTrue(player.isPlaying());
		// The playing index stays that of the asset row after the new list arrives.
		assertEquals(asset, player.getPlaylist().getCurrentIndex());
	}

	@Test
	public void playPauseAndStopButtons() {
		A screen = open();
		View window = screen.getWindow().getDecorView();
		// Play with no row chosen starts at index 0.
		window.findViewById(R.id.play).performClick();
		pump();
		assertTrue(player.isPlaying());
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		// Playing for 2000 ms before pausing lets the later position check tell a resume from a
		// restart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

		window.findViewById(R.id.pause).performClick();
		pump();
		assertTrue(player.isPaused());
		assertTrue(shown(window, R.id.play));
		assertFalse(shown(window, R.id.pause));

		window.findViewById(R.id.play).performClick();
		pump();
		assertTrue(player.isPlaying());
		assertTrue(player.getPosition() >= 2000);
		assertTrue(shown(window, R.id.pause));

		window.findViewById(R.id.stop).performClick();
		pump();
		assertTrue(player.isStopped());
		assertTrue(shown(window, R.id.play));
		// Stopping resets the time to 0:00 and clears the title.
		assertEquals("0:00", text(window, R.id.time_current));
		assertEquals("", text(window, R.id.track_title));
	}

	@Test
	public void optionsMenu() {
		A screen = open();
		int stream = rowOf(screen, AudioItem.TrackType.STREAM);
		// A row must be playing for share to have a now-playing text.
		row(screen, stream).performClick();
		pump();
		Playlist playing = player.getPlaylist();

		// Each menu id is paired with the mode it must set; the mode's type picks which field of
		// the playing list is compared.
		Object[][] modes = {{R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS}, {R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK},
				{R.id.repeat_mode_off, Playlist.RepeatMode.OFF}, {R.id.shuffle_mode_on, Playlist.ShuffleMode.SHUFFLE},
				{R.id.shuffle_mode_off, Playlist.ShuffleMode.SEQUENTIAL}};
		for (Object[] mode : modes) {
			shadowOf(screen).clickMenuItem((Integer) mode[0]);
			assertEquals(mode[1], mode[1] instanceof Playlist.RepeatMode ? playing.repeatMode : playing.shuffleMode);
		}

		shadowOf(screen).clickMenuItem(R.id.share);
		// The shared text is listening_to formatted with the now-playing text, followed by a space
		// and the stream's uri.
		assertEquals(screen.getString(R.string.listening_to, player.getNowPlayingText()) + " " + STREAM, sharedText(screen));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// refresh expands the list again, its spinner turning until the manager is done
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		pump();
		assertFalse(refresh.isActionViewExpanded());
		// Two fetches: one at first start and one for this refresh.
		assertEquals(2, playlistFetches.get());

		shadowOf(screen).clickMenuItem(R.id.stop);
		pump();
		assertTrue(player.isStopped());
	}

	/** A new list takes the stored shuffle mode; the repeat and shuffle indicators step on from the list's current mode. */
	@Test
	public void theStoredShuffleModeAndTheIndicators() {
		// The first screen stores shuffle and is destroyed before the second one opens.
		shadowOf(open()).clickMenuItem(R.id.shuffle_mode_on);
		controller.pause().stop().destroy();
		A screen = open();
		// The screen's private playlist field, read by reflection.
		Playlist list = ReflectionHelpers.getField(screen, "playlist");
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
		if (!hasIndicators()) {
			return;
		}
		// Bare views that only carry the indicator ids; the screen's onClick is called directly
		// with them, so the cast assumes the screen is its own click listener.
		View repeat = new View(screen), shuffle = new View(screen);
		repeat.setId(R.id.indicator_repeat);
		shuffle.setId(R.id.indicator_shuffle);
		((View.OnClickListener) screen).onClick(shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
		// Three clicks on repeat step through ONE_TRACK and ALL_TRACKS and back to OFF.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			((View.OnClickListener) screen).onClick(repeat);
			assertEquals(mode, list.repeatMode);
		}
	}

	/** Whether the screen's clicks handle the shuffle and repeat indicators. */
	boolean hasIndicators() {
		return true;
	}

	@Test
	public void trackInfoOfALiveStream() throws Exception {
		A screen = open();
		int stream = rowOf(screen, AudioItem.TrackType.STREAM);
		contextItem(screen, stream, R.string.audio_context_menu_track_info);
		Dialog info = trackInfo();
		// The title line adds a blank line and the song, which is the seventh field of the status
		// line.
		assertEquals(array("titles")[stream] + "\n\nTest Artist - Test Song", text(info, R.id.title_text));
		// From "5,1,9,32,4,128,…": listeners as listeners() gives them, peak 9, max 32 and bitrate
		// 128.
		assertEquals("Stream online\nListeners: " + listeners() + "\nPeak listeners: 9\nMax listeners: 32\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals(array("descriptions")[stream], text(info, R.id.description_text));
		// A stream has no tags, so the artist line stays hidden.
		assertFalse(shown(info, R.id.artist_text));
	}

	@Test
	public void trackInfoOfTheMp3AssetShowsItsTags() throws Exception {
		A screen = open();
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		contextItem(screen, asset, R.string.audio_context_menu_track_info);
		Dialog info = trackInfo();
		assertEquals(array("titles")[asset], text(info, R.id.title_text));
		assertEquals("Sine Ensemble", text(info, R.id.artist_text));
		assertEquals("Test Signals", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertFalse(shown(info, R.id.shoutcast_text));
	}

	@Test
	public void aStreamWhoseLookupFailedShowsItsTitleAndIsNotAskedAgain() throws Exception {
		status = null;
		A screen = open();
		int stream = rowOf(screen, AudioItem.TrackType.STREAM);
		// Two lookups of the same row; each dialog is cancelled so that the next one is found
		// afresh.
		for (int i = 0; i < 2; i++) {
			contextItem(screen, stream, R.string.audio_context_menu_track_info);
			Dialog info = trackInfo();
			assertEquals(array("titles")[stream], text(info, R.id.title_text));
			assertFalse(shown(info, R.id.shoutcast_text));
			info.cancel();
		}
		// One fetch for two lookups: the second lookup did not ask the server again.
		assertEquals(1, statusFetches.get());
	}

	/** An asset that cannot be opened shows its title and description only; a lookup with no item closes the wait with a toast. */
	@Test
	public void trackInfoOfAnUnreadableAssetShowsItsTitleAndWithoutAnItemSaysSo() throws Exception {
		A screen = open();
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		// The row's item is changed in place, so the lookup tries to open a file that is not among
		// the assets.
		adapter(screen).getItem(asset).uri = "missing.mp3";
		contextItem(screen, asset, R.string.audio_context_menu_track_info);
		Dialog info = trackInfo();
		assertEquals(array("titles")[asset], text(info, R.id.title_text));
		assertEquals(array("descriptions")[asset], text(info, R.id.description_text));
		assertFalse(shown(info, R.id.artist_text));
		info.cancel();

		// The dialog is shown with no item chosen from a row, which ends in the toast and not in a
		// track-info dialog.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// (Robolectric's removeDialog only forgets a dialog, it does not close it)
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void shareATrack() {
		A screen = open();
		int stream = rowOf(screen, AudioItem.TrackType.STREAM);
		contextItem(screen, stream, R.string.audio_context_menu_share);
		// For a single track, the title and uri joined by a space fill listening_to.
		assertEquals(screen.getString(R.string.listening_to, array("titles")[stream] + " " + STREAM), sharedText(screen));
	}

	/** The window shows about two rows, so the list can scroll. */
	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void trackInfoAndListPositionSurviveRecreation() throws Exception {
		A screen = open();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// The small window from the qualifiers keeps some rows out of view, so scrolling to the
		// last row moves the list.
		recycler.scrollToPosition(adapter(screen).getItemCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		int first = ((android.support.v7.widget.LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		// A first fully visible row past 0 shows that the list did scroll.
		assertTrue(first > 0);
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		contextItem(screen, asset, R.string.audio_context_menu_track_info);
		// The test waits for the dialog so that it is showing when the screen is recreated.
		trackInfo();

		// recreate keeps the controller but gives it a new activity, hence controller.get() below.
		controller.recreate();
		pump();
		screen = controller.get();
		Dialog info = trackInfo();
		assertEquals(array("titles")[asset], text(info, R.id.title_text));
		assertEquals("Sine Ensemble", text(info, R.id.artist_text));
		recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// The recreated list shows the same first row.
		assertEquals(first, ((android.support.v7.widget.LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	/** A load still running in the manager when the screen is recreated: the list the manager holds shows meanwhile. */
	@Test
	public void aRecreationWhileTheManagerLoadsShowsTheListItHolds() {
		int rows = adapter(open()).getItemCount();
		// Writes the LOADING status to this screen's manager preferences; commit writes it before
		// the recreated screen reads it.
		app.getSharedPreferences("com.mivorio.dev28487.app291146." + name + ".PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		controller.recreate();
		// No pump: the rows come from the list the manager already holds, not from a finished
		// load.
		assertEquals(rows, adapter(controller.get()).getItemCount());
	}

	@Test
	public void autoPlayFromTheLaunchingIntent() {
		int last = array("titles").length - 1;
		A screen = open(new Intent(app, screenClass).putExtra("AutoPlayTrack", last));
		// open has already pumped the services, so the intent's track is playing.
		assertTrue(player.isPlaying());
		assertEquals(adapter(screen).getItem(last).uri, player.getCurrentItem().uri);

		// played once: once stopped, a recreated screen does not start it again
		screen.getWindow().getDecorView().findViewById(R.id.stop).performClick();
		pump();
		controller.recreate();
		pump();
		// After the stop and the recreation, the same launching intent does not start the track
		// again.
		assertTrue(player.isStopped());
	}
}
