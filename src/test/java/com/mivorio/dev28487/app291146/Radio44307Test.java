package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio44307's jobs, and what its named track-info classes do beyond them: an asset that cannot be
 * opened shows its title and description, and a lookup without an item says it failed.
 */
public class Radio44307Test extends RadioScreenJobs<Radio44307> {
	public Radio44307Test() {
		super(Radio44307.class);
	}

	/** This screen puts the unique listeners in brackets. */
	@Override
	String listeners() {
		return "5 (4)";
	}

	@Test
	public void trackInfoOfAnUnreadableAssetShowsItsTitleAndWithoutAnItemSaysSo() throws Exception {
		Radio44307 screen = open();
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		adapter(screen).getItem(asset).uri = "missing.mp3";
		contextItem(screen, asset, R.string.audio_context_menu_track_info);
		Dialog info = trackInfo();
		assertEquals(array("titles")[asset], text(info, R.id.title_text));
		assertEquals(array("descriptions")[asset], text(info, R.id.description_text));
		assertFalse(shown(info, R.id.artist_text));
		// (Robolectric's removeDialog only forgets a dialog, it does not close it)
		assertNull(shadowOf(screen).getDialogById(3));

		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
