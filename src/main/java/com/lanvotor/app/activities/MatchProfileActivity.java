/*
 * Shows one chat match's profile on a read-only screen. Only the remove-match button row is
 * visible, and a button opens the match's project page. onCreate finds the profile from the
 * intent's userId through the chat singleton, or falls back to the current backend user when no
 * positive id is given. It then binds the views, attaches the click handlers and fills the screen
 * once through updateProfile and helperUpdateProfileDataToScreen. The profile object is shared
 * state: the project button and remove dialog read it later, and picture loading writes its bitmap
 * and URL back onto it. Pause and resume are reported to AppUtils.
 */
package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.objects.ChatUser;
import com.lanvotor.app.objects.Connection;
import com.lanvotor.app.objects.Education;
import com.lanvotor.app.objects.Position;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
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

public class MatchProfileActivity extends ActionBarActivity {
	
	/**
	 * Holds this same activity so the anonymous click and dialog listeners can use it as a Context
	 * and finish it.
	 */
	private Activity activity;

	
	/**
	 * The profile on screen. It stays null when a positive userId has no chat user, and the title,
	 * the click handlers and the fill methods each check for that before using it.
	 */
	private UserProfile user = null;

	private ScrollView scrollView;
	/**
	 * Three alternative button rows from the shared profile layout; onCreate hides the voting and
	 * own-profile rows and shows only the match-profile row.
	 */
	private LinearLayout layoutButtonsVoting;
	private LinearLayout layoutButtonsMyProfile;
	private LinearLayout layoutButtonsMatchProfile;
	/**
	 * Sits in the match-profile row; its listener is attached in addListenersOnButtons, which
	 * needs this field already bound.
	 */
	private Button btnRemoveFromMatches;

	private ImageView imageProfilePicture;
	private TextView textFirstName;
	/**
	 * Shows a shortened project URL for entrepreneur profiles and opens the full, untrimmed URL on
	 * click; it is hidden for every other profile tag.
	 */
	private Button btnProjectUrl;
	private TextView textLocationPlace;
	private TextView textIndustry;
	private TextView textConnectionsHeading;
	/**
	 * Rebuilt on each fill: cleared, then one 80x80 thumbnail per shared connection is appended.
	 */
	private LinearLayout layoutMyConnections;
	private TextView textTagline;
	/**
	 * Three fixed slots for at most three positions; each fill hides all three first and then
	 * shows only the slots it writes.
	 */
	private LinearLayout layoutPosition1;
	private LinearLayout layoutPosition2;
	private LinearLayout layoutPosition3;
	private TextView textPosition1;
	private TextView textPosition2;
	private TextView textPosition3;
	/**
	 * Education uses the same three-slot scheme as positions: hidden first, then shown as they are
	 * written.
	 */
	private LinearLayout layoutEducation1;
	private LinearLayout layoutEducation2;
	private LinearLayout layoutEducation3;
	private TextView textEducation1;
	private TextView textEducation2;
	private TextView textEducation3;
	/**
	 * Hidden at the start of each fill and shown only when the profile's languages list is
	 * non-null.
	 */
	private LinearLayout layoutLanguages;
	private TextView textLanguages;
	/**
	 * Hidden at the start of each fill and shown only when the profile's summary is non-null.
	 */
	private LinearLayout layoutSummary;
	private TextView textSummary;
	
	
//////////////////////////////////////////
// ACTIVITY LIFETIME FUNCTIONS
//////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		activity = this;
		
		// Get the user id from the intent
		int userId = getIntent().getIntExtra("userId", 0);
		
		// Set the user layout
		setContentView(R.layout.activity_myprofile_newui);
		
		// initialize objects
		scrollView = (ScrollView)findViewById(R.id.myprofile_scrollView);
		
		// Did our intent gave userId for valid data?
		if (userId > 0) {
			
			// Pick chat user
			ChatUser chatuser = MyChat.getInstance().getChatUser(userId);
			// A positive id with no chat user leaves user null. The title then falls back to the
			// generic text, the fill does nothing, and both the project and remove buttons do
			// nothing profile-related.
			if (chatuser != null) {
				
				// All good
				L.v("All good; we got data for userId="+userId);

				// load user details
				user = chatuser.userProfile;
			}
			else {
				L.e("WTF! No chatuser even we are viewing existing chat user match profile!?");
			}
			
		}
		else {
			// error; still use current user to prevent crashes
			L.e("ERROR! No userId provided when calling this activity; Use current user as a match profile to prevent crashes!!");
			// load user details
			user = MyBackend.getInstance().currentUser;
		}
		
		
		// Assign custom logo 
		getSupportActionBar().setLogo(R.drawable.apptitle);
		
