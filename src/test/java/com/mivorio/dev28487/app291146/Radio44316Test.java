package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Radio44316Test extends RadioScreenJobs<Radio44316> {
	public Radio44316Test() {
		super(Radio44316.class);
	}

	/** This screen puts the unique listeners in brackets. */
	@Override
	String listeners() {
		return "5 (4)";
	}

	/** An asset that cannot be opened shows the track's own title and description; with no track, a toast closes the wait. */
	@Test
	public void trackInfoFallsBackToTheTrackThenToAToast() throws Exception {
		Radio44316 screen = open();
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		adapter(screen).getItem(asset).uri = "lost.mp3";
		contextItem(screen, asset, R.string.audio_context_menu_track_info);
		Dialog info = trackInfo();
		assertEquals(array("titles")[asset], text(info, R.id.title_text));
		assertEquals(array("descriptions")[asset], text(info, R.id.description_text));
		assertFalse(shown(info, R.id.artist_text));

		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// removed (Robolectric's removeDialog forgets a dialog without dismissing it)
		assertNull(shadowOf(screen).getDialogById(3));
	}

	/** A start while the manager expands loads nothing, turns the spinner, and saves nothing on stop. */
	@Test
	public void aStartWhileTheManagerExpandsWaitsForIt() {
		app.getSharedPreferences("com.mivorio.dev28487.app291146." + name + ".PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		Radio44316 screen = open();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertNull(adapter(screen));
		controller.pause().stop().destroy();
		controller = null;
		assertNull(shadowOf(app).getNextStartedService());
	}
}
