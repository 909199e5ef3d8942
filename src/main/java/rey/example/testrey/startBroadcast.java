/*
 * Receives a broadcast and, if ParseActivity's stored autostart setting is enabled, opens
 * ParseActivity and marks autostarts. The delayed-launch runnable reuses the context saved by
 * onReceive.
 */
package rey.example.testrey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class startBroadcast extends BroadcastReceiver {
	Context context_act;
	Intent intent_act;
	private Timer updateTimer;

	public static boolean autostarts=false;
	private static int ticks=0;
    private TimerTask doRefresh = new TimerTask() {
		public void run() {
	    	
			ticks++;
			if(ticks>=10){
		       mHandler.post(mUpdateResults);	
			}	   
	   };
	};

	final Handler mHandler = new Handler();
	/**
	 * Relies on context_act, which is set in onReceive only when autostart is enabled.
	 */
	final Runnable mUpdateResults = new Runnable() {
	  public void run() {
		  Intent inty=new Intent(context_act,ParseActivity.class);
		  inty.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  context_act.startActivity(inty);
	  }
	};
	 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Reloads the stored setting before testing the autostart flag.
		ParseActivity.read_autostart();
        if(ParseActivity.autostart){
	        context_act=context;
	        intent_act=intent;
	        autostarts=true;
		    Intent inty=new Intent(context,ParseActivity.class);
		    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver's
		    // non-activity Context.
		    inty.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(inty);  }
	}
}
