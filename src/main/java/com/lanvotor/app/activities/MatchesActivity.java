/*
 * Shows the current user's chat matches as a list and opens a one-to-one chat when a row is
 * tapped. onCreate reads a startAction extra to choose the entry animation or to open a chat
 * straight away, then builds the list and its headline from MyChat's chat users array. onResume
 * rebuilds the list and registers one receiver for three local broadcasts, and onPause unregisters
 * it, so broadcast-driven refreshes happen only while the screen is in front. A tapped user is
 * held in companionUser until startChat reads it.
 */
package com.lanvotor.app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.adapters.MatchesListAdapter;
import com.lanvotor.app.objects.ChatUser;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.lanvotor.app.services.MyEmailService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cyderen.utils.logger.L;

public class MatchesActivity extends ActionBarActivity {

    /**
     * Set in onCreate before any other use; updateUsersListTable and startChat pass it on as the
     * Context.
     */
    Activity activity;
    private PullToRefreshListView usersList;
    private TextView textUsersHeadline;
    private ImageView imageViewNoMatchesYet;

    /**
     * Chosen by the row click handler and read by startChat, so it must be set before startChat
     * runs.
     */
    private ChatUser companionUser;
    /**
     * Together with listViewTop, the row index and pixel offset given to setSelectionFromTop after
     * each adapter rebuild; both start at 0, meaning the first row flush with the top.
     */
    private int listViewIndex;
    private int listViewTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        activity = this;

        //Pick the opening animation by start action; action 10 opens a chat with the targetUserId user
        Intent myIntent = this.getIntent();
        // A missing extra defaults to 0. Values: 0 picks the animation from the caller, 1 slides
        // in from the left, 10 opens a chat with targetUserId, and any other value slides in from
        // the right.
        int startAction = myIntent.getIntExtra("startAction", 0);
        if(startAction == 0) {
            //Fancy open / close animations depending on the calling activity
            ComponentName callingActivity = getCallingActivity();
            // getCallingActivity is non-null only when this screen was started for a result. A
            // plain startActivity, as MenuActivity uses, lands in the else branch and slides in
            // from the right. A non-null caller other than UsersActivity gets no override and
            // keeps the default transition.
            if (callingActivity != null) {
                L.d("Previous activity is: " + callingActivity.toString());

                //Check if the calling activity is UsersActivity
                if (callingActivity.getClassName().contains("UsersActivity")) {
                    L.d("WE HAVE A SAME CLASS CALLING...");

                    //Callback from UsersActivity
                    overridePendingTransition(R.anim.slidein_from_left,
                            R.anim.slideout_to_right);
                }
            } else {
                L.d("Previous activity is: NULL");
                overridePendingTransition(R.anim.slidein_from_right,
                        R.anim.slideout_to_left);
            }
        }
        else if(startAction == 1) {
            //Animate from LEFT
            overridePendingTransition(R.anim.slidein_from_left,
                    R.anim.slideout_to_right);
        }
        else if(startAction == 10) {
            //We should open a targeted companion user now...
            int targetUserId = myIntent.getIntExtra("targetUserId", 0);
            // A missing or zero id skips the chat, and so does an id MyChat cannot find. In every
            // case the setup below still runs, so this screen is built and left beneath the opened
            // chat.
            if(targetUserId > 0) {
                ChatUser targetChatUser = MyChat.getInstance().getChatUser(targetUserId);
                if (targetChatUser!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("mode", ChatActivity.Mode.SINGLE);
                    // These are the same bundle keys that startChat builds, so ChatActivity
                    // receives both paths alike.
                    bundle.putInt("user_id", targetChatUser.userProfile.qbUser.getId());
                    bundle.putString("user_name", targetChatUser.userProfile.firstName);

                    ChatActivity.start(this, bundle);
                }
            }
        }
        else {
            //Fancy open / close animations
            overridePendingTransition(R.anim.slidein_from_right,
                    R.anim.slideout_to_left);
        }

