/*
 * Runs the info lookups against a loopback HttpServer and against files, recording each callback
 * in events in the order it arrives. serve starts a server whose handler reads status and body at
 * request time and can be held by the answer latch, so a test can change the reply between runs or
 * cancel a lookup in flight. run executes a task and idles the main looper until the task reaches
 * FINISHED. That status is set only after its result or cancellation has been delivered, as the
 * screens would get it.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private static final String MP3 = "src/main/assets/audio/tone.mp3";

	/**
	 * Holds a LoadedTrack, a "uri code" string for an error, or "artist|album|year" or null for
	 * tags.
	 */
	private final List<Object> events = new ArrayList<>();
	private final ShoutcastInfoTask.PlaybackCallback streamCallback = new ShoutcastInfoTask.PlaybackCallback() {
		@Override
		public void onTrackLoaded(LoadedTrack track) {
			events.add(track);
		}

		@Override
		public void onError(String uri, int code) {
			events.add(uri + " " + code);
		}
	};
	private final MetadataListener tagListener = new MetadataListener() {
		@Override
		public void onMetadataLoaded(MediaMetadata metadata) {
			events.add(metadata == null ? null : metadata.artist + "|" + metadata.album + "|" + metadata.year);
		}
	};
	private HttpServer server;
	/**
	 * Read by the server's thread at each request, hence volatile.
	 */
	private volatile int status;
	private volatile byte[] body;
	/**
	 * requested falls when a request arrives; answer starts at zero so the reply goes out at once,
	 * unless a test replaces it with a latch of one to hold the reply.
	 */
	private volatile CountDownLatch requested = new CountDownLatch(1), answer = new CountDownLatch(0);

	/** A loopback server that answers every path with the status and body the test sets. */
	private String serve(int status, String body) throws Exception {
		this.status = status;
		this.body = body.getBytes("UTF-8");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.countDown();
			try {
				// The reply is held at most 5 seconds and then goes out anyway.
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The fields are read here and not captured at serve, so a changed status or body
			// takes effect on the next request.
			exchange.sendResponseHeaders(this.status, this.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(this.body);
			}
		});
		server.start();
		// Every path is answered alike; /stream only gives the URL a path.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer() {
		// Releases a held reply before stopping, so the handler does not block for its 5 seconds.
		answer.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Runs the task's result (or cancellation) through the main looper, as the screens get it. */
	@SafeVarargs
	private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
		task.execute(params);
		finish(task);
	}

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Idles every 10 ms for at most 10 seconds before failing.
		for (long end = System.currentTimeMillis() + 10000; task.getStatus() != AsyncTask.Status.FINISHED;) {
			assertTrue("task still running", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void streamLookupReadsTheStatusPage() throws Exception {
		// The fields in order are current 3, online 1, peak 7, max 32, unique 2 and bitrate 128;
		// the rest, commas included, is the song title.
		run(new ShoutcastInfoTask(streamCallback), serve(200, "<html><body>3,1,7,32,2,128,Artist - Song, live</body></html>"));
		assertEquals(1, events.size());
		LoadedTrack track = (LoadedTrack) events.get(0);
		assertEquals(3, track.currentListeners);
		assertEquals(1, track.online);
		assertEquals(7, track.peakListeners);
		assertEquals(32, track.maxListeners);
		assertEquals(2, track.uniqueListeners);
		assertEquals(128, track.bitrate);
		assertEquals("Artist - Song, live", track.getSongTitle());
	}

	@Test
	public void streamLookupReportsARefusedOrMalformedPageThenEmptyInfo() throws Exception {
		String uri = serve(404, "Not found");
		run(new ShoutcastInfoTask(streamCallback), uri);
		body = "<html><body>3,1,7</body></html>".getBytes("UTF-8");
		status = 200;
		run(new ShoutcastInfoTask(streamCallback), uri);
		body = "<html><body>3,1,x,32,2,128,Song</body></html>".getBytes("UTF-8");
		run(new ShoutcastInfoTask(streamCallback), uri);
		// Each of the three runs gives an error and then LoadedTrack.empty(): the 404 gives -1, a
		// line of three fields gives -3, and a field that is not a number gives -3.
		assertEquals(6, events.size());
		assertEquals(uri + " -1", events.get(0));
		assertEquals(uri + " -3", events.get(2));
		assertEquals(uri + " -3", events.get(4));
		for (int i = 1; i < 6; i += 2) {
			// assertSame: empty() gives the same instance each time.
			assertSame(LoadedTrack.empty(), events.get(i));
		}
	}

	@Test
	public void cancelledLookupReportsNothing() throws Exception {
		// A latch of one holds the reply, so the task is still waiting on the connection when it
		// is cancelled.
		answer = new CountDownLatch(1);
		ShoutcastInfoTask task = new ShoutcastInfoTask(streamCallback);
		task.execute(serve(200, "<html><body>3,1,7,32,2,128,Song</body></html>"));
		// The cancel comes only after the request has reached the server.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		task.cancel(true);
		answer.countDown();
		finish(task);
		// Neither onTrackLoaded nor onError is called once the task is cancelled.
		assertTrue(events.isEmpty());
	}

	@Test
	public void tagLookupsReadTheMp3AtAUrlAsAnAssetAndAFile() throws Exception {
		// A short file with no ID3 tag.
		File untagged = File.createTempFile("untagged", ".mp3");
		untagged.deleteOnExit();
		Files.write(untagged.toPath(), new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, (byte) 0xc4, 0, 0, 0, 0, 0, 0, 0, 0});
		String url = serve(200, "");
		// The body is replaced after serve, so the server sends the tagged MP3, whose length is
		// read at request time.
		body = Files.readAllBytes(new File(MP3).toPath());
		run(new Mp3InfoTask(tagListener), url);
		// The same MP3 again, through the asset manager as a file descriptor.
		run(new AssetInfoTask(tagListener), RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone.mp3"));
		run(new Mp3InfoTask(tagListener), untagged.getPath());
		run(new Mp3InfoTask(tagListener), untagged.getPath() + ".missing");
		assertEquals("Sine Ensemble|Test Signals|2024", events.get(0));
		assertEquals("Sine Ensemble|Test Signals|2024", events.get(1));
		// An untagged file gives metadata with empty fields, while a missing file gives null.
		assertEquals("||", events.get(2));
		assertNull(events.get(3));
		assertEquals(4, events.size());
	}
}
