package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.lanvotor.app.services.MyLinkedIn;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;

// *** Splash and login screen

public class SplashActivity extends ActionBarActivity {

	// *** objects ***
	private Activity activity;
	private Context appContext = null;
	private TextView textStatus;
	private TextView textAppVersion;
	private ProgressBar progressBarSplash;
	
	// *** runnables ***
	private Thread threadWaitingTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// *** initialize
		appContext = this;
		activity = this;

		// *** get start action intent
		int startAction = this.getIntent().getIntExtra("startAction", 0); 
		// Value 99 first opens this app's store page; the splash screen is still built and shown
		// afterwards, since nothing here returns early.
		if (startAction==99) {
			// *** show app store 
			
			L.d("Show app store activity..");
			
			String appPackageName = getPackageName();
			try {
			    // The store app scheme is tried first; ActivityNotFoundException means no app
			    // handles it, so the catch below opens the web store page instead.
			    Intent intentAppStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
			    intentAppStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    startActivity(intentAppStore);
			} catch (ActivityNotFoundException anfe) {
			    Intent intentAppStore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
			    intentAppStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    startActivity(intentAppStore);
			} catch (Exception e) {
				L.w("Exception in showing AppStore intent.. E="+e.getMessage());
				e.printStackTrace();
			}
		}
		
		// *** setup view

		setContentView(R.layout.activity_splash);
		
		// *** hide action bar
		ActionBar actionBar = getSupportActionBar();
        // This relies on the theme providing an action bar; getSupportActionBar returns null when
        // there is none.
        actionBar.hide();
	    
		// ***** get views from XML *****
		
    	progressBarSplash = (ProgressBar) findViewById(R.id.splash_progressBar);
		textStatus = (TextView) findViewById(R.id.splash_textStatus);
		textAppVersion = (TextView) findViewById(R.id.splash_textAppVersion);
	    
    	// *** get application version
		try {
	        // If the lookup fails, the version label keeps whatever text the layout gives it.
	        String app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;  
	        // *** set version to gui
			textAppVersion.setText("v"+app_ver);
	    } catch (PackageManager.NameNotFoundException e1) {
	        L.d("Error in getting application version. Exception="+e1.getMessage());
	    } 
		
		// *** check if there are pending push notifications to be handled
		//
		// *** Get the chat manager singleton
		// This is called here and again in every onResume, so pending notifications are checked on
		// first start and on each return.
		MyChat.getInstance().initializePushNotifications(this);
		    
		
        // *** Get tracker Id
        if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
        {
        	Tracker defaultTracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
    		defaultTracker.send(MapBuilder.createAppView().set("&cd", "SplashScreen").build());
        }
        
