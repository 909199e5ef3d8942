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

    private static final String ALIVEMARK = "alivemark";
    final Messenger inMessenger = new Messenger(new IncomingHandler());
    private static final String RESULT = "result";

    private Messenger outMessenger ;
    private int result=-1;
  
	public static final int espera = 60;
	private Timer updateTimer;
	public static String aliveMark="100";
	public static int wd_variable=0;//increased by alive messages, reset every timer period
	public static int mostrar=0;
	public static int var_wd=0;
	public static int dinamic=3; //timer periods without alive messages left before the app is restarted
	@Override
	public void onStart(Intent intent, int startId) {
		dinamic=3;
		updateTimer.cancel();
		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask() { public void run() { doRefresh.run(); } }, 0, 60000);        // Special timer to detect when recognize process is stopped
	}
	
	@Override
	public void onCreate() {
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
	         var_wd=Integer.parseInt(aliveMark);
	         }
	         catch(Exception e)
	         {var_wd=0;}

	         if (var_wd==200) {
			  	if(wd_variable<100){wd_variable++;}
			
			 	 } 
		    
	         else if (var_wd==300)
	         {
	
		        updateTimer.cancel();
		       
	         }
	        
	       
	     }
	 }
		
	@Override
	public IBinder onBind(Intent intent) {


		Bundle extras = intent.getExtras();
	   
		if(extras !=null){
		   outMessenger = (Messenger) extras.get("MESSENGER");
		   
		}
		    
		return inMessenger.getBinder();
		
	}
	
	private TimerTask doRefresh = new TimerTask() {
		public void run() {			
			mostrar=wd_variable;
			if(wd_variable==0) 
			{
				
			if(dinamic>0) dinamic--;
			if(dinamic<=0){// no alive message for several periods: restart the app
				dinamic=3;
				aliveMark="Aborting...";
				mostrar++;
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
				dinamic=3;
			}		
			
			wd_variable=0; 
		   mHandler.post(mUpdateResults);	
		
      };
	};
	final Handler mHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
	  public void run() {
       Toast.makeText(getApplicationContext(), "Watch Dog working"+Integer.toString(mostrar)+" "+aliveMark+" "+ Integer.toString(dinamic),
				    		      Toast.LENGTH_LONG).show();
		}
	};
}
