/*
 * Copies a track into a public sound folder and makes it the default sound of one kind.
 * onHandleIntent reads the item, playlist folder and RingtoneManager type from the intent and maps
 * the type to a folder and a media-store flag. openAudio then picks the source stream, store
 * writes the copy and returns its media-store uri, and that uri becomes the default. Every failure
 * ends in one catch that sends the ERROR broadcast, so the screens always hear exactly one outcome
 * per intent.
 */
package com.mivorio.dev28487.app291146;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy with
 * the media store as that kind of sound and makes it the default one. The screens have checked the
 * storage and write-settings permissions before they start it; they hear RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev28487.app291146.SetRingtoneService.AUDIO_FOLDER");
		// A missing type reads as 0, which matches none of the cases below, so directory stays
		// null and the check under the try reports invalid parameters.
		int type = intent.getIntExtra("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_TYPE", 0);
		String directory = null;
		String flag = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
		}
		try {
			// Bad input is thrown as an IOException so that it reaches the same catch, and the
			// same ERROR broadcast, as a failed copy.
			if (item == null || item.uri == null || directory == null) {
				throw new IOException(getString(R.string.error_invalid_parameters));
			}
			Uri sound;
			// The try-with-resources closes the source stream even when store throws; copy closes
			// only the output side.
			try (InputStream in = openAudio(item, folder)) {
				sound = store(in, item, directory, flag);
			}
			// This runs only once the copy is stored and registered, so the default never points
			// at an entry whose file is missing or partly written.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			broadcast("RINGTONE_SET", null);
		} catch (IOException | SecurityException e) {
			// SecurityException: the storage or write-settings grant was withdrawn meanwhile.
			broadcast("ERROR", getString(R.string.unable_to_set_sound, e.getMessage()));
		}
	}

	/**
	 * An asset lies under the playlist's folder, the same path the screens open for track info. A
	 * downloaded track is read from the shared cache the screens use. Anything else is a file on
	 * this device, named by its path or a file: uri.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "rock" and uri "a.mp3" this opens the asset "rock/a.mp3"; a null or
			// empty folder opens the uri from the asset root.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// Only a pinned cache entry is read from the cache file; otherwise the uri is treated as a
		// local file below.
		if (cache != null && cache.getCacheItem(item.uri).pinned) {
			return new FileInputStream(cache.getFilePath(item.uri));
		}
		Uri uri = Uri.parse(item.uri);
		return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
	}

	/**
	 * From Android 10 the media store places the new entry by its relative path and the copy is
	 * written through it. Before that the copy goes to the public folder and is registered by its
	 * path; an older entry for that path is dropped first (that also deletes its file), so a track
	 * set twice is listed once.
	 */
	private Uri store(InputStream in, AudioItem item, String directory, String flag) throws IOException {
		String name = new File(Uri.parse(item.uri).getPath()).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(flag, true);
		// With no dot, lastIndexOf gives -1 and the whole name is looked up as the extension; an
		// unknown extension gives null, and the MIME type is then left out.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		ContentResolver resolver = getContentResolver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// The entry is inserted first because only the uri it returns can be opened for
			// writing the copy.
			Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (sound == null) {
				throw new IOException(name);
			}
			try {
				copy(in, resolver.openOutputStream(sound));
			} catch (IOException e) {
				// A failed copy would otherwise leave an entry with an empty or partial file, so
				// the new entry is removed before the error goes on.
				resolver.delete(sound, null, null);
				throw e;
			}
			return sound;
		}
		File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
		String path = new File(directoryFile, name).getAbsolutePath();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// This delete must come before the copy: removing the old entry also deletes its file,
		// which after the copy would be the new file at the same path.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		// The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
		// below throws an IOException.
		directoryFile.mkdirs();
		copy(in, new FileOutputStream(path));
		values.put(MediaStore.MediaColumns.DATA, path);
		Uri sound = resolver.insert(table, values);
		if (sound == null) {
			throw new IOException(path);
		}
		return sound;
	}

	/**
	 * Closes out through the try-with-resources, but leaves in open for the caller. The loop ends
	 * when read returns -1 at the end of the stream.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (OutputStream target = out) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				target.write(buffer, 0, count);
			}
		}
	}

	private void broadcast(String action, String message) {
		// The action is this class's name plus "RINGTONE_SET" or "ERROR", and the broadcast is
		// sent through LocalBroadcastManager, so it reaches only receivers that registered that
		// full string in this app.
		Intent intent = new Intent("com.mivorio.dev28487.app291146.SetRingtoneService." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (message != null) {
			intent.putExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE", message);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
