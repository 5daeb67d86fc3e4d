/*
 * Shows the signed-in user's own profile and lets the user re-sync it from Facebook or LinkedIn.
 * onCreate binds the views, wires the project and update buttons, then fills the screen through
 * updateProfile. updateProfile reads MyBackend's current user and hands it to
 * helperUpdateProfileDataToScreen, which renders picture, name, project link, location, industry,
 * connections, tagline, up to three positions and educations, languages and summary. Pressing
 * update hides the button and starts a provider request. The outcome arrives as local broadcasts
 * that mMessageReceiver sees only between onResume and onPause; it re-shows the button, redraws
 * the screen and chains the LinkedIn connections and backend updates. The static sbUiIsDirty flag
 * lets onResume redraw when it has been set, and each redraw clears it.
 */
package com.lanvotor.app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.objects.Connection;
import com.lanvotor.app.objects.Education;
import com.lanvotor.app.objects.Position;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyFacebook;
import com.lanvotor.app.services.MyLinkedIn;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * The data shown is read from MyBackend.getInstance().currentUser on each redraw rather than kept
 * here; the fields below only hold view references and the static dirty flag.
 */
public class MyProfileActivity extends ActionBarActivity {
	
	/**
	 * Captured so the anonymous click listeners and the broadcast receiver can reach the activity,
	 * since inside them 'this' is the listener object.
	 */
	final Activity activity = this;

	// UI controls
	private ImageView imageProfilePicture;
	/**
	 * Every view field is bound once in onCreate and reused by every redraw, which calls methods
	 * on them directly, so each id lookup must find its view in activity_myprofile_newui.
	 */
	private TextView textFirstName;
	private Button btnProjectUrl;
	private TextView textLocationPlace;
	private TextView textIndustry;
	private LinearLayout layoutButtonsVoting; 
	private LinearLayout layoutButtonsMyProfile; 
	private LinearLayout layoutButtonsMatchProfile;
	
	private Button btnUpdateMyProfile;
	private LinearLayout layoutMyConnections;
	private TextView textConnectionsHeading;
	
	/**
	 * Filled from the first non-empty of tagline, headline and summary, falling back to fixed
	 * text.
	 */
	private TextView textTagline; // Generated
	
	/**
	 * Three fixed slots each for positions and educations: at most three ordinary entries of each
	 * can be shown, and slot 1 also carries the placeholder text.
	 */
	private LinearLayout layoutPosition1;
	private LinearLayout layoutPosition2;
	private LinearLayout layoutPosition3;
	private TextView textPosition1;
	private TextView textPosition2;
	private TextView textPosition3;
	
	private LinearLayout layoutEducation1;
	private LinearLayout layoutEducation2;
	private LinearLayout layoutEducation3;
	private TextView textEducation1;
	private TextView textEducation2;
	private TextView textEducation3;
	
	private LinearLayout layoutLanguages;
	private TextView textLanguages;
	
	private LinearLayout layoutSummary;
	private TextView textSummary;
	
	// Variables
	public static boolean sbUiIsDirty = false;
	
