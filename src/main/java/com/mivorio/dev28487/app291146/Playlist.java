/*
 * Keeps a screen's tracks in a fixed list with a current index, and walks that list in sequential
 * or shuffled order, wrapping only under ALL_TRACKS. PlaylistExpander builds every Playlist: from
 * resource arrays as they stand, by fetching M3U or PLS files on a worker thread, or from a saved
 * file. PlaylistLoader turns a Playlist into a JSON file in the app's private files dir and back.
 * Both helpers share a volatile PENDING, RUNNING, FINISHED, CANCELLED state, which another thread
 * may set to CANCELLED to stop work between steps.
 */
package com.mivorio.dev28487.app291146;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with a current index, shuffle and repeat modes, and the metadata that
 * its manager copies when it expands the list. Built by PlaylistExpander; saved and read back as
 * JSON by PlaylistLoader.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceType { MANUAL }

	/** The list's name, such as "Radio40636/radio_playlist_291146_28487_40636"; it tells screens' lists apart. */
	public String id;
	/** The assets sub-folder that holds the list's ASSET entries; by default the part of id before its first '/'. */
	public String folder;
	/** The screen that shows this list, so that the player's notification can open it. */
	public String ownerClassName;
	public String title;
	public String creator;
	public String annotation;
	public String image;
	public String info;
	public String location;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * PlaylistLoader does not save it and build does not copy it, so every new or reloaded list
	 * starts Stopped.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * build passes in a fresh copy, so later additions to an expander never reach this list.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 for an empty list. setCurrentIndex stores any value without a range check, so
	 * getCurrentItem can return null.
	 */
	private int currentIndex;
	/** The play order in SHUFFLE mode, made on first use. */
	private List<Integer> shuffleOrder;

	Playlist(List<AudioItem> items) {
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * True if any entry of the screen's arrays is a PLAYLIST, which must be fetched and expanded
	 * on the manager's worker thread before it plays.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Stops at the shorter of the two arrays, so a type with no matching file entry is not
		// counted.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The screens call this before they compare their list with the player's. A list is a plain
	 * in-memory object that needs no preparing, so there is nothing to do.
	 */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Out-of-range indexes, including -1, give null rather than throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// False whenever the list is empty, even though currentIndex is then -1.
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// AudioItem.isSameAs decides a match; the first matching position wins, and -1 means
			// none.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// An exact, case-sensitive match on uri; items without a uri are skipped, and a null
			// argument never matches.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list as another screen's or the player's: the same id, whatever its items. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves to the next track in play order. At the end it wraps only with ALL_TRACKS; ONE_TRACK
	 * holds a track only while it plays on, which is the player's business, so a manual move
	 * steps on. Returns false when there is no next track.
	 */
	public boolean advance(AdvanceType advanceType) {
		// advanceType is not read; every call steps one place forward.
		return step(1);
	}

	/** Moves to the previous track in play order; at the start it wraps only with ALL_TRACKS. */
	public boolean previous() {
		return step(-1);
	}

	/**
	 * A worked case: with three items in SEQUENTIAL order and currentIndex 2, step(1) gives
	 * position 3, which is out of range. Under ALL_TRACKS, (3 + 3) % 3 = 0 wraps to the first
	 * track; otherwise false leaves the index at 2. Likewise step(-1) from position 0 gives (-1 +
	 * 3) % 3 = 2.
	 */
	private boolean step(int delta) {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		// currentIndex is an item index, and when shuffled its position in the play order differs
		// from it.
		int position = order.indexOf(currentIndex);
		if (position == -1) {
			// no current track yet: start at the beginning of the order
			currentIndex = order.get(0);
			return true;
		}
		position += delta;
		if (position < 0 || position >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = (position + n) % n;
		}
		currentIndex = order.get(position);
		return true;
	}

	private List<Integer> playOrder() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return order;
		}
		// The shuffled order is kept across calls, so stepping walks one fixed permutation. A new
		// one is drawn on first use or when its size no longer matches the items. Switching to
		// SEQUENTIAL returns early and keeps the old permutation for the next SHUFFLE.
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			Collections.shuffle(order);
			shuffleOrder = order;
		}
		return shuffleOrder;
	}

	/**
	 * Reads a saved playlist file from the app's files dir, or writes one. It runs on a manager's
	 * worker thread, while the manager's main thread may set state to CANCELLED to stop a read.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED }

		/**
		 * Volatile because another thread sets CANCELLED while load or save runs on the worker.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was written (System.currentTimeMillis()), known after load. */
		public long timestamp;

		/**
		 * Null for the no-argument loader, which only loads; save needs the playlist from the
		 * other constructor.
		 */
		private final Playlist playlist;
		/**
		 * The parsed file, which load keeps for toPlaylist to turn into a Playlist.
		 */
		private JSONObject data;
		private boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** The file was read but holds no playlist that can be understood. */
		public boolean hasFailed() {
			return failed;
		}

		/** Reads the file; a missing file throws FileNotFoundException. */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before it starts does nothing and leaves data null, so toPlaylist
			// returns null.
			if (!start()) {
				return;
			}
			StringBuilder text = new StringBuilder();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					// Cancellation is checked between 8192-byte reads; returning here leaves data
					// null and the state CANCELLED.
					if (isCancelled()) {
						return;
					}
					text.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
				}
			}
			try {
				data = new JSONObject(text.toString());
				// A file without a numeric timestamp counts as failed too, even if the rest would
				// parse.
				timestamp = data.getLong("timestamp");
			} catch (JSONException e) {
				failed = true;
			}
			// finish moves RUNNING to FINISHED but leaves CANCELLED alone, so a cancel that
			// arrives during parsing is not overwritten.
			finish();
		}

		/** The playlist that load read, or null if it read none. */
		public Playlist toPlaylist(Context context) {
			if (data == null || failed || isCancelled()) {
				return null;
			}
			try {
				// Rebuilds through PlaylistExpander, so build derives folder from id when the file
				// stored none.
				PlaylistExpander expander = new PlaylistExpander(string(data, "id"), string(data, "title"));
				expander.folder = string(data, "folder");
				expander.ownerClassName = string(data, "ownerClassName");
				expander.creator = string(data, "creator");
				expander.annotation = string(data, "annotation");
				expander.image = string(data, "image");
				expander.info = string(data, "info");
				expander.location = string(data, "location");
				// An unknown mode or track type name makes valueOf throw IllegalArgumentException,
				// which the catch below turns into failure.
				expander.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
				expander.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
				JSONArray array = data.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(string(o, "title"), string(o, "description"), string(o, "uri"),
							AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = string(o, "artist");
					item.album = string(o, "album");
					item.year = string(o, "year");
					expander.items.add(item);
				}
				Playlist result = expander.build();
				// A saved index outside the rebuilt list is ignored, which leaves build's default
				// of 0, or -1 when the list is empty.
				int index = data.getInt("currentIndex");
				if (result.isValidIndex(index)) {
					result.currentIndex = index;
				}
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				failed = true;
				return null;
			}
		}

		/** Writes the playlist handed to the constructor, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			String text;
			try {
				JSONObject o = new JSONObject();
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("folder", playlist.folder);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("creator", playlist.creator);
				o.put("annotation", playlist.annotation);
				o.put("image", playlist.image);
				o.put("info", playlist.info);
				o.put("location", playlist.location);
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				// Only the list's own fields are written. playerState and the shuffle permutation
				// are not, so a reloaded shuffled list draws a new order.
				o.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("type", item.type.name()));
				}
				o.put("items", array);
				text = o.toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of that name. An exception from the write
			// skips finish, which leaves the state RUNNING.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			finish();
		}

		/**
		 * Moves PENDING or FINISHED to RUNNING, so one loader can run another load or save, but
		 * never out of CANCELLED.
		 */
		private boolean start() {
			if (isCancelled()) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private void finish() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			}
		}

		private static String string(JSONObject o, String name) {
			// A JSON null and a missing key both give null; any other value comes back in its
			// string form.
			return o.isNull(name) ? null : o.optString(name);
		}
	}

	/**
	 * Builds a Playlist. A screen builds its list, or a skeleton for its manager, from its four
	 * parallel resource arrays (files, titles, descriptions, types). The manager expands a
	 * skeleton on its worker thread: each PLAYLIST entry is fetched and replaced by the streams
	 * that its playlist file (M3U or PLS) names. A cancelled or failed expansion builds nothing.
	 */
	public static class PlaylistExpander {
		public String id;
		public String folder;
		public String ownerClassName;
		public String title;
		public String creator;
		public String annotation;
		public String image;
		public String info;
		public String location;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile for the same reason as PlaylistLoader.state: cancel is called from another
		 * thread while expand runs.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * Set when a fetch throws; build then returns null even though items may hold entries
		 * added earlier.
		 */
		private boolean failed;

		/** A screen's builder; the screen then sets id and reads its arrays with withResources. */
		public PlaylistExpander(Context context) {
		}

		/** A manager's builder for the skeleton with this id and title. */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the entries of the four arrays as they are, without fetching anything. */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			// The loop runs over files, so titles, descriptions and types must be at least as
			// long.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		/** Adds the entries, fetching each PLAYLIST entry and adding the streams it names. Blocks. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				// Cancellation is checked before each entry and, inside fetchStreams, before each
				// line. Entries already added stay in items, but build returns null.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
					if (type != AudioItem.TrackType.PLAYLIST) {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
						continue;
					}
					for (String stream : fetchStreams(files[i])) {
						// Each stream takes its PLAYLIST entry's title and description, so one
						// entry naming two streams becomes two STREAM items with one title.
						items.add(new AudioItem(titles[i], descriptions[i], stream, AudioItem.TrackType.STREAM));
					}
				}
			} catch (IOException e) {
				// One failed fetch ends the loop, so later entries are not added.
				failed = true;
			}
			// Only RUNNING becomes FINISHED; a cancel that arrived during the loop stays
			// CANCELLED.
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		/** The stream URLs of a playlist file: an M3U's address lines or a PLS's FileN entries. */
		private List<String> fetchStreams(String url) throws IOException {
			List<String> streams = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each time out after 15 seconds, which surfaces as an
			// IOException that fails the expansion.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status other than 200 throws, which fails the whole expansion.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
					line = line.trim();
					if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
						line = line.substring(line.indexOf('=') + 1).trim();
					}
					// Only absolute http and https addresses count; relative paths and other
					// schemes are skipped.
					if (line.startsWith("http://") || line.startsWith("https://")) {
						streams.add(line);
					}
				}
			} finally {
				connection.disconnect();
			}
			return streams;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** The playlist, or null if the expansion was cancelled or failed. */
		public Playlist build() {
			if (failed || isCancelled()) {
				return null;
			}
			// A copy of items, so the built playlist stays fixed if the expander adds more later.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			// An explicit folder wins. Otherwise the id
			// "Radio40636/radio_playlist_291146_28487_40636" gives "Radio40636", and an id with no
			// '/', or no id at all, leaves folder null.
			playlist.folder = folder != null || id == null || id.indexOf('/') < 0 ? folder : id.substring(0, id.indexOf('/'));
			playlist.ownerClassName = ownerClassName;
			playlist.title = title;
			playlist.creator = creator;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.info = info;
			playlist.location = location;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}
}
