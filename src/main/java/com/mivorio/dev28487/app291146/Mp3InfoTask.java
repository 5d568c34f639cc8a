/*
 * Reads the ID3v2 tags of the first URI given to execute on a background thread. It passes the
 * result, or null on any IOException, to its listener on the main thread.
 */
package com.mivorio.dev28487.app291146;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of an MP3 file given by its URL or its path.
 */
public class Mp3InfoTask extends TrackInfoTask<String, MediaMetadata>
{
	private final MetadataListener listener;

	public Mp3InfoTask(final MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaMetadata doInBackground(final String... uris) {
		// A uri with a scheme (http, file) is opened as a URL, anything else as a file path.
		try (InputStream in = uris[0].contains("://") ? new URL(uris[0]).openStream() : new FileInputStream(uris[0])) {
			// try-with-resources closes the stream once only the tag bytes have been read.
			return MediaMetadata.read(in);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(final MediaMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}
