/*
 * Checks the web page that a tag opens. It loads the tag's link and keeps the playlist still while
 * open, then counts down to returning. Its back button walks the page history before closing the
 * screen, and the playlist steps again once the page has stopped. The second test checks that the
 * countdown survives the page being stopped and started again. It also checks that the close
 * button sets `reload_page`, and that an untouched page closes itself within a minute.
 */
package rey.example.testrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InfoWebTest {

	@Test
	public void showsTheTagsPageWhileThePlaylistWaits() throws Exception {
		App.playlist("""
				{"secunciaslist": [{"pantalla": 2}, {"pantalla": 2}],
				 "TagsButtons": [{"exists": true, "tipo": 0, "link": "http://127.0.0.1/info"}]}
				""");
		App.start();
		// Tag 1 is the first entry of `TagsButtons`.
		ParseActivity.current_tag = 1;
		ActivityController<InfoWeb> controller = Robolectric.buildActivity(InfoWeb.class).setup();
		InfoWeb web = controller.get();
		WebView page = web.findViewById(R.id.webPageInfo);
		assertEquals("http://127.0.0.1/info", shadowOf(page).getLastLoadedUrl());
		int steps = ParseActivity.screencounter;
		App.idle(Display.STEP_SECONDS * 2000);
		// Twenty seconds of virtual time with no step: the playlist waits while the page is open.
		assertEquals(steps, ParseActivity.screencounter);

		// The countdown follows real time, and `idle(0)` then runs what it posted to the main
		// looper.
		Thread.sleep(1500);
		App.idle(0);
		Button back = web.findViewById(R.id.buttonBack);
		// Expects a countdown between 10 and 59 seconds.
		assertTrue(back.getText().toString().matches("Return to Play List in: [1-5]\\d seconds"));

		shadowOf(page).pushEntryToHistory("http://127.0.0.1/info");
		shadowOf(page).pushEntryToHistory("http://127.0.0.1/next");
		web.findViewById(R.id.button_backpage).performClick();
		// With history to go back to, the first click goes back in the page and keeps the screen
		// open; the second click closes it.
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(web.isFinishing());
		web.findViewById(R.id.button_backpage).performClick();
		assertTrue(web.isFinishing());

		controller.pause().stop();
		App.idle(Display.STEP_SECONDS * 1000);
		// Once the page is stopped, the playlist takes exactly one step in `STEP_SECONDS`.
		assertEquals(steps + 1, ParseActivity.screencounter);
	}

	@Test
	public void theCountdownAndTheIdleCloseGoOnWhenThePageComesBackAndItsButtonCloses() throws Exception {
		// A missing file clears the lists and leaves every tag blank.
		ParseActivity.load_playlist(new File("missing"));
		ParseActivity.current_tag = 1;
		// Stopped and started again before the countdown is checked, which must still be running.
		InfoWeb web = Robolectric.buildActivity(InfoWeb.class).setup().pause().stop().start().resume().get();
		Thread.sleep(1500);
		App.idle(0);
		Button back = web.findViewById(R.id.buttonBack);
		assertTrue(back.getText().toString().matches("Return to Play List in: [1-5]\\d seconds"));
		back.performClick();
		assertTrue(web.isFinishing());
		assertTrue(ParseActivity.reload_page);

		// A second page is left untouched to check that it closes within 60 seconds.
		ActivityController<InfoWeb> idle = Robolectric.buildActivity(InfoWeb.class).setup().pause().resume();
		App.idle(60 * 1000);
		assertTrue(idle.get().isFinishing());
		idle.pause();
	}
}
