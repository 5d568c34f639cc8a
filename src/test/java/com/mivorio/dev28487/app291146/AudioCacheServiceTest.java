/*
 * Each test drives AudioCacheService either through onStartCommand or through its direct methods,
 * then checks the cache items, the files on disk and the order of the broadcasts received. A
 * loopback HttpServer serves three answers: a complete MP3, an HTML page and a slow body that is
 * held back on a latch. runStartedServices stands in for the system: it pops each service start
 * that Robolectric recorded, keeps one instance per class in the running map, and waits for an
 * IntentService's stopSelf before it handles the next start. setUp must register the cache maps
 * before it starts the service, and tearDown releases the latch before it stops the server.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev28487.app291146.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache jobs through AudioCacheService as a screen drives it, with the services it starts run
 * on their own workers and a loopback HTTP server for the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The prefix of every action and extra name that the services and the tests share.
	 */
	private static final String P = "com.mivorio.dev28487.app291146.";
	/**
	 * The last segments of the AudioCache broadcast actions. events() reports each broadcast by
	 * the part after its final dot, so it compares against exactly these names.
	 */
	private static final String[] ACTIONS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
			"DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"};

	/**
	 * The body served by /a.mp3, filled with 7s in setUp so the stored file can be compared byte
	 * for byte.
	 */
	private final byte[] audio = new byte[3000];
	/**
	 * Holds the /slow.mp3 handler after its first chunk. The cancel test counts it down, and so
	 * does tearDown, so the handler thread never sits out its full wait after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Every broadcast heard, in delivery order. setUp clears it after starting the service, so a
	 * test sees only its own broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Started services keyed by class name, so a later start of the same class reuses its instance
	 * and tearDown destroys each one once.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Raised for each start, so every onStartCommand gets a new id that runStartedServices can
	 * match against getStopSelfId.
	 */
	private int startId;
	private Application app;
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Arrays.fill(audio, (byte) 7);
		// Port 0 lets the system pick a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, audio.length);
			exchange.getResponseBody().write(audio);
			exchange.close();
		});
		// Declares an HTML content type, which anHtmlAnswerIsRefused expects to end in the error
		// "Unacceptable content-type.".
		server.createContext("/page.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("<p".getBytes());
			exchange.close();
		});
		// 3 MiB: the first 2 MiB buffer arrives, the rest only once the test has cancelled
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 3 << 20);
			OutputStream body = exchange.getResponseBody();
			// (2 << 20) + 1 and then (1 << 20) - 1 add up to exactly the 3 << 20 bytes declared,
			// so the response is complete once it is released.
			body.write(new byte[(2 << 20) + 1]);
			body.flush();
			try {
				// Waits at most 10 s. An InterruptedException is swallowed, and the rest of the
				// body is written either way.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			body.write(new byte[(1 << 20) - 1]);
			exchange.close();
		});
		server.start();

		// The downloader's PROGRESS action is heard too, so the cancel test can wait until bytes
		// have arrived. events() leaves it out because it keeps only AudioCache actions.
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		for (String action : ACTIONS) filter.addAction(P + "AudioCache.broadcast." + action);
		// An intent filter matches only when every category of the intent is listed in it, so
		// broadcasts that carry the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		// the maps are static and outlive a test
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// The per-screen file that mergeAndDelete reads is registered too, next to the shared
		// audio_cache.dat.
		AudioCacheService.registerCacheMap("Radio40636_cache.dat", null);
		service = startCacheService();
		// changeFile in startCacheService can already broadcast, and clearing after it leaves each
		// test with only its own events.
		broadcasts.clear();
	}

	/** LocalBroadcastManager is a static singleton: what a test registered must not hear the next test. */
	@After
	public void tearDown() {
		// Released first, so the slow handler finishes its write instead of blocking until its
		// timeout while the server stops.
		release.countDown();
		server.stop(0);
		controller.destroy();
		for (ServiceController<? extends Service> started : running.values()) started.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/** As a screen does once bound: a new service on the shared cache file. */
	private AudioCacheService startCacheService() throws Exception {
		// changeFile may start other services, and runStartedServices runs them before the service
		// is handed to a test.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		controller.get().changeFile("audio_cache.dat");
		runStartedServices();
		return controller.get();
	}

	/**
	 * The port is known only once the server is bound, so URLs are built on each call.
	 */
	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent cacheIntent(String action, String extra, String value) {
		// An explicit intent for AudioCacheService with one string extra, for example the action
		// DOWNLOAD with FROM_URI set to the track's URL.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
	}

	/** Runs each service that the code started, one instance per class as the system keeps it, until none is left. */
	private void runStartedServices() throws Exception {
		// getNextStartedService pops one recorded start at a time, and a service started while
		// another runs is recorded too, so the loop ends only when the whole chain has run.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Intent first = intent;
			// The service is built and created only on the first start of its class. The captured
			// intent is used for that creation alone.
			Service started = running.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type, first).create()).get();
			int id = ++startId;
			started.onStartCommand(intent, 0, id);
			// An IntentService works on its own thread and calls stopSelf with the start id when
			// it is done, so waiting for that id finishes each job before the next start is
			// handled.
			if (started instanceof IntentService) await(() -> shadowOf(started).getStopSelfId() == id);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 5 ms for up to 10 s, and idles the main looper on each pass so that
		// broadcasts and callbacks posted from worker threads get delivered.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle after success delivers whatever the final step posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The AudioCache broadcasts so far, a STATUS_CHANGE with its status. */
	private List<String> events() {
		// LocalBroadcastManager delivers through the main looper, so pending broadcasts arrive
		// only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> events = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String action = intent.getAction();
			if (!action.startsWith(P + "AudioCache.")) continue;
			String status = intent.getStringExtra(P + "extra.STATUS");
			// For example, an action ending in .broadcast.STATUS_CHANGE with STATUS DOWNLOADED
			// becomes "STATUS_CHANGE DOWNLOADED", and a DELETED broadcast without a status becomes
			// just "DELETED".
			events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		return events;
	}

	@Test
	public void downloadStoresTheFileAndASecondDownloadIsAlreadyInCache() throws Exception {
		String uri = url("/a.mp3");
		Intent download = cacheIntent("DOWNLOAD", "FROM_URI", uri);
		// Called directly rather than through startService, so the start id 1 is given by hand.
		service.onStartCommand(download, 0, 1);
		runStartedServices();

		CacheItem item = service.getCacheItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		// The complete order: queued, then downloading with its own broadcast, then downloaded
		// with its own, and SAVED last.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), events());
		// The foreground notification shown during the download has been taken down again.
		assertTrue(shadowOf(service).isForegroundStopped());

		broadcasts.clear();
		// The same intent for a uri that is already stored: the item goes to READY, and no
		// downloader start is recorded.
		service.onStartCommand(download, 0, 2);
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events());
		assertNull(shadowOf(app).getNextStartedService());
		// no "downloading" notification for a download that does not happen
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		String uri = url("/page.mp3");
		// The direct method that a bound screen calls, which starts the same download job as the
		// DOWNLOAD intent.
		service.download(uri);
		runStartedServices();

		assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
		assertFalse(new File(service.getFilePath(uri)).exists());
		// Takes the first ERROR broadcast, and get() fails the test if there is none.
		Intent error = broadcasts.stream().filter(b -> b.getAction().endsWith("AudioCache.broadcast.ERROR")).findFirst().get();
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void cancelMidDownloadLeavesNoFileAndNoError() throws Exception {
		String uri = url("/slow.mp3");
		// The downloader is run by hand rather than through runStartedServices, which would wait
		// for its stopSelf while the response is still held back.
		service.download(uri);
		Intent download = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> started = Robolectric.buildService(FileDownloader.class, download).create();
		running.put(FileDownloader.class.getName(), started);
		FileDownloader downloader = started.get();
		downloader.onStartCommand(download, 0, 1);
		// A PROGRESS broadcast shows that the first chunk arrived, so the cancel lands in the
		// middle of the download.
		await(() -> broadcasts.stream().anyMatch(b -> b.getAction().endsWith("FileDownloader.broadcast.PROGRESS")));
		assertEquals(CacheState.DOWNLOADING, service.getCacheItem(uri).state);

		service.cancelDownload(uri);
		// The start that cancelDownload recorded goes to the same downloader as start id 2.
		// Releasing the latch afterwards lets the blocked read return.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		release.countDown();
		// A stop with id 2 means both starts have been handled.
		await(() -> shadowOf(downloader).getStopSelfId() == 2);

		assertEquals(CacheState.CANCELLED, service.getCacheItem(uri).state);
		assertFalse(new File(service.getFilePath(uri)).exists());
		// An ERROR broadcast carries no status, so in events() it shows up as the plain string
		// "ERROR".
		assertFalse(events().contains("ERROR"));
	}

	@Test
	public void aCancelOrADownloadWithNoExtrasIsBroadcast() throws Exception {
		// A second registration adds the downloader's CANCELLED and ERROR actions to what the same
		// receiver hears.
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// a bare CANCEL cancels whatever runs; a request with nothing to fetch is an error
		app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
		app.startService(new Intent(app, FileDownloader.class));
		runStartedServices();

		shadowOf(Looper.getMainLooper()).idle();
		// They arrive in start order because runStartedServices finishes one job before it starts
		// the next.
		assertEquals(P + "FileDownloader.broadcast.CANCELLED", broadcasts.get(0).getAction());
		assertEquals(P + "FileDownloader.broadcast.ERROR", broadcasts.get(1).getAction());
		// Exactly two: none of the AudioCache actions registered in setUp fired here.
		assertEquals(2, broadcasts.size());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		String uri = url("/a.mp3");
		service.download(uri);
		runStartedServices();
		File file = new File(service.getFilePath(uri));
		assertTrue(file.exists());

		// Polled until the DELETED broadcast arrives, and only then are the file and the item
		// checked.
		service.onStartCommand(cacheIntent("DELETE", "FROM_URI", uri), 0, 2);
		await(() -> events().contains("DELETED"));
		assertFalse(file.exists());
		// Deleting unpins the item as well as removing its file.
		assertFalse(service.getCacheItem(uri).pinned);
		assertEquals(CacheState.READY, service.getCacheItem(uri).state);
	}

	@Test
	public void saveCacheThenLoadCacheRoundTripsTheMap() throws Exception {
		String uri = "http://localhost/b.mp3";
		// Sets the entry's fields straight on the service, with no download, so the save has known
		// values to write.
		service.cacheMap.setFileName(uri, "b_0.mp3");
		service.setDownloaded(uri, true);
		service.setStatus(uri, CacheState.DOWNLOADED);
		service.setProgress(uri, 42);
		service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
		runStartedServices();
		assertTrue(events().contains("SAVED"));

		// a restarted app: the maps are gone, LOAD_CACHE registers the file's, changeFile adopts it
		controller.destroy();
		// Forgets the recorded starts and the instances from the first run, so the restarted
		// service gets fresh ones.
		shadowOf(app).clearStartedServices();
		running.clear();
		// An empty map for the shared file again, so only the saved file can supply the entry.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService restarted = controller.get();
		// Start id 1 again, because this is a new service instance.
		restarted.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
		runStartedServices();
		restarted.changeFile("audio_cache.dat");

		// Every field set before the save comes back: the state, pinned through setDownloaded, the
		// progress and the file name.
		CacheItem item = restarted.getCacheItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		assertEquals(42, item.progress);
		assertEquals("b_0.mp3", item.fileName);
	}

	@Test
	public void mergeAndDeleteCarriesAScreenCacheIntoTheSharedFile() throws Exception {
		String saved = "http://localhost/c.mp3";
		String both = "http://localhost/d.mp3";
		// the per-screen file an older version left, and a play state set since
		AudioCacheMap screenMap = new AudioCacheMap(null);
		screenMap.setFileName(saved, "c_0.mp3");
		screenMap.setFileName(both, "d_0.mp3");
		screenMap.setDownloaded(both, true);
		// Written to the per-screen file before the merge reads it.
		AudioCacheSaver.save(app, "Radio40636_cache.dat", screenMap);
		// Set on the shared map after the file was written. The merge has to keep PAUSED while it
		// takes the name and the pin from the file.
		service.setStatus(both, CacheState.PAUSED);

		service.mergeAndDelete("Radio40636_cache.dat");
		runStartedServices();
		assertTrue(events().contains("LOADED"));
		// The per-screen file is gone once the merge has run.
		await(() -> !app.getFileStreamPath("Radio40636_cache.dat").exists());
		// A second merge of a file that no longer exists starts no service.
		service.mergeAndDelete("Radio40636_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());

		// With a null FILENAME the service saves to its current file, which is audio_cache.dat
		// here, and AudioCacheLoader reads that file back.
		service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", null), 0, 1);
		runStartedServices();
		AudioCacheMap shared = AudioCacheLoader.load(app, "audio_cache.dat");
		// An entry known only to the per-screen file survives the merge.
		assertEquals("c_0.mp3", shared.getCacheItem(saved).fileName);
		CacheItem item = shared.getCacheItem(both);
		assertEquals(CacheState.PAUSED, item.state);
		assertEquals("d_0.mp3", item.fileName);
		assertTrue(item.pinned);
	}
}
