package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class Radio44312Test extends RadioScreenJobs<Radio44312> {
	public Radio44312Test() {
		super(Radio44312.class);
	}

	/** This screen puts the unique listeners in brackets. */
	@Override
	String listeners() {
		return "5 (4)";
	}

	/**
	 * Its track-info runnables: an asset that cannot be opened shows its title and description
	 * (Radio44312$17); a lookup with no item says so (Radio44312$18).
	 */
	@Test
	public void trackInfoWithoutTags() throws Exception {
		Radio44312 screen = open();
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		adapter(screen).getItem(asset).uri = "missing.mp3";
		contextItem(screen, asset, R.string.audio_context_menu_track_info);
		Dialog info = trackInfo();
		assertEquals(array("titles")[asset], text(info, R.id.title_text));
		assertEquals(array("descriptions")[asset], text(info, R.id.description_text));
		assertFalse(shown(info, R.id.artist_text));

		screen.showDialog(3);
		ShadowLooper.idleMainLooper();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
