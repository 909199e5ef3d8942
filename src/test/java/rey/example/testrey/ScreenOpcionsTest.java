/*
 * Checks that ScreenOpcions' preference summaries follow accepted changes and that leaving the
 * screen switches the boot receiver. The helper calls each preference's listener directly: a false
 * return means the value is refused and the summary keeps its old text.
 */
package rey.example.testrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenOpcionsTest {

	private boolean change(Preference preference, String value) {
		// Calls the listener on its own, so only what the listener itself does takes effect.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void summariesFollowChangesAndLeavingSetsTheBootReceiver() {
		ActivityController<ScreenOpcions> controller = Robolectric.buildActivity(ScreenOpcions.class).setup();
		ScreenOpcions screen = controller.get();
		Preference speed = screen.findPreference("ticketspd");
		// Before any change the speed reads Normal, and value 3 turns it to Turbo.
		assertEquals("Selected Speed: Normal", speed.getSummary());
		change(speed, "3");
		assertEquals("Selected Speed: Turbo", speed.getSummary());
		Preference type = screen.findPreference("Androidtype");
		change(type, "2");
		assertEquals("Selected device type: Type 2", type.getSummary());

		Preference rate = screen.findPreference("Rate");
		assertEquals("Update time period: 120 seconds", rate.getSummary());
		// Rate is in seconds: 59, 900 and an empty string are refused and 60 is kept, so the
		// accepted range starts at 60 and ends below 900.
		assertFalse(change(rate, "59"));
		assertFalse(change(rate, "900"));
		assertFalse(change(rate, ""));
		assertEquals("Update time period: 120 seconds", rate.getSummary());
		change(rate, "60");
		assertEquals("Update time period: 60 seconds", rate.getSummary());
		Preference reset = screen.findPreference("Resethour");
		assertEquals("Video Streaming Player Reset: 1 hours", reset.getSummary());
		change(reset, "4");
		// An empty reset hour is refused and the 4 set before stays.
		assertFalse(change(reset, ""));
		assertEquals("Video Streaming Player Reset: 4 hours", reset.getSummary());

		PackageManager packages = screen.getPackageManager();
		ComponentName receiver = new ComponentName(screen, startBroadcast.class);
		((CheckBoxPreference) screen.findPreference("autostart")).setChecked(true);
		// Pausing applies autostart: checked enables startBroadcast and unchecked disables it.
		controller.pause();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(receiver));
		((CheckBoxPreference) screen.findPreference("autostart")).setChecked(false);
		// The controller is resumed before the second pause, since pause follows a resumed
		// activity.
		controller.resume().pause();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(receiver));
	}
}
