/*
 * Holds an MP3's artist, album and year as non-null strings, parsed with mp3agic from an ID3v2 tag
 * read off a stream. read copies only the header and the tag body into a byte array and hands that
 * array to ID3v2TagFactory. A missing or unreadable tag falls back to three empty strings, while a
 * stream that ends inside the tag throws.
 */
package com.mivorio.dev28487.app291146;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The tags of an MP3 file.
 */
public class MediaMetadata
{
	public final String artist;
	public final String album;
	public final String year;

	MediaMetadata(final String artist, final String album, final String year) {
		// Nulls become empty strings, so callers never need a null check.
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	/**
	 * Reads the ID3v2 tag at the head of an MP3 file; a file without one gives empty strings. Only
	 * the tag's bytes are read, so a file at a URL is not fetched whole.
	 */
	static MediaMetadata read(final InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// The 10-byte header: "ID3", version, flags, then the size of the rest in four 7-bit bytes.
		byte[] header = new byte[10];
		try {
			data.readFully(header);
		} catch (EOFException e) {
			return new MediaMetadata(null, null, null);
		}
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return new MediaMetadata(null, null, null);
		}
		// Each size byte contributes its low seven bits. Bytes 6 to 9 of 00 00 02 01 give 2<<7 | 1
		// = 257 bytes of tag after the header.
		int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | header[9] & 0x7f;
		byte[] tag = new byte[header.length + size];
		System.arraycopy(header, 0, tag, 0, header.length);
		// readFully throws EOFException if the stream ends before size bytes, and this reaches the
		// caller as an IOException.
		data.readFully(tag, header.length, size);
		try {
			AbstractID3v2Tag id3 = ID3v2TagFactory.createTag(tag);
			String year = id3.getYear();
			// ID3v2.4 keeps the year at the head of its recording time ("2024-05-01").
			if (year == null && id3 instanceof ID3v24Tag && ((ID3v24Tag) id3).getRecordingTime() != null) {
				year = ((ID3v24Tag) id3).getRecordingTime().split("-")[0];
			}
			return new MediaMetadata(id3.getArtist(), id3.getAlbum(), year);
		} catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
			return new MediaMetadata(null, null, null);
		}
	}
}
