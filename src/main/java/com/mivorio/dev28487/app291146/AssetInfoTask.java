/*
 * Reads an asset's MP3 tags in the background and hands the result to a listener: doInBackground
 * parses the stream of the first descriptor with MediaMetadata.read, then onPostExecute passes
 * what it got, possibly null, to the listener.
 */
package com.mivorio.dev28487.app291146;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an MP3 file among the app's assets. The asset must be stored uncompressed, as
 * openFd requires.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata>
{
	private final MetadataListener listener;

	public AssetInfoTask(final MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaMetadata doInBackground(final AssetFileDescriptor... files) {
		// The stream covers only the asset's part of the package, and closing it closes the descriptor.
		try (InputStream in = files[0].createInputStream()) {
			return MediaMetadata.read(in);
		} catch (IOException e) {
			// A read failure reaches the listener as null, so the listener must cope with a
			// missing result; only files[0] is ever read.
			return null;
		}
	}

	@Override
	protected void onPostExecute(final MediaMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}
