/*
 * Fetches a SHOUTcast stream's status page and parses it into a LoadedTrack, then hands the result
 * to the callback. doInBackground records the uri and an error code in fields, and onPostExecute
 * reads them afterwards, so each instance serves a single lookup. On any failure the callback gets
 * onError and then an empty track, so onTrackLoaded is always called exactly once.
 */
package com.mivorio.dev28487.app291146;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page 7.html on the stream's host and
 * port holds one line of current listeners, stream status, peak, max and unique listeners, bitrate
 * and song title, separated by commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, LoadedTrack>
{
	/**
	 * Receives the stream's status on the main thread.
	 */
	public interface PlaybackCallback
	{
		void onTrackLoaded(LoadedTrack track);

		/**
		 * The lookup failed; onTrackLoaded(LoadedTrack.empty()) follows, so the screen still shows
		 * what it knows of the stream.
		 *
		 * @param uri the stream's uri
		 * @param code -1: the page could not be had (no connection, or the server refused it),
		 *            -2: the server did not answer in time, -3: the page is not a status line
		 */
		void onError(String uri, int code);
	}

	private static final int TIMEOUT_MILLIS = 15000;

	private final PlaybackCallback callback;
	private String uri;
	private int error;

	public ShoutcastInfoTask(final PlaybackCallback callback) {
		this.callback = callback;
	}

	@Override
	protected LoadedTrack doInBackground(final String... uris) {
		// Only the first uri is used; any further arguments are ignored.
		uri = uris[0];
		try {
			URL stream = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A SHOUTcast server sends the status page only to a browser; to anyone else it sends the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// getResponseCode sends the request; any status other than 200 is reported as -1,
				// the same as no connection.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -1;
					return null;
				}
				StringBuilder page = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				// Lines are joined without separators, so a status line split over two lines loses
				// its line break.
				for (String line; (line = reader.readLine()) != null;) {
					page.append(line);
				}
				// <html><body>12,1,40,100,9,128,Artist - Song</body></html>; the title may hold commas.
				String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
				// An ordinary HTML page, such as one with no commas, yields fewer than seven
				// fields and counts as not a status line.
				if (fields.length < 7) {
					error = -3;
					return null;
				}
				return new LoadedTrack(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
			} finally {
				connection.disconnect();
			}
		} catch (NumberFormatException e) {
			error = -3;
		} catch (SocketTimeoutException e) {
			error = -2;
		} catch (IOException e) {
			error = -1;
		}
		return null;
	}

	@Override
	protected void onPostExecute(LoadedTrack track) {
		// A null track only ever comes after doInBackground has set error.
		if (track == null) {
			callback.onError(uri, error);
			track = LoadedTrack.empty();
		}
		callback.onTrackLoaded(track);
	}
}
