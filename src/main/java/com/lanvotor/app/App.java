/*
 * Sets up process-wide state when the application process starts. It first decides debug or
 * release from the build and stores that in MyConfig.DEBUG_ENABLED, then uses the flag to
 * configure crash reporting, QuickBlox log level and Google Analytics. Next it creates each
 * service singleton and sizes the image loader's disk cache to the screen. The expiry check runs
 * last. onTerminate and onLowMemory later reach the same singletons, so every service they touch
 * must have been created here.
 */
package com.lanvotor.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.lanvotor.app.services.MyEmailService;
import com.lanvotor.app.services.MyFacebook;
import com.lanvotor.app.services.MyLinkedIn;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.debug.IloDebug;
import com.cyderen.utils.logger.L;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quickblox.core.LogLevel;
import com.quickblox.core.QBSettings;

public class App extends Application {
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    //	  Logger for error testing (debug/production mode)
	    if(IloDebug.isDebugBuild(this)) {
	    	Log.i("ILO","App is running in DEBUG mode!");
	    	// The flag is static and shared; every branch below in this method, and the Toast
	    	// choices in GCMIntentService, read it, so it has to be written before anything else.
	    	MyConfig.DEBUG_ENABLED = true;
	    } else {
	    	Log.i("ILO","App is running in RELEASE mode!");
	    	MyConfig.DEBUG_ENABLED = false;
	    }
	    
	    // Crashlytics is initialised right at the beginning, only in release mode
	    if(!MyConfig.DEBUG_ENABLED) {
	    	// Started before the logger and the service setup below, so it is already running
	    	// while that code executes; debug builds never start it.
	    	Crashlytics.start(this);
	    }	    
	    
	    // Initialize logger (debugging)
		L.init();
	    
	    L.i("**");
	    L.i("** AHEAD application started.. Welcome! **");
		L.i("**");
		
		// QuickBlox log level depends on debug/production mode
		if(!MyConfig.DEBUG_ENABLED) {
			L.v("** PRODUCTION MODE ****");
		    QBSettings.getInstance().setLogLevel(LogLevel.NOTHING);
		} else {
			L.d("** DEBUG DEBUG DEBUG **");
		    QBSettings.getInstance().setLogLevel(LogLevel.DEBUG);
		}
		
		if(MyConfig.GOOGLE_ANALYTICS_ENABLED) {
			// In debug builds dry run is switched on, so the tracker works but hits are not sent;
			// release builds keep only warning-level analytics logs.
			GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");
			if(MyConfig.DEBUG_ENABLED) {
				GoogleAnalytics.getInstance(this).setDryRun(true);
				GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			} else {
				GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.WARNING);
			}
			Tracker defaultTracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
			// Records one "StartApplication" event with value 1 for each process start.
			defaultTracker.send(MapBuilder.createEvent("APP", "action", "StartApplication", 1L).build());
		}
		
		// the single created instance is MyChat - the wrapper for
		// the chat service
		MyChat.init(this);
		// Each service follows the same pair of calls, init with the application context and then
		// initializeService on the instance it created, so getInstance() is only used after init.
		MyChat.getInstance().initializeService();
		
		// the single created instance is MyBackend - the wrapper for
		// the backend service
		MyBackend.init(this);
		// The backend has to be set up here because the start counter below reads its currentUser.
		MyBackend.getInstance().initializeService();
		
		// the single created instance is MyLinkedIn - the wrapper for
		// LinkedIn Login service
		MyLinkedIn.init(this);
		MyLinkedIn.getInstance().initializeService();
		
		// the single created instance is MyFacebook - the wrapper for
		// Facebook Login service
		if(MyConfig.FACEBOOK_ENABLED) {
			MyFacebook.init(this);
			// onTerminate checks the same FACEBOOK_ENABLED flag before shutting Facebook down, so
			// the two checks must stay in step.
			MyFacebook.getInstance().initializeService();
		}
		
		// the single created instance is AppUtils - application utilities
		AppUtils.init(this);
		AppUtils.getInstance().initializeService();
		
		
		MyEmailService.init(this);
		MyEmailService.getInstance().initializeService();
		
		// Increment application start counter..
		MyBackend.getInstance().currentUser.userActions.iApplicationStartCounter++;
		L.d( "This is an application start #" + MyBackend.getInstance().currentUser.userActions.iApplicationStartCounter);
		
		// Default screen dimensions, used when the real ones can't be read
		final int DEFAULT_SCREEN_WIDTH = 480;
		final int DEFAULT_SCREEN_HEIGHT = 800;
		
		// These defaults stay in use if reading the display throws, giving a 480 x 800 disk cache
		// limit.
		int iScreenWidth=DEFAULT_SCREEN_WIDTH;
		int iScreenHeight=DEFAULT_SCREEN_HEIGHT;
		
		try {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			
			// getSize fills the Point with the display size in pixels, which replaces the
			// defaults.
			display.getSize(size);
			iScreenWidth = size.x;
			iScreenHeight = size.y;
			
			L.i("Screen dimensions are: "+iScreenWidth +" x " + iScreenHeight);
		}
		catch(Exception e) {
			L.i("Exception in getting screen dimensions; well.. no worries! e="+e.getMessage());
		}
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
		
		// With a null processor, diskCacheExtraOptions caps images stored on disk at the screen
		// width and height, for example 1080 x 1920 on such a screen.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	        .diskCacheExtraOptions(iScreenWidth, iScreenHeight, null)
	        .defaultDisplayImageOptions(defaultOptions)
	    	.build();
		
		// The loader is configured once per process here, before any activity can ask it to
		// display an image.
		ImageLoader.getInstance().init(config);
		
		// Runs last, after AppUtils was initialised above.
		AppUtils.getInstance().checkExpired();
		
	}

	@Override
	  public void onTerminate() {
		// Android calls onTerminate only in emulated environments, so on devices this shutdown
		// sequence is not reached.
		MyBackend.getInstance().shutdownBackend();
		MyLinkedIn.getInstance().shutdownLinkedIn();
		MyChat.getInstance().shutdownChat();
		AppUtils.getInstance().shutdownAppUtils();
		MyEmailService.getInstance().shutdownService();
		
		if(MyConfig.FACEBOOK_ENABLED) {
			MyFacebook.getInstance().shutdownService();
		}
		
		super.onTerminate();
	  }

	@Override 
	  public void onLowMemory() {
	    L.w("Memory is low. Save data and do some trimming..");
	    // Backend and LinkedIn state are saved before the image memory cache is cleared.
	    MyBackend.getInstance().saveToLocalStorage();
	    MyLinkedIn.getInstance().saveSettingsToLocalStorage();
	    ImageLoader.getInstance().clearMemoryCache();
	    super.onLowMemory();
	  }
}
