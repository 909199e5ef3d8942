/*
 * Keeps the Application instance in a static field, set before any of the app's screens or
 * receivers run.
 */
package rey.example.testrey;

import android.app.Application;
import android.content.Context;

/* Holds the application's context, so that settings can be read before any screen has run (at boot). */
public class ReyApplication extends Application {

	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
