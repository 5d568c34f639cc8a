package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;

/**
 * Radio73046's jobs, and what it does otherwise: its named track-info classes also show an asset
 * that cannot be opened and say so when there is no item, and its elapsed time blinks while paused.
 */
public class Radio73046Test extends RadioScreenJobs<Radio73046> {
	public Radio73046Test() {
		super(Radio73046.class);
	}

	/** This screen puts the unique listeners in brackets. */
	@Override
	String listeners() {
		return "5 (4)";
	}

	@Test
	public void trackInfoOfAnUnreadableAssetShowsItsTitleAndWithoutAnItemSaysSo() throws Exception {
		Radio73046 screen = open();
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
		assertEquals(screen.getString(R.string.unable_to_get_track_info), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void elapsedTimeBlinksOnlyWhilePaused() {
		View window = open().getWindow().getDecorView();
		View time = window.findViewById(R.id.time_current);
		for (int button : new int[] {R.id.play, R.id.pause, R.id.play, R.id.pause, R.id.stop}) {
			window.findViewById(button).performClick();
			pump();
			int hidden = 0;
			for (int tick = 0; tick < 4; tick++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
				hidden += time.getVisibility() == View.VISIBLE ? 0 : 1;
			}
			assertEquals(player.getState().name(), player.isPaused() ? 2 : 0, hidden);
		}
	}
}