		// Update title
		updateTitle();
		
        // Find UI layouts and objects
		imageProfilePicture = (ImageView)findViewById(R.id.myprofile_imageProfilePicture);
		textFirstName = (TextView)findViewById(R.id.myprofile_textFirstName);
		btnProjectUrl = (Button)findViewById(R.id.myprofile_btnProjectUrl);
		textLocationPlace = (TextView)findViewById(R.id.myprofile_textLocationPlace);
		

		// Manually adjust drawable size to avoid huge icons in buttons
		try {
		    // The icon's bounds are halved; for example, a 64x64 intrinsic size becomes 32x32.
		    // sd.getDrawable() hands back this same wrapped drawable, and setCompoundDrawables
		    // draws it with these bounds, so the bounds are what shrink the icon. Any failure is
		    // only logged, and the button keeps its layout icon.
		    Drawable drawable = getResources().getDrawable(R.drawable.iconprojectbutton);
		    drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth() * 0.50),
		            (int)(drawable.getIntrinsicHeight() * 0.50));
		    ScaleDrawable sd = new ScaleDrawable(drawable, Gravity.NO_GRAVITY, 0.50f, 0.50f);
		    btnProjectUrl.setCompoundDrawables(sd.getDrawable(), null, null, null);
		} catch (Exception e) {
		    L.d("Exception in scaling down button drawable; E="+e.getMessage());
		    e.printStackTrace();
		}
		
		// Add OnClick handler to project URL button
		btnProjectUrl.setOnClickListener(new View.OnClickListener() {
			
			// Opens TOSActivity with the full projectUrl as the websiteUrl extra. When analytics
			// is enabled, it then records one touch event for the project button.
			@Override
			public void onClick(View view) {
				// Just launch the project webpage
				L.v("called..");
				
				// Without a profile (no chat user for the id) there is no page to open
				if (user == null) return;
				
				// initialize
				Intent myIntent = new Intent(activity, TOSActivity.class);

				// pass the project URL as parameter
				myIntent.putExtra("websiteUrl", user.projectUrl);

				// show activity
				startActivity(myIntent); 
				
				// Perform analytics
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
					// Get tracker
					Tracker t = GoogleAnalytics.getInstance(activity).getDefaultTracker();
					
					// Send event hit
					t.send(MapBuilder.createEvent("UX", "touch", "EntrepreneurProjectButton", 1L).build());
				}
				
			}
		});
		
		// Update text views
		textIndustry = (TextView)findViewById(R.id.myprofile_textIndustry);

		// Voting buttons
		layoutButtonsVoting = (LinearLayout)findViewById(R.id.myprofile_LinearLayout_ButtonsVoting);
		layoutButtonsMyProfile = (LinearLayout)findViewById(R.id.myprofile_LinearLayout_ButtonsMyProfile);
		layoutButtonsMatchProfile = (LinearLayout)findViewById(R.id.myprofile_LinearLayout_ButtonsMatchProfile);
		
		// By default Voting/MyProfile buttons are not shown
		layoutButtonsVoting.setVisibility(View.GONE);
		// Only the match-profile row stays visible, so this screen offers removal but no voting or
		// own-profile actions.
		layoutButtonsMyProfile.setVisibility(View.GONE);
		layoutButtonsMatchProfile.setVisibility(View.VISIBLE);
		
		// Remove From Matches button
		btnRemoveFromMatches = (Button)findViewById(R.id.myprofile_btnRemoveFromMatches);
		
		textConnectionsHeading = (TextView)findViewById(R.id.myprofile_textMyConnections);
		// This heading is only a starting text; when a profile is present, the fill replaces it
		// with a count or a no-connections message.
		textConnectionsHeading.setText("Connections");
		layoutMyConnections = (LinearLayout)findViewById(R.id.myprofile_myConnections);
		textTagline = (TextView)findViewById(R.id.myprofile_textGeneratedSummary);

        // The position, education, languages and summary views are all bound here, before
        // updateProfile runs, because the fill writes to them without null checks.
        layoutPosition1 = (LinearLayout)findViewById(R.id.myprofile_position1_layout);
        layoutPosition2 = (LinearLayout)findViewById(R.id.myprofile_position2_layout);
        textPosition1 = (TextView)findViewById(R.id.myprofile_position1_textText);
        textPosition2 = (TextView)findViewById(R.id.myprofile_position2_textText);

        layoutEducation1 = (LinearLayout)findViewById(R.id.myprofile_education1_layout);
        layoutEducation2 = (LinearLayout)findViewById(R.id.myprofile_education2_layout);
        textEducation1 = (TextView)findViewById(R.id.myprofile_education1_textText);
        textEducation2 = (TextView)findViewById(R.id.myprofile_education2_textText);
        
        layoutLanguages = (LinearLayout)findViewById(R.id.myprofile_languages_layout);
        textLanguages = (TextView)findViewById(R.id.myprofile_languages_textText);
        
        layoutSummary = (LinearLayout)findViewById(R.id.myprofile_summary_layout);
        textSummary = (TextView)findViewById(R.id.myprofile_summary_textText);
        
        layoutPosition3 = (LinearLayout)findViewById(R.id.myprofile_position3_layout);
        textPosition3 = (TextView)findViewById(R.id.myprofile_position3_textText);
        
        layoutEducation3 = (LinearLayout)findViewById(R.id.myprofile_education3_layout);
        textEducation3 = (TextView)findViewById(R.id.myprofile_education3_textText);
        
        // Add Listetener To Buttons
        addListenersOnButtons();
		
		// Update all UI views content to match this profile
		updateProfile();
		
		// Send screen view hit
		if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
			// Get tracker
			Tracker t = GoogleAnalytics.getInstance(this).getDefaultTracker();
			
			// Sends one screen view hit per creation of the activity, with the screen name carried
			// in the &cd parameter.
			t.send(MapBuilder.createAppView().set("&cd", "ShowRecommendationsScreen").build());
		}
	}
	
	
	
	/**
	 * AppUtils is told before the superclass pause runs; onResume reports back in the same order,
	 * so each visible period gives one resumed and one paused call.
	 */
	@Override
	protected void onPause() 
	{
		L.v("called..");
		
		AppUtils.getInstance().appPaused();

		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		L.v("called..");

		// Notify utils that app is in foreground
		AppUtils.getInstance().appResumed();
		
		super.onResume();
	}

	@Override
	protected void onDestroy() 
	{
		L.v("called..");
		
		super.onDestroy();
	}
	

	/**
	 * Must run after btnRemoveFromMatches is bound in onCreate. The click plays a sound and then
	 * asks for confirmation in a dialog that cannot be cancelled, so the user has to pick Remove
	 * or Cancel.
	 */
	public void addListenersOnButtons() {

		  // Attach event listener to REMOVE MATCH Button
		  btnRemoveFromMatches.setOnClickListener(new View.OnClickListener() {
		 
			@Override
			public void onClick(View arg0) {

				L.v("Button clicked: btnRemoveFromMatches");

				// sound for button click
				AppUtils.getInstance().playNotificationSound(0);
				
				// show messagebox to notify user of this important decision !!
				try {
					
					// The dialog is built only when the activity reference is set; any exception
					// while building or showing it is logged as a warning, and the click then has
					// no further effect.
					if (activity != null) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
						 
						// set title
						alertDialogBuilder.setTitle("Remove Match?");
	 
						// set dialog message
						alertDialogBuilder.setMessage("This person will be removed from your matches list. You will no longer be able to send or receive messages from him/her."+"\n\n"+"Are you sure you want to continue?")
								.setCancelable(false)
								.setPositiveButton("Remove",new DialogInterface.OnClickListener() {
									// Remove blocks the match and then removes its chat user, both
									// keyed by the profile's qbUser id, and finishes the screen.
									// The finish happens even when no profile was loaded.
									@Override
									public void onClick(DialogInterface dialog,int id) {
										
										// dismiss the dialog
										dialog.dismiss();
										
										L.d("REMOVE MATCH");
										
										
										// Block this user and remove the chat user, when there is one
										if (user != null) {
											MyChat.getInstance().blockMatch(user.qbUser.getId());
										
											// Remove chat user
											MyChat.getInstance().removeChatUser(user.qbUser.getId());
										}

										// Close activity
										activity.finish();
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									// Cancel only closes the dialog; the match, its chat user and
									// this screen stay as they are.
									@Override
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
										L.v("CANCEL");
									}
								});
	 
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
	 
							// show it
							alertDialog.show();
					}
				
				} catch (Exception e) {
					L.w("Exception in creating alert dialog; E="+e.getMessage());
				}
			}
			 
		});
	
	}	
	/**
	 * Only the action bar home icon is handled here, by finishing the activity like a back press;
	 * any other item goes to the superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case android.R.id.home:  // Top left back button/home icon clicked
				L.v("Back button pressed! Just exit now..");
				finish();
				handled = true;
				break;
				
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}	
	
	/**
	 * Uses the profile's first name as the action bar title, or a generic title when no profile
	 * was found. onCreate calls this before the views are bound, which works because only the
	 * action bar is touched.
	 */
	private void updateTitle() {
		
		ActionBar actionBar = this.getSupportActionBar();
		L.v("called..");

		if (user != null) {
			actionBar.setTitle(user.firstName);
		}
		else {
			actionBar.setTitle("Match Profile");
		}
	}
	
	
	
	
	/**
	 * Fills the screen from the user field when one is set; onCreate calls it once, after every
	 * view and listener is in place.
	 */
	private void updateProfile() {
		
			L.v("called..");
			
			if (user != null) {
				
				helperUpdateProfileDataToScreen(user);
			
			}
	}	
	
	/**
	 * Writes the given profile into the bound views section by section: picture, name, project
	 * URL, location, industry, connections, tagline, positions, education, languages and summary.
	 * Each section picks a fixed fallback text when data is missing or empty. The list sections
	 * clear or hide their views before writing, so a repeated fill does not stack duplicates. The
	 * parameter shadows the field, so the loader callbacks below update the object passed in.
	 */
	private void helperUpdateProfileDataToScreen(UserProfile user) {
			
			L.v("called..");

			if (user != null) {
				
				// Update profile picture
				if (user.pictureData != null) {
					
					try {
						
						L.v("Show picture from stored cache; imagesize="+user.pictureData.getByteCount()/1024+"KB; size="+user.pictureData.getWidth()+"x"+user.pictureData.getHeight());
						
						// Make sure the picture is scaled to 250x250
						if (user.pictureData.getWidth() != 250 || user.pictureData.getHeight() != 250) {
							
							L.d("Whatta!? Loaded image is not in target size..? Scale it to 250x250");
							
							// A cached bitmap of any other size, for example 400x300, is rescaled
							// with filtering to 250x250 and stored back on the profile. Later
							// fills therefore find the target size and skip this step.
							user.pictureData = Bitmap.createScaledBitmap(user.pictureData, 
									250, 
									250, 
									true);

							L.v("Scaled picture process done; imagesize="+user.pictureData.getByteCount()/1024+"KB; size="+user.pictureData.getWidth()+"x"+user.pictureData.getHeight());
							
						}
					
						imageProfilePicture.setImageBitmap(user.pictureData);
						
						
					} catch (Exception e) {
						L.e("Exception in setting bitmap profile image.. E="+e.getMessage());
						e.printStackTrace();
					}
					
					
				} else {
		            // set placeholder picture while loading
		            imageProfilePicture.setImageResource(R.drawable.userprofileplaceholder);
		            
					// The network load starts only for a non-empty URL that is not the loading
					// marker. While a load is pending, pictureUrl holds that marker, so another
					// fill in that time only shows the placeholder instead of starting a second
					// request. pictureUrl must be non-null here, since length() is called outside
					// the try.
					if (user.pictureUrl.length() > 0 && user.pictureUrl.contentEquals("loading-picture") == false) {

						try {
							
							// The options cache the result in memory and stretch it to exactly
							// fill the 250x250 target, so no empty bands are left at the sides of
							// the view.
							if (imageProfilePicture != null) {
								// Use ImageLoader option to cache image to RAM 
							    DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder()
							    	.cacheInMemory(true)
							        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
							        .build();
								
								// we need exact ImageSize to make sure we get fully filled view and not a empty space in left or right
								ImageSize targetSize = new ImageSize(250, 250); // result Bitmap will be fit to this size
								
								// Start downloading image and decode to bitmap
								ImageLoader.getInstance().loadImage(user.pictureUrl, targetSize, imageLoaderOptions, new SimpleImageLoadingListener() {
									// Stores the loaded bitmap and the real URL on the profile,
									// which replaces the loading marker, and shows the image. A
									// bitmap with zero bytes leaves the profile fields and the
									// placeholder unchanged.
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										L.d("Recommendation image loaded; imageUri="+imageUri+"; imagesize="+loadedImage.getByteCount()/1024+"KB; size="+loadedImage.getWidth()+"x"+loadedImage.getHeight());
										
										if (loadedImage != null && loadedImage.getByteCount() != 0) {
											
											// update profile!
											if (user != null) {
												user.pictureData = loadedImage;
											    user.pictureUrl = imageUri;
											    
			
									            if (loadedImage.getWidth() != 250 || loadedImage.getHeight() != 250) {
									            	L.d("Whatta!? Loaded image is not in target size..?");
									            }								     
												
											}
											
											if (imageProfilePicture != null) {
												imageProfilePicture.setImageBitmap(loadedImage);
											}

										}
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										// The real URL comes back, so the next showing tries again
										if (user != null) user.pictureUrl = imageUri;
									}
								}); // ImageLoaded
								
								// update pictureUrl to avoid multiple tries to load same URL, unless
								// the memory cache answered at once
					        	if (user.pictureData == null) user.pictureUrl = "loading-picture";

								
							} else {
								L.d("imageProfilePicture == null");
							}
							
						} catch (Exception e) {
							L.d("Exception in loading image; E="+e.getMessage());
						}
					}
				}
				
				// Name
				if (MyConfig.DEBUG_ENABLED) {
					// Only in debug builds, a pending match shows its first name with a (MATCH)
					// prefix; release builds always show the plain first name.
					if (MyBackend.getInstance().matches.isPendingMatch(user.qbUser.getId()) == true) {
						textFirstName.setText("(MATCH)"+user.firstName);
					}
					else
					{
						textFirstName.setText(user.firstName);
					}
				} else {
					textFirstName.setText(user.firstName);
				}
				
				// Project info
				int iProfileType = user.getProfileTags();
				// The project button is filled only for ENTREPRENEUR or BOTH tags; any other tag
				// hides it, and a null or empty URL reads No project URL.
				if (iProfileType == UserProfile.BOTH || iProfileType == UserProfile.ENTREPRENEUR) { // entrepreneur
					if (user.projectUrl != null && user.projectUrl.length() > 0) {
						String szUrl = user.projectUrl;
						// trim it for cleanliness
						try {
							if (szUrl.contains("http://"))  szUrl = szUrl.substring(7);
							if (szUrl.contains("www."))  szUrl = szUrl.substring(szUrl.indexOf("www.") + 4);
							char lastChar = szUrl.charAt(szUrl.length() - 1);
							if (lastChar == '/') szUrl = szUrl.substring(0, szUrl.length() - 1); 
						} catch (Exception e) {
							L.w("Exception in trimming website URL; use original..");
						}
						btnProjectUrl.setText(szUrl);
					} else {
						btnProjectUrl.setText("No project URL");
					}
				} else {
					btnProjectUrl.setVisibility(View.GONE);	
				}
				
				// Location & Industry
				if (user.locationPlace != null && user.locationPlace.length() > 0) {
					String szLocationPlace = user.locationPlace;
					// Distance is appended only in debug builds and only when positive, so a
					// distance of 12 adds (12km) after the place; a null or empty place reads
					// Other, with the same debug suffix rule.
					if (MyConfig.DEBUG_ENABLED && user.distanceToUser > 0) {
						szLocationPlace += " ("+user.distanceToUser+"km)";
					}
					textLocationPlace.setText(szLocationPlace);
				} else {
					if (MyConfig.DEBUG_ENABLED && user.distanceToUser > 0) {
						textLocationPlace.setText("Other"+" ("+user.distanceToUser+"km)");
					} else {
						textLocationPlace.setText("Other");
					}
					
				}
				
				// A null or empty industry reads Other.
				if (user.industry != null && user.industry.length() > 0) {
					textIndustry.setText(user.industry);
				} else {
					textIndustry.setText("Other");
				}
				
				// Connections
				if (user.connections.size() > 0) {
					// Old thumbnails are removed first, so refilling does not duplicate them.
					// user.connections must be non-null, since size() is called on it before this
					// branch. The same memory-cached, stretched options serve every thumbnail in
					// the loop.
					layoutMyConnections.removeAllViews();
					
		            // Use ImageLoader option to cache image to RAM 
				    DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder()
				        .cacheInMemory(true)
				        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				        .build();
					
					// Loop connection
					for (int i = 0; i < user.connections.size(); i++) {
						
						Connection conn = user.connections.get(i);
						
						// Each connection gets its own LinearLayout wrapper holding an 80x80
						// ImageView, which shows the placeholder as its background while its image
						// loads.
						LinearLayout ll = new LinearLayout(this);
						
						ImageView iv = new ImageView(this);
						iv.setAdjustViewBounds(true);
						iv.setMaxHeight(80);
						iv.setMinimumHeight(80);
						iv.setMaxWidth(80);
						iv.setMinimumWidth(80);
						iv.setLayoutParams(new ViewGroup.LayoutParams(80,80));
						
						// Show default image
						iv.setBackgroundResource(R.drawable.userprofileplaceholder);
						
						// Margins
						ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
						// A LinearLayout that was just constructed and not added to any parent has
						// no layout params. In this loop the padding branch is therefore the one
						// that runs, giving 5 px on the left and right.
						if (layoutParams != null) {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutParams);
						    lp.setMargins(5, 0, 5, 0);
						    ll.setLayoutParams(lp);
						} else {
							ll.setPadding(5, 0, 5, 0);
						}
						
						ll.addView(iv);
						
						
						// fill image
						if (conn.pictureUrl.length() > 0) {
							// An empty picture URL keeps the placeholder; otherwise displayImage
							// loads into this ImageView asynchronously. conn.pictureUrl must be
							// non-null for the length check.
							ImageLoader.getInstance().displayImage(conn.pictureUrl, iv, imageLoaderOptions);
						}
						layoutMyConnections.addView(ll);
						
					}

					// The heading carries the count, so three connections read 3 Shared
					// Connections.
					textConnectionsHeading.setText(user.connections.size()+" Shared Connections");
					
				} else {
					layoutMyConnections.removeAllViews();
					textConnectionsHeading.setText("No Shared Connections");
				}
				
				
				// Tagline
				if (user.tagline != null && user.tagline.length() > 0) {
					// The tagline falls back to the headline, then to the summary, then to fixed
					// text; only non-null, non-empty values are used.
					textTagline.setText(user.tagline);
				} else if (user.headline != null && user.headline.length() > 0) {
					// use headline instead of tagline
					textTagline.setText(user.headline);
				} else {
					if (user.summary != null && user.summary.length() > 0) {
						// use summary
						textTagline.setText(user.summary);
					} else {
						textTagline.setText("No tagline");
					}
				}
				
				// Update last user experience & education data
				layoutPosition1.setVisibility(View.GONE);
				layoutPosition2.setVisibility(View.GONE);
				layoutPosition3.setVisibility(View.GONE);
				if (user.positions.size() > 0) {
					int iGapBetweenItemFields = 2;
					// Each entry is written into the slot matching its index, so only indexes 0 to
					// 2 appear on screen. summary, and likewise each date field used below, must
					// be non-null for the calls made on it.
					for (int i = 0; i < user.positions.size(); i++) {
						Position position = user.positions.get(i);
						
						// is this dummy position?
						if (position.summary.contains("[AHEADAPP]")) {
							// A marker entry writes a no-data note into the first slot whatever
							// its index, replacing any text already there. It continues without
							// reaching the break below, so marker entries after index 3 are still
							// read.
							String szText = "No experience data"+"\n";
							layoutPosition1.setVisibility(View.VISIBLE);
							textPosition1.setText(szText);
							continue;											
						}
						
						// Update fields
						String szTitle = "";
						// A null or empty title leaves the front of the line empty, so the line
						// starts with at.
						if (position.title != null) {
							if (position.title.length() > 0) {
								szTitle = position.title;
							}
						}
						// A null company leaves the part empty, so the line ends with at; an
						// empty, non-null name becomes Self Employed.
						String szCompany = "";
						if (position.companyName != null) {
							if (position.companyName.length() > 0) {
								szCompany = position.companyName;
							} else {
								L.v("Company name is empty.. use: Self Employed");
								szCompany = "Self Employed";
							}
						}
						
						String szStartEnd = "";
						
						// Date data is only used in debug builds
						if (MyConfig.DEBUG_ENABLED) {
							// All four date fields must be non-null; any part equal to "0" is left
							// out, except an end year, which reads "Present".
							if (position.startMonth != null && position.startYear != null && position.endMonth != null && position.endYear != null) {
								
								// build text from variables
								if (position.startMonth.length() > 0 || position.startYear.length() > 0) {
									
									// Date TextView (not added to any layout)
									TextView tv =new TextView(activity);
									
									// Example: startMonth 3, startYear 2010, endMonth 0 and
									// endYear 0 give 3/2010 - Present. A 0 month is dropped, and a
									// 0 start year adds nothing before the dash.
									String szStartEndDateString = "";
									if (position.startMonth.equalsIgnoreCase("0") == false) { szStartEndDateString += position.startMonth+"/"; }
									if (position.startYear.equalsIgnoreCase("0") == false) { szStartEndDateString += position.startYear; } else { szStartEndDateString += ""; }
									szStartEndDateString += " - ";
									if (position.endMonth.equalsIgnoreCase("0") == false) { szStartEndDateString += position.endMonth+"/"; }
									if (position.endYear.equalsIgnoreCase("0") == false) { szStartEndDateString += position.endYear; } else { szStartEndDateString += "Present"; }
									
									// Skip empty strig
									if (szStartEndDateString.length() > 0) {
										
										// Add text
										tv.setText(szStartEndDateString);
										tv.setPadding(0,iGapBetweenItemFields,0,0);
										tv.setTextColor(getResources().getColor(R.color.gray_light));
										tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
									}
									
									// store the date range
									szStartEnd = szStartEndDateString;
								}
							}	
						}
				
						// The line reads title at company, plus the date range in brackets when it
						// is longer than five characters. Outside debug builds szStartEnd stays
						// empty, so no dates appear. All-zero dates still give - Present, which is
						// ten characters with the spaces and passes the check.
						String szItem = szTitle+ " at "+szCompany;
						
						
						// Append date range if it has any
						if (szStartEnd.length() > 5) szItem += " ("+szStartEnd+")";
						
						// Add to UI
						if (i == 0)  { layoutPosition1.setVisibility(View.VISIBLE); textPosition1.setText(szItem); }
						if (i == 1) { layoutPosition2.setVisibility(View.VISIBLE); textPosition2.setText(szItem); }
						if (i == 2) {layoutPosition3.setVisibility(View.VISIBLE); textPosition3.setText(szItem); }
						
						// The check comes after the slot writes, so index 3 writes nothing and
						// ends the loop; entries after it are never read.
						if (i >= 3) break; // Don't add more than 3 positions
					}
					
				} else {
					// With an empty list, only the first slot is shown, holding the no-data note.
					String szText = "No experience data";
					layoutPosition1.setVisibility(View.VISIBLE);
					textPosition1.setText(szText);	
				}
				
				layoutEducation1.setVisibility(View.GONE);
				layoutEducation2.setVisibility(View.GONE);
				layoutEducation3.setVisibility(View.GONE);
				if (user.educations.size() > 0) {
					int iGapBetweenItemFields = 2;
					// The same slot scheme as positions applies: indexes 0 to 2 fill the three
					// slots, and a marker in notes writes a no-data note into the first slot.
					// notes must be non-null.
					for (int i = 0; i < user.educations.size(); i++) {
						Education education = user.educations.get(i);

						// is this dummy education?
						if (education.notes.contains("[AHEADAPP]")) {
							String szText = "No education data"+"\n";
							layoutEducation1.setVisibility(View.VISIBLE);
							textEducation1.setText(szText);
							continue;
						}
						
						// Update fields
						
						String szSchoolName = "";
						if (education.schoolName != null) {
							if (education.schoolName.length() > 0) {
								szSchoolName = education.schoolName;
							}
						}
							
						String szDegree = "";
						if (education.degree != null) {
							if (education.degree.length() > 0) {
								szDegree = education.degree;
							}
						}
						
						// A field of study is joined to a non-empty degree with a comma, so degree
						// BSc and field Physics give BSc, Physics; without a degree it stands
						// alone.
						String szFieldOfStudy = "";
						if (education.fieldOfStudy != null) {
							if (education.fieldOfStudy.length() > 0) {
								if(szDegree.length() > 0) szFieldOfStudy = ", "+education.fieldOfStudy;
								else szFieldOfStudy = education.fieldOfStudy;
							}
						}
					
						// Degree dates
						String szStartEnd = "";
						if (MyConfig.DEBUG_ENABLED) {
							if (education.startYear != null && education.endYear != null) {
								// build text from variables
								if (education.startYear.length() > 0) {
									
									// Date TextView (not added to any layout)
									TextView tv =new TextView(activity);
									
									// Example: startYear 2005 and endYear 0 give 2005 - Present. A
									// start year of 0 gives an empty string, which the length
									// check below keeps off the line.
									String szStartEndDateString = "";
									if (education.startYear.equalsIgnoreCase("0") == false) { szStartEndDateString += education.startYear+" - "; 
										if (education.endYear.equalsIgnoreCase("0") == false) { szStartEndDateString += education.endYear; } else { szStartEndDateString += "Present"; }
									} else { szStartEndDateString += ""; }
									
									// Skip empty strig
									if (szStartEndDateString.length() > 0) {
										
										// Add text
										tv.setText(szStartEndDateString);
										tv.setPadding(0,iGapBetweenItemFields,0,0);
										tv.setTextColor(getResources().getColor(R.color.gray_light));
										tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
									}
									
									// store the date range
									szStartEnd = szStartEndDateString;
								}
							}
						}

						// No separator if there is no degree or field of study
						String szInBetween = " at ";
						if (szDegree.length() == 0 &&  szFieldOfStudy.length() == 0) szInBetween = "";
						
						// Examples: BSc, Physics at the school name; with neither degree nor
						// field, the line is just the school name, and with nothing at all it is
						// empty.
						String szItem = szDegree+szFieldOfStudy+szInBetween+szSchoolName;

						// Append date range if it has any
						if (szStartEnd.length() > 5) szItem += " ("+szStartEnd+")";
						
						// Add to UI
						if (i == 0) { layoutEducation1.setVisibility(View.VISIBLE); textEducation1.setText(szItem); }
						if (i == 1) { layoutEducation2.setVisibility(View.VISIBLE); textEducation2.setText(szItem); }
						if (i == 2) { layoutEducation3.setVisibility(View.VISIBLE); textEducation3.setText(szItem); }
						
						if (i >= 3) break; // Don't add more than 3 educations
					}
				} else {
					// With an empty list, only the first slot is shown, holding the no-data note.
					String szText = "No education data";
					layoutEducation1.setVisibility(View.VISIBLE);
					textEducation1.setText(szText);	
				}
				
				// Add Languages if user has them
				layoutLanguages.setVisibility(View.GONE);
				// A null list keeps the row hidden, though its text is still set. Otherwise the
				// entries are joined with a comma and space, and the trailing two characters are
				// cut, so English and Finnish give English, Finnish.
				if (user.languages != null) {
					
					String szText = ""; 
					if (user.languages.size() > 0) {
						// Concantenate string with all languages
						for (int i = 0; i < user.languages.size(); i++) {
							szText += user.languages.get(i) + ", ";
						}
						
						// Remove last unnecessary ", "
						szText = szText.substring(0,szText.length()-2);
						
					} else {
						szText = "No languages data";
					}
					
					// A list whose single entry is exactly the literal N\/A, backslash included,
					// is shown as no data.
					if (szText.contentEquals("N\\/A")) {
						szText = "No languages data";
					}
					
					// show data
					layoutLanguages.setVisibility(View.VISIBLE);
					textLanguages.setText(szText);
					
				} else {
					textLanguages.setText("No languages data");
				}
				
				// Add SUMMARY if user has it
				layoutSummary.setVisibility(View.GONE);
				// A null summary keeps the row hidden; an empty summary or the literal N\/A shows
				// the no-data text instead.
				if (user.summary != null) {

					String szText = ""; 
					if (user.summary.length() > 0) {
						szText = user.summary;
					} else {
						szText = "No summary data";
					}
					
					if (szText.contentEquals("N\\/A")) {
						szText = "No summary data";
					}
					
					// show data
					layoutSummary.setVisibility(View.VISIBLE);
					textSummary.setText(szText);
					
				} else {
					textSummary.setText("No summary data");
				}
			}
				
	}

}
