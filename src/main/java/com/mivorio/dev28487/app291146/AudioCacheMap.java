/*
 * Keeps, per source URI, the name of its downloaded file together with its cache state, pin flag
 * and progress, and stores that table in a binary form. Callers read and update entries through
 * the URI-keyed methods, and setFileName and setStatus also notify the two callbacks. writeTo and
 * readFrom define the file format that AudioCacheSaver and AudioCacheLoader use, and every file
 * name is resolved against one fixed directory on external storage.
 */
package com.mivorio.dev28487.app291146;

import android.os.Environment;

import com.mivorio.dev28487.app291146.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by source URI. The setters create a missing entry.
 * The map is read on the main thread while AudioCacheSaver writes it out on a worker thread, so
 * the entries live in a ConcurrentHashMap.
 */
public class AudioCacheMap {
	/**
	 * Told when the map itself deletes a file: the old file of an entry that gets a new one.
	 */
	public interface RemoveCallback {
		void onRemoved(String fromUri, String path, boolean success);
	}

	/**
	 * Stands for "no map"; callers compare with ==.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	/**
	 * Optional; when it is null, deletions go unreported.
	 */
	public RemoveCallback mapCallback;
	/**
	 * Optional; it hears only about changes made through setStatus, not about entries that arrive
	 * through readFrom or mergeFrom.
	 */
	public StatusCallback statusCallback;

	/**
	 * Values are never null, and item() keeps null keys away, which ConcurrentHashMap would
	 * reject.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(RemoveCallback mapCallback) {
		this.mapCallback = mapCallback;
	}

	/**
	 * A null URI yields null even when create is set, so every setter quietly ignores a null key.
	 */
	private CacheItem item(String fromUri, boolean create) {
		if (fromUri == null) return null;
		CacheItem item = items.get(fromUri);
		if (item == null && create) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * The live entry, or an empty item for an untracked URI.
	 */
	public CacheItem getCacheItem(String fromUri) {
		CacheItem item = item(fromUri, false);
		return item != null ? item : CacheItem.empty();
	}

	public boolean isTracked(String fromUri) {
		return item(fromUri, false) != null;
	}

	/**
	 * True when the entry names a downloaded file.
	 */
	public boolean hasEntry(String fromUri) {
		CacheItem item = item(fromUri, false);
		// A tracked entry whose file name is empty, because only a state was set so far, counts as
		// having no entry.
		return item != null && item.fileName.length() > 0;
	}

	/**
	 * The full path of a tracked URI's file, or of a file name in the cache directory: the screens
	 * pass CacheItem.fileName here. Empty when there is no name.
	 */
	public String getFilePath(String key) {
		CacheItem item = item(key, false);
		// An untracked key is taken as a bare file name, so "abc_0.mp3" gives the directory path
		// followed by /abc_0.mp3.
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() == 0) return "";
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * A file name not yet used in the cache directory, so a new download never lands on an older
	 * file (FileDownloader keeps an existing file instead of fetching).
	 */
	public String createFileName(String fromUri) {
		String path = android.net.Uri.parse(fromUri).getLastPathSegment();
		int dot = path != null ? path.lastIndexOf('.') : -1;
		String extension = dot >= 0 ? path.substring(dot) : "";
		String base = Integer.toHexString(fromUri.hashCode());
		String name;
		int n = 0;
		do {
			name = base + "_" + n++ + extension;
		} while (new File(getDirectory(), name).exists());
		return name;
	}

	/**
	 * A file that the entry held before is deleted when the entry gets another one.
	 */
	public void setFileName(String fromUri, String fileName) {
		CacheItem item = item(fromUri, true);
		if (item == null) return;
		String oldName = item.fileName;
		item.fileName = fileName != null ? fileName : "";
		File oldFile = new File(getDirectory(), oldName);
		// Passing null clears the name and deletes the old file; passing the same name again
		// deletes nothing.
		if (oldName.length() > 0 && !oldName.equals(item.fileName) && oldFile.exists()) {
			boolean success = oldFile.delete();
			// When success is false the file may still be on disk; the callback gets its full path
			// either way.
			if (mapCallback != null) mapCallback.onRemoved(fromUri, oldFile.getPath(), success);
		}
	}

	public CacheState getStatus(String fromUri) {
		return getCacheItem(fromUri).state;
	}

	/**
	 * Only a change of status is reported to statusCallback.
	 */
	public void setStatus(String fromUri, CacheState status) {
		CacheItem item = item(fromUri, true);
		// Setting the current status again does nothing, so callers may repeat a status without
		// sending duplicate reports; an untracked URI gets a new entry.
		if (item == null || item.state == status) return;
		item.state = status;
		if (statusCallback != null) statusCallback.onStatusChanged(fromUri, status);
	}

	public void setProgress(String fromUri, int progress) {
		CacheItem item = item(fromUri, true);
		if (item != null) item.progress = progress;
	}

	public void setDownloaded(String fromUri, boolean downloaded) {
		CacheItem item = item(fromUri, true);
		if (item != null) item.pinned = downloaded;
	}

	/**
	 * Other's entries are the newer ones and replace this map's. An entry that other made without
	 * a file (a play state set while this map was loading) keeps this map's file and flag.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem item = entry.getValue();
			CacheItem old = items.get(entry.getKey());
			// If this map holds U with file a.mp3, pinned, and other holds U with only a state,
			// the merged U keeps a.mp3 and its pin but takes other's state and progress. Other's
			// CacheItem objects are taken over, not copied, and patched in place, and entries
			// found only in this map stay.
			if (old != null && item.fileName.length() == 0) {
				item.fileName = old.fileName;
				item.pinned = old.pinned;
			}
			items.put(entry.getKey(), item);
		}
	}

	/**
	 * One directory for all cache files, the app's folder on external storage, which needs no
	 * Context.
	 */
	public String getDirectory() {
		// Each call rebuilds the same path, so every map, EMPTY_MAP included, shares one
		// directory.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev28487.app291146/cache/audio").getPath();
	}

	void writeTo(DataOutputStream out) throws IOException {
		// A copy, so the count written matches the entries that follow.
		Map<String, CacheItem> copy = new HashMap<>(items);
		// Layout: an entry count, then for each entry the URI, file name, state name, pinned flag
		// and progress; readFrom must read the fields in exactly this order.
		out.writeInt(copy.size());
		for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.pinned);
			out.writeInt(item.progress);
		}
	}

	/**
	 * The callbacks stay null; the service binds its own when it adopts the map.
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		// A count of zero or below reads as an empty map.
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = new CacheItem();
			String fromUri = in.readUTF();
			item.fileName = in.readUTF();
			// valueOf throws IllegalArgumentException on an unknown name, which AudioCacheLoader
			// turns into ERROR; a cut-short file throws EOFException instead.
			item.state = CacheState.valueOf(in.readUTF());
			item.pinned = in.readBoolean();
			item.progress = in.readInt();
			map.items.put(fromUri, item);
		}
		return map;
	}
}
