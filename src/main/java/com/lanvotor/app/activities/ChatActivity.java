/*
 * Shows a chat screen either with one companion or with a group room, picked by the Mode passed in
 * the intent. initViews chooses the Chat backend: the shared MyChat instance in SINGLE mode, which
 * also loads that companion's stored history into a ChatAdapter, or a new RoomChat in GROUP mode.
 * The send button passes the typed text and a random id to chat.sendMessage, and in SINGLE mode it
 * also echoes the message into the list. While the screen is resumed in SINGLE mode, a
 * "kChatReceivedMessage" local broadcast makes it reload the companion's history from MyChat. On
 * destroy a RoomChat is released and MyChat is saved to local storage.
 */
package com.lanvotor.app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.adapters.ChatAdapter;
import com.lanvotor.app.objects.ChatMessage;
import com.lanvotor.app.objects.ChatUser;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.Chat;
import com.lanvotor.app.services.MyChat;
import com.lanvotor.app.services.RoomChat;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.XMPPException;

public class ChatActivity extends ActionBarActivity {

    /**
     * Key of the intent extra holding a Mode; initViews reads it and falls back to SINGLE when it
     * is absent.
     */
    public static final String EXTRA_MODE = "mode";

    /**
     * SINGLE chats with one companion through the MyChat singleton; GROUP uses a RoomChat created
     * for this screen.
     */
    public static enum Mode { SINGLE, GROUP };

    /**
     * Set to this in onCreate and used as the context for window calls and intents.
     */
    Activity activity;
    private Mode mode = Mode.SINGLE;
    /**
     * Chosen in initViews: MyChat.getInstance() for SINGLE, a new RoomChat for GROUP.
     */
    private Chat chat;
    /**
     * Filled only in SINGLE mode, from MyChat by the "user_id" extra, and stays null in GROUP
     * mode. The SINGLE checks in the menu, send and receiver paths keep it from being read then.
     */
    private ChatUser companionChatUser;

    private ListView messagesContainer;
    private EditText messageEditText;
    private ChatAdapter adapter;

    /**
     * Copies every extra of the bundle into the intent, so the bundle should carry what initViews
     * reads: EXTRA_MODE, plus "user_id" and "user_name" for a single chat.
     */
    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Slides in from the right; leaving through home or back plays the reverse pair.
        overridePendingTransition(R.anim.slidein_from_right, R.anim.slideout_to_left);

