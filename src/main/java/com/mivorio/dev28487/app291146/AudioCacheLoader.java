/*
 * Loads a saved cache map on a worker thread when an intent asks for it, and reports the outcome
 * as a local broadcast. onHandleIntent takes the file name, load reads that file into an
 * AudioCacheMap, and a map that was found is handed to AudioCacheService.registerCacheMap so other
 * code can fetch it by name. The static load is also used directly by AudioCacheUpdater.
 */
package com.mivorio.dev28487.app291146;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (such as audio_cache.dat) from the app's files, registers the map through
 * AudioCacheService.registerCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Null when the file does not exist.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		File file = context.getFileStreamPath(fileName);
		// Checked first, so a missing file becomes a null result rather than the
		// FileNotFoundException that openFileInput would throw.
		if (!file.exists()) return null;
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			return AudioCacheMap.readFrom(in);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
		String result;
		if (fileName == null || fileName.length() == 0) {
			result = "ERROR";
		} else {
			try {
				AudioCacheMap map = load(this, fileName);
				if (map != null) {
					AudioCacheService.registerCacheMap(fileName, map);
					result = "LOADED";
				} else result = "FILE_NOT_FOUND";
			} catch (IOException | IllegalArgumentException e) {
				// IllegalArgumentException: an unknown state name in a damaged file
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.mivorio.dev28487.app291146.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra back lets the receiver match the reply to its request,
		// MERGE_AND_DELETE included.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
