/*
 * Helpers shared by the Robolectric tests. They reach the same GMHD folder and settings the app
 * uses, write a playlist and JPEG files into that folder, and stand in for the system by handing
 * over started intents and the WatchDog binder. They also drive the main looper's virtual clock
 * and talk to the app's TCP and UDP servers over the loopback address. Call `watchDog` before
 * `start`, so that ParseActivity's `bindService` connects to it.
 */
package rey.example.testrey;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/* What the tests share: the app's folder and settings, starting it as its host does, files and sockets. */
final class App {

	static File gmhd() {
		return new File(Environment.getExternalStorageDirectory(), "GMHD");
	}

	static SharedPreferences settings() {
		// Mode 0 is MODE_PRIVATE, the mode ParseActivity opens these settings with.
		return RuntimeEnvironment.getApplication().getSharedPreferences("GMHD_Settings", 0);
	}

	static Intent nextStarted() {
		// Takes the next activity intent the app asked to start, or null when there is none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/* Creates WatchDog and hands its binder to the app's bindService, as Android does. */
	static WatchDog watchDog() {
		WatchDog dog = Robolectric.buildService(WatchDog.class).create().get();
		// Once this is registered, the app's `bindService` gets this binder, so
		// `ParseActivity.watchdog` reaches this WatchDog.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), WatchDog.class), dog.onBind(new Intent()));
		return dog;
	}

	/* Starts ParseActivity, then the Display that it opens. */
	static Display start() {
		// `setup` runs create, start and resume; ParseActivity's `onCreate` queues the Display
		// intent that the next line takes.
		Robolectric.buildActivity(ParseActivity.class).setup();
		return Robolectric.buildActivity(Display.class, nextStarted()).setup().get();
	}

	static void playlist(String json) throws Exception {
		gmhd().mkdirs();
		// "DIR" in the JSON becomes the GMHD folder's path, so `file_img` full paths point at the
		// test's files.
		Files.write(new File(gmhd(), ParseActivity.PLAYLIST).toPath(), json.replace("DIR", gmhd().getPath()).getBytes());
	}

	static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// An 8-by-8 black JPEG whatever the file's extension; the tests name one "anim.gif".
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	static void idle(long millis) {
		// Advances the main looper's virtual clock and runs every task due by then, such as
		// Display's step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 100 times, 50 ms apart, about 5 seconds; it returns silently on timeout and
		// leaves the failure to the caller's asserts.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
	}

	/* Sends the bytes to a server of the app on this machine and reads its answer to the end. */
	static byte[] tcp(int port, byte[] send) throws Exception {
		// Retries while the server is not listening yet: up to 52 connects, 100 ms apart, before
		// the last ConnectException is thrown.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.getOutputStream().write(send);
				// Half-closing tells the server the request is complete; the answer is then read
				// until the server closes.
				socket.shutdownOutput();
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				in.transferTo(answer);
				return answer.toByteArray();
			} catch (java.net.ConnectException e) {
				if (tries > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	static String udp(int port, String send) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(500);
			for (int tries = 0; ; tries++) {
				socket.send(new DatagramPacket(send.getBytes(), send.length(), InetAddress.getByName("127.0.0.1"), port));
				DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
				try {
					socket.receive(answer);
					return new String(answer.getData(), 0, answer.getLength());
				} catch (java.net.SocketTimeoutException e) {
					// Datagrams can be lost, so the request is resent after each 500 ms timeout,
					// 12 tries in all.
					if (tries > 10) throw e;
				}
			}
		}
	}
}
