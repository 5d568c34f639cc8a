/*
 * Runs the shared checks on Radio73046 and adds one: after each click of play, pause, play, pause
 * and stop, the elapsed time is read over four blink intervals.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;

/**
 * Radio73046's jobs, and what it does otherwise: its elapsed time blinks while paused.
 */
public class Radio73046Test extends RadioScreenJobs<Radio73046> {
	public Radio73046Test() {
		super(Radio73046.class);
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
				// Each idleFor moves one INTERVAL_MS, so while paused the four readings are two
				// hidden and two visible; in any other state all four are visible.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
				hidden += time.getVisibility() == View.VISIBLE ? 0 : 1;
			}
			// The state name is the assertion message, so a failure shows which state broke.
			assertEquals(player.getState().name(), player.isPaused() ? 2 : 0, hidden);
		}
	}
}
