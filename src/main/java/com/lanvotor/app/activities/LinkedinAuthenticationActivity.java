/*
 * Runs LinkedIn sign-in inside a WebView and drives the steps after it through local broadcasts.
 * onCreate asks MyLinkedIn to start authentication and shows a short-lived prompt. One receiver,
 * registered for nine actions in onResume and unregistered in onPause, loads the authorization
 * page when told to and passes the callback URL to MyLinkedIn. After that it requests the basic
 * profile and, once the picture action arrives, either asks the backend to create a user or
 * closes. Most exit paths clear the static authInProgress flag, unregister the receiver, finish,
 * and broadcast kGenCloseSplashScreen with a message for the screen underneath.
 */
package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyEmailService;
import com.lanvotor.app.services.MyLinkedIn;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;

public class LinkedinAuthenticationActivity extends ActionBarActivity {

	
	/**
	 * Shows the LinkedIn pages. It is hidden while the callback URL is being processed and shown
	 * again after a load error.
	 */
	private WebView webview;
	private ProgressBar progressbar;
	/**
	 * Static, so it is shared by every instance and survives a recreated screen. It stops a second
	 * onCreate from starting another authentication while one runs, and the paths that give up or
	 * finish set it back to false.
	 */
	private static Boolean authInProgress = false;
	/**
	 * Copied from the "startAction" extra, default 0. Only the value 1 makes the profile-picture
	 * step ask the backend to create a new user.
	 */
	private int activityMode = 0;

	/**
	 * Static and set on the first profile failure of either kind, so logs are emailed at most once
	 * per process.
	 */
	static boolean bIsLogsSent = false; 
	
	private Activity activity;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Intent intent = getIntent();
        activityMode = intent.getIntExtra("startAction",0);

	    setContentView(R.layout.activity_linkedin_authentication_webview);
		activity = this;
	    
