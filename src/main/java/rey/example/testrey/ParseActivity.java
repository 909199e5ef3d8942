/*
 * Startup activity. It resolves the GMHD folder under external storage, reads the terminal
 * settings and rebuilds the static content lists from `playlist.json` by reflection, then starts
 * Display, which reads those lists. The socket control, the picture server on `RT_PORT` and the
 * WatchDog service are started only on the first `onCreate` of the process, guarded by `started`.
 * The WatchDog's Messenger is kept in `watchdog` once the binding connects. Later calls reload the
 * playlist and reopen Display without starting anything twice.
 */
package rey.example.testrey;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/* The signage app's start: reads the settings and the playlist, starts the servers and the
   watchdog once per run of the app, then opens Display. */
public class ParseActivity extends Activity {

	/**
	 * The id that `Display.index` searches on, shared by the four content types.
	 */
	public static class Content { public int id; }
	public static class ScreenContent extends Content { public boolean existimg, gif_file; public String file_img = "", webtv_page = ""; }
	public static class Energyboard extends Content { public String file_board = ""; }
	public static class GCOPboard extends Content { public String file_board = ""; }
	public static class MenuContent extends Content { public int id_img; }
	public static class TagButton { public boolean exists; public String link = ""; public int tipo, tiempo, id_link, id_img; }
	public static class Secuencias {
		public int plantilla, pantalla, pantalla2, pantalla3, pantalla4, pantalla5;
		public int id_ann, id_ann2, id_ann3, id_ann4, id_ann5, id_stream, varnum;
		/**
		 * Filled from JSON by field name, so a key missing from the playlist leaves that field 0.
		 */
		public int energyindex, energyindex2, energyindex3, energyindex4, gcopindex, gcopindex2, gcopindex3, gcopindex4;
	}

	public static ArrayList<ScreenContent> screenlist = new ArrayList<ScreenContent>();
	public static ArrayList<Secuencias> secunciaslist = new ArrayList<Secuencias>();
	public static ArrayList<Energyboard> energylist = new ArrayList<Energyboard>();
	public static ArrayList<GCOPboard> gcoplist = new ArrayList<GCOPboard>();
	public static ArrayList<MenuContent> menulist = new ArrayList<MenuContent>();
	/**
	 * After `load_playlist` all five slots are non-null; tags missing from the file become blank
	 * TagButtons with `exists` false.
	 */
	public static TagButton[] TagsButtons = new TagButton[5];

	public static final String GMHD = "GMHD";
	public static final String PLAYLIST = "playlist.json";
	public static final int RT_PORT = 2563;
	/**
	 * Board file names are resolved against `energydir` and `gcopdir`, both inside the GMHD
	 * folder.
	 */
	public static File sdCard, energydir, gcopdir;

	public static boolean autostart = false, portrait = false;
	public static int trmnumber = 1;
	public static String seccode = "";

	public static boolean server_time = false, stop_mcu_pulses = false, reload_page = false, webinfo_on = false;
	public static Calendar GMHD_Time = Calendar.getInstance();
	public static int error_conexion = 0, screencounter = 0, stream_alarm = 0, stream_fail_counter = 0;
	public static int current_tag = 0, current_formertag = 0, timeWeb = 0, current_web_interaction = 0, former_web_interaction = 0;

	static Messenger watchdog;
	private static Activity cxt;
	/**
	 * Static, so it survives a new ParseActivity instance and keeps the servers from being started
	 * or bound a second time.
	 */
	private static boolean started = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cxt = this;
		sdCard = Environment.getExternalStorageDirectory();
		File folder = new File(sdCard, GMHD);
		energydir = new File(folder, "energy");
		gcopdir = new File(folder, "gcop");
		// Creates the folder that the playlist and the log file live in.
		folder.mkdirs();

		SharedPreferences prefs = getSharedPreferences("GMHD_Settings", MODE_PRIVATE);
		portrait = prefs.getBoolean("portrait", false);
		seccode = prefs.getString("seccode", "");
		try {
			// Stored as a string; a value that doesn't parse keeps the previous number, 1 on a
			// first run.
			trmnumber = Integer.parseInt(prefs.getString("trmnumber", "1"));
		} catch (RuntimeException e) {}

