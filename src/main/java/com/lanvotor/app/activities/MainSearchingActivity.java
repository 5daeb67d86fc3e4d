/*
 * Shows a searching screen while recommendations download, then either hands off to
 * ShowRecommendationsActivity or swaps its own layout for a no-recommendations view with share
 * buttons. onCreate picks the layout from the "startAction" extra, sets the profile picture and
 * starts a 25-second countdown. onResume registers one local broadcast receiver for backend and
 * chat events and decides which screen to show. The timer, the receiver and onResume all route
 * through helperShowRecommendationsScreen and helperShowNoRecommendationsView, which do nothing
 * until the first-time wizard flag is set. State is shared through the MyBackend, AppUtils and
 * MyChat singletons.
 */
package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.lanvotor.app.services.MyEmailService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.facebook.IloFacebookActivity;
import com.cyderen.utils.logger.L;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class MainSearchingActivity extends ActionBarActivity {
	
	/**
	 * Holds this instance so the anonymous listeners, the timer and the receiver can build intents
	 * and call finish on the activity.
	 */
	private Activity activity;
	private ImageView imageProfilePictureImageView;
	private LinearLayout layoutRecommendToFriends;
	private ImageButton btnRecommendViaFacebook;
	private ImageButton btnRecommendViaTwitter;
	private ImageButton btnRecommendViaEmail;
	private Button btnAddToGuestList; 
	
	/**
	 * Dismissed by the receiver when an invitation code has been stored.
	 */
	private AlertDialog alertDialog;	// used on dialog shows on this activity
	/**
	 * Replaced with a freshly generated code each time storing a code fails, and logged by
	 * handleSendAddToGuestListInvitationEmail.
	 */
	private String szInvitationCode;
	
	
	/**
	 * Built in onCreate, cancelled in onPause and started again in onResume, so it counts only
	 * while the activity is in the foreground.
	 */
	private CountDownTimer countdownSearchingTimer; 
	
	/**
	 * Multiplied by 1000 for CountDownTimer, giving a 25000 ms run with 1000 ms ticks.
	 */
	private final int SEARCHING_TIMER_MAX_TIME = 25;	// seconds
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		 		
		// Defaults to 0 when the extra is absent. A value of 1 keeps the searching layout and adds
		// a slide transition, 2 opens straight on the no-recommendations layout, and any other
		// value shows the searching layout with no transition.
		final int startAction = getIntent().getIntExtra("startAction", 0);
		
		int startScreen = R.layout.activity_main_searching;
		if (startAction == 1) {
			
			overridePendingTransition(R.anim.slidein_from_right, R.anim.slideout_to_left);
		
		} else if (startAction == 2) {

			startScreen = R.layout.activity_main_no_recommendations;
		}
        		
		setContentView(startScreen);
				
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setLogo(R.drawable.apptitle);
				
		
		// change user image..
		imageProfilePictureImageView = (ImageView) findViewById(R.id.mainSearching_imageUserPicture); 
		// The bitmap may be absent. If the image view is not in the chosen layout, findViewById
		// returns null and the catch turns the failure into a log line.
		if (MyBackend.getInstance().currentUser.pictureData != null) {
			L.v("Using user profile picture..");
			try {
				imageProfilePictureImageView.setImageBitmap(MyBackend.getInstance().currentUser.pictureData);	
				
			} catch (Exception e) {
				L.d("Unable to set profile picture; NO RECOMMENDATIONS SCREEN VISIBLE?");
			}
		} else {
			L.d("No user profile picture saved..");
		}
		
		
		// These listeners are wired only for startAction 2. They differ from the ones in
		// helperShowNoRecommendationsView: Facebook opens IloFacebookActivity directly, and
		// Twitter and email build their intents here.
		if (startAction == 2) {
			
			layoutRecommendToFriends = (LinearLayout) findViewById(R.id.mainNoRecommendations_layoutRecommendToFriends);
			btnRecommendViaFacebook = (ImageButton) findViewById(R.id.mainNoRecommendations_imageButtonFacebook);
			btnRecommendViaTwitter = (ImageButton) findViewById(R.id.mainNoRecommendations_imageButtonTwitter);
			btnRecommendViaEmail = (ImageButton) findViewById(R.id.mainNoRecommendations_imageButtonEmail);	
			
			
			// recommend to friends via Facebook..
			btnRecommendViaFacebook.setOnClickListener(new ImageButton.OnClickListener() {		
				public void onClick(View v) {	
					L.v("btnRecommendViaFacebook clicked..");
					
					Intent startIntent = new Intent(activity, IloFacebookActivity.class);
					startActivity(startIntent);
				}
			});
			
			// recommend via Twitter..
			btnRecommendViaTwitter.setOnClickListener(new ImageButton.OnClickListener() {		
				public void onClick(View v) {	
					L.v("btnRecommendViaTwitter clicked..");
					
	        		/* COMPLETE APP SHARE (not user-specific message/link, just app-spectific info) */
	        		 final String user_message = "I recommend you this app to meet new business professionals: @SampleBizApp Let me know if you like it! It's Free :)";
	        		 final String app_link = "http://www.sample-app.example/";
	        		 
	        		 // prefer the Twitter app if it can handle the tweet intent
	        		 try {
		                
		                 String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
		                                                  helperUrlEncode(user_message),
		                                                  helperUrlEncode(app_link));
		                 Uri uri = Uri.parse(tweetUrl);        		     	            
		                 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        		     
		         	     // Any resolved activity whose package starts with "com.twitter" pins the
		         	     // intent to that package, and the last match wins. With no match the
		         	     // intent stays unpinned and the system picks a handler, such as a
		         	     // browser.
		         	     List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
		                 for (ResolveInfo info : matches) {
		                     if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
		                         intent.setPackage(info.activityInfo.packageName);
		                     }
		                 }

		                 // Throws if no activity can handle the intent; the catch only logs that
		                 // case.
		                 startActivity(intent);
	        		 } catch(Exception e) { 
	 					// should not happen!
	 					L.w("Unable to send Twitter tweet! E=" + e.getMessage());
	 					e.printStackTrace();
	 				}
				}
			});
		
		
			// recommend via Email..
			btnRecommendViaEmail.setOnClickListener(new ImageButton.OnClickListener() {		
				public void onClick(View v) {	
					L.v("btnRecommendViaEmail clicked..");
					
					// send info email to selected user..
			    	Intent emailIntent = new Intent(Intent.ACTION_SEND);    
			    	emailIntent.setType("plain/text");
			    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this app!");
			    	
					String szMsg = "Hello my friend, long time no see!";
			    	szMsg += "\n\nI want to recommend you this application, as it can be interesting for you to meet new business professionals:";
			    	szMsg += "\n" + "www.sample-app.example";
			    	szMsg += "\n\nCheck it out and let me know if you like it too! It's free! :)";
			    	
					// The current user's first name is appended as a signature; string
					// concatenation would print "null" if it were missing.
					szMsg += "\n\n-- " + MyBackend.getInstance().currentUser.firstName;
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, szMsg);
					
			    	startActivity(Intent.createChooser(emailIntent, "Send Email Using:"));
			    	
			    	// The event is sent as soon as the chooser opens, whether or not an email is
			    	// actually sent.
			    	if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
						Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
			    		tracker.send(MapBuilder
					      .createEvent("UX",     					// category
					                   "touch",  					// action
					                   "RecommendToFriendsEmail",  	// label
					                   (long)1)    			// value
					    .build());		    		
			    	}
				}
			});
		 
		}
		
		
		// onTick does nothing, so only onFinish matters, after the full 25 seconds.
		countdownSearchingTimer = new CountDownTimer(SEARCHING_TIMER_MAX_TIME * 1000, 1000) {
		     public void onTick(long millisUntilFinished) {
		     }
	
		     public void onFinish() {	// seconds limit reached
		    	 
		    	 // is recommendations download (ongoing), do nothing; wait for the download request to finish..
		    	 if (MyBackend.getInstance().matches.arrayIDsUnderDownloading.size() > 0) {
		    		 L.v("Recommendations under downloading (" + MyBackend.getInstance().matches.arrayIDsUnderDownloading.size() + "); Do nothing!");
		    		 
		    	 } else {
		    		 L.v("Time is up! Show NoRecommendations screen");
		    		 
		    	     runOnUiThread(new Runnable() { 
		    	     public void run() { 
		        		 helperShowNoRecommendationsView();
		    	     	} 
		    	     });	
		    	     
		    	     // stop the timer
					 countdownSearchingTimer.cancel();
		    	 }
		     }
		};
				  
		// onResume follows onCreate and starts the countdown again.
		countdownSearchingTimer.start();
		
		
		// update google analytics screenname..
        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
    		Tracker tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
			// "&cd" carries the screen name for this app-view hit.
			tracker.send(MapBuilder.createAppView().set("&cd", "SearchingProfilesScreen").build());
		}
		
	}
	
		
	@Override
	protected void onPause() {
		L.v("called..");
		AppUtils.getInstance().appPaused();
		super.onPause();
			
		// Pairs with the registrations in onResume so the receiver gets no backend events while
		// the activity is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		
		// Stops the countdown so its onFinish cannot switch screens while the activity is not
		// visible.
		countdownSearchingTimer.cancel();
	}
	
	@Override
	protected void onResume() {
		L.v("called..");
		AppUtils.getInstance().appResumed();
		super.onResume();
		
		// The chat session is restored on each resume if it has dropped.
		if(!MyChat.getInstance().isLoggedIn) {
			L.d("Log in to chat system!");
			MyChat.getInstance().loginWithCurrentUserData(0);
		}
				
		// One receiver serves all five actions; onReceive branches on the action string.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
		      new IntentFilter("kBackendDownloadNextRecommendationSuccess"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("kBackendDownloadNextRecommendationSuccessBasic"));
	
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("kBackendRecommendationsBufferFull"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("kBackendNoMoreRecommendations"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("kChatReceivedMessage"));
				

		// Forces onPrepareOptionsMenu to run again, refreshing the chat icon for unread messages.
		invalidateOptionsMenu();
		
		// Until the first-profile-selection help has been shown, that screen is opened and the
		// method returns early. The screen decision and the timer restart are skipped.
		if(!AppUtils.getInstance().appHelpScreenShown_FirstProfileSelection) {
			startActivity(new Intent(activity, FirstProfileSelectionActivity.class));
			return;
		}
		

		// The static flag on ShowRecommendationsActivity asks for another attempt to open the
		// recommendations screen.
		if (ShowRecommendationsActivity.bUiIsDirty) {
			L.d("Force UI update (bUisIsDirty)..");
			
			helperShowRecommendationsScreen();	// try again showing recommendations screen..
		}			
		
		
		//IVY_DISCO
		if(!AppUtils.getInstance().app_isContactsInvited && AppUtils.getInstance().APPSESSION_NUM_OF_RECOMMENDATION_VIEWS > 0
				&& AppUtils.getInstance().appSession_numRecommendationsViewed >= AppUtils.getInstance().APPSESSION_NUM_OF_RECOMMENDATION_VIEWS) {
			// user has not invited others, but has seen recommendations already! Show no invis screen immediately..
			
			helperShowNoRecommendationsView();
		
		} else if(MyBackend.getInstance().matches.arrayRecommendations.size() > 0) {
			// The checks run in order. For example, with a limit of 5, 5 views this session and
			// contacts not invited, the no-recommendations view wins even when recommendations are
			// buffered.
			L.v("There is recommendations; why not show them? --> YES of course we will!");
			
			helperShowRecommendationsScreen();
		
		} else if(MyBackend.getInstance().matches.arrayRecommendations.size() == 0 
				&& MyBackend.getInstance().isDownloadTaskRunning == false) {
			
			// With no recommendations but a download still running, the searching screen stays and
			// the timer or a broadcast decides later.
			helperShowNoRecommendationsView();
		
		} 

		
		// The countdown restarts on each resume, giving the full 25 seconds again.
		countdownSearchingTimer.start();
	}	

	
	@Override
	protected void onStop() {
		L.v("called..");
		super.onStop();
	}
	
	// called when user exits application (using [back] button)
	@Override
	protected void onDestroy() {
		L.v("called..");
		super.onDestroy();
		
		// Chat logout happens only when AppUtils reports the app is no longer running, not on
		// every destroy.
		if (AppUtils.getInstance().isAppRunning() == false) {
			L.d("Log out from chat system!");
			MyChat.getInstance().logoutCurrentUser();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	     // Inflate the menu; this adds items to the action bar if it is present.
	     getMenuInflater().inflate(R.menu.main_menu_activitybar, menu);
	     return super.onCreateOptionsMenu(menu);
	 }
	
	public boolean onPrepareOptionsMenu (Menu menu)
	{
	    // The icon reflects MyChat's unread state each time the menu is prepared, including after
	    // invalidateOptionsMenu.
	    MenuItem menuChat = menu.findItem(R.id.actionbar_gochat);
	    
	    if(MyChat.getInstance().isUnreadMessages() == true) {
	    	menuChat.setIcon(R.drawable.iconchat);
	    } else {
	    	menuChat.setIcon(R.drawable.iconchatandroid);
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		
	     // True marks the two handled items as consumed; other items fall through to the
	     // superclass result.
	     boolean retValue = true;
		 // Handle action bar item clicks here.
	     switch (item.getItemId()) {
	         
	        case R.id.actionbar_gomenu:
	        	L.v("Menu/GoMenu clicked..");	      
	         	Intent myIntentMenu = new Intent(this, MenuActivity.class);
	         	startActivity(myIntentMenu);
	         
	         	break;
	      
	         case R.id.actionbar_gochat:
	     	 	L.v("Menu/GoChat clicked..");
	         	Intent myIntentChat = new Intent(this, MatchesActivity.class);
	         	startActivity(myIntentChat);
	     	
	         	break;
	     	
	 		default:
	 			retValue = super.onOptionsItemSelected(item);
	 			break;
	     }
	
	     return retValue;
	 }	 
	 
	 

	// messages Receiver
	// Handling the received message data
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			 
			  
			  // Get extra data included in the Intent
			  String action = intent.getAction();
			  // The "message" extra is only logged; the branch is chosen from the action.
			  String message = intent.getStringExtra("message");
			  
			  L.d("Receiver: message=" + message + "; action=" + action);
			  
			  // Both download-success actions lead to the same helper, which may still choose the
			  // no-recommendations view.
			  if (action.contentEquals("kBackendDownloadNextRecommendationSuccess")) {
	
				  helperShowRecommendationsScreen();
			  
			  } else if (action.contentEquals("kBackendDownloadNextRecommendationSuccessBasic")) {
				  //only few info, implemenet if needed
				  helperShowRecommendationsScreen();
			  
			  } else if (action.contentEquals("kBackendRecommendationsBufferFull")) {
				  
				  // check if recommendations have been viewed already; skip if yes..
					if (AppUtils.getInstance().app_isContactsInvited == false && AppUtils.getInstance().APPSESSION_NUM_OF_RECOMMENDATION_VIEWS > 0
							&& AppUtils.getInstance().appSession_numRecommendationsViewed >= AppUtils.getInstance().APPSESSION_NUM_OF_RECOMMENDATION_VIEWS) {
						// The session view limit is reached and contacts are not invited, so the
						// no-recommendations view is kept rather than opening recommendations.
						L.v("Already showing NoRecommendations screen; Do nothing..");
						
					} else {
						
						// Otherwise a full buffer triggers the handoff to the recommendations
						// screen.
						helperShowRecommendationsScreen();
					}  
			  
			  } else if (action.contentEquals("kBackendNoMoreRecommendations")) {
					// show NoRecommendationsScreen
	
				    runOnUiThread(new Runnable() { 
						public void run() { 
				
							helperShowNoRecommendationsView();	
				     	} 
				    });	
			  
			  } else if (action.contentEquals("kChatReceivedMessage")) {

					// update menu
					invalidateOptionsMenu();
			  

			  // kBackendInvitationOnlyStoreNewCodeSuccess
		 	  } else if(action.contentEquals("kBackendInvitationOnlyStoreNewCodeSuccess")) {

				try {
					// The isShowing check sits inside the try, so any failure while dismissing is
					// only logged and the email step still runs.
					if(alertDialog.isShowing()) alertDialog.dismiss();
				} catch (Exception e) {
					L.w("Exception in dialog dismiss! E=" + e.getMessage());
					e.printStackTrace();
				}
						
				handleSendAddToGuestListInvitationEmail();


		 	//  kBackendInvitationOnlyStoreNewCodeFailed
		 	  } else if(action.contentEquals("kBackendInvitationOnlyStoreNewCodeFailed")) {
				L.d("Invitation code store failed; Trying again...");
								
				// Each failure broadcast starts one more attempt with a new code, and the field
				// keeps the latest code for later logging.
				szInvitationCode = MyBackend.getInstance().generateInvitationCode();
				MyBackend.getInstance().storeNewInvitationCode( szInvitationCode );
				
				
			  } else {
					// should not come here (with current accounting)
					L.w("BroadcastNotification: UNKNOWN! Do nothing.. action=" + action);	
			  }
		  }
		};

		
		/**
		 * Opens recommendations unless the wizard has not been shown, which does nothing, or the
		 * session view limit applies, which shows the no-recommendations view instead.
		 */
		private void helperShowRecommendationsScreen() {
			L.v("called..");
			if(AppUtils.getInstance().appHelpScreenShown_FirstTimeWizard == false) {
				L.v("Intro screens have not been shown! Do nothing!");
				
			//IVY_DISCO
			} else if(AppUtils.getInstance().app_isContactsInvited == false && AppUtils.getInstance().APPSESSION_NUM_OF_RECOMMENDATION_VIEWS > 0
					&& AppUtils.getInstance().appSession_numRecommendationsViewed >= AppUtils.getInstance().APPSESSION_NUM_OF_RECOMMENDATION_VIEWS) {
				L.d("Show No Recommendations screen.. RecommendationsViewed=" + AppUtils.getInstance().appSession_numRecommendationsViewed);
				
				helperShowNoRecommendationsView();		
				
			} else {
				
				// open profiles activity..
				Intent myIntent = new Intent(activity, ShowRecommendationsActivity.class);
				
				// CLEAR_TOP brings an existing ShowRecommendationsActivity forward and clears
				// activities above it, instead of stacking a second copy.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(myIntent);
				
				// just close the MainSearchingActivity.
				L.v("Stop this activity..");
		
				// Finishing here keeps the back button from returning to the searching screen.
				activity.finish();				
			}
			
		}
		
		/**
		 * Replaces this activity's layout in place instead of starting a new activity.
		 */
		private void helperShowNoRecommendationsView() {
			L.v("called..");
			if(AppUtils.getInstance().appHelpScreenShown_FirstTimeWizard == false) {
				L.v("Intro screens have not been shown! Do nothing!");
				
			} else {
			
				// use no recommendations layout as your activity view :)
				setContentView(R.layout.activity_main_no_recommendations);
		
				
				// setContentView replaced every view, so the fields are looked up again and now
				// point into the new layout.
				layoutRecommendToFriends = (LinearLayout) findViewById(R.id.mainNoRecommendations_layoutRecommendToFriends);
				btnRecommendViaFacebook = (ImageButton) findViewById(R.id.mainNoRecommendations_imageButtonFacebook);
				btnRecommendViaTwitter = (ImageButton) findViewById(R.id.mainNoRecommendations_imageButtonTwitter);
				btnRecommendViaEmail = (ImageButton) findViewById(R.id.mainNoRecommendations_imageButtonEmail);
				
				
				// recommend to friends via Facebook..
				btnRecommendViaFacebook.setOnClickListener(new ImageButton.OnClickListener() {		
					public void onClick(View v) {	
						L.v("btnRecommendViaFacebook clicked..");
						// Sharing here is delegated to MyEmailService with the activity as
						// context, unlike the inline listeners built in onCreate.
						MyEmailService.getInstance().recommendToFriendViaFacebook(activity);
					}
				});
				
				// recommend via Twitter..
				btnRecommendViaTwitter.setOnClickListener(new ImageButton.OnClickListener() {		
					public void onClick(View v) {	
						L.v("btnRecommendViaTwitter clicked..");
						MyEmailService.getInstance().recommendToFriendViaTwitter(activity);
					}
				});
			
				
				// recommend via Email..
				btnRecommendViaEmail.setOnClickListener(new ImageButton.OnClickListener() {		
					public void onClick(View v) {	
						L.v("btnRecommendViaEmail clicked..");
						MyEmailService.getInstance().recommendToFriendViaEmail(activity);
					}
				});
						
				
				
				TextView textComeBackLater = (TextView) findViewById(R.id.mainNoRecommendations_textComeBack);
				LinearLayout layoutAddContacts = (LinearLayout) findViewById(R.id.mainNoRecommendations_layoutAddContacts);
				
				if(AppUtils.getInstance().app_isContactsInvited == false) {
				}
				
		
				
				textComeBackLater.setVisibility(TextView.VISIBLE);
				// The come-back text is always shown and the add-contacts section hidden, and then
				// the current user's no-votes list is emptied each time this view is built.
				layoutAddContacts.setVisibility(TextView.GONE);
							
	
				// clear the current user's no-votes
				MyBackend.getInstance().currentUser.userActions.arrayNoVotes.clear();
				
			}
		}
		
		
		// called after the invitation code has been stored
		private void handleSendAddToGuestListInvitationEmail() {
			// Only logs the stored code and an error; no email is sent from here.
			L.v("called.. szInvitationCode=" + szInvitationCode);
			L.e("Error! Must run in IVY_DISCO mode");
		}    

		/**
		 * Encodes with UTF-8, so "a b" becomes "a+b". The checked exception is rethrown as a
		 * RuntimeException, so callers need no try block of their own.
		 */
		private String helperUrlEncode(String s) {
		    try {
		        return URLEncoder.encode(s, "UTF-8");
		    } catch (UnsupportedEncodingException e) {
		        L.w("UTF-8 should always be supported! E?=" + e.getMessage());
		        throw new RuntimeException("URLEncoder.encode() failed for " + s);
		    }
		}
		
}
