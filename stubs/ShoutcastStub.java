// Stand-in for a SHOUTcast (v1) stream server, so that the app's live-stream entries play and show
// their status on this machine. It streams one MP3 file in a loop, paced at the file's bitrate, to
// each listener on its mount /stream; answers the status page /7.html from its own live figures
// (listeners connected now, status, peak, max, unique addresses now connected, bitrate, and the
// song title from the file's ID3 tags); and serves /listen.pls and /listen.m3u naming its stream.
// Start: java stubs/ShoutcastStub.java --port 8000 [--max 32] src/main/assets/audio/tone.mp3

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ShoutcastStub {
	private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private final byte[] file;
	private final int audioStart;
	private final int bitrate;
	private final String title;
	private final int maxListeners;
	private final Map<Object, InetAddress> listeners = new ConcurrentHashMap<>();
	private int peakListeners;

	ShoutcastStub(Path path, int maxListeners) throws IOException {
		this.file = Files.readAllBytes(path);
		this.maxListeners = maxListeners;
		// An ID3v2 tag: "ID3", version, flags, then the size of its frames in four 7-bit bytes.
		boolean tagged = file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3';
		audioStart = tagged ? 10 + syncsafe(file, 6) : 0;
		String artist = tagged ? textFrame("TPE1") : null;
		String song = tagged ? textFrame("TIT2") : null;
		// The title comes from the file's tags and never changes; a SHOUTcast server shows the
		// title its source sends.
		title = song == null ? path.getFileName().toString() : artist == null ? song : artist + " - " + song;
		bitrate = firstFrameBitrate();
	}

	private static int syncsafe(byte[] b, int at) {
		return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | b[at + 3] & 0x7f;
	}

	/** A text frame of an ID3v2.3 or 2.4 tag, or null. */
	private String textFrame(String id) {
		boolean v24 = file[3] == 4;
		for (int at = 10; at + 10 < audioStart && file[at] != 0;) {
			int size = v24 ? syncsafe(file, at + 4) : (file[at + 4] & 0xff) << 24 | (file[at + 5] & 0xff) << 16 | (file[at + 6] & 0xff) << 8 | file[at + 7] & 0xff;
			if (new String(file, at, 4, StandardCharsets.ISO_8859_1).equals(id) && size > 1) {
				Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
				return new String(file, at + 11, size - 1, encodings[file[at + 10] & 3]).replace("\0", "");
			}
			at += 10 + size;
		}
		return null;
	}

	/** The bitrate (kbps) in the header of the first MPEG audio frame. */
	private int firstFrameBitrate() {
		for (int at = audioStart; at + 2 < file.length; at++) {
			if ((file[at] & 0xff) == 0xff && (file[at + 1] & 0xe0) == 0xe0) {
				int index = (file[at + 2] & 0xf0) >> 4;
				return index < 15 ? ((file[at + 1] & 0x18) == 0x18 ? MPEG1_KBPS : MPEG2_KBPS)[index] : 0;
			}
		}
		return 0;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		String stream = "http://" + host + "/stream";
		switch (path) {
		case "/7.html": {
			int current = listeners.size();
			int unique = new HashSet<>(listeners.values()).size();
			int peak;
			synchronized (this) {
				peak = peakListeners;
			}
			// Field two is always 1 here; a SHOUTcast v1 server reports 0 there while no source is
			// connected to it.
			reply(exchange, 200, "text/html", "<html><body>" + current + ",1," + peak + "," + maxListeners + ","
					+ unique + "," + bitrate + "," + title + "</body></html>");
			break;
		}
		case "/listen.pls":
			reply(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=" + title
					+ "\nLength1=-1\nVersion=2\n");
			break;
		case "/listen.m3u":
			reply(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + title + "\n" + stream + "\n");
			break;
		case "/stream":
			listen(exchange);
			break;
		default:
			reply(exchange, 404, "text/plain", "Not found\n");
		}
	}

	private void listen(HttpExchange exchange) throws IOException {
		Object listener = new Object();
		synchronized (this) {
			if (listeners.size() >= maxListeners) {
				reply(exchange, 503, "text/plain", "Server full\n");
				return;
			}
			listeners.put(listener, exchange.getRemoteAddress().getAddress());
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", title);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			// This stub answers with an HTTP status line, ignores an Icy-MetaData request header
			// and never sends icy-metaint or titles within the audio; a SHOUTcast v1 server
			// answers ICY 200 OK and interleaves title metadata when a listener asks for it.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// A quarter second of audio at a time, looping over the file until the listener leaves.
			int chunk = Math.max(1, Math.max(bitrate, 8) * 1000 / 8 / 4);
			for (int at = audioStart;; at = at + chunk < file.length ? at + chunk : audioStart) {
				out.write(file, at, Math.min(chunk, file.length - at));
				out.flush();
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left
		} finally {
			listeners.remove(listener);
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 8000;
		int max = 32;
		String file = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--max")) {
				max = Integer.parseInt(args[++i]);
			} else {
				file = args[i];
			}
		}
		if (file == null) {
			System.err.println("usage: java stubs/ShoutcastStub.java --port 8000 [--max 32] file.mp3");
			System.exit(2);
		}
		ShoutcastStub stub = new ShoutcastStub(Path.of(file), max);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", stub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("SHOUTcast stub on http://localhost:" + port + "/stream (" + stub.bitrate + " kbps, \""
				+ stub.title + "\"), status /7.html, playlists /listen.pls /listen.m3u");
	}
}
