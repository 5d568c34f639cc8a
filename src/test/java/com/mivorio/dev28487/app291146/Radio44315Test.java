package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Radio44315's jobs, and the two of its track-info classes that the shared jobs do not reach. */
public class Radio44315Test extends RadioScreenJobs<Radio44315> {
	public Radio44315Test() {
		super(Radio44315.class);
	}

	/** This screen puts the unique listeners in brackets. */
	@Override
	String listeners() {
		return "5 (4)";
	}

	/**
	 * Radio44315$17 and $18: an asset that cannot be opened shows its title and description only,
	 * and a lookup with no item closes the spinner with a toast.
	 */
	@Test
	public void unreadableTrackInfoFallsBackToTheTitleOrAToast() throws Exception {
		Radio44315 screen = open();
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		adapter(screen).getItem(asset).uri = "missing.mp3";
		contextItem(screen, asset, R.string.audio_context_menu_track_info);
		Dialog info = trackInfo();
		assertEquals(array("titles")[asset], text(info, R.id.title_text));
		assertEquals(array("descriptions")[asset], text(info, R.id.description_text));
		assertFalse(shown(info, R.id.artist_text));
		info.cancel();

		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// (Robolectric's removeDialog only forgets a dialog, it does not close it)
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
