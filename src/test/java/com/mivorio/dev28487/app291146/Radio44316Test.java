/*
 * Runs the shared RadioScreenJobs checks on Radio44316 and adds one case: a screen opened while
 * its manager's stored status says EXPANDING.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class Radio44316Test extends RadioScreenJobs<Radio44316> {
	public Radio44316Test() {
		super(Radio44316.class);
	}

	/** A start while the manager expands loads nothing, turns the spinner, and saves nothing on stop. */
	@Test
	public void aStartWhileTheManagerExpandsWaitsForIt() {
		// commit writes synchronously, so the status is in place before the screen opens.
		app.getSharedPreferences("com.mivorio.dev28487.app291146." + name + ".PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		Radio44316_PlaylistManager.setCurrentPlaylist(null);
		Radio44316 screen = open();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertNull(adapter(screen));
		controller.pause().stop().destroy();
		controller = null;
		// After a full stop no service start is pending, so nothing was sent to save.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
