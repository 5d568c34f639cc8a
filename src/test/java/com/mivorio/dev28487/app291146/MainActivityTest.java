/*
 * Checks the launcher under Robolectric: the package's launch intent must name the first class in
 * activity_000_classes, and the list MainActivity shows must pair screen_titles with
 * screen_classes by position. Each row click must start the class at the same index, and that
 * intent must resolve against the manifest.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void theLauncherListsTheScreensByTitleAndOpensTheChosenOne() {
		Application app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The screens' Up goes to the first parent class: that must be the launcher.
		assertEquals(res.getStringArray(R.array.activity_000_classes)[0], launch.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The list is read as the first child of the content frame, so the launcher must set the
		// ListView itself as its content view; any wrapping layout breaks this cast.
		ListView list = (ListView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		String[] classes = res.getStringArray(R.array.screen_classes);
		String[] titles = res.getStringArray(R.array.screen_titles);
		assertEquals(classes.length, titles.length);
		assertEquals(titles.length, list.getCount());

		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list.getItemAtPosition(i));
			list.performItemClick(null, i, i);
			// Started intents are handed out one at a time, so each click is read back before the
			// next one.
			Intent opened = shadowOf(main).getNextStartedActivity();
			assertEquals(classes[i], opened.getComponent().getClassName());
			// Each listed screen is declared, so Android can start it.
			assertNotNull(app.getPackageManager().resolveActivity(opened, 0));
		}
	}
}
