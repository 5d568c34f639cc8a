/*
 * Checks that Glide's ManifestParser, which reads GlideModule entries from the app manifest's
 * meta-data, finds exactly one and that it is GlideConfiguration, and that Glide then initialises.
 * A second module or a wrong class name in the manifest fails the size or type check.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void glideFindsTheModuleThroughTheManifest() {
		Application app = RuntimeEnvironment.getApplication();
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		assertNotNull(Glide.get(app));
	}
}
