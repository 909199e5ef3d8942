/*
 * Shows up to five tag buttons on top of the playlist and acts on the chosen one after a shrinking
 * animation. Depending on the tag's tipo, it opens the link in InfoWeb, launches another app by
 * package name, or moves, resets or searches the playlist. A one-second Timer closes the screen
 * after 30 seconds without a choice. While a launched app is in front, onPause stops that
 * countdown, stops the playlist and broadcasts a sleep notice. onResume on return broadcasts an
 * awake notice, restarts the playlist and closes this screen. The selection is passed through the
 * shared ParseActivity.current_tag, which is 1-based.
 */
package rey.example.testrey;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class LinkTags extends Activity {
	Animation viewAnimation;
	/**
	 * Set in onCreate; terminate_activity_tag casts it back to finish the current instance.
	 */
	private static Activity cxt;
	private static LinearLayout LinearLayout1;
	private static ImageView imagebutton1;
	private static ImageView imagebutton2;
	private static ImageView imagebutton3;
	private static ImageView imagebutton4;
	private static ImageView imagebutton5;
	private static Intent webinfoprocess;
	/**
	 * Turned off in onPause once an app has been launched, so the 30-second auto close does not
	 * fire while that app is in front.
	 */
	private static boolean checktime = true;
	/**
	 * Seconds since the screen opened or last resumed, counted up by doRefresh.
	 */
	private static int waittime = 0;
	private static int cont_res = 0;
	private Timer updateTimer = null;
	
	final Handler mHandler = new Handler();
	 // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
		public void run() {      		
		}
    };
    
    /**
     * Runs once a second on the Timer thread. At 30 it cancels the timer and finishes the screen.
     * The waittime < 30 guard keeps it from firing twice if the cancel races with a pending run.
     */
    private TimerTask doRefresh = new TimerTask() {
		@Override
		public void run() {
			try { 
				if (checktime && waittime < 30) {
					waittime++;
					if (waittime >= 30) {
						updateTimer.cancel();
						finish();
					}
				}
			}
			catch (RuntimeException e) { }	
		}
    };
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	checktime = true;
    	waittime = 0; 	
    	
    	// Scheduled before super.onCreate so the countdown starts right away. doRefresh is
    	// scheduled directly because each instance creates its own task, which is scheduled only
    	// this once.
    	updateTimer = new Timer();
    	updateTimer.schedule(doRefresh, 1000, 1000);
        super.onCreate(savedInstanceState);
      
        if (ParseActivity.portrait) {
    		LinkTags.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		ParseActivity.writelog("Portrait Mode");
    	}
    	else {  //LANDSCAPE
    		LinkTags.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
        setContentView(R.layout.activity_link_tags);
        try {
	        cxt = this;
	        LinearLayout1 = findViewById(R.id.LinearLayout1);
	        // Tapping the background, outside the buttons, closes the screen.
	        LinearLayout1.setOnClickListener(new View.OnClickListener() {
	     		    public void onClick(View v) {
	     		    	try {
	     		    		finish();
	     		    	}
	     		    	catch (RuntimeException e) {
	     			    }	
	     		    }
	     	});	 
	        imagebutton1 = findViewById(R.id.imageButton1);
	        imagebutton2 = findViewById(R.id.imageButton2);
	        imagebutton3 = findViewById(R.id.imageButton3);
	        imagebutton4 = findViewById(R.id.imageButton4);
	        imagebutton5 = findViewById(R.id.imageButton5);
	        
	        int wt;
		    int ht;
	        // Sizes all five buttons alike from the measured screen. For example, landscape
	        // 1920x1080 gives round(1920*0.1578125) = 303 by round(1080*0.18148...) = 196.
	        // Portrait 1080x1920 gives round(1080*0.28055...) = 303 by round(1920*0.10208...) =
	        // 196, so the button has the same pixel size in both orientations.
	        if (Display.Measuredwidth > Display.Measuredheight) {
	        	wt = (int) Math.round(Display.Measuredwidth * 0.1578125);
	        	ht = (int) Math.round(Display.Measuredheight * 0.1814814814814815);
	        }
	        else {
	        	wt = (int) Math.round(Display.Measuredwidth * 0.2805555555555556);
		        ht = (int) Math.round(Display.Measuredheight * 0.1020833333333333);
	        }
			imagebutton1.getLayoutParams().width = wt;
			imagebutton1.getLayoutParams().height = ht;						
			imagebutton2.getLayoutParams().width = wt;
			imagebutton2.getLayoutParams().height = ht;				
			imagebutton3.getLayoutParams().width = wt;
			imagebutton3.getLayoutParams().height = ht;
			imagebutton4.getLayoutParams().width = wt;
			imagebutton4.getLayoutParams().height = ht;				
			imagebutton5.getLayoutParams().width = wt;
			imagebutton5.getLayoutParams().height = ht;	
			
			// Built once and reused by every tipo 0 tag; InfoWeb itself reads which link to show
			// from current_tag.
			webinfoprocess = new Intent(this, InfoWeb.class);
					        
	        viewAnimation = new ViewAnimation();
	        // initialize also sets the duration to 1000 ms, so the animation runs for one second
	        // either way.
	        viewAnimation.restrictDuration(1000);
	        
	        viewAnimation.setAnimationListener(new Animation.AnimationListener() {
		 	       @Override
			 	       public void onAnimationEnd(Animation animation) {   	  			 	    	   			 	    	  
						try {
		   					try {		   						
		   						// Zeroes the shared web-timing counters before any action,
		   						// whichever tipo is chosen.
		   						ParseActivity.timeWeb  = 0;
		   						ParseActivity.current_web_interaction = 0;
		   						ParseActivity.former_web_interaction = 0;
					    	   if (ParseActivity.TagsButtons[ParseActivity.current_tag-1].tipo == 0) {
					    		   // tipo 0 opens the link as a web page and closes this screen,
					    		   // so returning from InfoWeb goes back to the playlist rather
					    		   // than to the tags.
					    		   ParseActivity.webinfo_on = true;					    	   	   					    				    
					    		   Display.intent_app = false;      
					    		   startActivity(webinfoprocess);
					    		   finish();				    
					    	   }
					    	   else if (ParseActivity.TagsButtons[ParseActivity.current_tag-1].tipo == 1) {
					    		   // tipo 1 treats link as a package name. intent_app is set
					    		   // before launching so the onPause that follows can tell an app
					    		   // launch from a normal exit. This screen is not finished here;
					    		   // onResume finishes it on return. If the package has no launch
					    		   // intent, the null result makes addFlags throw, and the outer
					    		   // catch clears intent_app and restarts the playlist.
					    		   Display.intent_app = true;
					    		   String app = ParseActivity.TagsButtons[ParseActivity.current_tag-1].link;
					    		   Display.app_time = ParseActivity.TagsButtons[ParseActivity.current_tag-1].tiempo;
					    		   Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(app);	
					    		   LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				    		   
					    		   startActivity(LaunchIntent);
					    	   }
					    	   else if (ParseActivity.TagsButtons[ParseActivity.current_tag-1].tipo == 2) {					    		   
					    		   // Types 2, 3 and 4 act on the playlist directly and need no
					    		   // link, which is why the click handlers accept them with an
					    		   // empty link.
					    		   Display.move_fw();
					    		   finish();					    		   					    				    	
					    	   }
					    	   else if (ParseActivity.TagsButtons[ParseActivity.current_tag-1].tipo == 3) {
					    		   Display.move_bw();
					    		   finish();					    		   					    				    	
					    	   }
					    	   else if (ParseActivity.TagsButtons[ParseActivity.current_tag-1].tipo == 4) {
					    		   Display.reset_seq();
					    		   finish();					    		   					    				    	
					    	   }
					    	   else if (ParseActivity.TagsButtons[ParseActivity.current_tag-1].tipo == 5) {
					    		   // tipo 5 passes the tag's id_link to the playlist search.
					    		   Display.current_link = ParseActivity.TagsButtons[ParseActivity.current_tag-1].id_link;
					    		   Display.search_link();
					    		   finish();					    		   					    				    	
					    	   }	    		   					  
		   	   			}
		   	   			catch (ActivityNotFoundException e) {
			 	    	}	
					}
					catch (RuntimeException e) {
						// Any other failure undoes the app-launch state and restarts the playlist,
						// so a failed action does not leave it stopped.
						Display.intent_app = false;
						Display.restart_playlist();
					}
			 	      }
			 	       @Override
				 	       public void onAnimationRepeat(Animation animation) { }
			 	       @Override
				 	       public void onAnimationStart(Animation animation) { }
			 	     });
	        
			// Visibility and images must be set before the click handlers can be used; the
			// countdown is then restarted from zero.
			build_tags();
			checktime = true;
			waittime = 0;
	        
			imagebutton1.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {
					try {
						
						// A button acts only if its tag has a link or a tipo above 1, since tipo 0
						// and 1 need a link to open. current_tag is stored 1-based because
						// onAnimationEnd indexes with current_tag-1.
						if ((!ParseActivity.TagsButtons[0].link.equals("")) || (ParseActivity.TagsButtons[0].tipo > 1)) {
							ParseActivity.current_tag = 1;
							imagebutton1.startAnimation(viewAnimation);
						}
					}
					catch (RuntimeException e) { }	
				}
			});
			
			imagebutton2.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {
					try {
						if ((!ParseActivity.TagsButtons[1].link.equals("")) || (ParseActivity.TagsButtons[1].tipo > 1)) {
							ParseActivity.current_tag = 2;
			        		imagebutton2.startAnimation(viewAnimation);
						}
					}
					catch (RuntimeException e) { }	
				}
			});
			

			imagebutton3.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) {
						try {
							if ((!ParseActivity.TagsButtons[2].link.equals("")) || (ParseActivity.TagsButtons[2].tipo > 1)) {
								ParseActivity.current_tag = 3;
				        		imagebutton3.startAnimation(viewAnimation);
							}
						}
						catch (RuntimeException e) { }	
					}
			});
			
			imagebutton4.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {
					try {
						if ((!ParseActivity.TagsButtons[3].link.equals("")) || (ParseActivity.TagsButtons[3].tipo > 1)) {
							ParseActivity.current_tag = 4;
			        		imagebutton4.startAnimation(viewAnimation);
						}
					}
					catch (RuntimeException e) { }	
				}
			});
			
			imagebutton5.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {
					try {
						if ((!ParseActivity.TagsButtons[4].link.equals("")) || (ParseActivity.TagsButtons[4].tipo > 1)) {
							ParseActivity.current_tag = 5;
			        		imagebutton5.startAnimation(viewAnimation);
						}
					}
					catch (RuntimeException e) { }	
				}
			});						    		    		    	       
	    }
	    catch (RuntimeException e) {
		}
    } 
    
    /**
     * Shrinks a view linearly from full size to nothing around its own centre.
     */
    public class ViewAnimation extends Animation {
    	  float centerX;
    	  float centerY;
    	 
    	  @Override
    	  public void initialize(int width, int height, int parentWidth, int parentHeight) {
    	  try {
    	   super.initialize(width, height, parentWidth, parentHeight);	
    	   centerX = width / 2.0F;
    	   centerY = height / 2.0F;
    	   // Duration, fill and interpolator are set here, on each initialize, so every start runs
    	   // the same one-second linear shrink.
    	   this.setDuration(1000);
    	   // Keeps the view collapsed after the animation ends instead of snapping back before the
    	   // activity changes.
    	   this.setFillAfter(true);
    	   this.setInterpolator(new LinearInterpolator());
    	   }
    	   catch (RuntimeException e) { }
    	 }
    	 
    	 @Override
    	   protected void applyTransformation(float interpolatedTime, Transformation t) {  
    		 try {
    	   final Matrix matrix = t.getMatrix();
    	   // Scales about the centre by moving the centre to the origin, scaling, and moving back.
    	   // For example, with width 200 (centerX 100) at interpolatedTime 0.5, the left edge x=0
    	   // maps to (0-100)*0.5+100 = 50.
    	   matrix.setScale(1-interpolatedTime, 1-interpolatedTime);
    	   matrix.preTranslate(-centerX, -centerY);
    	   matrix.postTranslate(centerX, centerY);
    		 }  
    		 catch (RuntimeException e) { }
    	}
    }
    
    /**
     * Sets up each of the five buttons from TagsButtons. A missing tag is hidden but keeps its
     * space. A tag with id_img > 0 gets the image file of the matching screenlist entry when that
     * entry has one and the file exists. Otherwise the button gets a cyan background. One outer
     * catch covers all slots, so an exception in one slot leaves the later slots unset.
     */
    public void build_tags() { 
    	int nc = -1;
    	try {
	    	if (ParseActivity.TagsButtons[0].exists) {
				imagebutton1.setVisibility(View.VISIBLE);
				if (ParseActivity.TagsButtons[0].id_img > 0) {
					// A negative index means no matching entry, and the button is left visible
					// with no image.
					nc = Display.client_index(ParseActivity.TagsButtons[0].id_img);
					if (nc >= 0) {
						ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
						if (tmpSC.existimg) {
							File imgFile = new  File(tmpSC.file_img);
			    		  	if(imgFile.exists()){
			    		  		try {
			    		  			Bitmap tmpBitmap = BitmapFactory.decodeFile(imgFile.toString());
			    		  			if (imagebutton1 != null)
			    		  				imagebutton1.setImageBitmap(tmpBitmap);
			    		  		}
			    		  		catch (RuntimeException e) { }
			    		  	}
						}
					}
				}
				else {
					imagebutton1.setBackgroundColor(Color.CYAN);
				}
			}
			else {
				imagebutton1.setVisibility(View.INVISIBLE);
			}
			
			if (ParseActivity.TagsButtons[1].exists) {
				imagebutton2.setVisibility(View.VISIBLE);
				if (ParseActivity.TagsButtons[1].id_img > 0) {
					nc = Display.client_index(ParseActivity.TagsButtons[1].id_img);
					if (nc >= 0) {
						ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
						if (tmpSC.existimg) {
							File imgFile = new  File(tmpSC.file_img);
			    		  	if(imgFile.exists()){
			    		  		try {		    		  			
			    		  			Bitmap tmpBitmap = BitmapFactory.decodeFile(imgFile.toString());
			    		  			if (imagebutton2 != null) 
			    		  				imagebutton2.setImageBitmap(tmpBitmap);
			    		  		}
			    		  		catch (RuntimeException e) { }
			    		  	}
						}
					}
				}
				else {
					imagebutton2.setBackgroundColor(Color.CYAN);
				}
			}
			else {
				imagebutton2.setVisibility(View.INVISIBLE);				
			}
			
			if (ParseActivity.TagsButtons[2].exists) {
				imagebutton3.setVisibility(View.VISIBLE);
				if (ParseActivity.TagsButtons[2].id_img > 0) { 
					nc = Display.client_index(ParseActivity.TagsButtons[2].id_img);	
					if (nc >= 0) {
						ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
						if (tmpSC.existimg) {
							File imgFile = new  File(tmpSC.file_img);
			    		  	if(imgFile.exists()){
			    		  		try {
			    		  			Bitmap tmpBitmap = BitmapFactory.decodeFile(imgFile.toString());
			    		  			if (imagebutton3 != null)
			    		  				imagebutton3.setImageBitmap(tmpBitmap);
			    		  		}
			    		  		catch (RuntimeException e) { }
			    		  	}
						}
					}
				}
				else {
					imagebutton3.setBackgroundColor(Color.CYAN);
				}
			}
			else {
				imagebutton3.setVisibility(View.INVISIBLE);
			}
			
			if (ParseActivity.TagsButtons[3].exists) {
				imagebutton4.setVisibility(View.VISIBLE);
				if (ParseActivity.TagsButtons[3].id_img > 0) {
					nc = Display.client_index(ParseActivity.TagsButtons[3].id_img);
					if (nc >= 0) {
						ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
						if (tmpSC.existimg) {
							File imgFile = new  File(tmpSC.file_img);
			    		  	if(imgFile.exists()){
			    		  		try {
			    		  			Bitmap tmpBitmap = BitmapFactory.decodeFile(imgFile.toString());
			    		  			if (imagebutton4 != null)
			    		  				imagebutton4.setImageBitmap(tmpBitmap);
			    		  		}
			    		  		catch (RuntimeException e) { }
			    		  	}
						}
					}
				}				
				else {
					imagebutton4.setBackgroundColor(Color.CYAN);
				}
			}
			else {
				imagebutton4.setVisibility(View.INVISIBLE);
			}	 
			
			if (ParseActivity.TagsButtons[4].exists) {
				imagebutton5.setVisibility(View.VISIBLE);
				if (ParseActivity.TagsButtons[4].id_img > 0) {
					nc = Display.client_index(ParseActivity.TagsButtons[4].id_img);
					if (nc >= 0) {
						ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
						if (tmpSC.existimg) {
							File imgFile = new  File(tmpSC.file_img);
			    		  	if(imgFile.exists()){
			    		  		// Unlike the other slots this decode has no inner try, so a
			    		  		// failure here goes to the outer catch; being the last slot,
			    		  		// nothing else is skipped.
			    		  		Bitmap tmpBitmap = BitmapFactory.decodeFile(imgFile.toString());
			    		  		if (imagebutton5 != null) 
			    		  			imagebutton5.setImageBitmap(tmpBitmap);
			    		  	}
						}
					}
				}				
				else {
					imagebutton5.setBackgroundColor(Color.CYAN);
				}
			}
			else {
				imagebutton5.setVisibility(View.INVISIBLE);
			}
	    }
    	catch (RuntimeException e) { }	
    }
	
	public void termina() {
		try {
			finish();
	    }
		catch (RuntimeException e) {
	    }
	
	}
	
	/**
	 * Closes the current tag screen from outside. It throws, and the exception is ignored, if no
	 * instance has been created yet.
	 */
	public static void terminate_activity_tag() {
		try {
			((LinkTags)cxt).termina();	    	
	    }
		catch (RuntimeException e) {
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the pause caused by launching an app does this. It stops the auto close, sends the
		// sleep notice with the tag's tiempo, and swaps intent_app for inside_intent so the next
		// onResume knows it is a return from that app.
		if (Display.intent_app) { // Para gestionar viene de la llamada a una app
			checktime = false;
			notify_watchdog_sleep();
			Display.intent_app = false;
			Display.inside_intent = true;
			Display.stop_playlist();
		}
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the countdown if the screen is closed by other means, so doRefresh cannot call
		// finish on a dead instance.
		updateTimer.cancel();
	}
	
	/**
	 * Broadcasts the ALIVE action with param_app 44 and the launched app's time taken from the
	 * tag's tiempo.
	 */
	private void notify_watchdog_sleep() {
		try {
	        Intent intent = new Intent();
	        intent.setAction("com.greenmedia.gm_watchdog.ALIVE");
		    intent.putExtra("param_app", 44);
		    intent.putExtra("time_app", Display.app_time);
		    sendBroadcast(intent);
		}
	    catch (RuntimeException e) { }
	}
	
	/**
	 * Broadcasts the ALIVE action with param_app 55 and a fixed time_app of 600.
	 */
	private void notify_watchdog_awake() {
		try {
	        Intent intent = new Intent();
	        intent.setAction("com.greenmedia.gm_watchdog.ALIVE");
		    intent.putExtra("param_app", 55);
		    intent.putExtra("time_app", 600);
		    sendBroadcast(intent);
		}
	    catch (RuntimeException e) { }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the 30-second auto close from zero on every return to this screen.
		waittime = 0;
		cont_res++;
		// Returning from a launched app: hand control back from the watchdog
		if (Display.inside_intent) {
			notify_watchdog_awake();
			Display.inside_intent = false;
            Display.restart_playlist();
			finish();
		}		
	}
}
