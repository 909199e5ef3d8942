/*
 * Shows the link of the selected tag full screen in a WebView and pauses the playlist while the
 * page is open. Two mechanisms keep the page from staying up forever: a handler posts finish()
 * after an idle delay, and a one-second Timer counts waittime down and shows it on the back
 * button. Every touch restarts both at 60 seconds. onPause cancels the timer and the pending
 * finish and restarts the playlist. onResume reschedules them from the seconds left, so leaving
 * and returning does not reset the countdown. Static fields let other classes finish the current
 * page.
 */
package rey.example.testrey;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.Timer;
import java.util.TimerTask;

public class InfoWeb extends Activity {
	/**
	 * Static reference to the most recently created instance, set in onCreate;
	 * terminate_activity_web casts it back to finish that page, so it only works once onCreate has
	 * run.
	 */
	private static Activity cxt;
	public static WebView webinfo;
	private static Button btn_back;
	private static boolean options = false;
	private static int num_it = 0;
	/**
	 * Seconds left before the page closes itself. onCreate and every user interaction set it to
	 * 60, doRefresh lowers it once a second, and onResume uses it as the idle delay.
	 */
	private static int waittime = 0;
	private static final int REQUEST_CODE = 10;
	private Timer updateTimer = null;
	
	/**
	 * Built on the main thread along with the activity, so runnables posted here run on the UI
	 * thread; the Timer thread cannot touch btn_back directly.
	 */
	final Handler mHandler = new Handler();
	 // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        @Override
		public void run() {
        	try {
        		btn_back.setText("Return to Play List in: " + waittime + " seconds"); 			
        	}
        	catch (RuntimeException e) { }				
        }
    };
    
    /**
     * Runs on the Timer's background thread. It stops at 0 so the label never shows a negative
     * count. It only updates the label, because the actual close is done by _idleRunnable.
     */
    private TimerTask doRefresh = new TimerTask() {
		@Override
        public void run() {
			try { 
				if (waittime > 0) {
					waittime--;
					// Post code on main thread of application
					mHandler.post(mUpdateResults);
				}
			}
			catch (RuntimeException e) { }				
        }
    };
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
	        // Window features must be requested before setContentView adds content, so this order
	        // must be kept.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        if (ParseActivity.portrait) {
        		InfoWeb.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        		ParseActivity.writelog("Portrait Mode");
        	}
        	else {  //LANDSCAPE
        		InfoWeb.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	}
	        cxt=this;
	        setContentView(R.layout.activity_info_web);
	           
	        webinfo =findViewById(R.id.webPageInfo);
	        webinfo.setWebChromeClient(new WebChromeClient());
	        webinfo.getSettings().setPluginsEnabled(true);
	        webinfo.getSettings().setPluginState(WebSettings.PluginState.ON);
	        webinfo.setWebViewClient(new myWebViewClient());
	        webinfo.getSettings().setJavaScriptEnabled(true);	        
	        webinfo.getSettings().setLoadWithOverviewMode(true);
	        webinfo.getSettings().setUseWideViewPort(true);
	        webinfo.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        webinfo.getSettings().setSupportZoom(true);
	        webinfo.getSettings().setBuiltInZoomControls(true);
	        // reload_page is true only when the page was last left through btn_back. In that case
	        // the cache is bypassed so the link is fetched fresh; otherwise pages are cached under
	        // the app's files directory.
	        if (!ParseActivity.reload_page) {
	        	webinfo.getSettings().setAppCacheEnabled(true);
	        	webinfo.getSettings().setAppCachePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
	        	webinfo.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
	        }
	        else {
	        	webinfo.getSettings().setAppCacheEnabled(false);
	        	webinfo.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	        }
	        webinfo.setScrollbarFadingEnabled(false);
	        webinfo.getSettings().setSupportMultipleWindows(true);
	        webinfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	        webinfo.getSettings().setLoadsImagesAutomatically(true);
	        webinfo.getSettings().setLightTouchEnabled(true);
	        webinfo.getSettings().setDomStorageEnabled(true);
	        webinfo.getSettings().setDatabaseEnabled(true); 
	    	webinfo.getSettings().setDatabasePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");	       
	        // Paired with Display.restart_playlist in onPause, so the playlist stays stopped only
	        // while this page is in front.
	        Display.stop_playlist();
	        // The idle finish and the visible countdown both start at 60 so that the label and the
	        // real close agree.
	        delayedIdle(60);
		    waittime = 60;
		    
		    ImageButton button_backpage = findViewById(R.id.button_backpage);	        
	        button_backpage.setOnClickListener(new View.OnClickListener() {
	        	   @Override
				public void onClick(View v) {  		       	
	        		// Walks back through the page history first, and closes the activity only when
	        		// there is nothing to go back to.
	        		if (InfoWeb.webinfo.canGoBack() == true) {
						InfoWeb.webinfo.goBack();
					}
	        		else {
						finish();
	        		}
	        	}
	        });	        
	        
	        btn_back = findViewById(R.id.buttonBack);
			android.view.Display display = ((WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		    btn_back.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
		    // Scales the label to the screen height, with 40 at a height of 1080. For example, a
		    // 720-pixel-high screen gives round(720*40/1080.0) = round(26.67) = 27.
		    int ls = (int) Math.round(display.getHeight() * 40 / 1080.0);
			btn_back.setTextSize(ls);
	        btn_back.setOnClickListener(new View.OnClickListener() {
		        	   @Override
					public void onClick(View v) {
		        		// Marks the next opening of this activity to skip the cache and reload the
		        		// page.
		        		ParseActivity.reload_page = true;
		        		finish();		        		
		        	}
		        });	
	       
	       // Clears the old page only when a different tag is opened, then records the new tag so
	       // that reopening the same tag keeps the view.
	       if (ParseActivity.current_tag != ParseActivity.current_formertag) {
	    	   InfoWeb.webinfo.clearView();
	    	   InfoWeb.webinfo.invalidate();
	    	   ParseActivity.current_formertag = ParseActivity.current_tag;
	       }
	       
	       		  
	       // current_tag is 1-based (LinkTags sets 1..5), hence the -1 when indexing TagsButtons.
	       InfoWeb.webinfo.loadUrl(ParseActivity.TagsButtons[ParseActivity.current_tag-1].link);
	       if (ParseActivity.reload_page) {
	    	   InfoWeb.webinfo.reload();
	       }
        }	
        catch (RuntimeException e) {
        }
        // Outside the try so the flag is always cleared, even if setup threw: a cache-bypassing
        // reload applies to one opening only.
        ParseActivity.reload_page = false;
    }
    
    @Override
    public void onUserInteraction() 
    {
    	try {
	        super.onUserInteraction();
	        // Any touch pushes the automatic close back to 60 seconds from now and resets the
	        // label countdown to match.
	        delayedIdle(60);
	        waittime = 60;
    	}	
        catch (RuntimeException e) {
        }
     }
    
    Handler _idleHandler = new Handler();

	Runnable _idleRunnable = new Runnable()
	{
    	
	 @Override
	 public void run()
	  {  
		 try {
			 finish(); 
		 }
		 catch (RuntimeException e) {
	        }
	 }                   
	};        
	          
	/**
	 * Removing the pending runnable first keeps at most one finish scheduled, so each call moves
	 * the deadline instead of adding another. For example, 60 gives a delay of 60000 ms.
	 */
	private void delayedIdle(int delaySeconds)
	{
		try {
					_idleHandler.removeCallbacks(_idleRunnable);
	        		_idleHandler.postDelayed(_idleRunnable, (delaySeconds * 1000));
	        }	
	        catch (RuntimeException e) {
	        }
	
	}

	@Override
	protected void onPause() {
		super.onPause();		
		try {
			_idleHandler.removeCallbacks(_idleRunnable);
			// A cancelled Timer cannot be reused, which is why onResume creates a new one.
			updateTimer.cancel();
			Display.restart_playlist();
		}
		catch (RuntimeException e) {
       	}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Resumes with the seconds left rather than a full minute. For example, if the page
			// was paused with waittime 25, it closes 25 seconds after returning.
			delayedIdle(waittime);
			updateTimer = new Timer();
			// doRefresh is wrapped in a fresh TimerTask on every resume because a TimerTask can be
			// scheduled only once. Scheduling doRefresh itself a second time would throw
			// IllegalStateException.
			updateTimer.schedule(new TimerTask() { public void run() { doRefresh.run(); } }, 1 * 1000, 1 * 1000);	
		}
		catch (RuntimeException e) {
        }
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			updateTimer.cancel();
		}
		catch (RuntimeException e) {
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	public void termina() {
		try {
			finish();
	    }
		catch (RuntimeException e) {
	    }
	
	}
	
	/**
	 * Called from outside to close the page shown last. A null or different cxt throws inside the
	 * try and is ignored.
	 */
	public static void terminate_activity_web() {
		try {
			ParseActivity.writelog("Cierro la web");
			((InfoWeb)cxt).termina();
	    }
		catch (RuntimeException e) {
	    }
	}
	
	
	private class myWebViewClient extends WebViewClient {
	    
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        try {
		        	view.loadUrl(url);
		        }
		        catch (RuntimeException e) {
		        }  
		        return true;
	    }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
		}
		
	}
 }
