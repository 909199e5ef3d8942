/*
 * Checks WatchDog's countdown: its timer counts periods_left down from 3 and, when it runs out,
 * broadcasts command 10 and starts ReyActivity, while an alive message sent through the bound
 * Messenger keeps the count full.
 */
package rey.example.testrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {

	private List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	@Test
	public void quietWhileAliveAndRestartsTheAppAfterThreeSilentPeriods() throws Exception {
		WatchDog dog = Robolectric.buildService(WatchDog.class).create().startCommand(0, 1).startCommand(0, 2).get();
		App.waitFor(() -> WatchDog.periods_left < 3);	// the timer's first period runs at once
		// The TimerTask is taken from the private field doRefresh so the test runs periods itself
		// instead of waiting on the timer.
		Field task = WatchDog.class.getDeclaredField("doRefresh");
		task.setAccessible(true);
		TimerTask period = (TimerTask) task.get(dog);
		// Reset after the timer's first run, so counting starts from a known 3 and 0.
		WatchDog.periods_left = 3;
		WatchDog.alive_count = 0;

		Message alive = Message.obtain();
		Bundle data = new Bundle();
		data.putString("alivemark", "200");
		alive.setData(data);
		new Messenger(dog.onBind(new Intent())).send(alive);
		// The message carrying alivemark 200 is handled on the main looper, hence the idle before
		// the first period.
		App.idle(0);
		// The period after the alive message keeps the count at 3, and two silent periods then
		// bring it to 1 without a broadcast.
		period.run();
		assertEquals(3, WatchDog.periods_left);
		period.run();
		period.run();
		assertEquals(1, WatchDog.periods_left);
		assertTrue(broadcasts().isEmpty());

		// The next silent period, with the count at 1, sends command 10 and starts ReyActivity.
		period.run();
		Intent command = broadcasts().get(0);
		assertEquals("rey.example.testrey.COMMAND", command.getAction());
		assertEquals(10, command.getIntExtra("action_cmd", 0));
		assertEquals(ReyActivity.class.getName(), App.nextStarted().getComponent().getClassName());
	}
}
