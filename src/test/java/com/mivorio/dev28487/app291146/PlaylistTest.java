/*
 * Tests Playlist and AudioItem without any service, using threeTracks to build a live stream, a
 * remote file and an asset through PlaylistExpander. Covers moving through the list under each
 * repeat and shuffle mode, finding tracks by item and URI, and telling track kinds apart. Also
 * carries an AudioItem through a Parcel, and saves a playlist with PlaylistLoader and reads it
 * back, including missing, malformed and cancelled loads.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The four arrays are parallel: index i of each describes track i, and "stream", "file" and
	 * "asset" choose the track type.
	 */
	private static Playlist threeTracks(String id) {
		return new Playlist.PlaylistExpander(id, "t").expand(
				new String[] {"http://localhost/live", "http://localhost/a.mp3", "b.mp3"},
				new String[] {"Live", "File", "Asset"}, new String[] {"d1", "d2", "d3"},
				new String[] {"stream", "file", "asset"}).build();
	}

	@Test
	public void nextAndPreviousStopOrWrapAtTheEndsByRepeatMode() {
		Playlist p = threeTracks("Radio1/list");
		assertEquals(0, p.getCurrentIndex());
		// OFF and ONE_TRACK act alike for manual moves: previous at 0 returns false and stays put,
		// and advancing succeeds twice and then fails, leaving index 2.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
			p.repeatMode = mode;
			p.setCurrentIndex(0);
			assertFalse(p.previous());
			assertEquals(0, p.getCurrentIndex());
			assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
			assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
			assertFalse(p.advance(Playlist.AdvanceType.MANUAL));
			assertEquals(2, p.getCurrentIndex());
		}
		// The loop left the index at 2, so under ALL_TRACKS advancing wraps to 0 and previous
		// wraps back to 2.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		// shuffled, one round visits every track once and previous walks back the same way
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.OFF;
		// -1 puts the playlist before the first track, so three advances are needed to play each
		// of the three.
		p.setCurrentIndex(-1);
		Set<Integer> seen = new HashSet<>();
		int[] visited = new int[3];
		for (int i = 0; i < 3; i++) {
			assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
			visited[i] = p.getCurrentIndex();
			seen.add(visited[i]);
		}
		assertEquals(3, seen.size());
		// Every track has played in this round, so OFF refuses a fourth advance.
		assertFalse(p.advance(Playlist.AdvanceType.MANUAL));
		// previous follows the shuffle history, going from visited[2] back to visited[1] rather
		// than to the neighbouring index.
		assertTrue(p.previous());
		assertEquals(visited[1], p.getCurrentIndex());
	}

	@Test
	public void lookupsFindTracksByItemAndUriAndListsById() {
		Playlist p = threeTracks("Radio1/list");
		AudioItem copy = new AudioItem("File", "other description", "http://localhost/a.mp3", AudioItem.TrackType.FILE);
		// The description differs, yet indexOf still finds index 1.
		assertEquals(1, p.indexOf(copy));
		assertEquals(2, p.indexOfUri("b.mp3"));
		// c.mp3 is not in the list, so the result is -1.
		assertEquals(-1, p.indexOfUri("c.mp3"));
		assertEquals("http://localhost/a.mp3", p.getUri(1));
		assertNull(p.getItem(3));
		p.setCurrentIndex(1);
		assertTrue(p.isCurrentIndex(1) && !p.isCurrentIndex(0));
		// areSame treats two nulls as equal, but never null against an item.
		assertTrue(AudioItem.areSame(p.getCurrentItem(), copy) && AudioItem.areSame(null, null));
		assertFalse(AudioItem.areSame(null, copy));
		assertTrue(p.isSameAs(threeTracks("Radio1/list")));
		// Identical tracks under another id are not the same playlist, and null never is.
		assertFalse(p.isSameAs(threeTracks("Radio2/list")) || p.isSameAs(null));
		assertEquals("Radio1", p.folder);
	}

	@Test
	public void audioItemTellsKindsApartAndSurvivesABundle() {
		Playlist p = threeTracks("x");
		AudioItem live = p.getItem(0), file = p.getItem(1), asset = p.getItem(2);
		// A live stream counts as remote but not downloadable, a remote file as both, and an asset
		// as neither.
		assertTrue(live.type.isLiveStream() && live.isRemote() && !live.isDownloadable() && !live.isAsset());
		assertTrue(file.isRemote() && file.isDownloadable() && !file.type.isLiveStream());
		assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());

		file.artist = "Artist";
		file.year = "1999";
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", file);
		Parcel parcel = Parcel.obtain();
		// Writing the Bundle out and rewinding with setDataPosition(0) forces the item to be
		// rebuilt from bytes instead of handed back.
		bundle.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// AudioItem's class loader lets the Bundle find the class when it unparcels.
		Bundle back = parcel.readBundle(AudioItem.class.getClassLoader());
		AudioItem item = back.getParcelable("item");
		assertTrue(item != file && item.isSameAs(file));
		assertEquals("d2", item.description);
		assertEquals("Artist", item.artist);
		assertEquals("1999", item.year);
	}

	@Test
	public void savedFileReadsBackWithItsTimestamp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist p = threeTracks("Radio1/list");
		p.ownerClassName = "Owner";
		p.setCurrentIndex(2);
		// Taken before the save, so the stored timestamp can be bounded on both sides.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(p).save(context, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.json");
		assertFalse(loader.isCancelled() || loader.hasFailed());
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		// toPlaylist restores the current index, owner and folder along with the tracks.
		Playlist back = loader.toPlaylist(context);
		assertTrue(back.isSameAs(p));
		assertEquals(3, back.size());
		assertEquals(2, back.getCurrentIndex());
		assertEquals("Owner", back.ownerClassName);
		assertEquals("Radio1", back.folder);
		assertTrue(back.getItem(0).isSameAs(p.getItem(0)) && back.getItem(0).type.isLiveStream());

		try {
			// A missing file surfaces as FileNotFoundException from load, not as a failed state.
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not json".getBytes());
		}
		loader = new Playlist.PlaylistLoader();
		// Unparseable content does not throw; the loader is marked failed, and toPlaylist then
		// gives null.
		loader.load(context, "bad.json");
		assertTrue(loader.hasFailed());
		assertNull(loader.toPlaylist(context));

		loader = new Playlist.PlaylistLoader();
		// Set to CANCELLED before load, the loader gives null even for the valid p.json.
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		loader.load(context, "p.json");
		assertNull(loader.toPlaylist(context));
	}
}
