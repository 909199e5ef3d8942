/*
 * Drives ParseActivity and Display through Robolectric with a boot broadcast, a playlist loaded
 * into ParseActivity's static lists, and command broadcasts that end or restart the screens. Each
 * check reads those static fields or the next activity that App.nextStarted reports, so it must
 * follow the broadcast or setup that causes it.
 */
package rey.example.testrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseActivityTest {

	private void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling right after the broadcast lets the receiver run on the main looper before the
		// caller checks what it started.
		App.idle(0);
	}

	/**
	 * Expects that an activity was started: when none was, getComponent is called on null and the
	 * test ends in a NullPointerException rather than a failed assertion.
	 */
	private String nextStarted() {
		return App.nextStarted().getComponent().getClassName();
	}

	@Test
	public void bootOpensTheAppOnlyWithAutostart() {
		// The setting is committed before each boot broadcast, and the two outcomes show the
		// receiver reads it when the broadcast arrives.
		App.settings().edit().putBoolean("autostart", false).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(App.nextStarted());
		App.settings().edit().putBoolean("autostart", true).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ParseActivity.class.getName(), nextStarted());
	}

	@Test
	public void startLoadsThePlaylistAndOpensDisplay() throws Exception {
		App.playlist("""
				{"screenlist": [{"id": 7, "existimg": true, "file_img": "DIR/a.jpg", "gif_file": false}],
				 "secunciaslist": [{"plantilla": 2, "pantalla": 2, "id_ann": 7, "pantalla4": 2, "id_ann4": 7}],
				 "energylist": [{"id": 3, "file_board": "e.jpg"}],
				 "gcoplist": [{"id": 4, "file_board": "g.jpg"}],
				 "menulist": [{"id": 5, "id_img": 7}],
				 "TagsButtons": [{"exists": true, "link": "http://127.0.0.1/", "tipo": 0, "tiempo": 30}]}
				""");
		// setup runs create through resume, so the playlist is loaded and Display is started
		// within this one call.
		Robolectric.buildActivity(ParseActivity.class).setup();
		// The entry's "DIR/a.jpg" comes back as a.jpg inside App.gmhd(), so the DIR prefix is
		// replaced by that folder.
		assertEquals(new File(App.gmhd(), "a.jpg").getPath(), ParseActivity.screenlist.get(0).file_img);
		assertEquals(7, ParseActivity.secunciaslist.get(0).id_ann4);
		assertEquals("e.jpg", ParseActivity.energylist.get(0).file_board);
		assertEquals(4, ParseActivity.gcoplist.get(0).id);
		assertEquals(7, ParseActivity.menulist.get(0).id_img);
		assertEquals("http://127.0.0.1/", ParseActivity.TagsButtons[0].link);
		assertEquals(30, ParseActivity.TagsButtons[0].tiempo);
		// The JSON lists one button, yet index 4 exists and reports false, so the array has at
		// least five slots and unlisted ones stay not existing.
		assertFalse(ParseActivity.TagsButtons[4].exists);
		assertEquals(Display.class.getName(), nextStarted());

		// Without the playlist file the lists come out empty and the first button is not existing,
		// but Display still opens.
		new File(App.gmhd(), ParseActivity.PLAYLIST).delete();
		Robolectric.buildActivity(ParseActivity.class).setup();
		assertTrue(ParseActivity.screenlist.isEmpty() && ParseActivity.secunciaslist.isEmpty());
		assertFalse(ParseActivity.TagsButtons[0].exists);
		assertEquals(Display.class.getName(), nextStarted());
	}

	@Test
	public void commandsCloseOrRestartTheDisplay() {
		Activity parse = Robolectric.buildActivity(ParseActivity.class).setup().get();
		// Display is built from the intent that ParseActivity started.
		Activity display = Robolectric.buildActivity(Display.class, App.nextStarted()).setup().get();
		// Command 15 finishes only Display and starts a new Display, while ParseActivity stays.
		send(new Intent("rey.example.testrey.COMMAND").putExtra("action_cmd", 15));
		assertTrue(display.isFinishing());
		assertFalse(parse.isFinishing());
		assertEquals(Display.class.getName(), nextStarted());

		display = Robolectric.buildActivity(Display.class).setup().get();
		// Command 10 finishes both activities and starts nothing.
		send(new Intent("rey.example.testrey.COMMAND").putExtra("action_cmd", 10));
		assertTrue(display.isFinishing());
		assertTrue(parse.isFinishing());
		assertNull(App.nextStarted());
	}
}
