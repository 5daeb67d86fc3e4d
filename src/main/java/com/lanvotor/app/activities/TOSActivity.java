package com.lanvotor.app.activities;

import android.app.Activity;
import android.os.Bundle;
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
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;

public class TOSActivity extends ActionBarActivity {

	// *** objects ***
	private Activity activity;
	public String websiteUrl;
	private ProgressBar progressbar;
	private WebView webview;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// *** init 
		activity = this;
		
		// *** title & url
		String szTitle = "AheadTalent Terms";
		// These defaults are used when no websiteUrl extra is passed.
		String szUrl = "http://www.app.example/tos";

		// *** get website url to be viewed
		String szWebsiteUrl = this.getIntent().getStringExtra("websiteUrl");
		String szActionBarTitle = "My Project";
		// A non-empty websiteUrl extra replaces both the URL and the title. The analytics screen
		// view is sent only for the default terms page.
		if (szWebsiteUrl!=null && szWebsiteUrl.length()>0) 
		{
			szUrl = szWebsiteUrl;
			szTitle = szActionBarTitle;

		} else 
		{
			// *** GA: set screen name
			if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
	        {
				Tracker defaultTracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
	    		defaultTracker.send(MapBuilder
	    			    .createAppView()
	    			    .set("&cd", "TOSScreen") // Screen name
	    			    .build()
	    			);
	        }
		}
		
		// *** set layout 
        
		setContentView(R.layout.activity_linkedin_authentication_webview);
		
		// *** get views
		
        webview = (WebView) findViewById(R.id.linkedinauth_webkitWebView1);
        // The layout and view IDs are shared with the LinkedIn authentication web view.
        progressbar = (ProgressBar) findViewById(R.id.linkedinauth_progressBar1);
        
        // *** ActionBar customization
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // *** set logo
        actionBar.setLogo(R.drawable.apptitle);
        // *** set title
        actionBar.setTitle(szTitle);
		
        // *** start animating progress bar
        progressbar.setVisibility(ProgressBar.VISIBLE);
        
		// This is a final copy so the anonymous WebViewClient can read the starting URL.
		final String szStartUrl = szUrl;
        // *** set web view client
        webview.setWebViewClient(new WebViewClient() {
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		L.v("called.. url="+url);
        		// ** continue with url loading
        		return super.shouldOverrideUrlLoading(view, url);
        	}
        	
        	// *** when page has been fully loaded...
            @Override
            public void onPageFinished(WebView view, String url) {
        		L.v("called.. url="+url);
        		// *** continue with onPageFinished
                super.onPageFinished(view, url);
                // *** stop animating progress bar
                progressbar.setVisibility(ProgressBar.GONE);
            }
            
            // *** report web page errors
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
        		L.v("called.. description="+description+"; failingUrl="+failingUrl);

        		// *** continue with error call
        		super.onReceivedError(view, errorCode, description, failingUrl);
        		
        		Toast.makeText(activity, "Oops... Something went wrong. Please try again!", Toast.LENGTH_LONG).show();
        		
            	webview.setVisibility(View.VISIBLE);
            	// After a reported error this reloads the starting URL, unless that URL itself
            	// failed, which would only fail again.
            	if (!failingUrl.equals(szStartUrl)) webview.loadUrl(szStartUrl);
        	}
            
            // *** special web view key event handling
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // Returning true keeps the key from the WebView. Only a back press on ACTION_DOWN
                // is handled here; other keys get the default result.
                boolean result = true;
                // *** check the event action type
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // *** check if this is the back button
                    switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                    	// ** if there is previous page, go back there
                        if (webview.canGoBack()) {
                    		L.v("webview: go back");
	                        webview.goBack();
                        } else {
                        	// ** otherwise close the web browser
                        	finish();
                        }
                        result = true;
                        break;
                    default:
                    	result = super.shouldOverrideKeyEvent(view, event);
                    }
                } else {
                	result = super.shouldOverrideKeyEvent(view, event);
                }
                
                return result;
            }
            
        });

        webview.getSettings().setLoadWithOverviewMode(true);
        
    	L.i("Loading web page with url: "+szUrl+"; title: "+szTitle);
        webview.loadUrl(szUrl);

	}

	@Override
	protected void onPause() {
		L.v("called..");

	    AppUtils.getInstance().appPaused();
	    
		super.onPause();
	}

	@Override
	protected void onResume() {
		L.v("called..");
	
	    AppUtils.getInstance().appResumed();
			
		super.onResume();
		
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this app,
			// clicking the Home button causes the web browser to close
			L.v("Back button pressed!");
			// Up closes this screen instead of navigating to a parent activity.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
	@Override
	public void onBackPressed() {
		L.v("called..");
		
		// Back steps through the web history first and leaves the screen only when no history is
		// left.
		if (webview.canGoBack()) {
    		webview.goBack();
    	} else {
    		super.onBackPressed();
    	}
	}

}
