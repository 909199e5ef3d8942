/*
 * Main screen that shows a scrolling HTML banner, loads compu.jpg from the GMHD folder on a click,
 * and downloads an image over HTTP from the server host saved in GMHD_Settings. The download runs
 * on a worker thread, saves its bytes as test.jpg and then shows the bitmap from the UI thread.
 * Other buttons open ParseActivity, and any menu item opens ScreenOpcions.
 */
package rey.example.testrey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ReyActivity extends Activity {
	
	/**
	 * Holds the most recently created instance so the static terminate() can finish it from other
	 * classes.
	 */
	private static Activity cxt;
	private static ImageView myImageView;
	private static Bitmap myBitmap;
	private static File directory;
	private static Bitmap downloadBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cxt=this;
		setContentView(R.layout.activity_rey);
		
		TextView text2 = findViewById(R.id.myWidget);
		
	
		text2.setSelected(true);
		
		File sdCard = Environment.getExternalStorageDirectory(); 
		// Shared with downloadBitmap, which writes test.jpg here; its path is shown in editText1.
		directory = new File (sdCard.getAbsolutePath() + "/GMHD");
		directory.mkdirs();
		
		
		EditText text1 = findViewById(R.id.editText1);
		
		text1.setText(directory.toString());
		
		WebView mywebView = findViewById(R.id.webView1);
		
		  // Red banner whose text scrolls left without end.
		  String summary ="<html><body style='background-color:#FF0000'><marquee  style='margin-left:5px; margin-right:5px; font-size:xx-large; color:#FFF'  scrollamount='4' direction='left' scrolldelay=0 loop='-1' ><strong>  ... Hola Don Carlos, Saludos a Marta ... Mucha Suerte, todo va ha estar bien!  </strong>  </marquee> </body></html>";
		  mywebView.loadData(summary, "text/html", null);
        
	}
	
	/**
	 * Does nothing if compu.jpg is absent; decodeFile returns null for an unreadable image, which
	 * clears the view.
	 */
	public void  onClick(View view)
	{
		 File imgFile = new File(directory, "compu.jpg");
		 
		
		 if(imgFile.exists()){

		    myBitmap = BitmapFactory.decodeFile(imgFile.toString());

		        myImageView = findViewById(R.id.imageView1);
		        if(myImageView != null)
		        {
		            myImageView.setImageBitmap(myBitmap);
		        }


		}
	}
	
	public void jmpOthers(View view)
	{

		Intent i = new Intent(this, ParseActivity.class);
		 
		startActivity(i);
		
	}
	
	
	
	
	public void makeDownload(View view)
	{
		
		// Reads the same preferences file that ScreenOpcions writes, so a changed host takes
		// effect on the next tap.
		String server=getSharedPreferences("GMHD_Settings", MODE_PRIVATE).getString("server", "192.168.100.40");
		String myurl="http://"+server+"/announcement/media_image.php?password=PASSWORD&username=USERNAME&fsize=0&fname=t2_1.jpg&webaccess=ACCESS_KEY&ver=3.34&clientid=CLIENT_ID";
	
		// The network call runs off the UI thread, because Android rejects network access on the
		// main thread.
		new Thread(new Runnable() {
			public void run() {
			try {
				// On failure the static field keeps its earlier value, so the UI step below shows
				// the previous download, or null the first time.
				downloadBitmap = downloadBitmap(myurl);
			} catch (IOException e) {
				e.printStackTrace();
				
			}
	
	    runOnUiThread(new Runnable() {
			public void run() {
	    myImageView = findViewById(R.id.imageView1);
        if(myImageView != null)
        {
            myImageView.setImageBitmap(downloadBitmap);
        }
			}
	    });
			}
		}).start();
               
	  
	}
	
	
	/**
	 * Reads the whole response body into memory before writing and decoding it; any status other
	 * than 200 throws with the code and the reason phrase.
	 */
	private static Bitmap downloadBitmap(String url) throws IOException {
	  HttpUriRequest request = new HttpGet(url);
	  HttpClient httpClient = new DefaultHttpClient();
	 
	  HttpResponse response = httpClient.execute(request);

	  StatusLine statusLine = response.getStatusLine();
	  int statusCode = statusLine.getStatusCode();
	  if (statusCode == HttpStatus.SC_OK) {

		  
	    HttpEntity entity = response.getEntity();
	    byte[] bytes = EntityUtils.toByteArray(entity);
	    
	    File f = new File(directory, "test.jpg");
	    
	    // Has no effect if the file exists; the stream below truncates it anyway, so each download
	    // replaces test.jpg.
	    f.createNewFile();

	    //write the bytes in file
	    FileOutputStream fo = new FileOutputStream(f);
	    fo.write( bytes );
	    fo.close();
	    
	    
	    // Returns null if the bytes are not a decodable image, even though the file was already
	    // saved.
	    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	  } else {
	    throw new IOException("Download failed, HTTP response code "
	        + statusCode + " - " + statusLine.getReasonPhrase());
	  }
	}
	
	
	
	public static void terminate(){cxt.finish();}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_rey, menu);
		return true;
	}

	/**
	 * Ignores which item was chosen; every item opens the options screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, ScreenOpcions.class));
		return true;
	}
	
	
	
}
