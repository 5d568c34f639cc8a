package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ServiceConnection;
import android.os.Looper;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Radio44311Test extends RadioScreenJobs<Radio44311> {
	public Radio44311Test() {
		super(Radio44311.class);
	}

	/** This screen puts the unique listeners in brackets. */
	@Override
	String listeners() {
		return "5 (4)";
	}

	/**
	 * An asset that cannot be opened shows its title and description alone; a "getting track info"
	 * dialog with no item to look up closes, and says so.
	 */
	@Test
	public void trackInfoErrorPaths() throws Exception {
		Radio44311 screen = open();
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		adapter(screen).getItem(asset).uri = "missing.mp3";
		contextItem(screen, asset, R.string.audio_context_menu_track_info);
		Dialog info = trackInfo();
		assertEquals(array("titles")[asset], text(info, R.id.title_text));
		assertEquals(array("descriptions")[asset], text(info, R.id.description_text));
		assertFalse(shown(info, R.id.artist_text));
		assertNull(shadowOf(screen).getDialogById(3));

		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The context menu's cache entries (which the menu does not offer yet) act on the cache service
	 * once it is bound: reset the position, and delete the cached file.
	 */
	@Test
	public void cacheEntriesResetThePositionAndDeleteTheCachedFile() throws Exception {
		Radio44311 screen = open();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		ReflectionHelpers.<ServiceConnection>getField(screen, "cacheConnection").onServiceConnected(null, cache.onBind(null));
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		String uri = adapter(screen).getItem(asset).uri;
		cache.cacheMap.setFilePath(uri, "tone_0.mp3");
		cache.setDownloaded(uri, true);
		cache.setProgress2(uri, 42);
		File file = new File(cache.getFilePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		screen.onContextItemSelected(entry(18, asset));
		assertEquals(0, cache.getCacheItem(uri).progress);
		screen.onContextItemSelected(entry(19, asset));
		ServiceHost.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.READY);
		assertFalse(file.exists());
	}

	private static RoboMenuItem entry(int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		return item;
	}
}
