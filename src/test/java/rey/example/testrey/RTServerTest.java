/*
 * Talks to RTServer over loopback on ParseActivity.RT_PORT, where a first byte 0 carries a
 * slash-separated text command and 1 carries picture bytes, and probes discovery on UDP port 2562.
 * Results are read back from static fields of RTServer and Display, so the tests poll with
 * App.waitFor while the server's thread works.
 */
package rey.example.testrey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTServerTest {

	// RTServer keeps the folder of the first start: every test of this run shares it.
	private static Path storage;

	@Before
	public void shareStorage() throws Exception {
		// The static check keeps one folder for every test, and handing it to the shadow again
		// each time keeps external storage pointing there.
		if (storage == null) storage = Files.createTempDirectory("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
	}

	/**
	 * Prefixes data with the command byte: for command 1 and a 3-byte picture the result is 4
	 * bytes, starting with 1.
	 */
	private static byte[] with(int command, byte[] data) {
		byte[] sent = new byte[data.length + 1];
		sent[0] = (byte) command;
		System.arraycopy(data, 0, sent, 1, data.length);
		return sent;
	}

	/* Sends a text command, then a picture, and waits for the picture's arrival on the screen. */
	private byte[] sendPicture(String text) throws Exception {
		App.tcp(ParseActivity.RT_PORT, with(0, text.getBytes()));
		// The wait ends only when the server's fields, joined as "x/msgtxt/Delay_Time/SaveImage",
		// rebuild the sent text, so the text must start with "x/" and use that field order.
		App.waitFor(() -> text.equals("x/" + RTServer.msgtxt + "/" + RTServer.Delay_Time + "/" + RTServer.SaveImage));
		return sendPicture();
	}

	private byte[] sendPicture() throws Exception {
		byte[] picture = Files.readAllBytes(App.jpeg(new File(storage.toFile(), "sent.jpg")).toPath());
		// Emptying pictureslist first makes its growth the sign that this picture, not an earlier
		// one, reached Display.
		Display.pictureslist = new String[0];
		App.tcp(ParseActivity.RT_PORT, with(1, picture));
		App.waitFor(() -> {
			// Idling inside the wait lets work posted to the main looper run, so Display can add
			// the picture.
			App.idle(0);
			return Display.pictureslist.length > 0;
		});
		return picture;
	}

	@Test
	public void receivesTextAndPicturesAndAnswersDiscovery() throws Exception {
		App.settings().edit().putString("trmnumber", "5").putString("seccode", "abc").commit();
		App.start();
		// The server answers this text command with "13:" and splits it into Hello, 10 and 1.
		assertEquals("13:", new String(App.tcp(ParseActivity.RT_PORT, with(0, "x/Hello/10/1".getBytes()))));
		// Waiting on SaveImage keeps the reads below from racing the server's thread.
		App.waitFor(() -> RTServer.SaveImage == 1);
		assertEquals("Hello", RTServer.msgtxt);
		assertEquals(10, RTServer.Delay_Time);
		assertEquals(1, RTServer.SaveImage);

		byte[] picture = sendPicture();
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// With SaveImage at 1 the picture is kept under RT_Pictures as Picture_ followed by
		// today's eight date digits, six more digits and .jpg.
		assertTrue(RTServer.rtp_image.matches(new File(storage.toFile(), "RT_Pictures").getPath() + "/Picture_" + today + "\\d{6}\\.jpg"));
		assertArrayEquals(picture, Files.readAllBytes(new File(RTServer.rtp_image).toPath()));
		assertTrue(Display.display_pictures);
		// head_counter indexes the entry of pictureslist now on screen.
		assertEquals(RTServer.rtp_image, Display.pictureslist[Display.head_counter]);

		// Discovery sends "?" and expects a bracketed reply opening with GMDH, the trmnumber 5,
		// the device IP and the seccode abc set above.
		String answer = App.udp(2562, "?");
		assertTrue(answer, answer.startsWith("[GMDH,5," + Utils.getIPAddress(true) + ",abc,"));
	}

	@Test
	public void aTextCommandOrACutConnectionLeavesNoPictureAndTheNextPictureArrives() throws Exception {
		// With server_time set, file names follow GMHD_Time, so each step below adds one second to
		// keep names apart, and the filter at the end can pick this run's files by year.
		ParseActivity.server_time = true;
		ParseActivity.GMHD_Time.set(2001, 0, 1, 10, 0, 0);
		try {
			App.start();
			App.tcp(ParseActivity.RT_PORT, with(0, "x/Hold/5/0".getBytes()));
			App.waitFor(() -> "Hold".equals(RTServer.msgtxt));
			ParseActivity.GMHD_Time.add(Calendar.SECOND, 1);
			// Sends a partial text command, then closes with linger 0, which resets the connection
			// instead of closing it normally; the next picture must still arrive.
			try (Socket cut = new Socket("127.0.0.1", ParseActivity.RT_PORT)) {
				cut.getOutputStream().write(with(0, "x/Cut".getBytes()));
				// Blocks until the server writes or closes, so the reset comes after the server
				// has taken the text.
				cut.getInputStream().read();
				cut.setSoLinger(true, 0);
			}
			// isconnected turns false once the server has seen the cut connection.
			App.waitFor(() -> !RTServer.isconnected);
			ParseActivity.GMHD_Time.add(Calendar.SECOND, 1);
			byte[] picture = sendPicture();
			// Only the final picture may remain: the earlier text command and the cut connection
			// must leave no file behind.
			File[] kept = new File(storage.toFile(), "RT_Pictures").listFiles((folder, name) -> name.startsWith("Picture_2001"));
			assertEquals(1, kept.length);
			assertEquals(kept[0].getPath(), RTServer.rtp_image);
			assertArrayEquals(picture, Files.readAllBytes(kept[0].toPath()));
		} finally {
			// Restored in finally so the fixed clock does not carry into later tests, which share
			// these static fields.
			ParseActivity.server_time = false;
		}
	}

	@Test
	public void aReceivedPictureIsShownWithItsCaptionThenThePlaylistGoesOn() throws Exception {
		// a.jpg gives the playlist a picture to return to after the received one.
		App.jpeg(new File(App.gmhd(), "a.jpg"));
		App.playlist("""
				{"screenlist": [{"id": 1, "file_img": "DIR/a.jpg"}],
				 "secunciaslist": [{"plantilla": 1, "pantalla": 2, "id_ann": 1}]}
				""");
		Display display = App.start();
		ImageView main = display.findViewById(R.id.zone1);
		TextView caption = display.findViewById(R.id.caption);
		sendPicture("x/Look here/3/0");
		assertEquals("Look here", caption.getText().toString());
		assertNotNull(main.getDrawable());
		assertTrue(Display.display_pictures);

		// Each step idles 3000 ms, the delay of 3 sent in the text, and the loop stops once
		// display_pictures turns false or every entry has had a step.
		for (int i = 0; i < Display.pictureslist.length && Display.display_pictures; i++) App.idle(3000);
		assertFalse(Display.display_pictures);
		// Leaving picture mode empties the caption while zone1 still holds an image.
		assertEquals("", caption.getText().toString());
		assertNotNull(main.getDrawable());
	}
}