		load_playlist(new File(folder, PLAYLIST));

		if (!started) {
			started = true;
			new SocketControl(this, Display.capture).Start_Sockets();
			new RTServer(RT_PORT, trmnumber, Display.show_received).start_server();
			Intent service = new Intent(this, WatchDog.class);
			startService(service);
			service.putExtra("MESSENGER", new Messenger(new Handler()));
			getApplicationContext().bindService(service, new ServiceConnection() {
				// Until this runs, `watchdog` is null and `Display.alive` drops its messages.
				public void onServiceConnected(ComponentName name, IBinder binder) { watchdog = new Messenger(binder); }
				public void onServiceDisconnected(ComponentName name) { watchdog = null; }
			}, BIND_AUTO_CREATE);
		}
		prepare_display_activity();
	}

	/* The playlist file is JSON: one array per list and one for the five tags, each item an
	   object whose keys are the field names. A missing file leaves everything empty. */
	static void load_playlist(File file) {
		// Raised while the lists are cleared and refilled, and lowered even when reading fails.
		Display.updating = true;
		try {
			// A missing file is read as "{}", so every list is cleared and every tag is blank.
			JSONObject json = new JSONObject(file.exists() ? new String(Files.readAllBytes(file.toPath())) : "{}");
			load(json, "screenlist", screenlist, ScreenContent.class);
			load(json, "secunciaslist", secunciaslist, Secuencias.class);
			load(json, "energylist", energylist, Energyboard.class);
			load(json, "gcoplist", gcoplist, GCOPboard.class);
			load(json, "menulist", menulist, MenuContent.class);
			ArrayList<TagButton> tags = new ArrayList<TagButton>();
			load(json, "TagsButtons", tags, TagButton.class);
			// Example: two tags in the file fill slots 0 and 1, and slots 2 to 4 get blank
			// TagButtons.
			for (int i = 0; i < TagsButtons.length; i++) TagsButtons[i] = i < tags.size() ? tags.get(i) : new TagButton();
		} catch (Exception e) {
			writelog("Playlist not read: " + e);
		}
		Display.updating = false;
	}

	private static <T> void load(JSONObject json, String key, ArrayList<T> list, Class<T> type) throws Exception {
		// Cleared first, so a key absent from the JSON leaves its list empty rather than holding
		// the old items.
		list.clear();
		JSONArray items = json.optJSONArray(key);
		for (int i = 0; items != null && i < items.length(); i++) {
			// Needs a public no-argument constructor, which these static nested classes have by
			// default.
			T item = type.getDeclaredConstructor().newInstance();
			JSONObject values = items.getJSONObject(i);
			// Only public fields are set and unknown keys are ignored. A value of a type the field
			// can't take, such as 1.5 for an int, makes `Field.set` throw, which ends the whole
			// load in `load_playlist`'s catch.
			for (Field field : type.getFields()) {
				if (values.has(field.getName())) field.set(item, values.get(field.getName()));
			}
			list.add(item);
		}
	}

	public static void read_autostart() {
		// Uses the application's context because at boot no activity exists yet.
		autostart = ReyApplication.context.getSharedPreferences("GMHD_Settings", Context.MODE_PRIVATE).getBoolean("autostart", false);
	}

	public static void writelog(String text) {
		try {
			// Opened in append mode, so each call adds one time-stamped line; write errors are
			// ignored.
			FileWriter log = new FileWriter(new File(Environment.getExternalStorageDirectory(), GMHD + "/log.txt"), true);
			log.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text + "\n");
			log.close();
		} catch (IOException e) {}
	}

	public static void prepare_display_activity() {
		cxt.startActivity(new Intent(cxt, Display.class));
	}

	public static void force_display_activity_off() {
		// Closes Display if one is open, then the tag and web screens.
		if (Display.cxt != null) Display.cxt.finish();
		LinkTags.terminate_activity_tag();
		InfoWeb.terminate_activity_web();
	}

	public static void terminateactivity() {
		cxt.finish();
	}
}
