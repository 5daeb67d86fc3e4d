package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

/**
 * Shows one recommended profile at a time from the backend buffer and records yes or no votes by
 * button or swipe. Leaves for MainSearchingActivity when the buffer runs out or the session view
 * limit is reached.
 */
public class ShowRecommendationsActivity extends ActionBarActivity {


    private Activity activity;
    /**
     * The profile on screen. It is null between a recorded vote and the next updateProfile.
     */
    private UserProfile user                = null;
    /**
     * Either 0, or the id of the shown profile when it lacked positions or educations.
     * updateProfile compares it to allow a redraw of the same profile.
     */
    private int iUserMissingData            = 0;


    private ScrollView scrollView;
    private ImageView imageProfilePicture;
    private TextView textFirstName;
    private LinearLayout layoutVotingIcons;
    private ImageView imageVotingIcon;
    private Button btnProjectUrl;
    private TextView textLocationPlace;
    private TextView textIndustry;
    private LinearLayout layoutButtonsVoting;
    private LinearLayout layoutButtonsMyProfile;
    private LinearLayout layoutButtonsMatchProfile;
    private Button btnVoteNoButton;
    private Button btnVoteYesButton;
    private TextView textConnectionsHeading;
    private LinearLayout layoutMyConnections;
    private TextView textTagline;
    private LinearLayout layoutPosition1;
    private TextView textPosition1;
    private LinearLayout layoutPosition2;
    private TextView textPosition2;
    private LinearLayout layoutPosition3;
    private TextView textPosition3;
    private LinearLayout layoutEducation1;
    private TextView textEducation1;
    private LinearLayout layoutEducation2;
    private TextView textEducation2;
    private LinearLayout layoutEducation3;
    private TextView textEducation3;
    private LinearLayout layoutLanguages;
    private TextView textLanguages;
    private LinearLayout layoutSummary;
    private TextView textSummary;




    // Message receiver & broadcasts
    public static boolean bUiIsDirty = false;
    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused never reach
     * this activity.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action   = intent.getAction();
            String message  = intent.getStringExtra("message");
            L.d("Receiver: message=" + message + "; action=" + action);

            if (action.contentEquals("kBackendDownloadNextRecommendationSuccess")) {
                // New buffer data: redraw without scrolling or re-locking the vote buttons. The
                // same-user check in updateProfile stops needless redraws.
                updateProfile(false);
            } else if (action.contentEquals("kBackendDownloadNextRecommendationSuccessBasic")) {
                // Check if this is DEBUG BUILD! If so, update UI - nothing else changed, just number of
                // entries in list changed..
                if (MyConfig.DEBUG_ENABLED) {
                    // Only the list count changed. Just the debug title shows it.
                    updateTitle();
                }
            } else if (action.contentEquals("kBackendNoMoreRecommendations")) {
                // Leave only when nothing is left to show. A non-empty buffer keeps the current
                // profile on screen.
                if (MyBackend.getInstance().matches.arrayRecommendations.size() == 0) {
                    // No more recommendations; move to Main Searching activity instead
                    Intent myIntent = new Intent(activity, MainSearchingActivity.class);
                    myIntent.putExtra("startAction", 2);
                    // CLEAR_TOP drops the screens above an existing MainSearchingActivity and makes it
                    // again (standard launch mode), instead of stacking a new one.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(myIntent);
                    ShowRecommendationsActivity.this.finish();
                }
            } else if (action.contentEquals("kChatReceivedMessage")) {
                // Notification about unread messages; update chat menu item
                ShowRecommendationsActivity.this.invalidateOptionsMenu();
            } else {
                L.w("BroadcastNotification: UNKNOWN! Do nothing.. action=" + action);
            }
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;


        // Set the view
        setContentView(R.layout.activity_myprofile_newui);


        // Default action bar setup
        getSupportActionBar().setLogo(R.drawable.apptitle);
        updateTitle();



