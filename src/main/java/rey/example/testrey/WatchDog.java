/*
 * Acts as a watchdog service: bound clients send "alive" messages through inMessenger, and a timer
 * checks every espera seconds whether any arrived. Messages carrying "200" are counted; "300"
 * cancels the timer. After periods_left checks in a row with no messages, it broadcasts a command
 * to its own package and relaunches the app's launch activity.
 */
package rey.example.testrey;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class WatchDog extends Service {

    /**
     * This is the Bundle key under which clients send their mark as a string.
     */
    private static final String ALIVEMARK = "alivemark";
    final Messenger inMessenger = new Messenger(new IncomingHandler());
    private static final String RESULT = "result";

    private Messenger outMessenger ;
    private int result=-1;
  
	/**
	 * The period of the timer, in seconds.
	 */
	public static final int espera = 60;
	private Timer updateTimer;
	public static String aliveMark="100";
	public static int alive_count=0;//increased by alive messages, reset every timer period
	public static int mostrar=0;
	public static int alive_value=0;
	public static int periods_left=3; //timer periods without alive messages left before the app is restarted
	@Override
	public void onStart(Intent intent, int startId) {
		// A cancelled Timer cannot be reused, so every start resets the countdown and schedules on
		// a new Timer.
		periods_left=3;
		updateTimer.cancel();
		updateTimer = new Timer();
		// doRefresh is wrapped because a TimerTask instance can be scheduled only once, and
		// onStart may run many times. A delay of 0 makes the first check immediate.
		updateTimer.schedule(new TimerTask() { public void run() { doRefresh.run(); } }, 0, espera * 1000);        // Special timer to detect when recognize process is stopped
	}
	
	@Override
	public void onCreate() {
		// The timer is created here so the first onStart has one to cancel.
		updateTimer = new Timer();        
	}  
	
	@Override
	public void onDestroy() {
		updateTimer.cancel();
	}
	
	
	 class IncomingHandler extends Handler {
		   
	     @Override
	     public void handleMessage(Message msg){
	    	 Log.e("MESSAGE","Got message");
	 
	         aliveMark = msg.getData().getString(ALIVEMARK);
	 
	         try{
	         // A missing or non-numeric mark becomes 0 and is ignored.
	         alive_value=Integer.parseInt(aliveMark);
	         }
	         catch(Exception e)
	         {alive_value=0;}

	         if (alive_value==200) {
			  	if(alive_count<100){alive_count++;}
			
			 	 } 
		    
	         else if (alive_value==300)
	         {
	
		        // Checking stops until the next onStart schedules a new timer.
		        updateTimer.cancel();
		       
	         }
	        
	       
	     }
	 }
		
	@Override
	public IBinder onBind(Intent intent) {


		Bundle extras = intent.getExtras();
	   
		if(extras !=null){
		   // The caller's Messenger is taken from the "MESSENGER" extra.
		   outMessenger = (Messenger) extras.get("MESSENGER");
		   
		}
		    
		return inMessenger.getBinder();
		
	}
	
	private TimerTask doRefresh = new TimerTask() {
		public void run() {			
			mostrar=alive_count;
			// With no messages after a start, the check at 0 s leaves 2 periods, the one at 60 s
			// leaves 1, and the one at 120 s reaches 0 and restarts the app. Any alive message
			// within a period resets the count to 3.
			if(alive_count==0) 
			{
				
			if(periods_left>0) periods_left--;
			if(periods_left<=0){// no alive message for several periods: restart the app
				periods_left=3;
				aliveMark="Aborting...";
				mostrar++;
			 	// The broadcast is limited to this package and carries action_cmd 10; after a
			 	// one-second pause the launch activity is started.
			 	Intent i = new Intent();
				i.setAction("rey.example.testrey.COMMAND");
				i.setPackage(getPackageName());
				i.putExtra("action_cmd", 10);
				sendBroadcast(i);
				
			
		        try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
				
			Intent LaunchIntent = WatchDog.this.getPackageManager()
					.getLaunchIntentForPackage("rey.example.testrey");
			
			LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			WatchDog.this.startActivity(LaunchIntent);
        }
			
			}
			else{
				periods_left=3;
			}		
			
			alive_count=0; 
		   // The timer thread has no Looper, so the Toast is posted to mHandler, which was created
		   // on the thread that constructed the service.
		   mHandler.post(mUpdateResults);	
		
      };
	};
	final Handler mHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
	  public void run() {
       Toast.makeText(getApplicationContext(), "Watch Dog working"+Integer.toString(mostrar)+" "+aliveMark+" "+ Integer.toString(periods_left),
				    		      Toast.LENGTH_LONG).show();
		}
	};
}