        //Set real layout file now
		setContentView(R.layout.activity_matches);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.apptitle);
		actionBar.setTitle("Matches");

        usersList = (PullToRefreshListView) findViewById(R.id.usersList);
        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position passed in is one ahead of the users array index, so the first user
                // row arrives as position 1 and reads element 0.
                companionUser = MyChat.getInstance().arrayChatUsers.get(position - 1);

                // Without a logged-in backend user the tap only records companionUser and opens
                // nothing.
                if (MyBackend.getInstance().currentUser != null)
                    startChat();
            }
        });

        // Pulling is switched off by Mode.DISABLED below; if this listener ever fires, it just
        // ends the refresh state at once.
        PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                L.v("Refresh; Do nothing..");
                usersList.onRefreshComplete();
            }
        };
        usersList.setOnRefreshListener(refreshListener);
        usersList.setMode(PullToRefreshBase.Mode.DISABLED);

        int numofMatches = MyChat.getInstance().arrayChatUsers.size();

        //GUI elements
        textUsersHeadline = (TextView) findViewById(R.id.chatUsers_textHeading);
        imageViewNoMatchesYet = (ImageView) findViewById(R.id.chatUsers_imageViewNoMatches);
        // Headline wording depends on the count. 3 users gives "3 matches", 1 gives "1 match", and
        // 0 hides the list and headline and shows the empty-state image instead. The count is read
        // once here; onResume rebuilds the adapter but does not touch these views.
        if(numofMatches > 1) {
            textUsersHeadline.setText(numofMatches + " matches");

            //Now create and refresh listview adapter
            updateUsersListTable();
        }
        else if(numofMatches==1) {
            textUsersHeadline.setText("1 match");

            //Now create and refresh listview adapter
            updateUsersListTable();
        }
        else {
            imageViewNoMatchesYet.setVisibility(View.VISIBLE);
            usersList.setVisibility(View.GONE);
            textUsersHeadline.setVisibility(View.GONE);
        }

        MyChat.getInstance().doChatUserMaintenance();

        //Google Analytics
        if(MyConfig.GOOGLE_ANALYTICS_ENABLED) {
            // Get tracker.
            Tracker t = GoogleAnalytics.getInstance(this).getDefaultTracker();

            // Screen view with map
            t.send(MapBuilder.createAppView()
                    .set("&cd", "UsersScreen")
                    .build());
        }
	}

    @Override
	protected void onPause() {
		L.v("called..");
        AppUtils.getInstance().appPaused();
		super.onPause();

		// Pairs with the three registrations in onResume; one unregister call removes the receiver
		// from all of its filters.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void onResume() {
		L.v("called..");
        AppUtils.getInstance().appResumed();
		super.onResume();

		//Update users at each resume
        updateUsersListTable();

		//Setup broadcast listener
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kChatUsersListUpdateNeeded"));
        // The same receiver object is registered under three filters; onReceive tells them apart
        // by the intent action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kChatUserOnlineInfoChanged"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kChatReceivedMessage"));
	}

	@Override
	protected void onDestroy() {
		L.v("called..");
		// Chat data is written to local storage only when this screen is destroyed, not when it is
		// paused.
		super.onDestroy();

        //Save chat data to local storage
        MyChat.getInstance().saveToLocalStorage();
	}

    @Override
    public void onLowMemory() {
        //Notify of Low Memory event
        L.v("called..");
        super.onLowMemory();

        //Run manual garbage collection
        L.v("Call system garbage collection manually..");
        // System.gc is only a request to the VM. The logs are then sent with a message that names
        // this screen.
        System.gc();

        //Send logs by email
        MyEmailService.getInstance().sendAndroidLogsByUserEmailAsynch(
            "MatchesActivity.onLowMemory() low memory :(");
    }

	//Action Bar Button listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			L.v("HOME button pressed!");
			// The transition override comes after finish so that it replaces the close animation
			// with a slide back to the left, matching onBackPressed.
			finish();

			//Playful animations
			overridePendingTransition(R.anim.slidein_from_left,
					R.anim.slideout_to_right);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		L.v("BACK button pressed; override animation..");
		// As with the home button, the override after super gives the closing screen a slide back
		// to the left.
		super.onBackPressed();

		//Playful animations
		overridePendingTransition(R.anim.slidein_from_left,
				R.anim.slideout_to_right);
	}

    /****************************
     * Matches table adapter
     * **************************/
    public void updateUsersListTable() {
        //Create and set newly created listviewAdapter
        String[] singleDimensionDummyArray = {"",""};
		// A new adapter is built on every call from a fixed two-element string array. Setting an
		// adapter resets the ListView's scroll, which is why the saved position is applied again
		// below.
		MatchesListAdapter usersAdapter = new MatchesListAdapter(activity, singleDimensionDummyArray);
        usersList.setAdapter(usersAdapter);
        // Ends any pull-to-refresh state, so a rebuild during a refresh does not leave the
        // indicator showing.
        usersList.onRefreshComplete();

        //Set scrolling position to where it was
        usersList.getRefreshableView().setSelectionFromTop(listViewIndex, listViewTop);
    }

	/****************************
	 * start chat
	 ****************************/

	public void startChat() {
		L.v("called..");
        // Clears the unread counter on the in-memory user before the chat opens; it is saved with
        // the rest of the chat data in onDestroy.
        companionUser.numOfUnreadMessages = 0;

		Bundle bundle = new Bundle();

        bundle.putSerializable("mode", ChatActivity.Mode.SINGLE);
        bundle.putInt("user_id", companionUser.userProfile.qbUser.getId());
        bundle.putString("user_name", companionUser.userProfile.firstName);

        ChatActivity.start(activity, bundle);
	}

	/****************************
	 * listen to caller activitys result
	 ****************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.v("called.. requestCode=" + requestCode + "; resultCode=" + resultCode);

		// Only logs the result; no request code changes any state here.
		if (resultCode == Activity.RESULT_OK) {
			L.v("RESULT_OK");
		}
	}



	//
	// Broadcast receiver for messages from others...
	//
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent
			String action = intent.getAction();
			// Action strings must match those registered in onResume. A new user list or a
			// received message re-sorts MyChat's users before the rebuild, because the order may
			// change. An online-status change only rebuilds and keeps the current order.
			String message = intent.getStringExtra("message");
			L.d("Receiver: message=" + message + "; action=" + action);

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++
			// kChatUsersListUpdateNeeded
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++
			if (action.contentEquals("kChatUsersListUpdateNeeded")) {
                //Sort array (eg. on user state changes...)
                MyChat.getInstance().sortChatUsers();

                //Update listview adapter as users array has changed
                updateUsersListTable();
			}

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++
            // kChatUserOnlineInfoChanged
            // +++++++++++++++++++++++++++++++++++++++++++++++++++++
			else if (action.contentEquals("kChatUserOnlineInfoChanged")) {
                //Do not sort array..
                updateUsersListTable();
			}

            // +++++++++++++++++++++++++++++++++++++++++++++++++++++
            // kChatReceivedMessage
            // +++++++++++++++++++++++++++++++++++++++++++++++++++++
            else if (action.contentEquals("kChatReceivedMessage")) {
                //Sort array (eg. on user state changes...)
                MyChat.getInstance().sortChatUsers();

                //Refresh chat listview adapter
                updateUsersListTable();
            }

			else {
                // Only reached by an action outside the three filters registered in onResume.
                L.w("BroadcastNotification: UNKNOWN! Do nothing.. action=" + action);
			}
		}
	};

}
