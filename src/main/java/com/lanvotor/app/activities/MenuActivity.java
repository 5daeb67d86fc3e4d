/*
 * Presents the app's main menu and routes each button to another screen, a feedback email, or a
 * share action through MyEmailService. onCreate sets the view and decides, from the config flag
 * and the current user's tags, whether the debug button is usable. It then wires every click
 * listener in addListenersOnButtons. A broadcast receiver reacts to the backend's invitation-code
 * store results: a failure generates and stores a new code, and a success dismisses the dialog and
 * hands off to handleSendAddToGuestListInvitationEmail. The receiver is unregistered in onDestroy.
 */
package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyEmailService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;
import com.quickblox.internal.core.helper.StringifyArrayList;

public class MenuActivity extends ActionBarActivity {

	private Button btnHome;
	private Button btnMatches;
    private Button btnProfile;
    private Button btnSettings;
    private Button btnAskQuestion;
    private Button btnAddContacts;
    private LinearLayout layoutRecommendToFriends;
    private ImageButton btnRecommendViaFacebook;
    private ImageButton btnRecommendViaTwitter;
    private ImageButton btnRecommendViaEmail;

    private Button btnDebugTest;
	private Button btnAddToGuestList;

	private Activity activity;
	/**
	 * Holds the most recent invitation code sent to the backend. It is overwritten on each retry
	 * in the receiver and logged by handleSendAddToGuestListInvitationEmail.
	 */
	private String szInvitationCode;
    /**
     * Dismissed by the receiver after a successful store; it may be null, which the surrounding
     * try block absorbs.
     */
    private AlertDialog alertDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        activity = this;

		// Playful animations on opening
		overridePendingTransition(R.anim.slidein_from_left,
				R.anim.slideout_to_right);

		setContentView(R.layout.activity_menu);

		// Action bar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Menu");
		// DISPLAY_SHOW_TITLE alone replaces all display options, so no home/up arrow or logo is
		// shown.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

        //Buttons
		btnHome = (Button) findViewById(R.id.menu_btnHome);
		btnMatches = (Button) findViewById(R.id.menu_btnMatches);
		btnProfile = (Button) findViewById(R.id.menu_btnProfile);
		btnSettings = (Button) findViewById(R.id.menu_btnSettings);
        btnAddContacts = (Button) findViewById(R.id.menu_btnAddContacts);
		btnAskQuestion = (Button) findViewById(R.id.menu_btnAskQuestion);
		btnDebugTest = (Button) findViewById(R.id.menu_btnDebugTest);
        layoutRecommendToFriends = (LinearLayout) findViewById(R.id.menu_layoutRecommendToFriends);
        btnRecommendViaFacebook = (ImageButton) findViewById(R.id.menu_imageButtonFacebook);
        btnRecommendViaTwitter = (ImageButton) findViewById(R.id.menu_imageButtonTwitter);
        btnRecommendViaEmail = (ImageButton) findViewById(R.id.menu_imageButtonEmail);

        //Show debugbutton in case of debug mode or if this is AHEAD user
        boolean bIsAheadUser = false;
        // MyBackend's currentUser must already be set when this screen opens, because its tags are
        // read without a null check.
        StringifyArrayList<String> arrayCurrentUserTags = MyBackend.getInstance().currentUser.qbUser.getTags();
        for(int i=0; i<arrayCurrentUserTags.size(); i++) {
            // The match ignores the tag's case: "ahead" or "Ahead" both match after toUpperCase.
            // The loop stops at the first match.
            if(arrayCurrentUserTags.get(i).toUpperCase().contentEquals("AHEAD")) {
                L.d("This is AHEAD user. Show DEBUG menu!");
                bIsAheadUser = true;
                break;
            }
        }
        // The button stays hidden only when debug mode is off and the user lacks the tag.
        // INVISIBLE keeps its space in the layout, and disabling it also blocks clicks.
        if( !MyConfig.DEBUG_ENABLED && !bIsAheadUser) {
            btnDebugTest.setVisibility(View.INVISIBLE);
			btnDebugTest.setEnabled(false);
        }
        else {
            btnDebugTest.setVisibility(View.VISIBLE);
			btnDebugTest.setEnabled(true);
        }

		// Button listeners
		addListenersOnButtons();

        //Google Analytics
        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
            // Get tracker.
            Tracker t = GoogleAnalytics.getInstance(this).getDefaultTracker();

