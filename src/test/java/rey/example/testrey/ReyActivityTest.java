/*
 * Exercises ReyActivity: its marquee and folder field on open, and its Show image, Download and
 * Signage buttons and settings menu. Buttons are found by their visible text and clicked. Download
 * runs on background threads, so the helper joins the threads it created before checking, and the
 * download test runs stubs/AnnouncementServer.java as a separate Java process on a free port,
 * named by the server setting.
 */
package rey.example.testrey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReyActivityTest {

	private ReyActivity open() {
		return Robolectric.buildActivity(ReyActivity.class).setup().get();
	}

	private void press(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Every Button found for the text is clicked, not only the first.
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button) view.performClick();
		}
	}

	private ImageView image(Activity screen) {
		return screen.findViewById(R.id.imageView1);
	}

	/* Presses Download: the screen shows nothing new until the threads that it started are done. */
	private void download(Activity screen) throws Exception {
		// Threads alive before the press are recorded, so every new thread is taken as started by
		// Download and joined, each for up to 5 seconds.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Drawable shown = image(screen).getDrawable();
		press(screen, "Download");
		assertSame(shown, image(screen).getDrawable());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) thread.join(5000);
		}
		// Idling afterwards runs what the finished threads posted to the main looper, which is
		// where the image gets set.
		App.idle(0);
	}

	@Test
	public void opensWithTheMarqueeAndTheFolder() {
		ReyActivity screen = open();
		// A marquee TextView scrolls only while selected, so the screen must select it on open.
		assertTrue(screen.findViewById(R.id.myWidget).isSelected());
		assertEquals(App.gmhd().toString(), ((EditText) screen.findViewById(R.id.editText1)).getText().toString());
		assertTrue(App.gmhd().isDirectory());
	}

	@Test
	public void showImageShowsCompuJpgOnlyWhenItIsThere() throws Exception {
		ReyActivity screen = open();
		press(screen, "Show image");
		// Without compu.jpg in the folder the button leaves the ImageView empty.
		assertNull(image(screen).getDrawable());
		App.jpeg(new File(App.gmhd(), "compu.jpg"));
		press(screen, "Show image");
		assertNotNull(image(screen).getDrawable());
	}

	@Test
	public void downloadFetchesFromTheServerThatTheSettingNames() throws Exception {
		File served = Files.createTempDirectory("served").toFile();
		int port;
		// Binding port 0 borrows a free port number, released before the server process binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs the single-file source with the java of the JDK running this test.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AnnouncementServer.java",
				Integer.toString(port), served.getPath()).inheritIO().start();
		try {
			App.tcp(port, new byte[0]);
			App.settings().edit().putString("server", "127.0.0.1:" + port).commit();
			ReyActivity screen = open();
			File saved = new File(App.gmhd(), "test.jpg");
			download(screen);
			// With an empty served folder the server answers 404 and no test.jpg is written.
			assertFalse(saved.exists());

			// The screen asks for t2_1.jpg: once it is served, its bytes land unchanged in
			// test.jpg and the image view gets a bitmap.
			File image = App.jpeg(new File(served, "t2_1.jpg"));
			download(screen);
			assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved.toPath()));
			assertNotNull(((BitmapDrawable) image(screen).getDrawable()).getBitmap());
		} finally {
			// destroy ends the server process even when an assertion fails.
			server.destroy();
		}
	}

	@Test
	public void signageOpensTheAppAndSettingsOpensTheOptions() {
		ReyActivity screen = open();
		press(screen, "Signage");
		assertEquals(ParseActivity.class.getName(), App.nextStarted().getComponent().getClassName());
		// clickMenuItem delivers the selection as if the settings item were tapped.
		shadowOf(screen).clickMenuItem(R.id.menu_settings);
		assertEquals(ScreenOpcions.class.getName(), App.nextStarted().getComponent().getClassName());
	}
}