        // Setup touch listener to ScrollView for swipes
        scrollView = (ScrollView)findViewById(R.id.myprofile_scrollView);
        // Right swipe votes yes and left swipe votes no. Both act only while the matching button
        // is enabled, which ties swipes to the same lock as the buttons.
        scrollView.setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {
            @Override
            public void onSwipeTop() {
            }
            @Override
            public void onSwipeRight() {
                if (btnVoteYesButton.isEnabled()) {
                    Toast.makeText(activity, "You voted YES", Toast.LENGTH_SHORT).show();
                    handleVoteYes();
                    // UX tracking
                    if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                        Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
                        tracker.send(MapBuilder.createEvent("UX", "touch", "SwipeYes", 1L).build());
                    }
                } else {
                    L.d("No swiping allowed.. Voting buttons are disabled!");
                }
            }
            @Override
            public void onSwipeLeft() {
                if (btnVoteNoButton.isEnabled()) {
                    Toast.makeText(activity, "You voted NO", Toast.LENGTH_SHORT).show();
                    handleVoteNo();
                    // UX tracking
                    if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                        Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
                        tracker.send(MapBuilder.createEvent("UX", "touch", "SwipeNo", 1L).build());
                    }
                } else {
                    L.d("No swiping allowed.. Voting buttons are disabled!");
                }
            }
            @Override
            public void onSwipeBottom() {
            }
        });



        // User rec profile or own profile
        imageProfilePicture         = (ImageView) findViewById(R.id.myprofile_imageProfilePicture);
        textFirstName               = (TextView) findViewById(R.id.myprofile_textFirstName);
        layoutVotingIcons           = (LinearLayout) findViewById(R.id.myprofile_LinearLayout_VotingIcon);
        imageVotingIcon             = (ImageView) findViewById(R.id.myprofile_imageView_VotingIcon);
        btnProjectUrl               = (Button) findViewById(R.id.myprofile_btnProjectUrl);
        textLocationPlace           = (TextView) findViewById(R.id.myprofile_textLocationPlace);

        // Scale down button Drawable
        try {
            Drawable projectbuttonicon = getResources().getDrawable(R.drawable.iconprojectbutton);
            // The half size comes from these bounds: 96x96 intrinsic gives 48x48.
            // setCompoundDrawables uses the bounds as set, and sd.getDrawable() returns the same
            // wrapped drawable.
            projectbuttonicon.setBounds(0, 0, (int)(projectbuttonicon.getIntrinsicWidth()*0.5), (int)(projectbuttonicon.getIntrinsicHeight()*0.5));
            ScaleDrawable sd = new ScaleDrawable(projectbuttonicon, Gravity.NO_GRAVITY, 0.5f, 0.5f);
            btnProjectUrl.setCompoundDrawables(sd.getDrawable(), null, null, null);

        } catch (Exception e) {
            L.d("Exception in scaling down button drawable; E=" + e.getMessage());
            e.printStackTrace();
        }


        btnProjectUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.v("called..");

                // Show project website in TOSActivity
                Intent myIntent = new Intent(activity, TOSActivity.class);
                myIntent.putExtra("websiteUrl", user.projectUrl);
                startActivity(myIntent);

                // UX tracking
                if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                    Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
                    tracker.send(MapBuilder.createEvent("UX", "touch", "EntrepreneurProjectButton", 1L).build());
                }
            }
        });

        textIndustry                = (TextView) findViewById(R.id.myprofile_textIndustry);
        layoutButtonsVoting         = (LinearLayout) findViewById(R.id.myprofile_LinearLayout_ButtonsVoting);
        layoutButtonsMyProfile      = (LinearLayout) findViewById(R.id.myprofile_LinearLayout_ButtonsMyProfile);
        layoutButtonsMatchProfile   = (LinearLayout) findViewById(R.id.myprofile_LinearLayout_ButtonsMatchProfile);
        // Set default layout visibility settings for button layouts
        layoutButtonsVoting.setVisibility(View.VISIBLE);
        layoutButtonsMyProfile.setVisibility(View.GONE);
        layoutButtonsMatchProfile.setVisibility(View.GONE);

        btnVoteNoButton            = (Button) findViewById(R.id.myprofile_btnVoteNo);
        btnVoteYesButton           = (Button) findViewById(R.id.myprofile_btnVoteYes);
        textConnectionsHeading      = (TextView) findViewById(R.id.myprofile_textMyConnections);
        textConnectionsHeading.setText("Connections");
        layoutMyConnections         = (LinearLayout) findViewById(R.id.myprofile_myConnections);
        textTagline                 = (TextView) findViewById(R.id.myprofile_textGeneratedSummary);
        layoutPosition1             = (LinearLayout) findViewById(R.id.myprofile_position1_layout);
        textPosition1               = (TextView) findViewById(R.id.myprofile_position1_textText);
        layoutPosition2             = (LinearLayout) findViewById(R.id.myprofile_position2_layout);
        textPosition2               = (TextView) findViewById(R.id.myprofile_position2_textText);
        layoutEducation1            = (LinearLayout) findViewById(R.id.myprofile_education1_layout);
        textEducation1              = (TextView) findViewById(R.id.myprofile_education1_textText);
        layoutEducation2            = (LinearLayout) findViewById(R.id.myprofile_education2_layout);
        textEducation2              = (TextView) findViewById(R.id.myprofile_education2_textText);
        layoutLanguages             = (LinearLayout) findViewById(R.id.myprofile_languages_layout);
        textLanguages               = (TextView) findViewById(R.id.myprofile_languages_textText);
        layoutSummary               = (LinearLayout) findViewById(R.id.myprofile_summary_layout);
        textSummary                 = (TextView) findViewById(R.id.myprofile_summary_textText);

        // Map more ForLoop layouts for 3 item UIs
        layoutPosition3             = (LinearLayout) findViewById(R.id.myprofile_position3_layout);
        textPosition3               = (TextView) findViewById(R.id.myprofile_position3_textText);
        layoutEducation3            = (LinearLayout) findViewById(R.id.myprofile_education3_layout);
        textEducation3              = (TextView) findViewById(R.id.myprofile_education3_textText);

        addListenersOnButtons();




        // Update current user match profile to the screen
        updateProfile(true);



        // After welcome screen, give user hints
        if (AppUtils.getInstance().appHelpScreenShown_FirstTimeWizard && !AppUtils.getInstance().appHelpScreenShown_Recommendations_VoteYES) {

            // The hints appear only after the first-time wizard has been shown, and until the
            // recommendations hint has been acknowledged.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            // set dialog message
            alertDialogBuilder.setTitle("Congrats!");
            alertDialogBuilder.setMessage("You are in!\n");
            alertDialogBuilder.setCancelable(false);

            // create alert dialog
            final AlertDialog alertDialog = alertDialogBuilder.create();
            if (alertDialog != null) {
                // show it
                alertDialog.show();


                // Close the first dialog & give user delayed help info
                final Handler handler = new Handler();
                // First dialog: non-cancelable, closed after 2500 ms. Then the hint opens, unless
                // the screen has finished, and closes itself after 6000 ms. Dismiss failures are
                // logged and otherwise ignored.
                final Runnable r = new Runnable() {
                    public void run() {
                        try {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        } catch (Exception x) {
                            L.w("Exception in closing dialog; E=" + x.getMessage());
                        }

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        // set dialog message
                        alertDialogBuilder.setTitle("Recommendations");
                        alertDialogBuilder.setMessage("Swipe right to LIKE or left to PASS on people recommended to you.\n");
                        alertDialogBuilder.setCancelable(true);

                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                L.v("OK clicked..");
                                AppUtils.getInstance().appHelpScreenShown_Recommendations_VoteYES = true;
                                AppUtils.getInstance().saveToLocalStorage();
                            }
                        });

                        // create alert dialog; not on a screen that has finished meanwhile
                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        if (alertDialog != null && activity != null && !activity.isFinishing()) {
                            // show it
                            alertDialog.show();

                            // Set timer for dialog to dismiss
                            final Handler handler2 = new Handler();
                            final Runnable r2 = new Runnable() {
                                public void run() {
                                    try {
                                        if (alertDialog != null) {
                                            alertDialog.dismiss();
                                        }
                                    } catch (Exception x) {
                                        L.w("Exception in closing dialog; E=" + x.getMessage());
                                    }
                                    // The flag is saved on OK or on timeout, so the hint shows
                                    // only once either way.
                                    AppUtils.getInstance().appHelpScreenShown_Recommendations_VoteYES = true;
                                    AppUtils.getInstance().saveToLocalStorage();
                                }
                            };
                            handler2.postDelayed(r2, 6000); // close after x secs..
                        }
                    }
                };
                handler.postDelayed(r, 2500); // show help delayed..

            }

        }

        // Google Analytics stats
        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
            // Get google tracker
            Tracker tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();

            // Set screen name (to Map data)
            tracker.send(MapBuilder.createAppView().set("&cd", "ShowRecommendationsScreen").build());
        }


    } // onCreate() ends..





    @Override
    protected void onPause() {
        L.v("called..");

        // Update status variables
        AppUtils.getInstance().appPaused();
        // All four filters registered in onResume share this receiver. One unregister call removes
        // them all.
        super.onPause();

        // Remove receivers (register on resume)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }


    @Override
    protected void onResume() {
        L.v("called..");

        // Update status variables
        AppUtils.getInstance().appResumed();

        super.onResume();


        // Redraw the UI if it was marked dirty, ie. after search settings were changed
        try {

            // Set outside this method when the recommendations list changes. The forced redraw
            // below clears it again.
            if (bUiIsDirty) {
                L.d("UI is dirty; force re-draw..");

                updateProfile(true);

                // A dialog is not shown if updateProfile above has just finished the activity
                // because the buffer is empty.
                if (!activity.isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    // set title
                    alertDialogBuilder
                            .setTitle("Information")
                            .setMessage("Search settings were recently changed!\n\nYour recommendations list has been updated.\n")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    L.v("OK clicked..");
                                }
                            });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    if (alertDialog != null) {
                        // show it
                        alertDialog.show();
                    }
                }

            }
        } catch (Exception e) {
            L.w("Unable to compare download buffer; Force update! E=" + e.getMessage());
            e.printStackTrace();
        }



        // If not logged in to chat; do it instantly
        if (!MyChat.getInstance().isLoggedIn) {
            L.d("Log in to chat system!");
            // Chat login happens on every resume until it succeeds, so unread-message broadcasts
            // can arrive.
            MyChat.getInstance().loginWithCurrentUserData(0);
        }



        // Notifications from services
        //
        // Re-register the receiver that was un-registered in onPause()
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendDownloadNextRecommendationSuccess"));
        // Four separate filters for the same receiver, one action each. They must match the
        // actions tested in onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendDownloadNextRecommendationSuccessBasic"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendNoMoreRecommendations"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kChatReceivedMessage"));

        // Update chat menu icon
        invalidateOptionsMenu();

    }



    @Override
    protected void onDestroy() {
        // Chat logout happens only when AppUtils reports that the app is no longer running.
        // Leaving just this screen keeps chat connected.
        L.v("called..");

        // Log out from chat if the application is no longer running
        if (!AppUtils.getInstance().isAppRunning()) {
            L.d("Log out from chat system!");
            MyChat.getInstance().logoutCurrentUser();
        }

        super.onDestroy();
    }





    /**
     * The buttons do not check isEnabled themselves. A disabled button receives no clicks.
     */
    public void addListenersOnButtons() {

        btnVoteNoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                L.v("Button clicked: btnVoteNoButton");
                // Play button click sound
                AppUtils.getInstance().playNotificationSound(0);

                handleVoteNo();

                // UX tracking
                if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                    Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
                    tracker.send(MapBuilder.createEvent("UX", "touch", "VoteNoButton", 1L).build());
                }


            }

        });


        btnVoteYesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                L.v("Button clicked: btnVoteYesButton");
                // Play button click sound
                AppUtils.getInstance().playNotificationSound(0);

                handleVoteYes();

                // UX tracking
                if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                    Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
                    tracker.send(MapBuilder.createEvent("UX", "touch", "VoteYesButton", 1L).build());
                }

            }

        });

    }








    private void handleVoteNo() {
        L.v("called.. VOTED NO (" + user.firstName + " / " + user.qbUser.getId() + ")");


        // Animation for vote no
        if (layoutVotingIcons != null && imageVotingIcon != null) {
            L.v("Do animation for NO icon..");
            imageVotingIcon.setImageResource(R.drawable.iconno);
            layoutVotingIcons.setVisibility(View.VISIBLE);
            Animation outAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.voteicon_slideout_to_left);
            layoutVotingIcons.setAnimation(outAnimation);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (layoutVotingIcons != null) {
                        layoutVotingIcons.setVisibility(View.GONE);
                    }
                    // The vote is recorded only when the slide-out ends, so user still points at
                    // the voted profile until then.
                    doActionsVoteNo(); // Main activity action code..
                }
            });
            layoutVotingIcons.startAnimation(outAnimation);
        } else {
            L.w("Unable to set voting icon to the screen!");
            doActionsVoteNo(); // Main activity action code..
        }


        // UI update: disable yes/no buttons until next update
        btnVoteNoButton.setEnabled(false);
        // This disable runs after the animation has started, so voting stays locked until
        // updateProfile's delayed runnable enables it again. The swipe handlers check isEnabled,
        // so this also blocks double votes. In the no-animation branch doActionsVoteNo has already
        // run updateProfile, and its posted re-enable still fires 500 ms later.
        btnVoteYesButton.setEnabled(false);
        btnVoteNoButton.setBackgroundResource(R.drawable.buttonvotenogray);
        btnVoteYesButton.setBackgroundResource(R.drawable.buttonvoteyesgray);


    }


    private void handleVoteYes() {
        L.v("called.. VOTED YES (" + user.firstName + " / " + user.qbUser.getId() + ")");


        // Animation for vote yes; actions are done when animation ends
        if (layoutVotingIcons != null && imageVotingIcon != null) {
            L.v("Do animation for YES icon..");
            imageVotingIcon.setImageResource(R.drawable.iconyes);
            layoutVotingIcons.setVisibility(View.VISIBLE);
            Animation outAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.voteicon_slideout_to_right);
            layoutVotingIcons.setAnimation(outAnimation);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (layoutVotingIcons != null) {
                        layoutVotingIcons.setVisibility(View.GONE);
                    }
                    doActionsVoteYes(); // Main activity action code..
                }
            });
            layoutVotingIcons.startAnimation(outAnimation);
        } else {
            L.w("Unable to set voting icon to the screen!");
            doActionsVoteYes(); // Main activity action code..
        }


        // UI update: disable yes/no buttons until next update
        btnVoteNoButton.setEnabled(false);
        btnVoteYesButton.setEnabled(false);
        btnVoteNoButton.setBackgroundResource(R.drawable.buttonvotenogray);
        btnVoteYesButton.setBackgroundResource(R.drawable.buttonvoteyesgray);
    }




    // Main activity action code
    private void doActionsVoteNo() {
        L.v("called.. VOTE NO ACTIONS");
        // Id taken before the profile is removed below. The vote list, statistics and server
        // upload all use it.
        int iUserID = user.qbUser.getId();


        // Add userid to NO list
        MyBackend.getInstance().currentUser.userActions.doVoteNo(iUserID);
        AppUtils.getInstance().appSession_numRecommendationsViewed++;
        MyBackend.getInstance().incrementProfileStatistics(MyBackend.STATISTICS_INCREMENT_VIEWS, user);


        // REMOVE CURRENT FROM ARRAY LIST
        if (user != null) {
            // Removing by object drops this exact profile from the buffer, so index 0 becomes the
            // next candidate.
            boolean bSuccess = MyBackend.getInstance().matches.arrayRecommendations.remove(user);
            L.d("Removed recommendation; return value=" + bSuccess);
            // Clearing user makes the next updateProfile see no shown profile, so it never returns
            // early and always draws whatever is now at index 0.
            user = null;
        }


        // Save data to local storage
        MyBackend.getInstance().currentUser.userActions.saveDataToLocalStorage(activity.getApplicationContext());
        // Saved before updateProfile, which may finish the activity when the buffer is now empty.
        MyBackend.getInstance().matches.saveMatchesToLocalStorage(activity.getApplicationContext());


        // Update currentUser user data (Action list!) to server..
        MyBackend.getInstance().updateUserActionsWithCurrentUserData();


        // Update title bar
        updateTitle();

        // Update current user match profile to the screen
        updateProfile(true);


        // Check if download buffer is running; If not, check if it is time to amp up the download buffer
        if (MyBackend.getInstance().matches.arrayRecommendations.size()<MyBackend.AHEAD_RECOMMENDATIONS_BUFFER_LOAD_COUNT && !MyBackend.getInstance().isDownloadTaskRunning) {
            // Refill the buffer only when it is below AHEAD_RECOMMENDATIONS_BUFFER_LOAD_COUNT and
            // no download is running, so one vote never starts a second task. This runs after
            // updateProfile, which may already have finished this activity on an empty buffer.
            L.v("Restart download task!");
            MyBackend.getInstance().downloadNextRecommendationsTask();
        }


    }


    private void doActionsVoteYes() {
        L.v("called.. VOTE YES ACTIONS");
        int iUserID = user.qbUser.getId();


        // Add userid to YES list
        MyBackend.getInstance().currentUser.userActions.doVoteYes(iUserID);
        AppUtils.getInstance().appSession_numRecommendationsViewed++;

        boolean bIsItAMatch = false;
        // A pending match means the other side voted yes first. Only then is the match screen
        // shown and the request confirmed. Otherwise the profile is queued in arrayWannaBeMatches
        // and a match request is sent.
        if(MyBackend.getInstance().matches.isPendingMatch(iUserID)) {
            bIsItAMatch = true;


            // Remove from pending matches
            MyBackend.getInstance().matches.removePendingMatch(iUserID);


            // Show user it is match
            Intent myIntent = new Intent(activity, ItIsMatchActivity.class);
            myIntent.putExtra("userId",         user.qbUser.getId());
            myIntent.putExtra("firstName",      user.firstName);
            myIntent.putExtra("pictureUrl",     user.pictureUrl);
            startActivity(myIntent);
            AppUtils.getInstance().playNotificationSound(2);

            // Confirm match request
            MyChat.getInstance().confirmMatchRequest(user.qbUser.getId());

            // Update chat ID list
            MyChat.getInstance().addNewChatUser(user, true);
            MyBackend.getInstance().incrementProfileStatistics(MyBackend.STATISTICS_INCREMENT_MATCHES, user);


            // Google Analytics stats
            if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                // Get google tracker
                Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();

                tracker.send(MapBuilder
                        .createEvent("APP", // Event category (required)
                                "action",  // Event action (required)
                                "ItIsMatchEvent",   // Event label
                                1l)       // Event value
                        .build());
            }
            // Google Analytics stats - end

        } else {
            // No pending match yet: the profile is queued as a wanted match, and the request goes
            // through chat.
            MyBackend.getInstance().matches.arrayWannaBeMatches.add(user);
            MyChat.getInstance().sendMatchRequest(user.qbUser.getId());
        }
        // These two counters are bumped on every yes vote, match or not. The match path also
        // bumped the matches counter above.
        MyBackend.getInstance().incrementProfileStatistics(MyBackend.STATISTICS_INCREMENT_VIEWS, user);
        MyBackend.getInstance().incrementProfileStatistics(MyBackend.STATISTICS_INCREMENT_YESVOTES, user);


        // REMOVE CURRENT FROM ARRAY LIST
        if (user != null) {
            boolean bSuccess = MyBackend.getInstance().matches.arrayRecommendations.remove(user);
            L.d("Removed recommendation; return value=" + bSuccess);
            user = null;
        }


        // Update UI
        if (bIsItAMatch) {
            L.v("Update UI (previous user was a MATCH!)");
            // If it is match, update UI with a delay
            try {
                // The match path delays the redraw by 1500 ms while ItIsMatchActivity starts on
                // top. Until the redraw runs, user is null and both vote buttons stay disabled.
                // Storage saves and the server upload below run before this delayed redraw.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTitle();
                        updateProfile(true);
                    }
                }, 1500);
            } catch (Exception e) {
                L.w("Errors in delayed UI update; E=" + e.getMessage());
                e.printStackTrace();
                // If posting fails, redraw immediately so the screen is not left without a
                // profile.
                L.v("Force update now!");
                updateTitle();
                updateProfile(true);
            }
        } else {
            L.v("Update UI (previous user was not a match)");
            // NOT async operation so update instantly..
            updateTitle();
            updateProfile(true);
        }


        // Save data to local storage
        MyBackend.getInstance().currentUser.userActions.saveDataToLocalStorage(activity.getApplicationContext());
        // Without a match the save runs after the UI update, which is fine: updateProfile does not
        // touch the buffer.
        MyBackend.getInstance().matches.saveMatchesToLocalStorage(activity.getApplicationContext());


        // Update currentUser user data (Action list!) to server..
        MyBackend.getInstance().updateUserActionsWithCurrentUserData();


        // Check if download buffer is running; If not, check if it is time to amp up the download buffer
        if (MyBackend.getInstance().matches.arrayRecommendations.size()<MyBackend.AHEAD_RECOMMENDATIONS_BUFFER_LOAD_COUNT && !MyBackend.getInstance().isDownloadTaskRunning) {
            L.v("Restart download task!");
            MyBackend.getInstance().downloadNextRecommendationsTask();
        }

    }










    // The action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu_activitybar, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Get chat icon and handle unread chat messages separately here..
        MenuItem menuChat = menu.findItem(R.id.actionbar_gochat);
        // Refreshed via invalidateOptionsMenu on resume and on kChatReceivedMessage.
        if (MyChat.getInstance().isUnreadMessages()) {
            menuChat.setIcon(R.drawable.iconchat);
        } else {
            menuChat.setIcon(R.drawable.iconchatandroid);
        }

        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true; // return value..
        switch (item.getItemId()) {
            case android.R.id.home:
                L.v("Back button pressed! NOT IN USE!");
                // Returning false leaves the home button unhandled.
                ret = false;
                break;

            case R.id.actionbar_gomenu:
                L.v("Menu/GoMenu clicked..");
                // Go to menu screen..
                Intent myIntent = new Intent(this, MenuActivity.class);
                startActivity(myIntent);
                break;

            case R.id.actionbar_gochat:
                L.v("Menu/GoChat clicked..");
                Intent myIntent2 = new Intent(this, MatchesActivity.class);
                startActivity(myIntent2);
                break;


            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }








    private void updateTitle() {
        L.v("called..");
        ActionBar actioBar = getSupportActionBar();


        int iNumOfRecommendations = MyBackend.getInstance().matches.arrayRecommendations.size();
        // Debug builds show the buffer size in the title. Release builds show an empty title next
        // to the logo.
        if (MyConfig.DEBUG_ENABLED) {
            actioBar.setTitle("Dbg (" + iNumOfRecommendations + ")");
        } else {
            actioBar.setTitle("");
        }
    }



    /**
     * Shows entry 0 of the recommendation buffer. It only does so while the buffer is non-empty
     * and the session view limit allows it: contacts were invited, or the limit is 0 (meaning no
     * limit), or fewer profiles were viewed than the limit. Example: limit 10, 10 viewed, not
     * invited, buffer still holding 5 profiles gives MainSearchingActivity. bScrollToTop=true also
     * locks voting and unlocks it 500 ms later. false leaves the scroll position and button state
     * as they are.
     */
    private void updateProfile(boolean bScrollToTop) {
        // Any redraw clears bUiIsDirty, whether it came from onResume, a vote or a broadcast.
        L.v("called.. bScrollToTop=" + bScrollToTop + "; bUiIsDirty=" + bUiIsDirty);


        // UI was updated; can clear for new activity run..
        bUiIsDirty = false;


        // Do not show more profiles if the view limit is reached & user has not invited contacts - unless the limit is 0
        if (MyBackend.getInstance().matches.arrayRecommendations.size()>0 && (AppUtils.getInstance().app_isContactsInvited || AppUtils.getInstance().APPSESSION_NUM_OF_RECOMMENDATION_VIEWS == 0 || AppUtils.getInstance().appSession_numRecommendationsViewed<AppUtils.getInstance().APPSESSION_NUM_OF_RECOMMENDATION_VIEWS)) {
            // Show profile candidate 0 from buffer; only if it is a different user than what is shown,
            // or the shown profile was missing data
            UserProfile newreco = MyBackend.getInstance().matches.arrayRecommendations.get(0);
            // Same profile already on screen: skip the redraw unless this profile was flagged as
            // missing position or education data. Without this check, every download broadcast
            // would redraw the page and reset the picture and scroll position.
            if (user != null && user.qbUser.getId().intValue() == newreco.qbUser.getId().intValue()) {
                if (iUserMissingData != newreco.qbUser.getId().intValue()) {
                    return;
                }
                L.v("Update profile data with new data..");
            }


            // Update current user match profile to the screen
            user = newreco;
            // Clear the missing-data flag before drawing. helperUpdateProfileDataToScreen sets it
            // again if positions or educations are still empty, so the next broadcast for this
            // profile redraws once more.
            iUserMissingData = 0;


            // Set voting buttons to not-enabled until rec is shown to user..
            if (bScrollToTop) {
                // Locked before drawing. The runnable below unlocks only after the 500 ms delay,
                // so a vote cannot land on a half-drawn profile.
                btnVoteNoButton.setEnabled(false);
                btnVoteYesButton.setEnabled(false);
                btnVoteNoButton.setBackgroundResource(R.drawable.buttonvotenogray);
                btnVoteYesButton.setBackgroundResource(R.drawable.buttonvoteyesgray);
            }


            // Update user profile to screen
            if (user != null) {
                helperUpdateProfileDataToScreen(user);


                // Update the scroll to be on top position; workaround because contents of scrollview
                // must be actually added before calling full scroll to top! requestFocus() would be better but does not do full scroll..

                if (bScrollToTop) {
                    Runnable r = new Runnable() {
                        public void run() {
                            L.v("Finalization of updateProfile(): scroll to top + enable voting buttons..");

                            // Scroll to top
                            scrollView.scrollTo(0,0);

                            // Enable voting buttons; allow voting again..
                            btnVoteNoButton.setEnabled(true);
                            btnVoteYesButton.setEnabled(true);
                            btnVoteNoButton.setBackgroundResource(R.drawable.buttonvoteno);
                            btnVoteYesButton.setBackgroundResource(R.drawable.buttonvoteyes);
                        }
                    };
                    Handler h = new Handler();
                    // scrollTo only works fully once the new contents, including the picture, have
                    // been laid out. Hence the delay rather than an immediate scroll.
                    h.postDelayed(r, 500); // Delay so that contents have time for setup (ie. Picture setup -> redraw)
                }


            }


        } else {
            // No recommendations to show; go to Main Searching activity
            Intent myIntent = new Intent(activity, MainSearchingActivity.class);
            // Reached both on an empty buffer and when the view limit is hit, with no startAction
            // extra, unlike the broadcast path.
            startActivity(myIntent);
            finish();
        }
    }




    /**
     * Fills every section from the given profile. Each section resets its own visibility first, so
     * fields from the previous profile never remain.
     */
    private void helperUpdateProfileDataToScreen(UserProfile user) {
        L.v("called..");



        // USER NULL CHECK
        if (user != null) {


            //
            // PICTURE SLOT MANAGEMENT
            //
            if (user.pictureData != null) {

                // Picture is already cached
                try {

                    L.v("Show picture from stored cache; imagesize=" + user.pictureData.getByteCount()/1024 + "KB; size=" + user.pictureData.getWidth() + "x" + user.pictureData.getHeight());

                    // Scale to target size if needed
                    if (user.pictureData.getWidth()!=250 || user.pictureData.getHeight()!=250) {
                        L.d("Whatta!? Loaded image is not in target size..? Scale it to 250x250");
                        // The scaled bitmap is stored back on the profile, so later redraws of the
                        // same profile skip this step.
                        user.pictureData = Bitmap.createScaledBitmap(user.pictureData, 250, 250, true);
                        L.v("Scaled picture process done; imagesize=" + user.pictureData.getByteCount()/1024 + "KB; size=" + user.pictureData.getWidth() + "x" + user.pictureData.getHeight());
                    }

                    imageProfilePicture.setImageBitmap(user.pictureData);

                } catch (Exception e) {
                    L.e("Exception in setting bitmap profile image.. E=" + e.getMessage());
                    e.printStackTrace();
                }


            } else {

                // SHOW TEMPORARY IMAGE & LOAD ASYNC..
                imageProfilePicture.setImageResource(R.drawable.userprofileplaceholder);
                if (user.pictureUrl.length()>0 && !user.pictureUrl.contentEquals("loading-picture")) {
                    try {

                        // Load profile picture asynchronously
                        if (imageProfilePicture != null) {

                            DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
                            ImageSize targetSize = new ImageSize(250, 250);
                            // Passing an explicit 250x250 target with EXACTLY_STRETCHED makes the
                            // loader decode at the same size the cached branch expects. Right
                            // after this call pictureUrl is set to "loading-picture", unless the
                            // memory cache answered at once. Later redraws of this profile then
                            // skip the condition above and do not start a second load. The
                            // callbacks restore the real URL; a loaded bitmap is cached on the
                            // profile.
                            ImageLoader.getInstance().loadImage(user.pictureUrl, targetSize, imageLoaderOptions, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (loadedImage != null) {
                                        L.d("Recommendation image loaded; imageUri=" + imageUri + "; imagesize=" + loadedImage.getByteCount()/1024 + "KB; size=" + loadedImage.getWidth() + "x" + loadedImage.getHeight());
                                    }
                                    // Image can be null, especially in some error cases..
                                    if (loadedImage!=null && loadedImage.getByteCount()!=0) {
                                        // user here is the method parameter, not the field. The
                                        // result is stored on the profile that started the load,
                                        // even if another profile has been shown since; it is
                                        // shown only while that profile is still on screen.
                                        if (user != null) {
                                            user.pictureData = loadedImage;
                                            user.pictureUrl = imageUri;
                                            if (loadedImage.getWidth() != 250 || loadedImage.getHeight() != 250) {
                                                L.d("Whatta!? Loaded image is not in target size..?");
                                            }
                                        }
                                        if (imageProfilePicture != null && user == ShowRecommendationsActivity.this.user) {
                                            imageProfilePicture.setImageBitmap(loadedImage);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    // The real URL comes back, so the next showing tries again
                                    if (user != null) user.pictureUrl = imageUri;
                                }
                            });

                            // Mark that image is being loaded for user profile..
                            if (user.pictureData == null) user.pictureUrl = "loading-picture";
                        } else {
                            L.d("imageProfilePicture == null");
                        }
                    } catch (Exception e) {
                        L.d("Exception in loading image; E=" + e.getMessage());
                    }
                }


            }
            //
            // PICTURE END
            //


            if (MyConfig.DEBUG_ENABLED) {
                // Debug builds mark profiles that are already pending matches.
                if (MyBackend.getInstance().matches.isPendingMatch(user.qbUser.getId())) {
                    textFirstName.setText("(MATCH)" + user.firstName);
                } else {
                    textFirstName.setText(user.firstName);
                }
            } else {
                textFirstName.setText(user.firstName);
            }

            // Handle entrepreneur fields - only show if user is entrepreneur or both..
            int iProfileType = user.getProfileTags();
            if (iProfileType == UserProfile.BOTH || iProfileType == UserProfile.ENTREPRENEUR) {
                btnProjectUrl.setVisibility(View.VISIBLE);
                if (user.projectUrl != null && user.projectUrl.length()>0) {
                    String szUrl = user.projectUrl;
                    try {
                        // Trim website url for display..
                        if (szUrl.contains("http://")) {
                            szUrl = szUrl.substring(7);
                        }

                        if (szUrl.contains("www.")) {
                            szUrl = szUrl.substring(szUrl.indexOf("www.") + 4);
                        }

                        // Trim if last character is (/)
                        char lastChar = szUrl.charAt(szUrl.length()-1);
                        // An input that trims to an empty string throws here. The catch keeps
                        // whatever trimming had already been done.
                        if (lastChar=='/') {
                            szUrl = szUrl.substring(0, szUrl.length()-1);
                        }

                    } catch (Exception e) {
                        L.w("Exception in trimming website URL; use original..");
                    }

                    btnProjectUrl.setText(szUrl);

                } else {
                    btnProjectUrl.setText("No project URL");
                }
            } else {
                // Non-entrepreneur profiles hide the project button.
                btnProjectUrl.setVisibility(View.GONE);
            }


            if (user.locationPlace != null && user.locationPlace.length()>0) {
                String szLocationPlace = user.locationPlace;
                // Debug builds append the distance in km when it is positive.
                if (MyConfig.DEBUG_ENABLED && user.distanceToUser>0) {
                    szLocationPlace += (" (" + user.distanceToUser + "km)");
                }
                textLocationPlace.setText(szLocationPlace);
            } else {
                if (MyConfig.DEBUG_ENABLED && user.distanceToUser>0) {
                    textLocationPlace.setText("Other (" + user.distanceToUser + "km)");
                } else {
                    textLocationPlace.setText("Other");
                }
            }



            if (user.industry != null && user.industry.length()>0) {
                textIndustry.setText(user.industry);
            } else {
                textIndustry.setText("Other");
            }






            //
            // Conn pictures
            //
            // Add connection images to the linear layout
            if (user.connections.size()>0) {
                // Reset & remove current items..
                layoutMyConnections.removeAllViews();


                // DisplayImageOptions for image loading
                DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

                // Loop connections
                for (int i=0; i < user.connections.size(); i++) {

                    // Each connection has its own try, so one bad entry does not stop the
                    // remaining images.
                    try {


                        Connection conn = user.connections.get(i);


                        // Create UI layout for the picture & populate it with the picture
                        LinearLayout ll = new LinearLayout(this);
                        ImageView iv = new ImageView(this);
                        iv.setAdjustViewBounds(true);
                        iv.setMaxHeight(80);
                        iv.setMinimumHeight(80);
                        iv.setMaxWidth(80);
                        iv.setMinimumWidth(80);
                        // Fixed 80x80 px thumbnails. The placeholder background stays visible when
                        // the URL is empty or the load fails.
                        iv.setLayoutParams(new ViewGroup.LayoutParams(80,80));
                        iv.setBackgroundResource(R.drawable.userprofileplaceholder); // In case there is no valid picture
                        // A LinearLayout that was just created has no layout params until it is
                        // added to a parent. So the padding branch is the one that spaces the
                        // images 5 px apart.
                        ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();  //Where ll is the layout
                        if(layoutParams != null) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutParams);
                            lp.setMargins(5, 0, 5, 0);
                            ll.setLayoutParams(lp);  //set your new params to the layout
                        } else {
                            ll.setPadding(5, 0, 5, 0);
                        }
                        ll.addView(iv);

                        // Add picture by using UniversalImageLoader
                        if (conn.pictureUrl.length()>0) {
                            try {
                                ImageLoader.getInstance().displayImage(conn.pictureUrl, iv, imageLoaderOptions);
                            } catch (Exception e) {
                                L.d("Exception in displayImage; E=" + e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        // Add elements to the view
                        layoutMyConnections.addView(ll);


                    } catch (Exception e) {
                        L.w("Exception in adding user connection image; E=" + e.getMessage());
                        e.printStackTrace();
                    }
                }

                // Setup text
                textConnectionsHeading.setText(user.connections.size() + " Shared Connections");



            } else {
                // Views from the previous profile are cleared in both branches, so old thumbnails
                // never remain.
                layoutMyConnections.removeAllViews();
                textConnectionsHeading.setText("No Shared Connections");
            }




            //
            // ALL TEXT INFO
            //



            if (user.tagline != null && user.tagline.length()>0) {
                // Fallback order: tagline, then headline, then summary, then the fixed text.
                textTagline.setText(user.tagline);
            } else {
                if (user.headline != null && user.headline.length()>0) {
                    textTagline.setText(user.headline);
                } else {
                    if (user.summary != null && user.summary.length()>0) {
                        textTagline.setText(user.summary);
                    } else {
                        textTagline.setText("No tagline");
                    }
                }
            }


            // Hide unneeded text slots
            layoutPosition1.setVisibility(View.GONE);
            // All three slots are hidden first, so a profile with fewer positions does not show
            // the previous one's extra rows.
            layoutPosition2.setVisibility(View.GONE);
            layoutPosition3.setVisibility(View.GONE);


            // Add positions; clear data if existing & process each item
            if (user.positions.size()>0) {
                // Only indexes 0 to 2 fill a slot. The loop stops when i reaches 3.
                int iGapBetweenItemFields = 2;
                for (int i=0; i<user.positions.size(); i++) {
                    Position position = user.positions.get(i);


                    // Own marking that "no data exists"
                    if (position.summary.contains("[AHEADAPP]")) {
                        // A summary holding the marker means the profile has no real positions.
                        // Slot 1 shows the notice, and continue keeps i counting, so a real entry
                        // at index 1 still lands in slot 2.
                        String szText = "No experience data\n";
                        layoutPosition1.setVisibility(View.VISIBLE);
                        textPosition1.setText(szText);
                        continue;
                    }


                    // Process position item
                    String szTitle = "";
                    if (position.title != null && position.title.length()>0) {
                        szTitle = position.title;
                    }

                    // A null company name leaves the text as "<title> at ". Only an empty,
                    // non-null name becomes "Self Employed".
                    String szCompany = "";
                    if (position.companyName != null) {
                        if (position.companyName.length()>0) {
                            szCompany = position.companyName;
                        } else {
                            L.v("Company name is empty.. use: Self Employed");
                            szCompany = "Self Employed";
                        }
                    }

                    String szStartEnd = "";
                    // The period is built only in debug builds. A "0" month or year is left out,
                    // and a "0" end year reads as "Present".
                    if (MyConfig.DEBUG_ENABLED && position.startMonth != null && position.startYear != null && position.endMonth != null && position.endYear != null && (position.startMonth.length()>0 || position.startYear.length()>0)) {
                        TextView tv = new TextView(activity);
                        String szStartEndDateString = "";
                        if(!position.startMonth.equalsIgnoreCase("0")){
                            szStartEndDateString+=position.startMonth+"/";
                        }
                        if(!position.startYear.equalsIgnoreCase("0")){
                            szStartEndDateString+=position.startYear;
                        } else {
                            szStartEndDateString +=  "";
                        }
                        szStartEndDateString += " - ";

                        if(!position.endMonth.equalsIgnoreCase("0")){
                            szStartEndDateString+=position.endMonth+"/";
                        }
                        if(!position.endYear.equalsIgnoreCase("0")){
                            szStartEndDateString+=position.endYear;
                        } else {
                            szStartEndDateString += "Present"; // No end year means current position
                        }

                        if (szStartEndDateString.length()>0) {
                            tv.setText(szStartEndDateString);
                            tv.setPadding(0, iGapBetweenItemFields, 0, 0);
                            tv.setTextColor(getResources().getColor(R.color.gray_light));
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        }
                        szStartEnd = szStartEndDateString;
                    }


                    // Add text info to the layout
                    String szItem = szTitle + " at " + szCompany;
                    // The period is appended only when it is longer than 5 characters. The bare
                    // separator " - " is 3. Example: startMonth "3", startYear "2010", endMonth
                    // "0", endYear "0" gives "3/2010 - Present".
                    if (szStartEnd.length()>5) {
                        szItem = szItem + " (" + szStartEnd + ")";
                    }
                    if (i==0) {
                        layoutPosition1.setVisibility(View.VISIBLE);
                        textPosition1.setText(szItem);
                    }
                    if (i==1) {
                        layoutPosition2.setVisibility(View.VISIBLE);
                        textPosition2.setText(szItem);
                    }
                    if (i==2) {
                        layoutPosition3.setVisibility(View.VISIBLE);
                        textPosition3.setText(szItem);
                    }
                    if (i>=3) {
                        // Only 3 items are shown..
                        break;
                    }

                }

            } else {
                // Empty positions flag this profile as missing data, so a later updateProfile for
                // the same profile redraws it instead of returning early.
                String szText = "No experience data";

                // Mark profile as missing data so it is redrawn when updated data arrives
                iUserMissingData = user.qbUser.getId();

                layoutPosition1.setVisibility(View.VISIBLE);
                textPosition1.setText(szText);
            }






            // Hide unneeded text slots
            layoutEducation1.setVisibility(View.GONE);
            layoutEducation2.setVisibility(View.GONE);
            layoutEducation3.setVisibility(View.GONE);


            // Add education; clear data if existing & process each item
            if (user.educations.size()>0) {
                int iGapBetweenItemFields = 2;
                for (int i=0; i<user.educations.size(); i++) {
                    Education education = user.educations.get(i);

                    // OWN MARKINGS THAT "NO DATA AVAILABLE"
                    if (education.notes.contains("[AHEADAPP]")) {
                        // Same marker handling as positions: slot 1 shows the notice and the index
                        // keeps counting.
                        String szText = "No education data\n";
                        layoutEducation1.setVisibility(View.VISIBLE);
                        textEducation1.setText(szText);
                        continue;
                    }

                    // Process education item
                    String szSchoolName  = "";
                    if (education.schoolName != null && education.schoolName.length()>0) {
                        szSchoolName = education.schoolName;
                    }


                    String szDegree  = "";
                    if (education.degree != null && education.degree.length()>0) {
                        szDegree = education.degree;
                    }


                    String szFieldOfStudy  = "";
                    if (education.fieldOfStudy != null && education.fieldOfStudy.length()>0) {
                        if (szDegree.length()>0) {
                            szFieldOfStudy = ", " + education.fieldOfStudy;
                        } else {
                            szFieldOfStudy = education.fieldOfStudy;
                        }
                    }


                    String szStartEnd = "";
                    if (MyConfig.DEBUG_ENABLED && education.startYear != null && education.endYear !=null && education.startYear.length() > 0) {
                        TextView tv = new TextView(activity);
                        String szStartEndDateString = "";
                        // A start year of "0" yields an empty period, which the length check below
                        // leaves out. An end year of "0" reads as "Present".
                        if (!education.startYear.equalsIgnoreCase("0")) {
                            szStartEndDateString += education.startYear + " - ";
                            if (!education.endYear.equalsIgnoreCase("0")) {
                                szStartEndDateString += education.endYear;
                            } else {
                                szStartEndDateString += "Present";
                            }
                        } else {
                            szStartEndDateString += "";
                        }
                        if (szStartEndDateString.length()>0) {
                            tv.setText(szStartEndDateString);
                            tv.setPadding(0, iGapBetweenItemFields, 0, 0);
                            tv.setTextColor(getResources().getColor(R.color.gray_light));
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        }
                        szStartEnd = szStartEndDateString;
                    }


                    // Add text info to the layout
                    String atStr = " at ";
                    if (szDegree.length() == 0 && szFieldOfStudy.length() == 0 ) {
                        atStr = "";
                    }

                    // Examples: degree "BSc", field "Physics", school "Uni" gives "BSc, Physics at
                    // Uni". Field only gives "Physics at Uni". Neither gives just "Uni".
                    String szItem = szDegree + szFieldOfStudy + atStr + szSchoolName;
                    if (szStartEnd.length()>5) {
                        szItem = szItem + " (" + szStartEnd + ")";
                    }
                    if (i==0) {
                        layoutEducation1.setVisibility(View.VISIBLE);
                        textEducation1.setText(szItem);
                    }
                    if (i==1) {
                        layoutEducation2.setVisibility(View.VISIBLE);
                        textEducation2.setText(szItem);
                    }
                    if (i==2) {
                        layoutEducation3.setVisibility(View.VISIBLE);
                        textEducation3.setText(szItem);
                    }
                    if (i>=3) {
                        // Only 3 items are shown..
                        break;
                    }

                }

            } else {
                // Same missing-data flag as for positions. Either empty list is enough to allow a
                // redraw.
                String szText = "No education data";

                // Mark profile as missing data so it is redrawn when updated data arrives
                iUserMissingData = user.qbUser.getId();

                layoutEducation1.setVisibility(View.VISIBLE);
                textEducation1.setText(szText);
            }






            // Show languages section if languages !=null
            layoutLanguages.setVisibility(View.GONE); // checks reset..
            if (user.languages != null) {

                // Create text item
                String szText = "";
                if (user.languages.size()>0) {
                    // Items are joined with ", ", and the trailing separator is then cut off.
                    // Example: [en, fi] gives "en, fi".
                    for (int i=0; i<user.languages.size(); i++) {
                        szText += (user.languages.get(i) + ", ");
                    }
                    // Take out the last ", " separator
                    szText = szText.substring(0, szText.length()-2);
                } else {
                    szText = "No languages data";
                }
                // A list whose only item is exactly this literal, backslash included, is treated
                // as no data.
                if (szText.contentEquals("N\\/A")) {
                    szText = "No languages data";
                }

                // Add text info to the layout
                layoutLanguages.setVisibility(View.VISIBLE);
                textLanguages.setText(szText);

            } else {
                // With a null list only the text is set. The section stays hidden from the reset
                // above.
                textLanguages.setText("No languages data");
            }





            // Show summary section if summary !=null
            layoutSummary.setVisibility(View.GONE); // checks reset..
            if (user.summary != null) {

                // Create text item
                String szText = "";
                if (user.summary.length()>0) {
                    szText = user.summary;
                } else {
                    szText = "No summary data";
                }
                // A summary equal to this literal, backslash included, is treated as no data.
                if (szText.contentEquals("N\\/A")) {
                    szText = "No summary data";
                }

                // Add text info to the layout
                layoutSummary.setVisibility(View.VISIBLE);
                textSummary.setText(szText);

            } else {
                // With a null summary only the text is set. The section stays hidden from the
                // reset above.
                textSummary.setText("No summary data");
            }



        } // USER != NULL



    }



}
