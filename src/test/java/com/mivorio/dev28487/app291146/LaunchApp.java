/*
 * Starts the launcher, clicks each row of its ListView, starts the activity each click asks for,
 * runs the services that screen started through ServiceHost, and saves PNG captures. Native
 * graphics mode makes the views really draw into the bitmaps. The fixed qualifiers give every run
 * the same 411 x 891 dp window at xxhdpi, so captures from different runs match in size. The
 * static start and save methods are package-visible.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command, not a test (no Test suffix, so `mvn test` skips it): `mvn -q test -Dtest=LaunchApp`.
 * Starts the manifest's launcher in Robolectric, opens each screen that it lists, and writes what each
 * shows to target/screens/NN-Name.png, and its MP3 asset's track info to NN-Name-track-info.png. A
 * screen added to the launcher's list is opened here too. The services that a screen starts run here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost services = new ServiceHost(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity in the manifest", launch);
		Activity launcher = start(launch);
		save(launcher, "00-" + launcher.getClass().getSimpleName());

		// Expects the ListView to be the first child of the launcher's content view, and any other
		// layout fails the cast.
		ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < screens.getCount(); i++) {
			// Fires the list's item-click listener. Robolectric records the activity start, and
			// the launcher's shadow hands it back.
			screens.performItemClick(null, i, i);
			Activity screen = start(shadowOf(launcher).getNextStartedActivity());
			// Runs the started services before the capture.
			services.run();
			// For example, i = 2 gives "03-" followed by the class name, after "00-" for the
			// launcher.
			String name = String.format("%02d-%s", i + 1, screen.getClass().getSimpleName());
			save(screen, name);
			// the track info of the screen's MP3 asset; the list is there only while the stream stub runs
			PlaylistAdapter list = RadioScreenJobs.adapter((MivorioActivity) screen);
			// No list or no rows means no asset row to open, so only the screen itself is saved.
			if (list == null || list.getItemCount() == 0) {
				System.out.println(name + ": empty list; is stubs/ShoutcastStub.java running on port 8000?");
				continue;
			}
			// Picks the row of the ASSET track and opens its track-info item from the context
			// menu.
			RadioScreenJobs.contextItem((MivorioActivity) screen, RadioScreenJobs.rowOf((MivorioActivity) screen, AudioItem.TrackType.ASSET),
					R.string.audio_context_menu_track_info);
			Dialog info = RadioScreenJobs.trackInfo();
			save(info.getWindow(), name + "-track-info");
			// closed, so that the next screen's track info is the only one showing
			info.dismiss();
		}
	}

	/** Starts the activity that the intent names, as far as resumed, and lets the main looper run. */
	static Activity start(Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible, and the idle then
		// runs what those steps posted.
		Activity activity = build(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * A generic helper so the Class<? extends Activity> built from the intent gets a typed
	 * controller.
	 */
	private static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent);
	}

	/** Draws the activity's window into target/screens/name.png. */
	static File save(Activity activity, String name) throws IOException {
		return save(activity.getWindow(), name);
	}

	/** Draws a window (an activity's or a dialog's) into target/screens/name.png. */
	static File save(Window window, String name) throws IOException {
		View decor = window.getDecorView();
		// Uses the decor's laid-out size, and createBitmap throws when the width or height is 0.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The basedir property when it is set, as a Maven build sets it, and otherwise the working
		// directory.
		File dir = new File(System.getProperty("basedir", "."), "target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(name + " -> " + file);
		return file;
	}
}
