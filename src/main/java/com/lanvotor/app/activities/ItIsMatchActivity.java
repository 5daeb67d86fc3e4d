/*
 * Shows a match screen after two users have both chosen to meet. It reads the match's id, first
 * name and picture URL from the launching intent, shows the signed-in user's picture beside the
 * match's picture, and writes a sentence naming the match. One button opens the matches screen
 * aimed at this user and the other just closes. Pause and resume are reported to the shared
 * AppUtils singleton, and a screen view goes to Google Analytics when MyConfig enables it.
 */
package com.lanvotor.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ItIsMatchActivity extends ActionBarActivity {
	
	/**
	 * Id from the "userId" extra. It stays 0 when the extra is missing and is passed on unchanged
	 * as "targetUserId" when a message is requested.
	 */
	private int iMatchUserId = 0;
	/**
	 * Kept so the anonymous click listeners can start a new screen from this one and finish it.
	 */
	private Activity activity = null;
    private TextView textItIsMatchDescription = null;
    private ImageView imageUserProfileImageView = null;
    private ImageView imageMatchProfileImageView = null;

    private Button btnSendMessage = null;
    private Button btnKeepBrowsing = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        
        Intent intent = getIntent();
        iMatchUserId = intent.getIntExtra("userId", 0);
        String szMatchFirstname = intent.getStringExtra("firstName");
        // A missing name falls back to a generic phrase, so the text below reads "You and this
        // person want to meet each other." Only an explicitly empty extra leaves the layout's own
        // text in place.
        if (szMatchFirstname == null) { szMatchFirstname = "this person"; }
        String szMatchPictureUrl = intent.getStringExtra("pictureUrl");
        // An empty string, not null, marks "no picture", because the length check further down
        // reads it that way.
        if (szMatchPictureUrl == null) { szMatchPictureUrl = ""; }
        

        setContentView(R.layout.activity_itismatch);
		
        L.v("Got intent extra values; iMatchUserId=" + iMatchUserId +
                "; szMatchFirstname=" + szMatchFirstname +
                "; szMatchPictureUrl=" + szMatchPictureUrl);
               
        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setLogo(R.drawable.apptitle);
        
        
    	// Strings and UI elements
        textItIsMatchDescription = (TextView)findViewById(R.id.itIsMatch_textItIsMatchDescription);
        imageUserProfileImageView = (ImageView)findViewById(R.id.itIsMatch_imageUserProfilePicture);
        imageMatchProfileImageView = (ImageView)findViewById(R.id.itIsMatch_imageMatchProfilePicture);
        btnSendMessage = (Button)findViewById(R.id.itIsMatch_buttonSendMessage);
        btnKeepBrowsing = (Button)findViewById(R.id.itIsMatch_buttonKeepBrowsing);
        
        // A bitmap already held by the backend's current user wins over a download. Only when it
        // is null does the code fall back to that user's picture URL, and an empty URL leaves the
        // view as the layout set it.
        if (MyBackend.getInstance().currentUser.pictureData != null)
        {
        	L.v("Using user profile picture..");
        	try {
	    		imageUserProfileImageView.setImageBitmap(MyBackend.getInstance().currentUser.pictureData);
	
			} catch (Exception e) {
				L.d("Unable to set profile picture..");
			}
        }
        else 
        {
        	L.v("No user profile picture data available..");
        	if (MyBackend.getInstance().currentUser.pictureUrl.length() > 0)
        	{
            	try {
	        		ImageLoader.getInstance().displayImage(MyBackend.getInstance().currentUser.pictureUrl, imageUserProfileImageView);
	        	} catch (Exception e) {
	        		L.w("Exception in loading current picture URL in the background!");
	        	}        		
        	}
        }        
        
        // Always true unless the intent carried an empty "firstName", because a missing one was
        // replaced above.
        if (szMatchFirstname.length() > 0)
        {
            String szText = "You and " + szMatchFirstname + " want to meet each other.";  
            textItIsMatchDescription.setText(szText);        	
        }
        
        // Load failures for either picture are only logged, so a bad URL never stops the screen
        // from opening.
        if (szMatchPictureUrl.length() > 0)
        {
        	try {
        		ImageLoader.getInstance().displayImage(szMatchPictureUrl, imageMatchProfileImageView);
        	} catch (Exception e) {
        		L.w("Exception in loading match profile picture in the background!");
        	}
        }
        else
        {
        	L.w("No match profile picture URL; cannot show picture!");
        }
        
        // Must run after the buttons are looked up above, since the listeners are attached to
        // those fields.
        addListenersOnButtons();
        
        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
	        Tracker t = GoogleAnalytics.getInstance(this).getDefaultTracker();
	        t.send(MapBuilder
	        	    .createAppView()
	        	    .set("&cd", "ItIsMatchScreen") // Screen Name
	        	    .build()
	        );
        }
        
    }
    
    @Override
    protected void onPause() {
    	L.v("called..");
    	// Reports the pause to AppUtils before the superclass call; onResume reports the matching
    	// resume the same way.
    	AppUtils.getInstance().appPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
    	L.v("called..");
    	AppUtils.getInstance().appResumed();
        super.onResume();
    }

    public void addListenersOnButtons() {
    	 
		// send message
        btnSendMessage.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View arg0) {

				L.v("Button clicked.. SEND MESSAGE");
				
				// Action code 10 together with the matched user's id is what MatchesActivity
				// receives. This screen then finishes so that Back does not return to it.
				Intent myIntent = new Intent(activity, MatchesActivity.class);
				myIntent.putExtra("startAction", 10);
				myIntent.putExtra("targetUserId", iMatchUserId);
                startActivity(myIntent);
				activity.finish();			
			}
 
		});
        
		// keep browsing
        btnKeepBrowsing.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View arg0) {

				L.v("Button clicked.. KEEP BROWSING");
				
				// Nothing is passed on, so closing simply returns to whatever screen opened this
				// one.
				activity.finish();			
			}
 
		});

    }
     
	@Override
	protected void onStop() {
		L.v("called..");
		super.onStop();
	}
	
    @Override
    protected void onDestroy() { 
    	L.v("called..");
    	super.onDestroy();
    }
}