	    // Get WebView and Progress from the UI
	    webview = (WebView) findViewById(R.id.linkedinauth_webkitWebView1);
	    progressbar = (ProgressBar) findViewById(R.id.linkedinauth_progressBar1);
	    
	    
        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.apptitle);
		actionBar.setTitle("Login with LinkedIn"); 	
	    
    	// A screen made again (e.g. on rotation) starts its own authentication, as the page went with the old one
    	if (authInProgress == false || savedInstanceState != null)
    	{
	    	// Set before the call so that a second onCreate arriving meanwhile falls into the else
	    	// branch. The progress bar stays visible until a page finishes loading or the flow
	    	// ends.
	    	authInProgress=true;
	    	progressbar.setVisibility(View.VISIBLE);
	    	MyBackend.getInstance().isDownloadTaskRunning = false; 
	    	// Starts authentication. The receiver below responds to
	    	// kLinkedInLoginViewAllowUserToLogin by loading the "authURL" extra into the WebView.
	    	MyLinkedIn.getInstance().authenticateWithLinkedIn(0);
    	}
    	else
    	{
    		L.d("Authentication is already in progress..? Do nothing...");
    	}

    	// Show dialog to user
    	final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
    	// Set title
    	alertDialogBuilder.setTitle("Login with LinkedIn");
    	// Set dialog message
    	alertDialogBuilder
    		.setMessage("Please login with LinkedIn to use this application! Thanks!\n\n")
    		.setCancelable(false)
    		.setPositiveButton("Ok",
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,int id) {
    						dialog.dismiss();
    					}
    				});

		// Show with timer
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		// Hide after some seconds  
		final Handler handler  = new Handler(); 
		// Dismisses the prompt if Ok has not been pressed yet. Any exception from dismissing is
		// logged instead of crashing the app.
		final Runnable runnable = new Runnable() {  
		    @Override
			public void run() {
		    	try {
		    		if (alertDialog != null) {
		    			alertDialog.dismiss();
		    		}
		    	} catch (Exception e) {
		    		L.w("Exception in closing dialog; E=" + e.getMessage());
		    	}
		    }
		}; 
    	// The prompt stays up for at most 4000 ms, that is 4 seconds.
    	handler.postDelayed(runnable, 4000L);  

        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
	        Tracker t = GoogleAnalytics.getInstance(this).getDefaultTracker();
	        t.send(MapBuilder
	        	    .createAppView()
	        	    .set("&cd", "LinkedInAuthenticationScreen") // Screen Name
	        	    .build()
	        );
        }
		
}

	@Override
    protected void onPause() {
    	L.v("called..");
    	AppUtils.getInstance().appPaused();
        super.onPause();
        // Receivers are registered in onResume and unregistered here, so broadcasts sent while the
        // screen is paused are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);			            
    }

    @Override
    protected void onResume() {
    	L.v("called..");
    	AppUtils.getInstance().appResumed();
        super.onResume();
        // The same receiver is registered once per action and tells them apart by the intent
        // action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInLoginViewAllowUserToLogin"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInAuthenticationSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInAuthenticationFail"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInApiGetProfileBasicSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInApiGetProfileBasicFail"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInApiGetProfileBasicFailUnauthorized"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInApiGetProfileBasicSuccessPicture"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendNewUserCreatedSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendNewUserCreatedFail"));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      // ===========================================================
      case android.R.id.home:
        L.v("Back button pressed!");
		// Marks the login as abandoned and clears MyLinkedIn's authenticated flag before leaving,
		// so a later visit starts a fresh authentication.
		authInProgress = false; 
		MyLinkedIn.getInstance().isAuthenticated = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        finish(); return true;
        default: return super.onOptionsItemSelected(item);
      }
    }	    
    
    @Override
	public void onBackPressed() {

    	L.v("called..");
    	
 	    // Back first walks back through the WebView history. Only when no page is left does it
 	    // abandon the login and close the screen.
 	    if(webview.canGoBack()){
	        webview.goBack();
	    }else{
	    	authInProgress = false; 
	        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	    	super.onBackPressed();
	    }
	}

    
    /**
     * BroadcastReceiver to handle broadcasted messages
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {	       
        String action = intent.getAction();
        String message = intent.getStringExtra("message");
        L.d("Receiver: message=" + message + "; action=" + action);
        
        if (action.contentEquals("kLinkedInLoginViewAllowUserToLogin")) {
        	
        	// Final so the WebView client below can use it in onReceivedError to reload the page
        	// after a failure.
        	final String authURL = intent.getStringExtra("authURL");
        	L.d("authURL: " + authURL);
        	
        	/** Initializing the WebView controller class */  
        	webview.setWebViewClient(new WebViewClient() {
        		
        		@Override
        	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        			boolean bHandled = false;
        			L.v("called.. url=" + url);

        	        super.shouldOverrideUrlLoading(view, url);

                    // Only URLs with the app's callback prefix are examined. An "oauth_problem"
                    // anywhere after it means the user cancelled or the provider refused.
                    if (url.startsWith("callback://aheadlinkedin")) {
                     
                        // check if oauth problem is present in the url (e.g. user cancels)
                        try {
                            String szOauthProblem = url.substring(url.indexOf("oauth_problem"));
                            L.d ("szOauthProblem: " + szOauthProblem);
                            if (szOauthProblem.length() > 0) {
                                L.w("User cancelled or other Oauth problem..");
                                Toast.makeText(activity, "Cancelled. You need to login with your LinkedIn account to use the app!", Toast.LENGTH_LONG).show();
                                bHandled = true;
                                authInProgress = false;
                                LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
                                finish();
                                // Sent with no "message" extra, unlike the failure branches of the
                                // receiver, which add one.
                                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("kGenCloseSplashScreen"));
                            }                          
                        } catch (Exception e) {
                            L.d("No problems detected! E.g. 'oauth_problem' was not found. Exception=" + e.getMessage());
                        }
                        
                        // Reached for a callback without a problem. The WebView is hidden and
                        // progress shown while MyLinkedIn works with the callback URL. The
                        // receiver then handles kLinkedInAuthenticationSuccess or
                        // kLinkedInAuthenticationFail.
                        if (bHandled == false)
                        {
                        	L.d("LinkedIn OAuth: correct callback; Received request token.. Now get authentication token!");
                        	webview.setVisibility(View.GONE);
                        	progressbar.setVisibility(View.VISIBLE);
                        	
                        	// Get authentication token
                        	MyLinkedIn.getInstance().accessTokenFromProvider(url, 0);
                        }
                    }
                    
                    // Only a cancelled callback is consumed; everything else keeps loading
                    return bHandled; 
                    
        	    } 
        	                               
        		
        	    @Override
        	    public void onPageFinished(WebView view, String url) {
        	    	L.v("called.. url=" + url);
        	    	super.onPageFinished(view, url);

        	    	// The progress bar is left on for the callback URL, since work on that URL is
        	    	// still running.
        	    	if (!url.startsWith("callback://aheadlinkedin")) 
        	    	{
		    		    progressbar.setVisibility(View.GONE);
        	    	}
        	    }
        	  
        	    @Override
        	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	    	L.v("called.. description=" + description + "; failingUrl=" + failingUrl);
        	        super.onReceivedError(view, errorCode, description, failingUrl);

        	        // The callback scheme cannot be loaded, so an error for it is expected. Any
        	        // other failure reloads the original auth URL, unless that URL itself failed,
        	        // which would only fail again.
        	        if (failingUrl.startsWith("callback://aheadlinkedin")) 
        	        {
            	        L.d("No problems; this is OK!");
        	        }
        	        else
        	        {
        	            Toast.makeText(activity, "Oops... Something went wrong. Please try again!", Toast.LENGTH_LONG).show();
                        webview.setVisibility(View.VISIBLE);
                        // Skipping the reload when authURL itself failed prevents an endless
                        // error-and-reload loop.
                        if (!failingUrl.equals(authURL)) webview.loadUrl(authURL);
        	        }
        	    }       	    
        	    
				/**
				 * Handle key events.
				 */
				@Override
				public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
					boolean result = false;
					// Only a key-down of Back is taken over. Key-up events and other keys get the
					// default handling.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
					    switch (event.getKeyCode()) {
					    case KeyEvent.KEYCODE_BACK:
					    	result=true;
					    	if(webview.canGoBack()){
					            L.v("webview: go back");
					            webview.goBack();
					        }else{
					        	// Login is abandoned, as with the Back button, so a later attempt can start
					        	authInProgress = false;
					        	// The receiver stays registered here; onPause unregisters it as
					        	// the screen closes.
					        	finish();  
					        }
					        break;
					        
					    default:
							result = super.shouldOverrideKeyEvent(view, event); 	    	
					    }
					}
					else
					{
						result = super.shouldOverrideKeyEvent(view, event); 	    	
					}
					return result;
				}
        	    
        	});
        	       
        	// Loaded only after the client is set, so the overrides above apply from the first
        	// page.
        	webview.loadUrl(authURL);
        	
        } 
        
        else if (action.contentEquals("kLinkedInAuthenticationSuccess")) {
        	// Authentication succeeded, so the basic profile is requested next. The receiver
        	// listens for the kLinkedInApiGetProfileBasic actions handled below.
        	MyLinkedIn.getInstance().apiGetProfileBasic(0);
        } 

        else if (action.contentEquals("kLinkedInAuthenticationFail")) {

        	// Calls MyLinkedIn to clear its locally stored data before giving up, as the two
        	// profile-failure branches also do.
        	MyLinkedIn.getInstance().clearLinkedInDataFromLocalStorage();
        	
            Toast.makeText(getApplicationContext(), "Ooops... Something went wrong in LinkedIn service (authentication failed). Please try again later!", Toast.LENGTH_LONG).show();
        	authInProgress = false;
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        	// finish() only schedules the close, so the broadcast and analytics event below still
        	// run in this call.
        	finish();

        	// Close splash if needed
			Intent intentNotification = new Intent("kGenCloseSplashScreen");
			intentNotification.putExtra("message", "LinkedIn error; try again");
	    	LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentNotification);

	        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
				Tracker t = GoogleAnalytics.getInstance(activity).getDefaultTracker();
				// Send event 
				t.send(MapBuilder.createEvent("UX",     // Event category (required)
						"error",  							// Event action (required)
						"LinkedInViewController_notificationAuthenticationFailed",          // Event label
						1L)       							// Event value
						.build()
				);	        	
	        }
        } 
        
        else if (action.contentEquals("kLinkedInApiGetProfileBasicSuccess")) {
        	
        	// Profile text alone does not end the screen. The flow waits for the picture action
        	// before saving and moving on.
        	MyLinkedIn.getInstance().isProviderInUse = true;
        	MyBackend.getInstance().providerName = "kProviderLinkedIn";
			if (MyConfig.DEBUG_ENABLED) Toast.makeText(getApplicationContext(), "DEBUG: Logged in! Synch in progress..", Toast.LENGTH_SHORT).show();

	        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
				Tracker t = GoogleAnalytics.getInstance(activity).getDefaultTracker();
				// Send event 
				t.send(MapBuilder.createEvent("APP",     // Event category (required)
						"action",  							// Event action (required)
						"LinkedInProfileDownloaded",          // Event label
						1L)       							// Event value
						.build()
				);	        	
	        }
        } 
        
        else if (action.contentEquals("kLinkedInApiGetProfileBasicFail")) {

        	MyLinkedIn.getInstance().clearLinkedInDataFromLocalStorage();

        	Toast.makeText(getApplicationContext(), "Ooops... Something went wrong in LinkedIn service (get profile). Please try again later!", Toast.LENGTH_LONG).show();
        	authInProgress = false;
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        	finish();

         	// Close splash if needed
			Intent intentNotification = new Intent("kGenCloseSplashScreen");
			intentNotification.putExtra("message", "LinkedIn error; try again");
	    	LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentNotification);

	    	if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
				Tracker t = GoogleAnalytics.getInstance(activity).getDefaultTracker();
				// Send event 
				t.send(MapBuilder.createEvent("UX",     // Event category (required)
						"error",  							// Event action (required)
						"LinkedInViewController_notificationApiGetProfileBasicFail",          // Event label
						1L)       							// Event value
						.build()
				);	        	
	        }
        	
            // The flag is set even when MyConfig disables log sending, so a send never happens
            // later in the same process either way.
            if (bIsLogsSent == false) {
            	bIsLogsSent = true;
	        	if (MyConfig.DEBUG_LOGS_SENDING_ENABLED) { 		
	        		MyEmailService.getInstance().sendAndroidLogsByUserEmailAsynch("LinkedInViewController_notificationApiGetProfileBasicFail");
	        	}
            }        	
        	
        } 
        
        
        else if (action.contentEquals("kLinkedInApiGetProfileBasicFailUnauthorized")) {

        	MyLinkedIn.getInstance().clearLinkedInDataFromLocalStorage();

        	// The broadcast's "message" extra is shown inside the toast.
        	Toast.makeText(getApplicationContext(), "Ooops... Something went wrong in LinkedIn service (unauthorized: " + message + "). Please try again later!", Toast.LENGTH_LONG).show();
        	authInProgress = false;
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        	finish();

         	// Close splash if needed
			Intent intentNotification = new Intent("kGenCloseSplashScreen");
			intentNotification.putExtra("message", "LinkedIn error; try again");
	    	LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentNotification);

	    	if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
				Tracker t = GoogleAnalytics.getInstance(activity).getDefaultTracker();
				// Send event 
				t.send(MapBuilder.createEvent("UX",     // Event category (required)
						"error",  							// Event action (required)
						"LinkedInViewController_notificationApiGetProfileBasicFailUnauthorized",          // Event label
						1L)       							// Event value
						.build()
				);	        	
	        }
        	
            if (bIsLogsSent == false) {
            	bIsLogsSent = true;
            	if (MyConfig.DEBUG_LOGS_SENDING_ENABLED) {		
	        		MyEmailService.getInstance().sendAndroidLogsByUserEmailAsynch("LinkedInViewController_notificationApiGetProfileBasicFailUnauthorized");
	        	}
            }        	
        	
        } 
        
        
        else if (action.contentEquals("kLinkedInApiGetProfileBasicSuccessPicture")) {
        	
        	// The flag is set before saving, so the stored backend state already counts the
        	// provider as authenticated.
        	MyBackend.getInstance().isProviderAuthenticated = true;
        	MyBackend.getInstance().saveToLocalStorage();
        	
        	// In mode 1 the screen stays open until kBackendNewUserCreatedSuccess or
        	// kBackendNewUserCreatedFail arrives. Any other mode hides progress, closes now and
        	// sends a re-login message.
        	if (activityMode == 1)
        	{
        		// Try to create a new user in the system; If user exists, will force re-login
        		MyBackend.getInstance().createNewUserWithCurrentUserData(); 
        	}
        	else
        	{
            	progressbar.setVisibility(View.GONE);
            	authInProgress = false;
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
            	finish();
    			// Close splash if needed
    			Intent intentNotification = new Intent("kGenCloseSplashScreen");
    			intentNotification.putExtra("message", "Close splash screen; Do re-login..");
    	    	LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentNotification);
        	}
        } 
        
        else if (action.contentEquals("kBackendNewUserCreatedSuccess")) {
        	
	        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
				Tracker t = GoogleAnalytics.getInstance(activity).getDefaultTracker();
				// Send event 
				t.send(MapBuilder.createEvent("APP",     // Event category (required)
						"action",  							// Event action (required)
						"BackendNewUserCreatedComplete",          // Event label
						1L)       							// Event value
						.build()
				);	        	
	        }

            authInProgress = false;
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);            
            finish();            

         	// Close splash if needed
			Intent intentNotification = new Intent("kGenCloseSplashScreen");
			intentNotification.putExtra("message", "New user created; Login to system");
			// "loginData" lets the kGenCloseSplashScreen listener tell the outcomes apart:
			// "UserNew" here and "UserNewExisting" when creation fails.
			intentNotification.putExtra("loginData", "UserNew");
	    	LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentNotification);    	
        } 
        
        else if (action.contentEquals("kBackendNewUserCreatedFail")) {

            authInProgress = false;
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);            
        	// Same exit steps as the success branch, with finish called through the stored
        	// activity field.
        	activity.finish();             

         	// Close splash if needed
			Intent intentNotification = new Intent("kGenCloseSplashScreen");
			intentNotification.putExtra("message", "User not created; Existing user?");
			intentNotification.putExtra("loginData", "UserNewExisting");
	    	LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentNotification);    	
	    	
        } 
        
        else 
        {
        	// Reached only for an action with no branch above. Such a broadcast is logged and
        	// otherwise ignored.
        	L.w("BroadcastNotification: UNKNOWN! Do nothing.. action=" + action);
        }
      }
    };

}
