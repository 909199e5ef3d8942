/*
 * Runs the app as a standing process instead of testing it. It loops until the time is up, builds
 * every activity of this package that the app starts, passes started service intents on to the one
 * WatchDog, and advances the main looper in 100 ms slices. Real sleeps between slices let the
 * server threads work.
 */
package rey.example.testrey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/*
 * Not a test: the app's host here. It starts ParseActivity, as the boot receiver and the test
 * screen's button do, opens each screen of the app that the app starts, runs the WatchDog service
 * that it starts and binds, and keeps the main looper running for -Dseconds (60 by default), so
 * that the app's servers answer on this machine.
 * -Dstorage=DIR gives the device's external storage, where the GMHD folder and its playlist are.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		// Set before ParseActivity runs, because its `onCreate` reads the external storage
		// directory.
		if (System.getProperty("storage") != null) ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")));
		Application app = RuntimeEnvironment.getApplication();
		// Registered before ParseActivity is built, so its `bindService` finds the binder.
		WatchDog dog = App.watchDog();	// the service that the app starts and binds
		Robolectric.buildActivity(ParseActivity.class).setup();
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		int starts = 0;
		while (System.currentTimeMillis() < end) {
			Intent next = shadowOf(app).getNextStartedActivity();
			// Intents for other packages, and intents without a component, are taken off the queue
			// and dropped.
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals("rey.example.testrey")) {
				Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null && service.getComponent() != null && service.getComponent().getPackageName().equals("rey.example.testrey")) {
				// Start ids count up from 1, as the system numbers repeated starts.
				dog.onStartCommand(service, 0, ++starts);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The looper's virtual time and real time both move by about 100 ms per pass.
			Thread.sleep(100);
		}
	}
}
