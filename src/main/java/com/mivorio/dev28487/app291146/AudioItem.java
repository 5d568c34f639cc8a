/*
 * Holds one track's display text, location and kind, with tags filled in later, and works out from
 * its type and uri whether it can be played from assets, shared or downloaded. For the player, two
 * items are the same track when type, uri and title match, regardless of tags or object identity.
 * The parcel form is seven strings that CREATOR reads back in the order they were written.
 */
package com.mivorio.dev28487.app291146;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. It is Parcelable because the screens keep the item whose info is being
 * fetched in their saved state and hand an item to SetRingtoneService in an Intent.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of an entry, named in the RadioNNNNN_track_types arrays ("stream", "file", "asset",
	 * "playlist", any case). A PLAYLIST entry is the URL of a playlist file (M3U or PLS) that the
	 * manager fetches and expands into the streams it names.
	 */
	public enum TrackType {
		STREAM, FILE, ASSET, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String name) {
			// " Stream " becomes STREAM, and Locale.US keeps the upper-casing the same on every
			// device locale; an unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/** The one empty item; the screens compare it by reference. */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String description;
	/** An http(s) URL, or for an ASSET the file name inside the playlist's folder. */
	public String uri;
	/**
	 * Tags start empty rather than null and are set after construction.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType type;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		// Description and tags are ignored, so an item whose tags were filled in later still
		// matches the item it came from.
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** The uri is a web address, so sharing it means something to the receiver. */
	public boolean isRemote() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A remote file can be downloaded into the cache; a live stream never ends, so it cannot. */
	public boolean isDownloadable() {
		return type == TrackType.FILE && isRemote();
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type is written by name, so an item must have a type before it is parcelled.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Type is passed as null and set below, because the parcel holds the three tags
			// between the uri and the type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
