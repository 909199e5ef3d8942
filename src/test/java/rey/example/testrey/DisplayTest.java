/*
 * Checks Display's timed playlist together with the bitmap cache. The first test starts the app on
 * two sequences and expects every zone to be drawn before anything is cached. After one step it
 * expects `seq` to move, one screen counted, one message to the watchdog, and the main zone
 * showing the very drawable the cache preloaded. A second step wraps back to the first sequence.
 * The second test calls `set_cache` directly and checks what it keeps: logos, main images keyed by
 * id and screen type, never GIFs, and the next received picture.
 */
package rey.example.testrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

	/**
	 * `insidecache` is false once the cache has finished loading; the wait is bounded by
	 * `App.waitFor`.
	 */
	private static void cacheFor(bitmaps_cache cache, int sequence) throws Exception {
		cache.set_cache(sequence);
		App.waitFor(() -> !bitmaps_cache.insidecache);
	}

	@Test
	public void showsSequenceAfterSequenceWithThePreloadedImages() throws Exception {
		App.jpeg(new File(App.gmhd(), "a.jpg"));
		App.jpeg(new File(App.gmhd(), "b.jpg"));
		App.jpeg(new File(App.gmhd(), "logo.jpg"));
		App.jpeg(new File(App.gmhd(), "anim.gif"));
		// Sequence 0 uses template 2: main content 1, zone 2 the GIF 4 and zone 4 the logo 3.
		// Sequence 1 shows only content 2.
		App.playlist("""
				{"screenlist": [{"id": 1, "file_img": "DIR/a.jpg"}, {"id": 2, "file_img": "DIR/b.jpg"},
				                {"id": 3, "file_img": "DIR/logo.jpg"}, {"id": 4, "file_img": "DIR/anim.gif", "gif_file": true}],
				 "secunciaslist": [{"plantilla": 2, "pantalla": 2, "id_ann": 1, "pantalla2": 2, "id_ann2": 4, "pantalla4": 2, "id_ann4": 3},
				                   {"plantilla": 1, "pantalla": 2, "id_ann": 2}]}
				""");
		App.watchDog();
		Display display = App.start();
		ImageView main = display.findViewById(R.id.zone1);
		assertNotNull(main.getDrawable());
		assertNotNull(((ImageView) display.findViewById(R.id.zone0)).getDrawable());	// the logo, not cached yet
		assertNotNull(((ImageView) display.findViewById(R.id.zone2)).getDrawable());	// a GIF, never cached
		App.waitFor(() -> !bitmaps_cache.insidecache);
		Drawable preloaded = bitmaps_cache.bmps[1];
		// After the first `show`, the cache holds the main image of sequence 1, content 2.
		assertEquals(2, bitmaps_cache.ids[1]);

		int steps = ParseActivity.screencounter;
		WatchDog.alive_count = 0;
		App.idle(Display.STEP_SECONDS * 1000);
		assertEquals(1, Display.seq);
		assertEquals(steps + 1, ParseActivity.screencounter);
		assertEquals(1, WatchDog.alive_count);
		// Same object, so the step drew from the cache instead of decoding the file again.
		assertSame(preloaded, main.getDrawable());
		App.idle(Display.STEP_SECONDS * 1000);
		// Two steps from sequence 0 make `seq` 2, which `show_sequence` wraps to 0.
		assertEquals(0, Display.seq);
	}

	@Test
	public void cacheRules() throws Exception {
		App.jpeg(new File(App.gmhd(), "logo.jpg"));
		App.jpeg(new File(App.gmhd(), "anim.gif"));
		App.jpeg(new File(App.gmhd(), "main.jpg"));
		App.playlist("""
				{"screenlist": [{"id": 1, "file_img": "DIR/logo.jpg"}, {"id": 2, "file_img": "DIR/anim.gif", "gif_file": true},
				                {"id": 3, "file_img": "DIR/main.jpg"}],
				 "secunciaslist": [{"plantilla": 5, "pantalla2": 2, "id_ann2": 1, "pantalla": 2, "id_ann": 2},
				                   {"plantilla": 5, "pantalla2": 2, "id_ann2": 1, "pantalla": 2, "id_ann": 3}]}
				""");
		// Loads the lists without starting any activity, so only the cache runs.
		ParseActivity.load_playlist(new File(App.gmhd(), ParseActivity.PLAYLIST));
		bitmaps_cache cache = new bitmaps_cache();
		cacheFor(cache, 0);
		assertTrue(cache.cache_available_logo(1));
		// Main content 2 is a GIF, which the cache doesn't hold.
		assertFalse(cache.cache_available(1, 2, 2));
		Drawable logo = bitmaps_cache.bmps[0];
		cacheFor(cache, 1);
		// The logo is the same in both sequences, so the cache keeps the same drawable.
		assertSame(logo, bitmaps_cache.bmps[0]);
		assertTrue(cache.cache_available(1, 3, 2));
		assertFalse(cache.cache_available(1, 4, 2));
		// The cache is keyed by both id and screen type; a wrong id or type (9) reports nothing
		// cached.
		assertFalse(cache.cache_available(1, 3, 9));

		Display.pictureslist = new String[] {App.gmhd() + "/logo.jpg", App.gmhd() + "/main.jpg", App.gmhd() + "/a.jpg"};
		Display.display_pictures = true;
		Display.head_counter = 0;
		Display.tail_counter = 0;
		cacheFor(cache, 0);
		// With head and tail at 0, the cache holds the next received picture, index 1.
		assertTrue(cache.cache_available_rtp(1));
		Display.head_counter = 1;
		cacheFor(cache, 0);
		// Once picture 1 is where the round stops, the test expects it not to be preloaded.
		assertFalse(cache.cache_available_rtp(1));
		// Reset because this state is static and would turn later tests to pictures.
		Display.display_pictures = false;
	}
}