        // *** waiting timer: show a no connection alert if backend is still offline
        //
        threadWaitingTimer = new Thread(new Runnable() {
	        // One Thread object runs this only once: 15 one-second sleeps (15 x 1000 ms, about 15
	        // s), then a single online check. It is started in onResume, not here.
	        public void run() {
	        	
				// *** static variables
				int iWaitingTime = 0;
				int iMaxWaitingTimeInSecs = 15; 
				
				// *** wait max time (in seconds)
	        	while (iWaitingTime<iMaxWaitingTimeInSecs) {
	        		// *** wait
	        		iWaitingTime++;
	        		// An interrupt only ends the current sleep early; the catch logs it and the
	        		// loop keeps counting.
	        		try {
						Thread.sleep(1000);
					} catch (Exception e) {
						L.d("Exception in sleep; E="+e.getMessage());
					}
	        	}
	    
	        	// *** check if backend is online
				if (MyBackend.getInstance().isOnline==false) {
					// The dialog is built and shown from the UI thread, so it is posted from this
					// worker thread. The catch logs failures such as showing a dialog for a window
					// that is gone.
					runOnUiThread(new Runnable(){
						public void run() {
					        // *** show no connection alert dialog
					        //
							try {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										activity);
				 
								// set title
								alertDialogBuilder.setTitle("No Connection");
								
								// set dialog message
								alertDialogBuilder
									.setMessage("Oops.. There seems to be problems with your internet connection or no connection available.\n\nPlease check your internet connection and click OK to try again!")
									.setCancelable(true)
									.setPositiveButton("Ok",null);
				 
								// create alert dialog
								AlertDialog alertDlg = alertDialogBuilder.create();
				 
								// show it
								alertDlg.show();
								
							} catch (Exception e) {
								L.w("Exception in showing alert dialog; E="+e.getMessage());
							}
						}
					});
				}
	        	
	        }
	    });
	    
	    
	}

	@Override
	protected void onPause() {
		L.v("called..");

	    AppUtils.getInstance().appPaused();
	    
		super.onPause();
		
        // *** interrupt login waiting timer
		if (threadWaitingTimer != null) {
			threadWaitingTimer.interrupt();
		}
	}

	@Override
	protected void onResume() {
		L.v("called..");
	
	    AppUtils.getInstance().appResumed();
			
		super.onResume();

		// *** register notifications 
		registerNotifications();
		
		// *** check if there are pending push notifications to be handled
		//
		// *** Get the chat manager singleton
		MyChat.getInstance().initializePushNotifications(this);
		
		// *** check if user already logged in
		boolean backendLoggedIn = MyBackend.getInstance().isLoggedIn;
		boolean isOnline = MyBackend.getInstance().isOnline;
		boolean isLinkedInAuthenticated = MyLinkedIn.getInstance().isAuthenticated;
		
		// Only these two combinations act here. Any other mix of flags, for example being offline,
		// leaves the screen waiting for a backend broadcast or the timer alert.
		if (backendLoggedIn==false && isOnline==true && isLinkedInAuthenticated==false)
		{
			// *** login to server and linkedin
			MyBackend.getInstance().loginWithCurrentUserData("UserLogin");
			
		} else
		if (backendLoggedIn==true && isOnline==true && isLinkedInAuthenticated==true)
		{
			// *** forward user to the searching activity
			
			Intent startIntent = new Intent(appContext, MainSearchingActivity.class);
			// finish does not end this method, so the download check and the timer start below
			// still run after the hand-off.
			startActivity(startIntent);
			// *** finish 
			this.finish();
			
			// *** start download task
			if (MyBackend.getInstance().isDownloadTaskRunning==false)
			{
				MyBackend.getInstance().downloadNextRecommendationsTask();
			}
		}
		
		// *** start login countdown timer
		if (threadWaitingTimer != null && !threadWaitingTimer.isAlive()) {
			L.v("Start login countdown timer..");
			try {
				threadWaitingTimer.start();
			} catch (Exception e) {
				L.w("Could not start login countdown timer; E="+e.getMessage());
			}
		}
	}

	@Override
	protected void onDestroy() {
		L.v("called..");
		
		// *** stop receiving broadcast 
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		progressBarSplash.setVisibility(View.GONE);
		
        // *** destroy login waiting timer
		if (threadWaitingTimer != null) {
			threadWaitingTimer.interrupt();
			threadWaitingTimer = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * This runs on every onResume, while unregistering happens only in onDestroy, so it first drops
	 * the earlier registration. Each action name here must match a branch in mMessageReceiver, or
	 * it falls through to the unknown-action log.
	 */
	private void registerNotifications() {
		L.v("called..");

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		// *** register broadcast receiver
		// 
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendSessionEstablished"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendSessionNotEstablished"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendServerConnectionError"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendUserLoggedIn"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendUserLoggedInToChat"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendUserNotLoggedIn"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendUserNotLoggedInExistingUser"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendNoUser"));

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kGenCloseSplashScreen"));

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kGenLogOut"));

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendDownloadNextRecommendationSuccess"));

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendDownloadNextRecommendationSuccessPicture"));
			
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendRecommendationsBufferFull"));

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kBackendNoMoreRecommendations"));
	}

	// *** broadcast receiver for notifications
	//
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// Branches compare the full action string, so these names and those in
		// registerNotifications must stay identical.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent
			String action = intent.getAction();
			// message is only logged and may be null when the extra is absent.
			String message = intent.getStringExtra("message");
			
			L.d("Receiver: message="+message+"; action="+action);

			// *** react to logged in identification
			if (action.contentEquals("kBackendSessionEstablished")) 
			{
		    	textStatus.setText("Connecting.");
		    	
			} else 
			if (action.contentEquals("kBackendSessionNotEstablished")) 
			{
				// *** Update status text
		    	textStatus.setText("Not connected.");

				// *** Instantiate an AlertDialog
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		        final AlertDialog alert = builder.create();
				// Set the Alert Dialog Message
		        alert.setMessage("Ooops... Something went wrong when connecting to servers. Don't worry, we will automatically try again shortly...");
		        // Show the Alert Dialog box
		        alert.show();
				// *** dismiss alert dialog after 5 seconds; posted, so it draws meanwhile
				new Handler().postDelayed(new Runnable() {
					public void run() {
						alert.dismiss();
					}
				}, 5000);	

			} else 
			if (action.contentEquals("kBackendServerConnectionError")) 
			{
				// *** Update status text
		    	textStatus.setText("Connection error.");

		    	// *** Instantiate an AlertDialog
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		        final AlertDialog alert = builder.create();
				// Set the Alert Dialog Message
		        alert.setMessage("Ooops... Something went wrong when connecting to servers. Don't worry, we will automatically try again shortly...");
		        // Show the Alert Dialog box
		        alert.show();
				// *** dismiss alert dialog after 5 seconds; posted, so it draws meanwhile
				new Handler().postDelayed(new Runnable() {
					public void run() {
						alert.dismiss();
					}
				}, 5000);
				
			} else
			if (action.contentEquals("kBackendUserLoggedIn")) {
		    	textStatus.setText("Loading.");
			
			} else
			if (action.contentEquals("kBackendUserLoggedInToChat")) {
		    	// Chat login completion closes the splash the same way the recommendation
		    	// broadcasts do.
		    	doCloseSplashAndOpenSearchingScreen();
			
			} else
			if (action.contentEquals("kBackendUserNotLoggedIn")) {
		    	textStatus.setText("Not logged in. Retrying..");
			
			} else
			if (action.contentEquals("kBackendUserNotLoggedInExistingUser")) {
		    	textStatus.setText("Not an existing user!");

			} else
			if (action.contentEquals("kBackendNoUser")) {

		    	// The splash stays open underneath; it is not finished here.
		    	textStatus.setText("No user. Please log in.");
				// *** forward user to intro screens to login
				Intent startIntent = new Intent(appContext, IntroductionScreensActivity.class);
				startActivity(startIntent);
			
			} else
			if (action.contentEquals("kGenCloseSplashScreen")) {
				
				// This picks the login context passed to the backend. UserNew, UserExisting and
				// UserNewExisting each map to their own context; null or any other value falls
				// back to UserLogin.
				String loginData = intent.getStringExtra("loginData"); 
	    		
				// *** login with LinkedIn
		    	if (MyBackend.getInstance().isLoggedIn==false) {
			    	textStatus.setText("Logging in.");

			    	L.i("Logging in; close splash screen; loginData="+loginData);
		    		
					if (loginData!=null) {
						if (loginData.contentEquals("UserNew")) {
		    				L.i("Login new user..");
			    			MyBackend.getInstance().loginWithCurrentUserData("UserRegistrationLogin");

						} else
		    			if (loginData.contentEquals("UserExisting")) {
		    				L.i("Login existing user..");
			    			MyBackend.getInstance().loginWithCurrentUserData("UserLoginExisting");
			    			
						} else
		    			if (loginData.contentEquals("UserNewExisting")) {
		    				L.i("User registration: login existing user..");
			    			MyBackend.getInstance().loginWithCurrentUserData("UserRegistrationLoginExisting");
			    			
		    			} else {
		    				L.d("Unknown login context ("+loginData+"); do normal login");
			    			MyBackend.getInstance().loginWithCurrentUserData("UserLogin");
					    	
		    			}
		    		} else {
		    			L.w("No login context; do normal login");
		    			MyBackend.getInstance().loginWithCurrentUserData("UserLogin");
		    		}
					
		    	} else {
		    		// No login is started when the backend already reports a session; only this
		    		// log records it.
		    		L.d("User already logged in.. WTF?; loginData="+loginData);
		    	}
	    	
			
			} else
			if (action.contentEquals("kGenLogOut")) {

		    	textStatus.setText("");

		    	// *** forward user to intro screens log in again..
				Intent startIntent = new Intent(appContext, IntroductionScreensActivity.class);
				startActivity(startIntent);
				
			} else 
			if (action.contentEquals("kBackendDownloadNextRecommendationSuccess")) {
				
				// *** close splash screen
				doCloseSplashAndOpenSearchingScreen();

			} else 
			if (action.contentEquals("kBackendDownloadNextRecommendationSuccessPicture")) {
				
				// *** close splash screen
				doCloseSplashAndOpenSearchingScreen();

			} else 
			if (action.contentEquals("kBackendRecommendationsBufferFull")) {
				
				// *** close splash screen
				doCloseSplashAndOpenSearchingScreen();

			} else 
			if (action.contentEquals("kBackendNoMoreRecommendations")) {
				
				// *** close splash screen
				doCloseSplashAndOpenSearchingScreen();

			} else {
				L.w("BroadcastNotification: UNKNOWN! Do nothing.. action="+action);
			}
		}
	};
	
	// ****** helper functions ******
	
	private void doCloseSplashAndOpenSearchingScreen() {
		L.v("called..");

    	// *** check if user has been logged in
    	if (MyBackend.getInstance().isLoggedIn==false) {
    		// The hand-off below still happens when the user is not logged in; this case is only
    		// logged.
    		L.d("Error! User has not been logged in..");
    	}

    	if (textStatus!=null) textStatus.setText("Ready.");
		
		Intent startIntent = new Intent(appContext, MainSearchingActivity.class);
		// CLEAR_TOP drops the activities above an existing MainSearchingActivity in the task and
		// makes it again (standard launch mode), instead of stacking another copy.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(startIntent);

		// *** close activity
		activity.finish();
	}


}
