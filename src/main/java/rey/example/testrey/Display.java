/*
 * Plays the playlist on the main looper. The `step` runnable fires every `STEP_SECONDS`, or every
 * `RTServer.Delay_Time` while pictures show. Each time it advances either `seq` or the picture
 * index, counts the screen, pings the watchdog and calls `show`. `show` draws every zone of the
 * current sequence, or the received picture, asks the cache to preload the next sequence, and
 * posts the following `step`. All the state is static, so LinkTags, the servers and the tests
 * drive it through `move_fw`, `search_link`, `show_received` and `capture` while the activity
 * itself may come and go.
 */
package rey.example.testrey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/* The player screen: shows the playlist's sequences zone by zone, and the pictures that RTServer receives. */
public class Display extends Activity {

	/**
	 * Screen size in pixels, taken from the display metrics in `onCreate`.
	 */
	public static int Measuredwidth = 0, Measuredheight = 0;
	public static boolean intent_app = false, inside_intent = false, updating = false;
	public static int app_time = 0, current_link = 0, error11 = 0, count_bad_surface = 0;
	public static String last_video = "";
	public static boolean img_captured = false;
	public static byte[] imgbytes;
	public static boolean display_pictures = false, exist_pictures = false;
	/**
	 * Paths of the received pictures. `tail_counter` is the picture on screen, and `head_counter`
	 * is the one the round started at and stops at.
	 */
	public static String[] pictureslist = new String[0];
	public static int head_counter = 0, tail_counter = 0;

	public static final int STEP_SECONDS = 10;
	/**
	 * The Display now on screen, or null after it is destroyed; `show` and `capture` do nothing
	 * while it is null.
	 */
	static Display cxt;
	/**
	 * Left unwrapped by `step` and `move_bw`, for example -1 or `count`; `show_sequence` wraps it
	 * into range before use.
	 */
	static int seq = 0;
	private static boolean running = false;
	private static bitmaps_cache cache;
	/**
	 * `step` and `show` always run on the main thread through this handler, and `show` removes any
	 * pending `step`, so at most one step is ever waiting.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final int[] zones = {R.id.zone0, R.id.zone1, R.id.zone2, R.id.zone3, R.id.zone4};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Measuredwidth = metrics.widthPixels;
		Measuredheight = metrics.heightPixels;
		// Set before `show` so that the first draw and every later static call find this instance.
		cxt = this;
		cache = new bitmaps_cache();
		seq = 0;
		running = true;
		show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the current instance stops the timer, so destroying an older Display after a newer
		// one has set `cxt` leaves the newer one's playlist running.
		if (cxt == this) {
			stop_playlist();
			cxt = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch opens the tag screen; returning true consumes the whole gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) startActivity(new Intent(this, LinkTags.class));
		return true;
	}

	static final Runnable step = new Runnable() {
		public void run() {
			if (display_pictures) {
				// Example with three pictures and head 1: the tail moves 1 to 2, 2 to 0, 0 to 1,
				// and on meeting the head the picture round ends, so each picture is shown once.
				tail_counter = (tail_counter + 1) % pictureslist.length;
				if (tail_counter == head_counter) display_pictures = false;
			} else {
				seq++;
			}
			// Counted on every step, pictures included; the tests use it to see whether the
			// playlist is moving.
			ParseActivity.screencounter++;
			alive();
			show();
		}
	};

	/* Shows the current sequence, or picture, and preloads the next one; the next step comes after it. */
	static void show() {
		// Removed first so that calls from `move_fw`, `search_link` and the others restart the
		// full interval instead of adding a second timer.
		handler.removeCallbacks(step);
		if (cxt == null) return;
		int seconds = STEP_SECONDS;
		if (display_pictures) {
			cxt.show_picture();
			seconds = RTServer.Delay_Time;
		} else {
			cxt.show_sequence();
		}
		int count = ParseActivity.secunciaslist.size();
		// Preloads the sequence after `seq`, wrapping to 0 at the end: with two sequences and
		// `seq` 1 it preloads 0, and with none it asks for 0.
		cache.set_cache(seq + 1 < count ? seq + 1 : 0);
		// After `stop_playlist`, `show` still draws but schedules nothing.
		if (running) handler.postDelayed(step, seconds * 1000L);
	}

