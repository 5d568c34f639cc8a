/*
 * Opens an HTTP connection with timeouts and optional Accept and User-Agent headers, checks the
 * response's media type against a set, and streams the body into a file while reporting progress.
 * openConnection comes first. saveToFile then owns the connection and always disconnects it, and
 * it leaves a file on disk only when the whole body was read without a cancel.
 */
package com.mivorio.dev28487.app291146;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers of FileDownloader.
 */
public final class HttpDownloader {
	/**
	 * saveToFile reads one buffer of getBufferSize() bytes at a time and reports after each.
	 * onProgress answers true to cancel.
	 */
	public interface ProgressCallback {
		void setTotalBytes(long totalBytes);

		int getBufferSize();

		boolean onProgress(long progressBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * A null acceptHeader or userAgent sends none.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
		connection.connect();
		return connection;
	}

	/**
	 * Compares the response's media type, without parameters such as charset, ignoring case.
	 */
	public static boolean matchesContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null || mimeTypes == null) return false;
		// For "audio/mpeg; charset=x", the part before the first ';' gives "audio/mpeg".
		String mediaType = contentType.split(";")[0].trim();
		for (String mimeType : mimeTypes) {
			if (mediaType.equalsIgnoreCase(mimeType)) return true;
		}
		return false;
	}

	/**
	 * A cancelled or failed download deletes its partial file, which would otherwise pass for a
	 * cached one.
	 */
	public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
		boolean complete = false;
		try {
			// An unknown length (-1) is reported as 0.
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[callback.getBufferSize()];
				long progressBytes = 0;
				boolean cancelled = false;
				int n = 0;
				// The outer loop ends when the stream reports its end (n < 0) or the callback
				// cancels.
				while (!cancelled && n >= 0) {
					int filled = 0;
					while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0) filled += n;
					out.write(buffer, 0, filled);
					progressBytes += filled;
					cancelled = callback.onProgress(progressBytes);
				}
				// complete stays false if a read or write throws, so the outer finally deletes the
				// partial file.
				complete = !cancelled;
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
			if (!complete) file.delete();
		}
	}
}
