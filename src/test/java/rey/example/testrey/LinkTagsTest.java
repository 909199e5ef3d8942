/*
 * Checks the tag screen that a touch on Display opens. Tags with a web link open InfoWeb, app
 * links launch that package's launcher activity, and tags without a link do nothing. Movement tags
 * step, reset or search the playlist, and tags absent from the playlist are hidden. `touch` starts
 * the app on three sequences whose last one has id 9 and opens LinkTags from the recorded intent.
 * `tap` clicks a button and runs its animation to the end, since the action follows the animation.
 * The last test drives the screen's once-a-second refresh by hand and expects it to close on the
 * thirtieth second.
 */
package rey.example.testrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LinkTagsTest {

	/**
	 * Buttons for tags 1 to 5, in the order of `TagsButtons`.
	 */
	private static final int[] BUTTONS = {R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4, R.id.imageButton5};

	/* Starts the app with three sequences and the five tags, and touches the screen. */
	private ActivityController<LinkTags> touch(String tags) throws Exception {
		App.jpeg(new File(App.gmhd(), "a.jpg"));
		// The third sequence's main content id 9 is the target of the search tag; nothing in
		// screenlist has that id.
		App.playlist("""
				{"screenlist": [{"id": 1, "existimg": true, "file_img": "DIR/a.jpg"}],
				 "secunciaslist": [{"pantalla": 2, "id_ann": 1}, {"pantalla": 2, "id_ann": 1}, {"pantalla": 2, "id_ann": 9}],
				 "TagsButtons": [TAGS]}
				""".replace("TAGS", tags));
		Display display = App.start();
		long now = SystemClock.uptimeMillis();
		// A touch-down on Display opens LinkTags through `onTouchEvent`.
		display.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent next = App.nextStarted();
		assertEquals(LinkTags.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(LinkTags.class, next).setup();
	}

	/* Taps a tag and lets its animation end; false when the tap started none. */
	private boolean tap(LinkTags tags, int tag) {
		View button = tags.findViewById(BUTTONS[tag - 1]);
		button.performClick();
		Animation animation = button.getAnimation();
		if (animation == null) return false;
		// Samples the animation at its start and 5 seconds later, so that it ends and its end
		// action runs.
		animation.getTransformation(0, new Transformation());
		animation.getTransformation(5000, new Transformation());
		button.clearAnimation();
		return true;
	}

	@Test
	public void tagsOpenTheWebPageOrAnAppAndDoNothingWithoutALink() throws Exception {
		ComponentName other = new ComponentName("org.example.other", "org.example.other.Main");
		// Registers a launchable activity for "org.example.other" so that tag 2's package
		// resolves.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, launcher);
		// Tag 1 is a web link, tag 2 an installed app, tag 3 an app that isn't installed, and tags
		// 4 and 5 have no link.
		LinkTags tags = touch("""
				{"exists": true, "tipo": 0, "link": "http://127.0.0.1/info", "id_img": 1},
				{"exists": true, "tipo": 1, "link": "org.example.other"},
				{"exists": true, "tipo": 1, "link": "org.example.missing"},
				{"exists": true, "tipo": 0}, {"exists": true, "tipo": 1}
				""").get();
		for (int tag = 1; tag <= 5; tag++) assertEquals(View.VISIBLE, tags.findViewById(BUTTONS[tag - 1]).getVisibility());
		assertFalse(tap(tags, 4));
		assertFalse(tap(tags, 5));
		// Tags without a link start no animation and no activity.
		assertNull(App.nextStarted());

		assertTrue(tap(tags, 1));
		assertEquals(InfoWeb.class.getName(), App.nextStarted().getComponent().getClassName());
		// The web tag opens InfoWeb and closes the tag screen.
		assertTrue(tags.isFinishing());
		assertTrue(tap(tags, 2));
		assertEquals("org.example.other", App.nextStarted().getComponent().getPackageName());

		Display.intent_app = false;
		int steps = ParseActivity.screencounter;
		assertTrue(tap(tags, 3));
		assertNull(App.nextStarted());
		// An app that can't be found starts nothing and leaves `intent_app` false.
		assertFalse(Display.intent_app);
		App.idle(Display.STEP_SECONDS * 1000);
		// The playlist keeps stepping after the failed launch.
		assertEquals(steps + 1, ParseActivity.screencounter);
	}

	@Test
	public void tagsMoveThePlaylistAndMissingTagsAreInvisible() throws Exception {
		LinkTags tags = touch("""
				{"exists": true, "tipo": 2}, {"exists": true, "tipo": 3}, {"exists": true, "tipo": 4},
				{"exists": true, "tipo": 5, "id_link": 9}
				""").get();
		// Only four tags are given, so the fifth slot is blank and its button hidden.
		assertEquals(View.INVISIBLE, tags.findViewById(R.id.imageButton5).getVisibility());
		tap(tags, 1);
		// Tag 1 (type 2) moves forward: `seq` goes from 0 to 1.
		assertEquals(1, Display.seq);
		tap(tags, 2);
		tap(tags, 2);
		// Tag 2 (type 3) steps back twice from 1, to 0 and then -1, which `show_sequence` wraps to
		// 2 with three sequences.
		assertEquals(2, Display.seq);
		tap(tags, 3);
		// Tag 3 (type 4) resets to the first sequence.
		assertEquals(0, Display.seq);
		tap(tags, 4);
		// Tag 4 (type 5, link 9) finds the third sequence, whose `id_ann` is 9, and closes the tag
		// screen.
		assertEquals(2, Display.seq);
		assertTrue(tags.isFinishing());
	}

	private static Object field(LinkTags tags, String name) throws Exception {
		// Private fields are read by reflection.
		Field field = LinkTags.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(tags);
	}

	@Test
	public void untouchedForThirtySecondsTheTagsClose() throws Exception {
		ActivityController<LinkTags> controller = touch("{\"exists\": true, \"tipo\": 2}");
		LinkTags tags = controller.get();
		Runnable second = (Runnable) field(tags, "doRefresh");
		((Timer) field(tags, "updateTimer")).cancel();	// its seconds are counted here
		controller.pause().resume();
		// Twenty-nine seconds untouched keep the screen open, and the thirtieth closes it.
		for (int i = 0; i < 29; i++) second.run();
		assertFalse(tags.isFinishing());
		second.run();
		assertTrue(tags.isFinishing());
	}
}
