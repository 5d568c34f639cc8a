/*
 * Binds a two-track Playlist to a PlaylistAdapter inside a RecyclerView on a plain Activity, then
 * reads the laid-out rows back. The playing marker must follow both the current index and the
 * player state. Taps go to the first callback and long presses to the context-menu callback, each
 * with the row's position.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	@Test
	public void rowsShowTheItemsAndTheTrackPlayingAndPassOnTapsAndLongPresses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist(Arrays.asList(
				new AudioItem("One", "First", "one.mp3", AudioItem.TrackType.ASSET),
				new AudioItem("Two", "Second", "http://localhost:8000/stream", AudioItem.TrackType.STREAM)));
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Playing;
		// One-element arrays let the lambdas record a position, since captured locals must be
		// effectively final.
		int[] tapped = {-1};
		int[] pressed = {-1};
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new PlaylistAdapter(activity, position -> tapped[0] = position, (menu, position) -> {
			pressed[0] = position;
			// The menu callback records the position and adds one item whose id is that position.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}, playlist, R.layout.audio_list_row_radio40636));
		activity.setContentView(list);
		// Idling the main looper lets the pending layout pass run, so both rows exist as children
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		assertEquals("One", ((TextView) first.findViewById(R.id.item_title)).getText().toString());
		assertEquals("Second", ((TextView) second.findViewById(R.id.item_description)).getText().toString());
		// Only row 1 shows the marker, being both the current index and Playing.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.item_playing).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.item_playing).getVisibility());

		// The current index is unchanged, yet Paused alone hides the marker after a rebind, so the
		// adapter reads playerState on each bind.
		playlist.playerState = AudioService.PlayerState.Paused;
		list.getAdapter().notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.item_playing).getVisibility());

		// The row is fetched again, because notifyDataSetChanged may rebind into other views.
		assertTrue(list.getChildAt(1).performClick());
		assertEquals(1, tapped[0]);
		assertTrue(list.getChildAt(1).performLongClick());
		assertEquals(1, pressed[0]);
	}
}
