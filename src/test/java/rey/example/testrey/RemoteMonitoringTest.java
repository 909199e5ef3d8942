package rey.example.testrey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteMonitoringTest {

	/* Runs first: the app has not bound the discovery port yet. */
	@Test
	public void aBusyDiscoveryPortLeavesTheAppRunning() throws Exception {
		// Any exception escaping the server's thread lands in uncaught, and the previous handler
		// is put back in finally so later tests are unaffected.
		Throwable[] uncaught = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
		// Holding 31024 makes the server's bind fail, and the half-second sleep gives its thread
		// time to fail before the check.
		try (DatagramSocket busy = new DatagramSocket(31024)) {
			new SocketControl(RuntimeEnvironment.getApplication(), null).start_serverUDP();
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(uncaught[0]);
	}

	@Test
	public void answersStatusScreenImageDiscoveryAndReboot() throws Exception {
		// The su that the app runs writes its command line to the file named by SU_RECORD, and
		// deleting the file first makes its appearance the mark of this test's reboot.
		File su = new File(System.getenv("SU_RECORD"));
		su.delete();
		App.settings().edit().putString("trmnumber", "7").commit();
		App.start();
		Display.img_captured = false;

		// Before any capture, command 1 answers the single byte 0x0d.
		assertArrayEquals(new byte[] {0x0d}, App.tcp(31025, new byte[] {1}));
		byte[] status = App.tcp(31025, new byte[] {2});
		assertEquals(11, status[0]);
		// The last two bytes are read low byte first: 0x98 then 0x03 give 3*256+152 = 920.
		assertEquals(920, (status[status.length - 2] & 0xff) | (status[status.length - 1] & 0xff) << 8);
		App.idle(0);
		// The status request makes Display capture the screen once the main looper runs, and
		// command 1 then returns Display.imgbytes.
		assertTrue(Display.img_captured);
		assertArrayEquals(Display.imgbytes, App.tcp(31025, new byte[] {1}));

		String lan = Utils.getIPAddressLAN(true);
		String answer = App.udp(31024, "D");
		// The gateway IP is the LAN address when there is one, otherwise the general address.
		assertEquals("GATEWAYIP:" + (lan.isEmpty() ? Utils.getIPAddress(true) : lan) + "\nID:7\n:", answer);

		App.tcp(31025, new byte[] {3});
		App.waitFor(su::exists);
		assertEquals("su -c reboot", Files.readString(su.toPath()).trim());
		assertTrue(Files.readString(new File(App.gmhd(), "log.txt").toPath()).contains("Reboot due to Remote Control System"));
	}
}
