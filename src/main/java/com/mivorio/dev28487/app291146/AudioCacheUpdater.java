/*
 * Marks a downloaded file as cached and pinned in a named cache file, working on a worker thread
 * as a foreground IntentService. It prefers the map that AudioCacheService has registered for that
 * name, falls back to the file on disk, and then to a fresh map, so a file never written before is
 * created. After saving, the map is registered, so later lookups by that name see the update.
 */
package com.mivorio.dev28487.app291146;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev28487.app291146.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY = URI, PATH = file) in a cache file other than
 * AudioCacheService's current one (AUDIO_CACHE_FILENAME) and saves that file. It answers SAVED or
 * ERROR with the request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back too.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or any other action is ignored and gets no reply.
		if (intent == null || !"com.mivorio.dev28487.app291146.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.AUDIO_CACHE_FILENAME");
		String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.PATH");
		String result = "ERROR";
		try {
			// A map still registered for the file is the one the service would save later, so it
			// is updated rather than the file alone.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) map = AudioCacheLoader.load(this, fileName);
			if (map == null) map = new AudioCacheMap(null);
			// Only the file's base name is stored and getFilePath joins it to the cache directory,
			// so PATH is expected to point inside that directory; setFileName may also delete the
			// entry's earlier file.
			map.setFileName(fromUri, new File(path).getName());
			map.setDownloaded(fromUri, true);
			// The status is set last, so a statusCallback on a registered map already sees the
			// file name and pin in place.
			map.setStatus(fromUri, CacheState.DOWNLOADED);
			AudioCacheSaver.save(this, fileName, map);
			AudioCacheService.registerCacheMap(fileName, map);
			result = "SAVED";
		} catch (IOException | IllegalArgumentException ignored) {
		}
		Intent reply = new Intent("com.mivorio.dev28487.app291146.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
