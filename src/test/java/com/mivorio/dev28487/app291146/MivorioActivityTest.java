/*
 * Exercises MivorioActivity through Screen, a minimal subclass that Robolectric builds without a
 * manifest entry. One test checks that the toolbar title, the colors passed to
 * onToolbarSwatchReady and the Up button work together: Up must start MainActivity and finish the
 * screen. The other counts onDelayedAdLoad calls, advancing the main looper by AD_LOAD_DELAY_MS. A
 * load runs once after the first start and not again after a restart.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewStub;
import android.widget.LinearLayout;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
	/** A screen written the way the radio screens use the base; it is in no manifest. */
	public static class Screen extends MivorioActivity {
		/**
		 * One checker is shared by every Screen instance; isParentReachable asks it with the
		 * "material" key.
		 */
		private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
		int adLoads;
		int swatchText;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.no_track);
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			// The radio controls replace the stub in onCreate, after super.onCreate, so a later
			// swatch callback finds a LinearLayout and not the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			// With -1 (ViewStub.NO_ID) the inflated view keeps the id it has in radio_controls, so
			// the lookup of music_controls finds it only if that layout's root carries this id.
			stub.setInflatedId(-1);
			stub.inflate();
		}

		@Override
		protected void setContentView() { setContentView(R.layout.audio_main); }

		@Override
		protected void onToolbarSwatchReady(int bgColor, int textColor) {
			// The screens' cast: it fails if this runs while music_controls is still the stub.
			((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(bgColor);
			swatchText = textColor;
		}

		@Override
		protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

		@Override
		public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

		@Override
		protected boolean isToolbarEnabled() { return true; }

		@Override
		protected boolean isDetailActivity() { return false; }

		@Override
		protected boolean getHandleCustomWindowColor() { return false; }

		@Override
		protected String getActivityTypeForAnalytics() { return "Radio"; }

		@Override
		protected String getActivityTitleForAnalytics() { return "Screen"; }

		@Override
		public void onDelayedAdLoad() {
			super.onDelayedAdLoad();
			// Counted after the base call, so adLoads only grows once the base has done its own
			// delayed work.
			adLoads++;
		}
	}

	@Test
	public void setsUpTheToolbarAndControlsAndGoesUpToTheLauncher() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);

		assertEquals("No track", toolbar.getTitle().toString());
		int primary = screen.getResources().getColor(R.color.primary);
		// The background check also proves the swatch callback ran after the stub was inflated,
		// since its cast to LinearLayout succeeded.
		assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(Color.WHITE, screen.swatchText);

		// Clicking android.R.id.home takes the Up path; the intent must target MainActivity, the
		// first entry that getParentClassNamesArray returns.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void loadsTheAdsOnceAfterTheFirstStart() {
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		Screen screen = controller.get();
		assertEquals(0, screen.adLoads);

		// idleFor advances the paused main looper by exactly the delay, so a load posted with
		// AD_LOAD_DELAY_MS runs now; right after setup none had run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MivorioActivity.AD_LOAD_DELAY_MS));
		assertEquals(1, screen.adLoads);

		// A full cycle runs onRestart and onStart again; the second idle shows that no further
		// load is scheduled for later starts.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MivorioActivity.AD_LOAD_DELAY_MS));
		assertEquals(1, screen.adLoads);
	}
}