            // Screen view with map
            t.send(MapBuilder.createAppView().set("&cd", "MenuScreen_0")
                            .build());
        }
	}

	/******************
	 * This method handles all button clicks
	 ******************/
	public void addListenersOnButtons() {
		
		// Captured so the anonymous listeners can pass this activity as a Context; inside them a
		// plain this would be the listener.
		final MenuActivity menuActivity = this;
		
		//
		// Button HOME
		//
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("Button/Home clicked..");
				finish();
			}
		});
		
		//
		// Button MATCHES
		//
		btnMatches.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("Button/Matches clicked..");
		        // No startAction extra is added, so MatchesActivity reads 0. Because it is not
		        // started for a result, it has no calling activity and slides in from the right.
		        Intent myIntent = new Intent(menuActivity, MatchesActivity.class);
		        // The menu then finishes, so backing out of Matches does not return here. Profile
		        // and Settings, unlike this, leave the menu on the stack.
		        MenuActivity.this.startActivity(myIntent);
				
				//End this activity
				finish();
			}
		});

		//
		// Button PROFILE
		//
		btnProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("Button/Profile clicked..");
		        Intent myIntent = new Intent(menuActivity, MyProfileActivity.class);
		        MenuActivity.this.startActivity(myIntent);
			}
		});
		
		//
		// Button SETTINGS
		//
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("Button/Settings clicked..");
				Intent myIntent = new Intent(menuActivity, SettingsActivity.class);
		        MenuActivity.this.startActivity(myIntent);
			}
		});
		
		//
		// Button SEND FEEDBACK
		//
		btnAskQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("Button/AskQuestion clicked..");

				// The chooser lets the user pick any app that handles ACTION_SEND. The body leaves
				// blank lines for the question above the app details text taken from AppUtils.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
				emailIntent.setType("plain/text");  
                    			 
                String aEmailList[] = { "contact@mailhost.example" };  

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);  
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I have a question");  
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Your question\n\n\n\n\n\n" +
                        AppUtils.getInstance().getUserAppDetailsText());  
                               
                startActivity(Intent.createChooser(emailIntent, "Send Email Using:"));
                
				//Google Analytics
                if(MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                    // Get tracker.
                    Tracker t = GoogleAnalytics.getInstance(menuActivity).getDefaultTracker();
    
                    // Build and send an Event.
                    t.send(MapBuilder.createEvent("UX","touch","SendFeedback_0",Long.valueOf(1)).build());
                }
			}
		});

        //
        // Button RECOMMEND TO FACEBOOK
        //
        btnRecommendViaFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three recommend buttons hands this activity to the matching
                // MyEmailService method; nothing else happens in these listeners.
                L.v("btnRecommendViaFacebook clicked..");

                //Invite friend via facebook
                MyEmailService.getInstance().recommendToFriendViaFacebook(menuActivity);
            }
        });

        //
        // Button RECOMMEND TO TWITTER
        //
        btnRecommendViaTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.v("btnRecommendViaTwitter clicked..");

                //Invite friend via twitter
                MyEmailService.getInstance().recommendToFriendViaTwitter(menuActivity);
            }
        });

        //
        // Button RECOMMEND TO EMAIL
        //
        btnRecommendViaEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.v("btnRecommendViaEmail clicked..");

                //Invite friend via email
                MyEmailService.getInstance().recommendToFriendViaEmail(menuActivity);
            }
        });

		//
		// Button DEBUG
		//
		btnDebugTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("Button/DebugTest clicked..");
		        Intent myIntent = new Intent(menuActivity, DebugTestActivity.class);
                myIntent.putExtra("startAction", 1);
                MenuActivity.this.startActivity(myIntent);
			}
		});

	}

	@Override
	protected void onPause() {
		L.v("called..");
        AppUtils.getInstance().appPaused();
		super.onPause();
		
		// Set after super.onPause, this override applies to whichever screen is opening over the
		// menu, making it slide in from the right.
		overridePendingTransition(R.anim.slidein_from_right,
				R.anim.slideout_to_left);
	}

	@Override
	protected void onResume() {
		L.v("called..");
        AppUtils.getInstance().appResumed();
		super.onResume();

	}
	
	@Override
	public void onStop() {
		L.v("called..");

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		L.v("called..");

        // Removes the invitation-code receiver before the activity is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		super.onDestroy();
	}

    private void handleSendAddToGuestListInvitationEmail() {
        // Only writes two log lines: the current invitation code and a note that IVY_DISCO mode is
        // required.
        L.v("called.. szInvitationCode=" + szInvitationCode);

        L.v("Error! Must run in IVY_DISCO mode");
    }

	/**********************************
	 * Broadcast receiver for the incoming broadcasts from others...
	 **********************************/
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent
			String action = intent.getAction();
			String message = intent.getStringExtra("message");
			L.d("Receiver: message=" + message + "; action=" + action);

            // On a successful store the dialog is closed first. Any exception from isShowing or
            // dismiss, including one from a null alertDialog, is caught and logged, so the handler
            // below still runs.
            if (action.contentEquals("kBackendInvitationOnlyStoreNewCodeSuccess")) {
                //Invitation code was stored; dismiss any dialogs first
                try {
                    if (alertDialog.isShowing())
                        alertDialog.dismiss();
                } catch (Exception e) {
                    L.w("Exception in dialog dismiss! E=" + e.getMessage());
                    e.printStackTrace();
                }

                handleSendAddToGuestListInvitationEmail();
            }

            else if (action.contentEquals("kBackendInvitationOnlyStoreNewCodeFailed")) {
                //Storing invitation code failed, so retry with a new code
                L.d("Invitation code store failed; Trying again...");
                // Each failure broadcast triggers exactly one new attempt with a fresh code.
                // Saving the code in szInvitationCode first means a later success logs the code
                // that was actually stored.
                String szNewCode = MyBackend.getInstance().generateInvitationCode();
                szInvitationCode = szNewCode;
                MyBackend.getInstance().storeNewInvitationCode(szNewCode);
            }

            else {
                // Reached by any action other than the two invitation-code results.
                L.w("BroadcastNotification: UNKNOWN! Do nothing.. action=" + action);
			}
		}
	};
}