	private void show_sequence() {
		((TextView) findViewById(R.id.caption)).setText("");
		int count = ParseActivity.secunciaslist.size();
		// With an empty playlist the zones keep whatever they showed before.
		if (count == 0) return;
		// Wraps both ways: `seq` -1 with three sequences gives (-1 % 3 + 3) % 3 = 2, and `seq` 3
		// gives 0.
		seq = (seq % count + count) % count;
		ParseActivity.Secuencias sec = ParseActivity.secunciaslist.get(seq);
		int logo = logo_id(sec);
		// Screen type 2 is passed so the logo's file is looked up as client content in screenlist.
		show_zone(0, cache.cache_available_logo(logo) ? bitmaps_cache.bmps[0] : null, zone_file(2, logo));
		if (sec.pantalla == 13) {
			// Screen 13 puts the received picture at `head_counter` in the main zone, or leaves it
			// empty when there are no pictures or the index is past the list.
			show_zone(1, cached_picture(head_counter), exist_pictures && head_counter < pictureslist.length ? new File(pictureslist[head_counter]) : null);
		} else {
			int id = main_id(sec);
			show_zone(1, cache.cache_available(1, id, sec.pantalla) ? bitmaps_cache.bmps[1] : null, zone_file(sec.pantalla, id));
		}
		// One row per extra zone: screen type, content id, energy board index, GCOP board index;
		// rows for zones 2, 3 and 4.
		int[][] further = {{sec.pantalla2, sec.id_ann2, sec.energyindex2, sec.gcopindex2},
				{sec.pantalla3, sec.id_ann3, sec.energyindex3, sec.gcopindex3},
				{sec.pantalla4, sec.id_ann4, sec.energyindex4, sec.gcopindex4}};
		for (int z = 2; z <= 4; z++) {
			int[] zone = further[z - 2];
			int id = zone_id(zone[0], zone[1], zone[2], zone[3]);
			show_zone(z, cache.cache_available(z, id, zone[0]) ? bitmaps_cache.bmps[z] : null, zone_file(zone[0], id));
		}
	}

	private void show_picture() {
		((TextView) findViewById(R.id.caption)).setText(RTServer.msgtxt);
		// Empties every other zone so that only the picture and its caption show.
		for (int z : new int[] {0, 2, 3, 4}) show_zone(z, null, null);
		show_zone(1, cached_picture(tail_counter), new File(pictureslist[tail_counter]));
	}

	private Drawable cached_picture(int picture) {
		// Wraps the cached bitmap in a new BitmapDrawable on each call.
		return cache.cache_available_rtp(picture) ? new BitmapDrawable(getResources(), bitmaps_cache.bmp_rtp) : null;
	}

	/* A zone shows the cached Drawable, else decodes the file given, else stays empty. */
	private void show_zone(int zone, Drawable cached, File file) {
		ImageView view = findViewById(zones[zone]);
		// A null cached drawable with no file clears the view; if decoding fails, `BitmapFactory`
		// returns null and the zone is cleared too.
		if (cached != null || file == null) view.setImageDrawable(cached);
		else view.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	}

	/* The logo comes from the zone that the template names, as bitmaps_cache loads it. */
	static int logo_id(ParseActivity.Secuencias sec) {
		// Example: template 5 with zone 2 showing client content (type 2) takes that zone's id.
		// Every other combination gives 0.
		if (sec.plantilla == 5 && sec.pantalla2 == 2) return sec.id_ann2;
		if ((sec.plantilla == 2 || sec.plantilla == 6 || sec.plantilla == 10) && sec.pantalla4 == 2) return sec.id_ann4;
		if (sec.plantilla == 8 && sec.pantalla5 == 2) return sec.id_ann5;
		return 0;
	}

	/* The main zone's id as bitmaps_cache keys it: a menu by its image, a stream by its stream id. */
	static int main_id(ParseActivity.Secuencias sec) {
		// Screen 8 is keyed by stream id. Screen 7 goes through menulist to the menu's image id,
		// and an unknown menu gives 0.
		if (sec.pantalla == 8) return sec.id_stream;
		if (sec.pantalla == 7) {
			int nm = menu_index(sec.id_ann);
			return nm >= 0 ? ParseActivity.menulist.get(nm).id_img : 0;
		}
		return zone_id(sec.pantalla, sec.id_ann, sec.energyindex, sec.gcopindex);
	}

	/* A zone's id by what it shows: 1 an energy board, 9 a GCOP board, else client content. */
	static int zone_id(int pantalla, int id_ann, int energyindex, int gcopindex) {
		return pantalla == 1 ? energyindex : pantalla == 9 ? gcopindex : id_ann;
	}