	/**
	 * setContentView has to run before any findViewById, and addListenersOnButtons and
	 * updateProfile run last because both use the bound views; the slide animation is set first so
	 * it applies to this screen's entry.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Change animation for showing new view (this activity)
		overridePendingTransition(R.anim.slidein_from_right, R.anim.slideout_to_left);
		
		setContentView(R.layout.activity_myprofile_newui);
		
		// Setup Action Bar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setLogo(R.drawable.apptitle);
		actionBar.setTitle("Profile"); // Default title
		
		// Setup objects
		imageProfilePicture = (ImageView) findViewById(R.id.myprofile_imageProfilePicture);
		textFirstName = (TextView) findViewById(R.id.myprofile_textFirstName);
		btnProjectUrl = (Button) findViewById(R.id.myprofile_btnProjectUrl);
		textLocationPlace = (TextView) findViewById(R.id.myprofile_textLocationPlace);
		try
		{
			// Update project button's width,height
			Drawable myIcon = getResources().getDrawable(R.drawable.iconprojectbutton);
			// setCompoundDrawables draws a drawable with the bounds already set on it, so these
			// bounds make the icon half its intrinsic size, e.g. a 64x64 icon is drawn at 32x32.
			myIcon.setBounds(0, 0, (int)(myIcon.getIntrinsicWidth() * 0.5), (int)(myIcon.getIntrinsicHeight() * 0.5));
			ScaleDrawable sd = new ScaleDrawable(myIcon, Gravity.NO_GRAVITY, 0.5f, 0.5f);
			// getDrawable on the ScaleDrawable hands back the same icon whose bounds were just
			// halved, so that halved icon is what the button shows.
			btnProjectUrl.setCompoundDrawables(sd.getDrawable(), null, null, null); // left, top, right, bottom
		}
		catch (Exception ex)
		{
			// A failure here is only logged; onCreate carries on and the button keeps whatever
			// icon it already had.
			L.d("Exception in scaling down button drawable; E="+ex.getMessage());
			ex.printStackTrace();
		}
		btnProjectUrl.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				L.v("called..");
				
				// Open Entrepreneur Project website page
				Intent myIntent = new Intent(activity, TOSActivity.class);
				// The URL is read at click time, so a sync that changed currentUser.projectUrl is
				// used without rebuilding the listener.
				myIntent.putExtra("websiteUrl", MyBackend.getInstance().currentUser.projectUrl);
				startActivity(myIntent);
				
				// Google Analystics
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
				{
					Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
					tracker.send(MapBuilder.createEvent("UX",  "touch", "EntrepreneurProjectButton", (long) 1).build());
				}
			}
		});
		
		textIndustry = (TextView) findViewById(R.id.myprofile_textIndustry);
		layoutButtonsVoting = (LinearLayout) findViewById(R.id.myprofile_LinearLayout_ButtonsVoting); 
		layoutButtonsMyProfile = (LinearLayout) findViewById(R.id.myprofile_LinearLayout_ButtonsMyProfile); 
		layoutButtonsMatchProfile = (LinearLayout) findViewById(R.id.myprofile_LinearLayout_ButtonsMatchProfile); 
		// Disable other views; enable only needed
		layoutButtonsVoting.setVisibility(View.GONE);
		layoutButtonsMyProfile.setVisibility(View.VISIBLE);
		layoutButtonsMatchProfile.setVisibility(View.GONE);
		btnUpdateMyProfile = (Button) findViewById(R.id.myprofile_btnUpdateMyProfile);
		// Only the Facebook provider changes the update button's text, icon and background; for
		// any other provider name the button is left untouched, and the click handler treats that
		// case as LinkedIn.
		if (MyBackend.getInstance().providerName.contentEquals("kProviderFacebook"))
		{
			btnUpdateMyProfile.setText("Update from Facebook");
			btnUpdateMyProfile.setCompoundDrawablesWithIntrinsicBounds(R.drawable.facebooklogosquare, 0, 0, 0); // left, top, right, bottom
			btnUpdateMyProfile.setBackgroundResource(R.drawable.buttonbluefb);
		}
		
		textConnectionsHeading = (TextView) findViewById(R.id.myprofile_textMyConnections);
		// Placeholder heading; the redraw replaces it with the connection count or 'No
		// Connections'.
		textConnectionsHeading.setText("Connections");
		layoutMyConnections = (LinearLayout) findViewById(R.id.myprofile_myConnections);
		
		textTagline = (TextView) findViewById(R.id.myprofile_textGeneratedSummary);
		
		layoutPosition1 = (LinearLayout) findViewById(R.id.myprofile_position1_layout);
		layoutPosition2 = (LinearLayout) findViewById(R.id.myprofile_position2_layout);
		textPosition1 = (TextView) findViewById(R.id.myprofile_position1_textText);
		textPosition2 = (TextView) findViewById(R.id.myprofile_position2_textText);
		
		layoutEducation1 = (LinearLayout) findViewById(R.id.myprofile_education1_layout);
		layoutEducation2 = (LinearLayout) findViewById(R.id.myprofile_education2_layout);
		textEducation1 = (TextView) findViewById(R.id.myprofile_education1_textText);
		textEducation2 = (TextView) findViewById(R.id.myprofile_education2_textText);
		
		layoutLanguages = (LinearLayout) findViewById(R.id.myprofile_languages_layout);
		textLanguages = (TextView) findViewById(R.id.myprofile_languages_textText);
		
		layoutSummary = (LinearLayout) findViewById(R.id.myprofile_summary_layout);
		textSummary = (TextView) findViewById(R.id.myprofile_summary_textText);
		
		
		layoutPosition3 = (LinearLayout) findViewById(R.id.myprofile_position3_layout);
		textPosition3 = (TextView) findViewById(R.id.myprofile_position3_textText);
		layoutEducation3 = (LinearLayout) findViewById(R.id.myprofile_education3_layout);
		textEducation3 = (TextView) findViewById(R.id.myprofile_education3_textText);

		// Sets the only click handler of btnUpdateMyProfile, so it must run after that button is
		// bound.
		addListenersOnButtons();
		
		// Update UI
		updateProfile();
		
		// Google Analystics
		if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
		{
			Tracker tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
			// Records a screen view named MyProfileScreen, only when analytics is enabled in
			// MyConfig.
			tracker.send(MapBuilder.createAppView().set("&cd", "MyProfileScreen").build());
		}
	}

	
	// *********************************************************************************************
	//
	// LIFECYCLE EVENT HANDLERS
	//
	// *********************************************************************************************

	@Override
	protected void onPause() 
	{
		// The receiver is removed on every pause, so provider results broadcast while this screen
		// is paused are not delivered here.
		L.v("called..");
		
		// Registrations for events
		AppUtils.getInstance().appPaused();
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	protected void onResume() 
	{
		L.v("called..");
		
		// Registrations for events
		AppUtils.getInstance().appResumed();
		super.onResume();
		// Each call adds one more action for the same receiver; the nine actions match the
		// branches of onReceive, and the single unregisterReceiver in onPause removes all of them.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInApiGetProfileBasicSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInApiGetProfileBasicFail"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInApiGetProfileBasicFailUnauthorized"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInApiGetProfileBasicSuccessPicture"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInApiGetProfileConnectionsSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kLinkedInApiGetProfileConnectionsFail"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kFacebookApiGetProfileBasicSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kFacebookApiGetProfileBasicFail"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kFacebookApiGetProfileBasicSuccessPicture"));
		
		// Reload data to screen
		if (sbUiIsDirty)
		{
			// sbUiIsDirty is public and static, so it outlives this instance; a redraw runs here
			// only when it is true, and the redraw sets it back to false.
			L.v("Update UI because it is dirty!");
			updateProfile();
		}
	}


	// *********************************************************************************************
	//
	// BUTTONS + LISTENERS
	//
	// *********************************************************************************************

	// Set click listener for the update profile button
	public void addListenersOnButtons() 
	{
		// Plays a sound and logs the touch, then either starts a provider sync or, when the
		// provider is no longer authenticated, sends the user back to the introduction screens.
		btnUpdateMyProfile.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				L.v("Button clicked: btnUpdateMyProfile");
				
				// Play notification sound
				AppUtils.getInstance().playNotificationSound(0);
    			
    			// Google Analystics
    			if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
    			{
    				Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
    				tracker.send(MapBuilder.createEvent("UX",  "touch", "UpdateMyProfileButton", (long) 1).build());
    			}

    			// Synchronize profile basics
    			if (MyBackend.getInstance().isProviderAuthenticated)
    			{
	    			// Hiding and disabling the button blocks a second request while one runs; only
	    			// the receiver's basic success and failure branches make it visible and
	    			// enabled again.
	    			btnUpdateMyProfile.setVisibility(View.INVISIBLE);
	    			btnUpdateMyProfile.setEnabled(false);
	    			
	    			// Info to user
	    			Toast.makeText(activity.getApplicationContext(), "Updating profile", Toast.LENGTH_LONG).show();
	    			
	    			if (MyBackend.getInstance().providerName.contentEquals("kProviderFacebook"))
	    			{
	    				// Re-run the full Facebook authentication
	    				MyFacebook.getInstance().isProfileDownloaded = false;
	    				// isProfileDownloaded is cleared before authenticating again; the outcome
	    				// reaches this screen through the kFacebookApiGetProfileBasic actions
	    				// registered in onResume.
	    				MyFacebook.getInstance().authenticateWithFacebook(activity);
	    			}
	    			else // Linkedin
	    			{
	    				// Starts the LinkedIn chain, whose basic, picture and connections actions
	    				// are handled in onReceive.
	    				MyLinkedIn.getInstance().apiGetProfileBasic(0);
	    			}
    			}
    			// Not authenticated, so go back to introduction
    			else
    			{
    				Toast.makeText(activity.getApplicationContext(), "Authentication data lost! Please re-authorize!", Toast.LENGTH_LONG).show();

    				// Go to Introduction Pages
			    	Intent myIntent = new Intent(activity, IntroductionScreensActivity.class);
			    	// NEW_TASK together with CLEAR_TASK discards the current task, so Back from
			    	// the introduction screens cannot return to this profile.
			    	myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
			    			| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
			    			| Intent.FLAG_ACTIVITY_CLEAR_TASK
			    			);
			    	startActivity(myIntent);
			    	
				    // Close this activity
				    finish();
				    activity.finish();
    			}
			}
		});
	}

	
	// *********************************************************************************************
	//
	// ACTION BAR
	//
	// *********************************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Create XML resource as a Menu hierarchy.
		MenuInflater inflater = getMenuInflater();
		// Adds the edit action that onOptionsItemSelected routes to handleEdit.
		inflater.inflate(R.menu.profile_menu_activitybar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bRetVal = false; // default: false
		
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home: // Back button on left
				L.v("Back button pressed!");

				// Home is logged and left unconsumed: the method returns false without calling
				// super for it.
				bRetVal = false;
			break;
			case R.id.actionbar_edit: // Edit
				L.v("Menu/Edit clicked..");
				
				handleEdit();
				// Returning true marks the edit action as consumed.
				bRetVal = true;
				break;
			
			default: // Menu items not handled by this activity
				// Ids this activity does not know fall through to the superclass, and its result
				// is returned unchanged.
				bRetVal = super.onOptionsItemSelected(item); // handle it in host..
		} // switch-case
	
		return bRetVal;
	}

	
	// *********************************************************************************************
	//
	// ACTIONS
	//
	// *********************************************************************************************

	@Override
	public void onBackPressed()
	{
		L.v("BACK button pressed; override animation..");
		
    	// overridePendingTransition takes effect only right after the finish that
    	// super.onBackPressed performs, so it must follow that call; it mirrors the slide set in
    	// onCreate.
    	super.onBackPressed();
    	
    	// Change animation for showing previous view (parent activity)
    	overridePendingTransition(R.anim.slidein_from_left, R.anim.slideout_to_right);
	}
	
	
	// *********************************************************************************************
	//
	// INTERNAL HELPERS FOR THIS ACTIVITY
	//
	// *********************************************************************************************

	private void authenticateWithLinkedIn() 
	{
		L.v("called..");
		
    	// Used only by the unauthorized LinkedIn branch of the receiver to send the user through
    	// LinkedIn authorization again.
    	Intent startIntent = new Intent(activity.getApplicationContext(), LinkedinAuthenticationActivity.class);
        startActivity(startIntent);
	}
	
	/**
	 * Entry point for every redraw: onCreate, onResume when dirty, and three receiver branches.
	 * With a null currentUser the screen is left as it is, and sbUiIsDirty also stays set because
	 * the helper is never reached.
	 */
	private void updateProfile()
	{
		L.v("called..");

		// Validate
		UserProfile user = MyBackend.getInstance().currentUser;
		if (user == null)
		{
			return;
		}
		
		// Perform
		helperUpdateProfileDataToScreen(user);
	}
	
