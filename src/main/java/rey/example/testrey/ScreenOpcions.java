/*
 * Options screen whose values are stored in the GMHD_Settings preferences, the file the main
 * screen reads its server host from. It sets a readable summary for the ticket speed, device type,
 * update period and player-reset preferences. It validates the update period and reset hours
 * before saving, and maps list values to fixed labels. A long right-to-left swipe that starts near
 * the top of the list closes the screen. Leaving the screen enables or disables the startBroadcast
 * receiver to match the autostart setting.
 */
package rey.example.testrey;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ScreenOpcions extends PreferenceActivity {
	
	Context cxt;
	/**
	 * Static touch state kept between events: the down position in pixels and the same position as
	 * a percentage of the display size.
	 */
	static float percentx=0,percenty=0;
	static float initx=0,inity=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		cxt=this;
		
		setTitle("Program Options");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		// Must run before addPreferencesFromResource so the values load from and save to
		// GMHD_Settings rather than the default file.
		getPreferenceManager().setSharedPreferencesName("GMHD_Settings");
		
		   addPreferencesFromResource(R.xml.options);
		   ListPreference dataPref= (ListPreference) findPreference("ticketspd");
		   // The first summary uses the list's own entry label, while later changes use the fixed
		   // labels in the listener.
		   dataPref.setSummary("Selected Speed: "+dataPref.getEntry());
		   
		   
		   dataPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				int inx=1;
				String ts="Normal";
				try {
				// An unparsable value keeps inx at 1 and shows "Normal"; "2" shows "Fast", and any
				// other number shows "Turbo". The method always returns true, so the value is
				// always saved.
				inx=Integer.parseInt((String) newValue);
				}catch(RuntimeException e){};
				
				if(inx==1) ts="Normal";
				else
				 if (inx==2) ts="Fast";
				 else
				  ts="Turbo";
					
				
				preference.setSummary("Selected Speed: "+ts);
				
				return true;
			}
		});
		   
		   
		   ListPreference typePref= (ListPreference) findPreference("Androidtype");
		   typePref.setSummary("Selected device type: "+typePref.getEntry());
		   
		   typePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				int inx=1;
				String ts="Type 1";
				try {
				// Same mapping as the speed list: unparsable or "1" gives Type 1, "2" gives Type
				// 2, and anything else gives Type 3.
				inx=Integer.parseInt((String) newValue);
				}catch(RuntimeException e){};
				
				if(inx==1) ts="Type 1";
				else
				 if (inx==2) ts="Type 2";
				 else
				  ts="Type 3";
					
				
				preference.setSummary("Selected device type: "+ts);
				
				return true;
			}
		});
		   
		   
		   Preference rate = findPreference("Rate");
		   SharedPreferences prefs = getSharedPreferences("GMHD_Settings", MODE_PRIVATE);
		   String ratevalue= prefs.getString("Rate", "120");
		   rate.setSummary("Update time period: "+ratevalue+" seconds");
		   
		   rate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					int inx;
					try {
					inx=Integer.parseInt((String) newValue);
					}catch(RuntimeException e){return false;};
					
					// Accepts 60 through 899 seconds, so "60" is saved and "900" is not; returning
					// false rejects the value and leaves the summary unchanged.
					if((inx>=60) && (inx<900)) {
					  preference.setSummary("Update time period: "+inx+" seconds");	
					  return true;
					}
						
					
					return false;
				}
			});
		   
		   Preference reset_rate = findPreference("Resethour");
		   String resetvalue= prefs.getString("Resethour", "1");
		   reset_rate.setSummary("Video Streaming Player Reset: "+resetvalue+" hours");
		   
		   reset_rate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					try {
					// Any integer is accepted, including 0 or a negative number; only non-numeric
					// input is rejected.
					preference.setSummary("Video Streaming Player Reset: "+Integer.parseInt((String) newValue)+" hours");
					}catch(RuntimeException e){return false;};
					return true;
				}
			});
		   
		   
		   getListView().setOnTouchListener(new View.OnTouchListener() {
				
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed=false;
					int acc=event.getAction();
					
					Display display = ((WindowManager)cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					
					switch(acc)
					{
					// Consuming the down event keeps the rest of the gesture coming to this
					// listener.
					case MotionEvent.ACTION_DOWN: initx=event.getX(); inity=event.getY();  
					         
					                              percentx=(initx*100)/display.getWidth();
					                              percenty=(inity*100)/display.getHeight();
					                              consumed=true;
					                              
					                              break;
					// With a display 1080 pixels wide, the finger must move left more than 540
					// pixels, start in the top 5% of the display height and drift less than 50
					// pixels vertically. Other actions return false.
					case MotionEvent.ACTION_UP   : float x2=event.getX();
	                                               float y2=event.getY();
	                                               float x1=initx;
	                                               float y1=inity;
	                                               float Axis_X=x1-x2;
	                                               float Axis_Y=Math.abs(y1-y2);
	                                               
	                                               float dimension = display.getWidth();
	                                               float tramo=(float)(dimension * 0.50);
	                                               if(Axis_X > tramo) {if (percenty<5f) if(Axis_Y<50) {percentx=100; ((ScreenOpcions) cxt).finish();}};
	         
					}
					
					return consumed;
				}
			});
		   
		   
	
		
	}
	
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Reloads autostart first so the latest saved choice decides whether the receiver is
    	// enabled (1) or disabled (2).
    	ParseActivity.read_autostart();
    	int val=2;
    	if(ParseActivity.autostart==true) val=1;
        
        //Enable or disable receiver
        ComponentName receiver = new ComponentName(cxt, startBroadcast.class);  
        PackageManager pm = cxt.getPackageManager();  
        // DONT_KILL_APP changes the receiver's state without stopping the running process, and
        // this runs on every pause, so a change made here applies as soon as the screen is left.
        pm.setComponentEnabledSetting(receiver,val,
               PackageManager.DONT_KILL_APP); 	
    }
}