	static File zone_file(int pantalla, int id) {
		int n;
		// Board files are relative names under their GCOP or energy folders; an unknown id gives
		// null, so the zone stays empty unless it is cached.
		if (pantalla == 1) return (n = energy_index(id)) < 0 ? null : new File(ParseActivity.energydir, ParseActivity.energylist.get(n).file_board);
		if (pantalla == 9) return (n = gcop_index(id)) < 0 ? null : new File(ParseActivity.gcopdir, ParseActivity.gcoplist.get(n).file_board);
		// Client content keeps a full path in `file_img`.
		return (n = client_index(id)) < 0 ? null : new File(ParseActivity.screenlist.get(n).file_img);
	}

	static void alive() {
		try {
			Message msg = Message.obtain();
			Bundle data = new Bundle();
			data.putString("alivemark", "200");
			msg.setData(data);
			// Any failure is swallowed, so a missing or broken watchdog link never stops the
			// playlist.
			ParseActivity.watchdog.send(msg);
		} catch (Exception e) {}	// the watchdog is not bound yet
	}

	public static void stop_playlist() {
		running = false;
		// With `running` false, `show` stops reposting.
		handler.removeCallbacks(step);
	}

	public static void restart_playlist() {
		running = true;
		handler.removeCallbacks(step);
		// Draws nothing now; the next sequence appears after a full `STEP_SECONDS`.
		handler.postDelayed(step, STEP_SECONDS * 1000L);
	}

	/**
	 * These redraw at once and restart the interval through `show`; `seq` is wrapped when drawn.
	 */
	public static void move_fw() { seq++; show(); }

	public static void move_bw() { seq--; show(); }

	public static void reset_seq() { seq = 0; show(); }

	/* The sequence for current_link is the first whose main zone shows the content with that id. */
	public static void search_link() {
		for (int i = 0; i < ParseActivity.secunciaslist.size(); i++) {
			// Only the main zone's `id_ann` is compared; with no match `seq` and the screen stay
			// as they are.
			if (ParseActivity.secunciaslist.get(i).id_ann == current_link) {
				seq = i;
				show();
				return;
			}
		}
	}

	public static int client_index(int id) { return index(ParseActivity.screenlist, id); }

	public static int energy_index(int id) { return index(ParseActivity.energylist, id); }

	public static int gcop_index(int id) { return index(ParseActivity.gcoplist, id); }

	public static int menu_index(int id) { return index(ParseActivity.menulist, id); }

	private static int index(ArrayList<? extends ParseActivity.Content> list, int id) {
		// Linear scan by id; the first match wins and a missing id gives -1.
		for (int i = 0; i < list.size(); i++) if (list.get(i).id == id) return i;
		return -1;
	}

	/* Fills pictureslist with the pictures that RTServer saved, oldest first: their names carry
	   the date. An empty file, from a picture connection that sent no data, is left out. */
	public static void check_pictures() {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RT_Pictures");
		ArrayList<String> found = new ArrayList<String>();
		// `list()` is null when the folder doesn't exist, which leaves the list empty.
		String[] names = dir.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				File picture = new File(dir, name);
				if (picture.length() > 0) found.add(picture.getPath());
			}
		}
		pictureslist = found.toArray(new String[0]);
		// Checked by screen 13 before it indexes `pictureslist`.
		exist_pictures = pictureslist.length > 0;
	}

	/* RTServer runs this when a picture has arrived: the pictures are shown from it round to it. */
	static final Runnable show_received = new Runnable() {
		public void run() {
			check_pictures();
			// Matched by the full path string; a picture that `check_pictures` left out, such as
			// an empty file, starts no round.
			int i = Arrays.asList(pictureslist).indexOf(RTServer.rtp_image);
			if (i < 0) return;
			// Head and tail start at the new picture, so the round shows it first and runs once
			// through the rest.
			head_counter = tail_counter = i;
			display_pictures = true;
			show();
		}
	};

	/* SocketControl runs this on its command 2: the screen as JPEG bytes, sent on command 1. */
	static final Runnable capture = new Runnable() {
		public void run() {
			if (cxt == null) return;
			View screen = cxt.getWindow().getDecorView();
			// Sized to the window's decor view as drawn now, in ARGB_8888, then compressed as JPEG
			// at quality 80.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
			imgbytes = jpeg.toByteArray();
			// The flag is set only after `imgbytes` holds the complete JPEG.
			img_captured = true;
		}
	};
}