	/**
	 * Update user profile data to screen.
	 */
	private void helperUpdateProfileDataToScreen(final UserProfile user)
	{
		// Each section resets or overwrites the views it owns before filling them, so this can run
		// many times on the same screen. The flag is cleared before the null check, so even a null
		// user counts as a redraw.
		L.v("called..");
		
		// Note! Call of this method will clear the sbUiIsDirty flag!
		sbUiIsDirty = false;
		
		if (user == null)
		{
			return;
		}
		
		// Picture
		if (user.pictureData != null)
		{
			try 
			{
				L.v("Show picture from stored cache; imagesize="+user.pictureData.getByteCount()/1024 +"KB; size="+user.pictureData.getWidth()+"x"+user.pictureData.getHeight());
				// A cached bitmap of any other size is scaled to 250x250 and written back to
				// user.pictureData, so later redraws skip the scaling; e.g. a 200x300 bitmap
				// becomes 250x250, stretched in width and squashed in height.
				if (user.pictureData.getWidth() != 250 || user.pictureData.getHeight() != 250)
				{
					L.d("Whatta!? Loaded image is not in target size..? Scale it to 250x250");
					user.pictureData = Bitmap.createScaledBitmap(user.pictureData, 250, 250, true); // w=250, h=250
					L.v("Scaled picture process done; imagesize="+user.pictureData.getByteCount()/1024 +"KB; size="+user.pictureData.getWidth()+"x"+user.pictureData.getHeight() );
				}
				imageProfilePicture.setImageBitmap(user.pictureData);
			}
			catch(Exception e)
			{
				// On failure the image view keeps whatever it showed before.
				L.e("Exception in setting bitmap profile image.. E="+e.getMessage());
				e.printStackTrace();
			}
		}
		else 
		{
			// Show placeholder
			imageProfilePicture.setImageResource(R.drawable.userprofileplaceholder);

			// Download specified resource image to memory cache
			if (user.pictureUrl.length() > 0 && !user.pictureUrl.contentEquals("loading-picture"))
			{
				// The 'loading-picture' value in pictureUrl marks a download in flight, so redraws
				// during it show only the placeholder instead of starting another load.
				try
				{
					// Make sure that the image view we were given exists
					if (imageProfilePicture != null)
					{
						DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
	        	    			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	        	    	// The 250x250 target matches the size the cached branch enforces; a loaded
	        	    	// bitmap of another size is still stored and shown, and only logged.
	        	    	ImageSize targetSize = new ImageSize(250, 250); // result Bitmap will be fit to this size

						// Load Bitmap to memory, and show it to UI
						ImageLoader.getInstance().loadImage(user.pictureUrl, targetSize, imageLoaderOptions, new SimpleImageLoadingListener()
		 				{
		       	    		@Override
		       	    		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		       	    		{
		       	    			L.d("Recommendation image loaded; imageUri="+imageUri +"; imagesize="+loadedImage.getByteCount()/1024 +"KB; size="+loadedImage.getWidth()+"x"+loadedImage.getHeight());
		       	    			// An empty result leaves the placeholder and leaves pictureUrl as
		       	    			// 'loading-picture', so no further load starts for this user
		       	    			// object.
		       	    			if (loadedImage == null || loadedImage.getByteCount() == 0)
		       	    			{
		       	    				// no image
		       	    			}
		       	    			else // has image
		       	    			{
		       	    				if (user != null)
		       	    				{
		       	    					// Storing the bitmap in the shared user object makes the
		       	    					// next redraw take the cached branch, and restoring
		       	    					// pictureUrl from imageUri replaces the in-flight marker.
		       	    					user.pictureData = loadedImage;
		       	    	    			user.pictureUrl = imageUri;

		       	    	    			// Validate first
		       	    	    			if (loadedImage.getWidth() != 250 || loadedImage.getHeight() != 250)
		       	    	    			{
		       	    	    				L.d("Whatta!? Loaded image is not in target size..?");
		       	    	    			}
		       	    				}
		       	    				
		       	    				// Update UI
		       	    				if (imageProfilePicture != null)
		       	    				{
		       	    					imageProfilePicture.setImageBitmap(loadedImage); 
		       	    				}
		       	    			}
		       	    		}

		       	    		@Override
		       	    		public void onLoadingFailed(String imageUri, View view, FailReason failReason)
		       	    		{
		       	    			// The real URL comes back, so the next showing tries again
		       	    			if (user != null) user.pictureUrl = imageUri;
		       	    		}
		       	    	}); // loadImage
	    				
						// Prevent multiple download, unless the picture came at once from the memory cache
						if (user.pictureData == null) user.pictureUrl = "loading-picture";
					}
					else
					{
						L.d("imageProfilePicture == null");
					}
				}
				catch (Exception ex)
				{
					L.d("Exception in loading image; E="+ex.getMessage());
				}
			}
		}
		
		// First Name
		if (MyConfig.DEBUG_ENABLED)
		{
			// In debug builds a user that MyBackend's matches list holds as a pending match gets a
			// '(MATCH)' prefix on the name.
			if (MyBackend.getInstance().matches.isPendingMatch(user.qbUser.getId()))
			{
				textFirstName.setText("(MATCH)"+user.firstName);
			}
			else
			{
				textFirstName.setText(user.firstName);
			}
		}
		else
		{
			textFirstName.setText(user.firstName);
		}
		
		// Project URL
		int iProfileType = user.getProfileTags();
		// Only BOTH and ENTREPRENEUR profiles show the project button; other tags hide it with
		// GONE, and nothing in this class makes it visible again.
		if (iProfileType == UserProfile.BOTH || iProfileType == UserProfile.ENTREPRENEUR)
		{
			if (user.projectUrl != null && user.projectUrl.length() > 0)
			{
				String szUrl = user.projectUrl;
				try 
				{
					// "http://youtube.com/"
			        if (szUrl.contains("http://"))
			        {
			        	// Remove beginning
			        	szUrl = szUrl.substring(7); 
			        }
			        
					// "www."
			        if (szUrl.contains("www."))
			        {
			        	// Remove beginning
			        	szUrl = szUrl.substring(szUrl.indexOf("www.") + 4);
			        }
			        
			        // Last char
			        char lastChar = szUrl.charAt(szUrl.length()-1);
			        // If trimming leaves an empty string, charAt throws and the catch runs; the
			        // button then shows szUrl as it stood when the exception was thrown.
			        if (lastChar == '/') // ".com/"
			        {
			        	szUrl = szUrl.substring(0, szUrl.length()-1);
			        }
				}
				catch (Exception ex)
				{
					// Whatta!
					L.w("Exception in trimming website URL; use original..");
				}
				btnProjectUrl.setText(szUrl);
			}
			else
			{
				btnProjectUrl.setText("No project URL");
			}
		}
		else
		{
			btnProjectUrl.setVisibility(View.GONE);
		}
		
		// Location
		if (user.locationPlace != null && user.locationPlace.length() > 0)
		{
			String szLocationPlace = user.locationPlace;
			
			// DEBUG: Add distance if exist. Example: "Helsinki, Finland (5km)"
			if (MyConfig.DEBUG_ENABLED && user.distanceToUser > 0)
			{
				szLocationPlace += " ("+user.distanceToUser+"km)";
			}
			textLocationPlace.setText(szLocationPlace);
		}
		else
		{
			// DEBUG: Add distance if exist. Example: "Other (5km)"
			if (MyConfig.DEBUG_ENABLED && user.distanceToUser > 0)
			{
				// Without a location place the text reads 'Other', with the distance appended in
				// debug builds when it is positive.
				textLocationPlace.setText("Other"+" ("+user.distanceToUser+"km)");
			}
			else
			{
				textLocationPlace.setText("Other");
			}
		}
		
		// Industry
		if (user.industry != null && user.industry.length() > 0)
		{
			// A null or empty industry also shows 'Other'.
			textIndustry.setText(user.industry);
		}
		else
		{
			textIndustry.setText("Other");
		}
		
		// My connections
		if (user.connections.size() > 0)
		{
			// Old rows are removed first so repeated redraws do not stack duplicates; one options
			// object is shared by every row's image load.
			layoutMyConnections.removeAllViews();
			
			DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
	    			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
			
			for (int i = 0; i < user.connections.size(); i++)
			{
				final Connection conn = user.connections.get(i);
				
				// Each connection gets its own wrapper and an 80x80 image with the placeholder as
				// background, so the placeholder shows while the picture loads or when there is no
				// URL.
				LinearLayout ll = new LinearLayout(this);
				ImageView iv = new ImageView(this);
				iv.setAdjustViewBounds(true);
				iv.setMaxHeight(80);
				iv.setMinimumHeight(80);
				iv.setMaxWidth(80);
				iv.setMinimumWidth(80);
				iv.setLayoutParams(new ViewGroup.LayoutParams(80,80)); // must also set this
				iv.setBackgroundResource(R.drawable.userprofileplaceholder);
				
				// Margins
				ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
				// A newly created LinearLayout has no layout params until it is added to a parent,
				// so the padding branch is the one taken here, giving 5 px of spacing left and
				// right.
				if (layoutParams != null)
				{
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutParams);
					lp.setMargins(5, 0, 5, 0);
					ll.setLayoutParams(lp);
				}
				else
				{
					ll.setPadding(5, 0, 5, 0); // left, top, right, bottom
				}
				
				ll.addView(iv);

				// Load image URL, because url exits
				if (conn.pictureUrl.length() > 0)
				{
					// displayImage binds the load to this row's iv; an empty URL leaves the row
					// showing only the placeholder.
					ImageLoader.getInstance().displayImage(conn.pictureUrl, iv, imageLoaderOptions);
				}

				layoutMyConnections.addView(ll);
				
			}

			// E.g. a list of 12 connections gives the heading '12 Connections'.
			textConnectionsHeading.setText(user.connections.size() +" Connections");
		}
		else
		{
			layoutMyConnections.removeAllViews();
			textConnectionsHeading.setText("No Connections");
		}
		
