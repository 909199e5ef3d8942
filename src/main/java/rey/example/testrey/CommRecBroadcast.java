/*
 * Reacts to a broadcast's int extra "action_cmd" (0 when absent): 10 turns off the display
 * activity and terminates it, 15 turns it off and prepares it again, and any other value is
 * ignored.
 */
package rey.example.testrey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CommRecBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		int action_cmd = intent.getIntExtra("action_cmd", 0);
		if (action_cmd == 10) {
			ParseActivity.force_display_activity_off();
			ParseActivity.terminateactivity();
		}
		else if (action_cmd == 15) {
			ParseActivity.force_display_activity_off();
			ParseActivity.prepare_display_activity();
		}	
	}
}
