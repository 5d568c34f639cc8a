/*
 * Writes an in-memory cache map to private app storage when an intent asks for it, running as a
 * foreground IntentService. The map does not travel in the intent: it is looked up by file name
 * from AudioCacheService, so it must be registered before the request arrives. The reply is a
 * local broadcast whose action ends in the result.
 */
package com.mivorio.dev28487.app291146;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to that file in
 * the app's files and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE overwrites the existing file from its start, so the file holds only what
		// writeTo puts there.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, MODE_PRIVATE)));
		try {
			map.writeTo(out);
		} finally {
			out.close();
		}
	}

	/**
	 * AudioCacheService starts the saver and the updater with startForegroundService, so they must
	 * go foreground at once. The channel is the one AudioCacheService creates.
	 */
	static void startForeground(Service service) {
		// startForeground requires a notification; the saver and the updater post it under the
		// same id.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
		// When no map is registered under the name, the result is ERROR and the file is left as it
		// is.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				save(this, fileName, map);
				result = "SAVED";
			} catch (IOException ignored) {
			}
		}
		Intent reply = new Intent("com.mivorio.dev28487.app291146.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is echoed, whereas the loader and the updater copy every extra of the
		// request.
		reply.putExtra("com.mivorio.dev28487.app291146.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
