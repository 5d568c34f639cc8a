/*
 * Drives ten playlist managers as IntentServices without the platform scheduler. Each service is
 * built by reflection and attached to a context whose Resources answers five fixed string arrays
 * by small ids, and each intent goes straight to onHandleIntent. A local HttpServer on a free port
 * serves a two-entry .pls file and an .m3u file that blocks until released, so expanding a
 * "playlist" entry really fetches over HTTP. After each intent the main looper is idled, and the
 * broadcasts a LocalBroadcastManager receiver caught are reduced to names. The tests compare these
 * names with the STATUS stored in SharedPreferences and with each manager's static playlist.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Runs each manager's actions from intents, with the four track arrays served by a stand-in Resources. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The prefix of every extra key the managers read; keys such as FILENAME, STATUS and
	 * MAX_AGE_MILLISECS are built from it.
	 */
	private static final String EXTRA = "com.mivorio.dev28487.app291146.PlaylistManager.extra.";
	/**
	 * The ids only need to differ, since only the getStringArray override below answers them.
	 * TYPES holds one "playlist" entry and PLAIN_TYPES none, and that alone decides expandability.
	 */
	private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4, PLAIN_TYPES = 5;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * slowEntered is counted down once a request reaches /slow.m3u. slowRelease holds that
	 * response until the test has sent CANCEL, and tearDown also releases it.
	 */
	private final CountDownLatch slowEntered = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	/**
	 * The FILES array reads this on every call, so a test can point the first track at another URL
	 * before expanding.
	 */
	private String playlistEntry;
	private Context context;

	/**
	 * Covers the managers' static accessors under one shape, since Radio44307 names them
	 * getLoadedPlaylist and setLoadedPlaylist and the others getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static class Manager {
		final Class<? extends IntentService> type;
		final Supplier<Playlist> get;
		final Consumer<Playlist> set;

		Manager(Class<? extends IntentService> type, Supplier<Playlist> get, Consumer<Playlist> set) {
			this.type = type;
			this.get = get;
			this.set = set;
		}
	}

	private static final Manager[] MANAGERS = {
			new Manager(Radio40624_PlaylistManager.class, Radio40624_PlaylistManager::getCurrentPlaylist, Radio40624_PlaylistManager::setCurrentPlaylist),
			new Manager(Radio40636_PlaylistManager.class, Radio40636_PlaylistManager::getCurrentPlaylist, Radio40636_PlaylistManager::setCurrentPlaylist),
			new Manager(Radio40638_PlaylistManager.class, Radio40638_PlaylistManager::getCurrentPlaylist, Radio40638_PlaylistManager::setCurrentPlaylist),
			new Manager(Radio44307_PlaylistManager.class, Radio44307_PlaylistManager::getLoadedPlaylist, Radio44307_PlaylistManager::setLoadedPlaylist),
			new Manager(Radio44311_PlaylistManager.class, Radio44311_PlaylistManager::getCurrentPlaylist, Radio44311_PlaylistManager::setCurrentPlaylist),
			new Manager(Radio44312_PlaylistManager.class, Radio44312_PlaylistManager::getCurrentPlaylist, Radio44312_PlaylistManager::setCurrentPlaylist),
			new Manager(Radio44315_PlaylistManager.class, Radio44315_PlaylistManager::getCurrentPlaylist, Radio44315_PlaylistManager::setCurrentPlaylist),
			new Manager(Radio44316_PlaylistManager.class, Radio44316_PlaylistManager::getCurrentPlaylist, Radio44316_PlaylistManager::setCurrentPlaylist),
			new Manager(Radio44476_PlaylistManager.class, Radio44476_PlaylistManager::getCurrentPlaylist, Radio44476_PlaylistManager::setCurrentPlaylist),
			new Manager(Radio73046_PlaylistManager.class, Radio73046_PlaylistManager::getCurrentPlaylist, Radio73046_PlaylistManager::setCurrentPlaylist),
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 asks the system for a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/list.pls", exchange -> {
			// Entry 2 has no Title line; its URL still appears at index 1 of the expanded list,
			// right after entry 1.
			byte[] body = ("[playlist]\nNumberOfEntries=2\nFile1=" + base + "/one\nTitle1=One\nFile2=" + base + "/two\n")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/slow.m3u", exchange -> {
			slowEntered.countDown();
			try {
				// This blocks the server's handler thread, not the test thread, so the worker's
				// HTTP read stays open until release.
				slowRelease.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = ("#EXTM3U\n" + base + "/one\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		playlistEntry = base + "/list.pls";

		Resources real = app.getResources();
		// Only getStringArray is overridden, and the rest falls through to the real resources. An
		// unknown id throws NotFoundException, as a missing resource would.
		Resources arrays = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				switch (id) {
					case FILES: return new String[] {playlistEntry, "http://localhost/b.mp3", "c.mp3"};
					case TITLES: return new String[] {"Station", "File", "Asset"};
					case DESCRIPTIONS: return new String[] {"d1", "d2", "d3"};
					case TYPES: return new String[] {"playlist", "file", "asset"};
					case PLAIN_TYPES: return new String[] {"stream", "file", "asset"};
					default: throw new Resources.NotFoundException("#" + id);
				}
			}
		};
		// The wrapper hands these arrays to anything the service asks for resources, while files,
		// preferences and broadcasts still reach the application.
		context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return arrays;
			}
		};
	}

	@After
	public void tearDown() {
		slowRelease.countDown();
		// Releasing first means no server thread stays blocked in /slow.m3u after the test.
		server.stop(0);
	}

	private IntentService start(Manager manager) throws Exception {
		// The service is built by hand, so no service controller runs; attachBaseContext must come
		// before onCreate so onCreate already sees the wrapped context.
		IntentService service = manager.type.getDeclaredConstructor().newInstance();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
				ReflectionHelpers.ClassParameter.from(Context.class, context));
		service.onCreate();
		// getActionPrefix is static and invoked with a null receiver; it ends with a dot, as
		// actions are formed as prefix + "action." + name.
		String prefix = (String) manager.type.getMethod("getActionPrefix").invoke(null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// All five broadcast names are caught, so handle also sees any broadcast that is not
		// expected.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return service;
	}

	private static Intent intent(IntentService service, String action) throws Exception {
		String prefix = (String) service.getClass().getMethod("getActionPrefix").invoke(null);
		return new Intent(prefix + "action." + action);
	}

	private static Intent expandIntent(IntentService service, String filename) throws Exception {
		return intent(service, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs one intent as the worker thread would, and returns "BROADCAST[:STATUS]" for each broadcast sent. */
	private List<String> handle(IntentService service, Intent intent) throws Exception {
		received.clear();
		// Called on the test thread, the intent runs synchronously; idling the main looper then
		// delivers the broadcasts queued there.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent i : received) {
			String status = i.getStringExtra(EXTRA + "STATUS");
			// For example, an action ending in "broadcast.PLAYLIST_NOT_LOADED" with status
			// NOT_FOUND becomes "PLAYLIST_NOT_LOADED:NOT_FOUND"; without a STATUS extra the bare
			// name is kept.
			names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
		}
		return names;
	}

	private String storedStatus(IntentService service) throws Exception {
		String prefix = (String) service.getClass().getMethod("getActionPrefix").invoke(null);
		// The preferences name is the prefix minus its trailing dot, and STATUS holds the name of
		// the last outcome.
		return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private Playlist skeleton(Manager manager) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// The part of the id before the slash, Radio1, becomes the folder, and ownerClassName ties
		// the skeleton to this manager.
		expander.id = "Radio1/radio_playlist_" + manager.type.getSimpleName();
		expander.ownerClassName = manager.type.getName();
		return expander.build();
	}

	@Test
	public void everyManagerLoadsExpandsSavesAndCancels() throws Exception {
		for (Manager manager : MANAGERS) {
			// Each manager gets its own file, so the first LOAD always finds nothing, even after
			// an earlier manager has saved.
			String file = manager.type.getSimpleName() + ".json";
			IntentService service = start(manager);
			Intent load = intent(service, "LOAD").putExtra(EXTRA + "FILENAME", file);

			assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(service, load));
			assertEquals("NOT_FOUND", storedStatus(service));

			// the screen hands over a skeleton, the manager expands it from the arrays and saves it
			Playlist skeleton = skeleton(manager);
			manager.set.accept(skeleton);
			// The EXPAND intent sets SAVE_AFTER_EXPANDING, which is why PLAYLIST_SAVED follows
			// PLAYLIST_EXPANDED.
			assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(service, expandIntent(service, file)));
			assertEquals("SAVED", storedStatus(service));
			Playlist expanded = manager.get.get();
			assertSame(expanded, AudioService.expandedPlaylist);
			// The three array entries with the .pls entry replaced by its two URLs give 4 tracks:
			// one, two, b.mp3, c.mp3. That is why b.mp3 sits at index 2.
			assertEquals(4, expanded.size());
			// The track taken from the .pls at index 1 is typed as a live stream.
			assertTrue(expanded.isSameAs(skeleton) && expanded.getItem(1).type.isLiveStream());
			assertEquals(base + "/two", expanded.getUri(1));
			assertEquals(manager.type.getName(), expanded.ownerClassName);
			assertEquals(2, expanded.indexOfUri("http://localhost/b.mp3"));

			manager.set.accept(null);
			// With the static playlist cleared, PLAYLIST_LOADED can only come from the file the
			// expansion saved.
			assertEquals(List.of("PLAYLIST_LOADED"), handle(service, load));
			assertEquals("FRESH", storedStatus(service));
			Playlist loaded = manager.get.get();
			assertSame(loaded, AudioService.loadedPlaylist);
			assertTrue(loaded.isSameAs(expanded) && loaded.size() == 4);
			assertEquals(manager.type.getName(), loaded.ownerClassName);

			// two days old: stale for the default day, accepted with a max age of 0
			JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(file).toPath())));
			// 2 * 86400000 ms is two days back; only the timestamp is rewritten, so the rest of
			// the JSON still parses.
			json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
			java.nio.file.Files.write(app.getFileStreamPath(file).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
			assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), handle(service, load));
			// A max age of 0 lifts the age check, so the same two-day-old file loads.
			assertEquals(List.of("PLAYLIST_LOADED"), handle(service, new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));

			assertEquals(List.of("PLAYLIST_SAVED"), handle(service, intent(service, "SAVE").putExtra(EXTRA + "FILENAME", file)));
			assertEquals("SAVED", storedStatus(service));

			// a file that is no playlist ends the load, which no longer counts as running
			java.nio.file.Files.write(app.getFileStreamPath(file).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
			assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(service, load));
			assertEquals("ERROR_LOADING", storedStatus(service));

			// CANCEL goes through onStartCommand, not through handle, so it sends nothing itself;
			// the LOAD handled after it reports ERROR with CANCELLED_LOADING.
			service.onStartCommand(intent(service, "CANCEL"), 0, 1);
			assertEquals(List.of("ERROR:CANCELLED_LOADING"), handle(service, load));
			assertEquals("CANCELLED_LOADING", storedStatus(service));
			// an expand queued behind the cancel is reported once, as cancelled
			manager.set.accept(expanded);
			// The cancel still holds after ending that LOAD, since this EXPAND is stopped too.
			assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), handle(service, expandIntent(service, file)));
			assertEquals("CANCELLED_EXPANDING", storedStatus(service));
			// onDestroy ends this manager before the loop builds the next one.
			service.onDestroy();
		}
	}

	@Test
	public void expansionFailsOnAnUnreachablePlaylistAndStopsOnCancel() throws Exception {
		// Radio40636's manager.
		Manager manager = MANAGERS[1];
		IntentService service = start(manager);
		Playlist skeleton = skeleton(manager);
		manager.set.accept(skeleton);
		// The server has no context for /missing.pls, so it answers 404 and the expansion fails.
		playlistEntry = base + "/missing.pls";
		assertEquals(List.of("ERROR:ERROR_EXPANDING"), handle(service, expandIntent(service, "x.json")));
		// After the failure the static playlist is still the same skeleton object, and no file is
		// written even though SAVE_AFTER_EXPANDING is set.
		assertSame(skeleton, manager.get.get());
		assertFalse(app.getFileStreamPath("x.json").exists());

		// a CANCEL that arrives while the worker waits on the playlist file
		playlistEntry = base + "/slow.m3u";
		// The handler runs on its own thread so the test thread stays free to send CANCEL while
		// the worker is blocked in the HTTP read.
		Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, expandIntentUnchecked(service))));
		received.clear();
		worker.start();
		// Waiting for slowEntered makes CANCEL arrive while the fetch is in progress, not before
		// the intent starts.
		assertTrue(slowEntered.await(10, java.util.concurrent.TimeUnit.SECONDS));
		service.onStartCommand(intent(service, "CANCEL"), 0, 1);
		slowRelease.countDown();
		// The timeout keeps a stuck worker from hanging the test; the status checks below then
		// fail instead.
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_EXPANDING", storedStatus(service));
		// The first broadcast of the cancelled expansion carries the same status.
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertFalse(app.getFileStreamPath("x.json").exists());
		service.onDestroy();
	}

	/**
	 * Wraps the checked exception from the reflective prefix lookup so that it can be called
	 * inside the Runnable lambda.
	 */
	private static Intent expandIntentUnchecked(IntentService service) {
		try {
			return expandIntent(service, "x.json");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void arraysWithAPlaylistEntryAreExpandableAndTheOthersBuildAtOnce() {
		// Arrays whose types include "playlist" need expansion; stream, file and asset alone do
		// not.
		assertTrue(Playlist.isExpandable(context, TYPES, FILES));
		assertFalse(Playlist.isExpandable(context, PLAIN_TYPES, FILES));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context)
				.withResources(context, FILES, TITLES, DESCRIPTIONS, PLAIN_TYPES);
		expander.id = "Radio2/list";
		// Without a playlist entry, build gives the three tracks straight from the arrays; the
		// folder is the id before the slash, and getItem past the end gives null.
		Playlist p = expander.build();
		assertEquals(3, p.size());
		assertTrue(p.getItem(0).type.isLiveStream() && p.getItem(2).isAsset());
		assertEquals("Radio2", p.folder);
		assertNull(p.getItem(3));
	}
}
