/*
 * Runs started service intents synchronously for Robolectric tests. The constructor builds one
 * AudioService and registers its binder for the START intent. run idles the main looper and
 * delivers each recorded start intent, either to that player or to a freshly built IntentService,
 * until none is left. waitFor polls a condition while idling the looper, for results that come
 * from other threads.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the services that the screens start, which Robolectric only records: the one player, bound
 * by the screens' START intent, gets the player's intents; each IntentService (the playlist
 * managers) handles its intent at once. The cache service, bound by the player, stays unbound.
 */
final class ServiceHost {
	final Application app;
	final AudioService player;

	ServiceHost(Application app) {
		this.app = app;
		// Built and created once; every START binding and every start intent for the player
		// reaches this same instance.
		player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev28487.app291146.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
	}

	/** Delivers each service intent started so far, and those that they start in turn. */
	void run() {
		for (Intent started; ; ) {
			// Idled first, so work queued on the main looper can start further services before the
			// next intent is taken.
			shadowOf(Looper.getMainLooper()).idle();
			if ((started = shadowOf(app).getNextStartedService()) == null) {
				return;
			}
			// The class is loaded from the component's name, so only explicit intents can be
			// handled here.
			Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), started.getComponent().getClassName());
			if (type == AudioService.class) {
				player.onStartCommand(started, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// A new IntentService for each intent; onHandleIntent is protected, so it is
				// called by reflection, on this thread rather than on a worker.
				IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), started).create().get();
				ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, started));
			}
		}
	}

	/** Lets the main looper run until the condition holds, for work done on other threads (lookups). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks every 10 ms for at most 10 seconds, then fails with "timed out".
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