        // Setup view
        setContentView(R.layout.activity_chat);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.apptitle);

        // Try to "remove" hidden keyboard...
        try {
            // Keeps the soft keyboard closed when the screen opens, even though the message field
            // is present; a failure is only logged.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
            L.d("Exception in trying to hide keyboard; E=" + e.getMessage());
        }

        // initViews may call finish() when the companion is unknown; onCreate still continues and
        // sends the analytics screen view.
        initViews();

        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
            Tracker tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
            tracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "ChatScreen").build());
        }
    }

    @Override
    protected void onPause() {
        L.v("called..");
        // Tells AppUtils the app is paused before the framework pause runs; onResume reports the
        // matching resume.
        AppUtils.getInstance().appPaused();
        super.onPause();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        L.v("called..");
        AppUtils.getInstance().appResumed();
        super.onResume();
        // Register mMessageReceiver to receive messages; they reload the companion's history, which a room has not.
        if (mode == Mode.SINGLE) LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kChatReceivedMessage"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Only a RoomChat is released, because MyChat is a shared singleton that outlives this
            // screen.
            if (chat instanceof RoomChat) {
                chat.release();
            }
        } catch (XMPPException e) {
            L.e("Failed to release chat; Exception=" + e);
        }
        // Persists MyChat, including any messages added to the history during this screen.
        MyChat.getInstance().saveToLocalStorage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat_menu_activitybar, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only the default branch asks the superclass.
        boolean menuHandled = true;

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: { // when press on the home button
                L.v("HOME button pressed!"); // ..call for the override the animation..
                // finish() comes first, then the transition is overridden so the exit slides out
                // to the right.
                finish();
                overridePendingTransition(R.anim.slidein_from_left, R.anim.slideout_to_right);
                break;
            }
            case R.id.actionbar_gochatprofile: {
                L.v("Menu/GoChatProfile clicked..");
                // A room has no single profile to show
                if (mode == Mode.SINGLE) handleShowMatchProfile();
                break;
            }
            default: {
                menuHandled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return (menuHandled);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slidein_from_left, R.anim.slideout_to_right);
    }

    /**
     * Opens MatchProfileActivity with the companion's qbUser id. It needs companionChatUser, so it
     * is reached only in SINGLE mode, through the menu guard or the placeholder image built in
     * SINGLE mode.
     */
    private void handleShowMatchProfile() {
        Intent myIntent = new Intent(activity, MatchProfileActivity.class);
        myIntent.putExtra("userId", companionChatUser.userProfile.qbUser.getId());
        startActivity(myIntent);
    }

    private void initViews() {
        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messageEditText = (EditText) findViewById(R.id.messageEdit);
        Button sendButton = (Button) findViewById(R.id.chatSendButton);

        // The adapter starts empty and, in SINGLE mode, is filled from history before it is
        // attached to the list.
        adapter = new ChatAdapter(this, new ArrayList<ChatMessage>());

        // Fetch mode from the intent
        Intent intent = getIntent();
        // getSerializableExtra returns null when no mode was passed, which the next check turns
        // into SINGLE.
        mode = (Mode) intent.getSerializableExtra(EXTRA_MODE);
        if (mode == null) {
            mode = Mode.SINGLE;
        }

        switch (mode) {
            case SINGLE: {
                chat = MyChat.getInstance();

                // Defaults to 0 when the extra is missing; a null result from getChatUser ends the
                // screen below.
                int userId = intent.getIntExtra("user_id", 0);
                companionChatUser = MyChat.getInstance().getChatUser(userId);
                if (companionChatUser == null) {
                    L.e("ERROR in getting chat user but trying to start with him.. ABORT!");
                    // The return skips setAdapter and the send button listener, so nothing else is
                    // wired up on a closing screen.
                    finish();
                    return;
                }

                String userName = intent.getStringExtra("user_name");
                ActionBar actionBar = getSupportActionBar();
                // In debug builds the id is appended to the title, e.g. user 42 shows as "name
                // (42)".
                if (MyConfig.DEBUG_ENABLED) userName = userName + " (" + userId + ")";
                actionBar.setTitle(userName);
                adapter.setOpponent(companionChatUser);
                // Replaces the adapter contents with MyChat's stored list for this user, if there
                // is one.
                restoreMessagesFromHistory(userId);

                // The placeholder header appears only when history gave no messages. It is added
                // before setAdapter at the end of initViews, which older ListView versions
                // require.
                if (adapter.isEmpty()) {
                    // Add "placeholder" image...

                    L.d("No messages (adapter == empty); show placeholder picture");
                    // The wrapper layout carries the 10 px top padding around the inflated
                    // placeholder.
                    LinearLayout layoutHeader = new LinearLayout(this);
                    layoutHeader.setOrientation(LinearLayout.VERTICAL);
                    // Place in the card..
                    View userPlaceholderView = LayoutInflater.from(this).inflate(R.layout.view_chat_user_placeholder, null);
                    layoutHeader.addView(userPlaceholderView);
                    layoutHeader.setPadding(0, 10, 0, 0);
                    ImageView iv = (ImageView) userPlaceholderView.findViewById(R.id.view_chatuserplaceholder_imageProfilePicture);

                    // Prefers the bitmap already held in the profile. Otherwise it shows the
                    // placeholder drawable and, when a URL is set, lets ImageLoader replace it.
                    if (companionChatUser.userProfile.pictureData != null) {
                        try {
                            iv.setImageBitmap(companionChatUser.userProfile.pictureData);
                        } catch (Exception e) {
                            L.e("Exception in setting bitmap chat placeholder image.. E=" + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // No bitmap...
                        iv.setImageResource(R.drawable.userprofileplaceholder);
                        // With an empty URL the placeholder drawable stays.
                        if (companionChatUser.userProfile.pictureUrl.length() > 0) {
                            // Load the picture through Universal Image Loader
                            try {
                                ImageLoader.getInstance().displayImage(companionChatUser.userProfile.pictureUrl, iv);
                            } catch (Exception e) {
                                L.d("Exception in loading image; E=" + e.getMessage());
                            }
                        }
                    }

                    // Tapping the placeholder picture opens the companion's profile, just like the
                    // menu item.
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleShowMatchProfile();
                        }
                    });

                    TextView tvName = (TextView) userPlaceholderView.findViewById(R.id.view_chatuserplaceholder_textFirstName);
                    tvName.setText(userName);

                    messagesContainer.addHeaderView(layoutHeader);
                }
                break;
            }
            case GROUP: {
                // A new room connection for each screen, released again in onDestroy.
                chat = new RoomChat(this);
                break;
            }
        }
        messagesContainer.setAdapter(adapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String lastMsg = messageEditText.getText().toString();
                // Empty text is ignored; no id is drawn and the field is left as it is.
                if (!TextUtils.isEmpty(lastMsg)) {

                    Random rand = new Random();
                    // nextInt(999999) yields 0 to 999998. The same id goes to
                    // sendMessage and to the local ChatMessage, so both refer to one message.
                    int uniqueID = rand.nextInt(999999);
                    // The field is cleared before sending, so the text is gone from it even if
                    // sendMessage throws.
                    messageEditText.setText("");
                    try {
                        // SINGLE sends to the companion through MyChat, GROUP to the room (no companion)
                        chat.sendMessage(mode == Mode.SINGLE ? companionChatUser.userProfile.qbUser.getId() : 0, lastMsg, uniqueID);
                    } catch (XMPPException e) {
                        // A failed send is only logged; in SINGLE mode the message is still echoed
                        // into the list below.
                        L.e("failed to send a message; exception=" + e);
                    }
                    // Only SINGLE echoes the sent text locally. MyChat has already kept it in the
                    // companion's history under the same myID, so showMessage's write adds nothing.
                    if (mode == Mode.SINGLE) {
                        // Timestamped with the current device time and given the same id passed to
                        // sendMessage.
                        ChatMessage chatMessage = new ChatMessage(lastMsg, Calendar.getInstance().getTime(), false, uniqueID);
                        showMessage(chatMessage);
                    }
                }
            }
        });
    }

    /**
     * Adds one message: it writes it to the companion's history (SINGLE only), appends it to the
     * adapter, scrolls to the end and resets the companion's unread count, since the message is
     * now on screen.
     */
    public void showMessage(ChatMessage message) {
        saveMessageToHistory(message);
        adapter.add(message);
        adapter.notifyDataSetChanged();
        scrollDown();
        companionChatUser.numOfUnreadMessages = 0;
    }

    /**
     * Replaces the whole list with the given messages. It writes nothing to history, because this
     * list is read from history by restoreMessagesFromHistory.
     */
    public void showMessage(List<ChatMessage> messages) {
        adapter.clear();
        adapter.add(messages);
        adapter.notifyDataSetChanged();
        scrollDown();
        companionChatUser.numOfUnreadMessages = 0;
    }


    private void saveMessageToHistory(ChatMessage message) {
        if (mode == Mode.SINGLE) {
            MyChat.getInstance().addMessage(companionChatUser.userProfile.qbUser.getId(), message);
        }
    }

    private void restoreMessagesFromHistory(int userId) {
        // Null when MyChat holds no list for that id; the adapter then keeps what it already
        // shows.
        List<ChatMessage> messages = MyChat.getInstance().getMessages(userId);
        if (messages != null) {
            showMessage(messages);
        }
    }

    private void scrollDown() {
        // getCount includes any header view, so this selects the last row and brings the newest
        // message into view.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    //region BroadcastReceiver mMessageReceiver
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            L.d("Receiver: message=" + message + "; action=" + action);
            // "kChatReceivedMessage" is the only action registered in onResume; the other branches
            // only log.
            if (action.contentEquals("kChatReceivedMessage")) {
                // The sender id is only logged. The reload always uses the current companion's id,
                // whichever user sent the message.
                int iSenderId = intent.getIntExtra("userId", 0);
                L.i("Received chat message; iSenderId=" + iSenderId + "; companionQbId=" + companionChatUser.userProfile.qbUser.getId());
                restoreMessagesFromHistory(companionChatUser.userProfile.qbUser.getId());
            } else if (action.contentEquals("kChatUserOnlineInfoChanged")) {
                L.i("User online info changed..");
            } else {
                L.w("BroadcastReceiver: UNKNOWN! Do nothing.. action=" + action);
            }
        }
    };
    //endregion

}