		// Tagline
		if (user.tagline != null && user.tagline.length() > 0)
		{
			// Fallback order is tagline, then headline, then summary; the first non-null,
			// non-empty one wins.
			textTagline.setText(user.tagline);
		}
		else if (user.headline != null && user.headline.length() > 0)
		{
			textTagline.setText(user.headline);
		}
		else if (user.summary != null && user.summary.length() > 0)
		{
			textTagline.setText(user.summary);
		}
		else
		{
			textTagline.setText("No tagline");
		}
		
		// Hide all positions first
		layoutPosition1.setVisibility(View.GONE);
		// All three slots are hidden first, so a shorter list on a later redraw leaves no stale
		// entries shown.
		layoutPosition2.setVisibility(View.GONE);
		layoutPosition3.setVisibility(View.GONE);
		if (user.positions.size() > 0)
		{
			int iGapBetweenItemFields = 2; // pix
			for (int i = 0; i < user.positions.size(); i++)
			{
				Position position = user.positions.get(i);
				
				// Any position whose summary contains '[AHEADAPP]' is shown as 'No experience
				// data' in slot 1, whatever its index, and the loop moves on to the next entry.
				if (position.summary.contains("[AHEADAPP]"))
				{
					String szText = "No experience data\n";
					layoutPosition1.setVisibility(View.VISIBLE);
					textPosition1.setText(szText);
				}
				else
				{
					// First row: Title/Position + company
					String szTitle = "";
					if (position.title != null && position.title.length() > 0)
					{
						szTitle = position.title;
					}
					String szCompany = "";
					// A null company name leaves the company part empty, while an empty one
					// becomes 'Self Employed'; e.g. title 'Engineer' with an empty company gives
					// 'Engineer at Self Employed'.
					if (position.companyName != null)
					{
						if (position.companyName.length() > 0) 
						{
							szCompany = position.companyName;
						}
						else
						{
							L.v("Company name is empty.. use: Self Employed");
							szCompany = "Self Employed";
						}
					}
					
					// Second row: Start/end date (optional, when enabled at "DEBUG MODE")
					String szStartEnd = "";
					// Dates are added only in debug builds, only when all four date fields are
					// non-null and at least one start field is non-empty.
					if (MyConfig.DEBUG_ENABLED && position.startMonth != null && position.startYear != null && position.endMonth != null && position.endYear != null
						&& (position.startMonth.length() > 0 || position.startYear.length() > 0))
					{
						TextView tv = new TextView(activity);
						String szStartEndDateString = ""; 
						// Parts equal to '0' are skipped, and an end year of '0' reads as
						// 'Present'; e.g. start '3'/'2010' with end '0'/'0' gives '3/2010 -
						// Present'.
						if (position.startMonth.equalsIgnoreCase("0") == false)
						{
							szStartEndDateString += position.startMonth + "/";
						}
						if (position.startYear.equalsIgnoreCase("0") == false)
						{
							szStartEndDateString += position.startYear;
						}
						else
						{
							szStartEndDateString += "";
						}
						szStartEndDateString += " - ";
						if (position.endMonth.equalsIgnoreCase("0") == false) // if not zero
						{
							szStartEndDateString += position.endMonth + "/";
						}
						if (position.endYear.equalsIgnoreCase("0") == false) // if not zero
						{
							szStartEndDateString += position.endYear;
						}
						else
						{
							szStartEndDateString += "Present";
						}
						if (szStartEndDateString.length() > 0)
						{
							tv.setText(szStartEndDateString);
							tv.setPadding(0, iGapBetweenItemFields, 0, 0); // pix, pix, pix, pix
							tv.setTextColor(getResources().getColor(R.color.gray_light)); // use gray color
		                	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); // sp
		    				szStartEnd = szStartEndDateString;
						}
					}
					
					String szItem = szTitle + " at " + szCompany; // "Title at Company"
					// The ' - ' separator alone is 3 characters, so the length check keeps only
					// strings with real content around it; e.g. 'Engineer at Self Employed (3/2010
					// - Present)'.
					if (szStartEnd.length() > 5)
					{
						szItem += " ("+szStartEnd+")";
					}
					
					// Show 1st
					if (i == 0)
					{
						// The loop index picks the slot, and index 3 stops the loop, so a fourth
						// or later ordinary entry is never shown.
						layoutPosition1.setVisibility(View.VISIBLE);
						textPosition1.setText(szItem);
					}
					// Show 2nd
					if (i == 1)
					{
						layoutPosition2.setVisibility(View.VISIBLE);
						textPosition2.setText(szItem);
					}
					// Show 3rd
					if (i == 2)
					{
						layoutPosition3.setVisibility(View.VISIBLE);
						textPosition3.setText(szItem);
					}
					
					// More than 3
					if (i >= 3)
					{
						break;
					}
				}
			} // for
		}
		else
		{
			// An empty list shows the placeholder text in slot 1.
			String szText = "No experience data";
			layoutPosition1.setVisibility(View.VISIBLE);
			textPosition1.setText(szText);
		}
		
		// Hide all educations first
		layoutEducation1.setVisibility(View.GONE);
		layoutEducation2.setVisibility(View.GONE);
		layoutEducation3.setVisibility(View.GONE);
		
		if (user.educations.size() > 0)
		{
			int iGapBetweenItemFields = 2; // pix
			for (int i = 0; i < user.educations.size(); i++)
			{
				Education education = user.educations.get(i);
				
				// Check if Education notes contains special-code.. if true => show pending-text
				if (education.notes.contains("[AHEADAPP]"))
				{
					// Show placeholder/pending-text
					String szText = "No education data\n";
					// As with positions, any education whose notes contain '[AHEADAPP]' takes slot
					// 1 as 'No education data', whatever its index.
					layoutEducation1.setVisibility(View.VISIBLE);
					textEducation1.setText(szText);
				}
				
				// Add normally
				else
				{
					// Define different fields
					// First row: School + degree
					String szSchoolName = "";
					if (education.schoolName != null && education.schoolName.length() > 0)
					{
						szSchoolName = education.schoolName;
					}
					String szDegree = "";
					if (education.degree != null && education.degree.length() > 0)
					{
						szDegree = education.degree;
					}
					String szFieldOfStudy = "";
					if (education.fieldOfStudy != null && education.fieldOfStudy.length() > 0)
					{
						// The comma is added only when a degree precedes the field; e.g. degree
						// 'BSc', field 'Physics' and school 'Uni' give 'BSc, Physics at Uni', and
						// without the degree they give 'Physics at Uni'.
						if (szDegree.length() > 0)
						{
							szFieldOfStudy = ", " + education.fieldOfStudy;
						}
						else
						{
							szFieldOfStudy = education.fieldOfStudy;
						}
					}
					
					// Second row: Start/end date (optional, when enabled at "DEBUG MODE")
					String szStartEnd = "";
					if (MyConfig.DEBUG_ENABLED && education.startYear != null && education.endYear != null && education.startYear.length() > 0)
					{
						TextView tv = new TextView(activity);
						String szStartEndDateString = ""; 
						// A start year of '0' yields an empty string, so no dates are added; e.g.
						// start '2005' with end '0' gives '2005 - Present'.
						if (education.startYear.equalsIgnoreCase("0") == false)
						{
							szStartEndDateString += education.startYear +" - ";
							if (education.endYear.equalsIgnoreCase("0") == false) // if not zero
							{
								szStartEndDateString += education.endYear;
							}
							else
							{
								szStartEndDateString += "Present";
							}
						}
						else
						{
							szStartEndDateString += "";
						}
						if (szStartEndDateString.length() > 0)
						{
							tv.setText(szStartEndDateString);
							tv.setPadding(0, iGapBetweenItemFields, 0, 0); // pix, pix, pix, pix
							tv.setTextColor(getResources().getColor(R.color.gray_light)); // use gray color
		                	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); // sp
		    				szStartEnd = szStartEndDateString;
						}
					}
					
					String at = " at ";
					// With neither degree nor field of study the ' at ' is dropped, so the item is
					// just the school name, e.g. 'Uni'.
					if (szDegree.length() == 0 && szFieldOfStudy.length() == 0)
					{
						at = "";
					}
					String szItem = szDegree + szFieldOfStudy + at + szSchoolName; // "Degree at School"
					// Same rule as for positions: the date part is appended only when it is longer
					// than 5 characters.
					if (szStartEnd.length() > 5)
					{
						szItem += " ("+szStartEnd+")";
					}
					
					// Show 1st
					if (i == 0)
					{
						layoutEducation1.setVisibility(View.VISIBLE);
						textEducation1.setText(szItem);
					}
					// Show 2nd
					if (i == 1)
					{
						layoutEducation2.setVisibility(View.VISIBLE);
						textEducation2.setText(szItem);
					}
					// Show 3rd
					if (i == 2)
					{
						layoutEducation3.setVisibility(View.VISIBLE);
						textEducation3.setText(szItem);
					}
					// More than 3
					if (i >= 3)
					{
						break;
					}
				}
			}
		}
		else
		{
			String szText = "No education data";
			layoutEducation1.setVisibility(View.VISIBLE);
			textEducation1.setText(szText);
		}
		
		// Hide languages
		layoutLanguages.setVisibility(View.GONE);

		if (user.languages != null)
		{
			String szText = "";
			// E.g. ['English', 'Finnish'] builds 'English, Finnish, ', and the trailing two
			// characters are cut to give 'English, Finnish'; an empty list gives the placeholder
			// text.
			if (user.languages.size() > 0)
			{
				for (int i = 0; i < user.languages.size(); i++)
				{
					szText += user.languages.get(i) + ", ";
				}
				szText = szText.substring(0, szText.length()-2); // Remove last ", "
			}
			else
			{
				// Missing data
				szText = "No languages data";
			}
			
			// Check for "N\\/A" string, and fix it..
			if (szText.contentEquals("N\\/A"))
			{
				// Only a whole string equal to N\/A is replaced, so a one-entry list holding just
				// that value shows the placeholder, while a longer list containing it is shown as
				// built.
				szText = "No languages data";
			}
			
			layoutLanguages.setVisibility(View.VISIBLE);
			textLanguages.setText(szText);
		}
		else
		{
			textLanguages.setText("No languages data");
		}
		
		// Hide summary
		layoutSummary.setVisibility(View.GONE);
		// A non-null summary shows the section, with an empty or N\/A value replaced by
		// placeholder text.
		if (user.summary != null)
		{
			String szText = "";
			if (user.summary.length() > 0)
			{
				szText = user.summary;
			}
			else
			{
				// Missing data
				szText = "No summary data";
			}
			
			// Check for "N\\/A" string, and fix it..
			if (szText.contentEquals("N\\/A"))
			{
				szText = "No summary data";
			}

			layoutSummary.setVisibility(View.VISIBLE);
			textSummary.setText(szText);
		}
		else
		{
			textSummary.setText("No summary data");
		}
	}
	
	/**
	 * Opens EditTaglineActivity from the action bar edit item; this screen shows any changes on
	 * return only if sbUiIsDirty is true when onResume runs.
	 */
	private void handleEdit()
	{
		L.v("called..");
		
    	Intent startIntent = new Intent(this.activity, EditTaglineActivity.class);
        startActivity(startIntent);
	}

	
	// *********************************************************************************************
	//
	// BROADCAST RECEIVER
	//
	// *********************************************************************************************
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() { 
		// Dispatches on the action string alone; the 'message' extra is only logged. Runs on the
		// main thread while the activity is resumed, so it can touch views directly.
		@Override 
		public void onReceive(Context context, Intent intent) 
		{ 
			String action = intent.getAction();
			String message = intent.getStringExtra("message");
			
			L.d("Receiver: message="+message+"; action="+action);

			// LinkedIn sync order: the basic success re-shows the button, the picture success
			// shows a toast, redraws and requests connections, and the connections outcome then
			// pushes the current user data to the backend.
			if (action.contentEquals("kLinkedInApiGetProfileBasicSuccess"))
			{
				// Show button
				btnUpdateMyProfile.setVisibility(View.VISIBLE);
				btnUpdateMyProfile.setEnabled(true);
			}
			else if (action.contentEquals("kLinkedInApiGetProfileBasicFail"))
			{
				// Show button
				btnUpdateMyProfile.setVisibility(View.VISIBLE);
				btnUpdateMyProfile.setEnabled(true);
				
				Toast.makeText(activity.getApplicationContext(), "Oops... Something went wrong. Please try again later!", Toast.LENGTH_SHORT).show();
			}
			else if (action.contentEquals("kLinkedInApiGetProfileBasicFailUnauthorized"))
			{
				// Show button
				btnUpdateMyProfile.setVisibility(View.VISIBLE);
				btnUpdateMyProfile.setEnabled(true);
				
				// Unauthorized re-enables the button, tells the user and opens LinkedIn
				// authorization; no redraw happens here.
				Toast.makeText(activity.getApplicationContext(), "Oops... We are unauthorized to do that. Please re-authorize with LinkedIn again!", Toast.LENGTH_SHORT).show();

				// Trigger reauthorization
				authenticateWithLinkedIn();
				
				// Google Analystics
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
				{
					Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
					tracker.send(MapBuilder.createEvent("UX",  "error", "notificationGetLinkedInUserProfileFailUnauthorized", (long) 1).build());
				}
			}
			else if (action.contentEquals("kLinkedInApiGetProfileBasicSuccessPicture"))
			{
				//Show message when all done!
				Toast.makeText(activity.getApplicationContext(), "Profile data synchronized", Toast.LENGTH_LONG).show();
				
				// Update screen
				updateProfile();
				
				// Start updating connections!
				MyLinkedIn.getInstance().apiGetProfileConnections();
			}
			else if (action.contentEquals("kLinkedInApiGetProfileConnectionsSuccess"))
			{
				// Show message only in DEBUG mode
				if (MyConfig.DEBUG_ENABLED)
				{
					// DEBUG: Show message when all done!
					Toast.makeText(activity.getApplicationContext(), "DEBUG: Connections synchronized", Toast.LENGTH_SHORT).show();
				}
				
				// Update screen
				updateProfile();
				
				// Start updating backend
				MyBackend.getInstance().updateUserWithCurrentUserData();
			}
			else if (action.contentEquals("kLinkedInApiGetProfileConnectionsFail"))
			{
				// Show message only in DEBUG mode
				if (MyConfig.DEBUG_ENABLED)
				{
					// Both connection outcomes end in updateUserWithCurrentUserData, so the
					// backend update runs whether or not connections arrived; only the success
					// path redraws first.
					Toast.makeText(activity.getApplicationContext(), "DEBUG: Connections not downloaded!", Toast.LENGTH_SHORT).show();
				}
				
				// Connections failed, but start updating backend anyway
				MyBackend.getInstance().updateUserWithCurrentUserData();
			}
			
			else if (action.contentEquals("kFacebookApiGetProfileBasicSuccess"))
			{
				// Show button
				btnUpdateMyProfile.setVisibility(View.VISIBLE);
				// The Facebook branches have no connections step: its picture success only shows a
				// toast and redraws, with no backend update started from this screen.
				btnUpdateMyProfile.setEnabled(true);
			}
			else if (action.contentEquals("kFacebookApiGetProfileBasicFail"))
			{
				// Show button
				btnUpdateMyProfile.setVisibility(View.VISIBLE);
				btnUpdateMyProfile.setEnabled(true);
				
				Toast.makeText(activity.getApplicationContext(), "Oops... Something went wrong. Please try again later!", Toast.LENGTH_SHORT).show();
			}
			else if (action.contentEquals("kFacebookApiGetProfileBasicSuccessPicture"))
			{
				//Show message when all done!
				Toast.makeText(activity.getApplicationContext(), "Profile data synchronized", Toast.LENGTH_LONG).show();
				
				// Update screen
				updateProfile();
			}
			
			else
			{
				// Only the nine actions registered in onResume reach this receiver, so this branch
				// just logs anything else.
				L.w("BroadcastNotification: UNKNOWN! Do nothing.. action="+action);
			}
		} 
	};

}
