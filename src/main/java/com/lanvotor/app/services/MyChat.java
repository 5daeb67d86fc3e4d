package com.lanvotor.app.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lanvotor.app.GCMConsts;
import com.lanvotor.app.MyConfig;
import com.lanvotor.app.objects.ChatMessage;
import com.lanvotor.app.objects.ChatUser;
import com.lanvotor.app.objects.UserProfile;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyderen.utils.logger.L;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.module.chat.QBChatRoom;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionCallback;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.chat.smack.SmackAndroid;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.model.QBEnvironment;
import com.quickblox.module.messages.model.QBEvent;
import com.quickblox.module.messages.model.QBNotificationType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 *
 * MyChat handles all communication with Quickblox chat, loads/stores chat data to persistent storage
 * and retries failed chat logins.
 *
 * MyChat.init(context) must be called before getInstance() is used.
 *
 */
@SuppressLint("UseSparseArrays")
public class MyChat implements Chat, ChatMessageListener, QBChatRoster.QBRosterListener, PacketListener {

    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String SHARED_PREFERENCES_PATH = "com.lanvotor.app.chat";

    private static Context appContext;
    private static volatile MyChat instance;        // Volatile is needed so that multiple thread can reconcile the instance
    private static boolean sbIsFirstRun = true;


    private SmackAndroid smackAndroid = null;
    private QBChatRoom currentRoom;
    private QBPrivateChat qbChat = null;
    private QBChatRoster qbChatRoster = null;
    private Connection qbChatXmppConnection = null;

    static boolean bIsPlayServicesChecked = false;
    private boolean bIsGooglePlayServicesAvailable = false;
    private GoogleCloudMessaging gcm = null;
    private String gcmRegID = "";

    private int currentChatUserId = 0;                  // Chat user ID of the logged in user


    // All chat messages, list per user id..
    private Map<Integer, List<ChatMessage>> arrayChatMessages = new HashMap<Integer, List<ChatMessage>>();

    public boolean isLoggedIn = false;
    public ArrayList<ChatUser> arrayChatUsers = new ArrayList<ChatUser>();



    /**
     * Constructor MUST NOT be public. Otherwise we cannot implement Singleton pattern.
     */
    protected MyChat() {
    }

    /**
     * getInstance() is thread-safe by using so-called double-check locking mechanism
     *
     * @return instance
     */
    public static MyChat getInstance() {

        // Double-check idiom for thread-safe lazy-loaded singleton instance:
        // First check
        if (instance == null) {

            // Now, since we might have multiple thread trying to access this code block
            // We must synchronize this part
            synchronized(MyChat.class) {

                // Second check
                if (instance == null && sbIsFirstRun) {

                    // Do one-time init here..
                    sbIsFirstRun = false;

                    // Now set the actual instance
                    instance = new MyChat();

                }
            }

        } else {

            // Check if app context have been initialized properly?
            if (appContext == null) {
                L.e("******************************************************************************");
                L.e("ERROR! MyChat has not been initialized properly before calling this method!");
                L.e("This will cause application to crash! ABORT!");
                L.e("Please call MyChat.init(context);");
                L.e("******************************************************************************");
                throw new IllegalArgumentException("MyChat not initialized correctly!");
            }
        }

        return instance;
    }


    public static void init(Context context) {
        appContext = context;
    }


    public void initializeService() {
        L.v("called..");

        loadFromLocalStorage();

        // Initialize SmackAndroid and keep track of the created XMPP connection
        smackAndroid = SmackAndroid.init(appContext);           // org.jivesoftware.smack
        XMPPConnection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection conn) {

                L.i("Received XMPP connection: " + conn);
                qbChatXmppConnection = conn;

            }
        });

        // Register local broadcast listenener for this class
        registerBroadcastListeners();

    }


    public void shutdownChat() {
        L.v("called..");
        smackAndroid.onDestroy();

        saveToLocalStorage();
    }


    public void initializePushNotifications(Activity activity) {
        L.v("called..");

        boolean bIsGooglePlayServicesAvailable = helperCheckPlayServices(activity);

        if (bIsGooglePlayServicesAvailable && this.bIsGooglePlayServicesAvailable) {

            L.d("Google Play services is available..");

            // We could receive several init calls from different activities => only do
            // actual push notification initialization if not done earlier..
            if (gcm == null || gcmRegID.length() == 0) {

                L.v("Start background AsyncTask..");

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        L.d("Background push notification registration started..");

                        try {

                            if (gcm == null) {
                                L.v("Get GCM instance");
                                gcm = GoogleCloudMessaging.getInstance(appContext);
                            }

                            gcmRegID = gcm.register(GCMConsts.GCM_SENDER);
                            L.v("Device registered for push notifications; registration id=" + gcmRegID);

                        } catch (Exception ex) {
                            L.w("Push notification registration failed; Exception=" + ex.getMessage());
                            ex.printStackTrace();
                        }

                        return null;
                    }


                    @Override
                    protected void onPostExecute(Void result) {

                        L.i("Background push notification registration completed! gcmRegID=" + gcmRegID + "; isLoggedIn=" + isLoggedIn);

                        if (gcmRegID != null && gcmRegID.length() > 0 && isLoggedIn) {

                            // Subscribe push notification
                            L.d("Subscribe to push notification!");
                            subscribeToPushNotifications(gcmRegID);

                        }

                        super.onPostExecute(result);
                    }


                }.execute(null, null, null);

            } else {
                L.d("Push notification registration has been done earlier; Do nothing.. gcmRegID=" + gcmRegID);
            }

        }
    }


    public void subscribeToPushNotifications(String registrationID) {
        L.v("called..");
        L.i("Subscribing to push notifications...");

        try {

            TelephonyManager tManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tManager.getDeviceId();
            if (deviceId != null) {

                L.v("Registering with QB messaging; deviceId=" + deviceId);

                QBMessages.subscribeToPushNotificationsTask(registrationID, deviceId, QBEnvironment.PRODUCTION, new QBCallbackImpl() {
                    @Override
                    public void onComplete(com.quickblox.core.result.Result result) {

                        // Check success and log
                        if (result.isSuccess()) {
                            L.d("Success! Subscribed to push notifications");
                        } else {
                            L.e("Subscribing to push notifications failed! Errors=" + result.getErrors());
                        }

                    }
                });

            } else {
                L.w("Device ID was NULL; device ID was not available..");
            }

        } catch (Exception e) {
            L.w("Error in fetching device ID and subscribing to push notifications; E=" + e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * LoginWithCurrentUserData means that we're logging in to Quickblox services
     * - Precondition:   currentUser MUST have not null qbUser
     * - Postcondition:  local broadcast notification (kBackendUserLoggedInToChat)
     *
     * @param iRetryCount number of login retries done so far
     */
    public void loginWithCurrentUserData(int iRetryCount) {
        L.v("called.. iRetryCount=" + iRetryCount);

        // Do nothing if already logged in (unless this is a retry)
        if (iRetryCount == 0 && isLoggedIn) {
            return;
        }


        if (MyBackend.getInstance().currentUser != null && MyBackend.getInstance().currentUser.qbUser != null && MyBackend.getInstance().isLoggedIn
                && QBChatService.getInstance() != null) {

            // LOGIN TO CHAT SYSTEM!
            isLoggedIn = true;

            QBChatService.getInstance().loginWithUser(MyBackend.getInstance().currentUser.qbUser, new SessionCallback() {

                @Override
                public void onLoginSuccess() {
                    L.i("Success when login to chat");
                    isLoggedIn = true;
                    currentChatUserId = MyBackend.getInstance().currentUser.qbUser.getId();     // Set chat user ID


                    // Start auto-presence
                    QBChatService.getInstance().startAutoSendPresence(30);

                    // Notify other parts of application that login was successful
                    Intent intentNotification = new Intent("kBackendUserLoggedInToChat");
                    intentNotification.putExtra("message", "Chat system ready");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);


                    // Create private chat and register message listener
                    qbChat = QBChatService.getInstance().createChat();
                    qbChat.addChatMessageListener(MyChat.getInstance());        // MyChat implements ChatMessageListener

                    // Register chat roster for current user
                    qbChatRoster = QBChatService.getInstance().registerRoster(MyChat.getInstance());
                    QBChatService.getInstance().addNotMessageListener(MyChat.getInstance());

                }


                @Override
                public void onLoginError(String error) {
                    L.w("Error when login to chat; error=" + error);
                    isLoggedIn = false;

                    Intent intentNotification = new Intent("kBackendUserNotLoggedIn");
                    intentNotification.putExtra("message", "Chat not ready (onLoginError)");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

                    // Retry quietly, up to five times
                    if (iRetryCount < 5) {

                        Runnable bgThreadWithDelay = new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    Thread.sleep((iRetryCount * 2000) + 2000);  // We should wait few seconds until we retry

                                } catch (InterruptedException e) {
                                    L.v("Exception in sleep; E=" + e.getMessage());
                                }

                                L.d("Do automatic retry chat login..");
                                loginWithCurrentUserData(iRetryCount + 1);

                            }
                        };
                        new Thread(bgThreadWithDelay).start();

                    } else {
                        L.d("Retry count exceeded in log-in to chat.. Send GA event!");

                        // Add GAnalytics event about this
                        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                            Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
                            defaultTracker.send(MapBuilder.createEvent("UX", "error", "MyChat_loginWithCurrentUserData_onLoginError", 1L).build());
                        }

                    }

                }

            });

        } else {

            isLoggedIn = false;

            Intent intentNotification = new Intent("kBackendUserNotLoggedIn");
            intentNotification.putExtra("message", "Chat not ready :(");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

        }

    }



    public void logoutCurrentUser() {
        L.v("called..");

        isLoggedIn = false;
        QBChatService.getInstance().logout();

    }



    private BroadcastReceiver chatBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            L.d("ChatReceiver: message=" + message + "; action=" + action);

            if (action.contentEquals("internalChatTask")) {

                L.d("No internal chat notification handler!");

            } else if (action.contentEquals("kChatPushNotificationDidReceive")) {

                L.w("Received push notification; NOT IN USE!");

            } else if (action.contentEquals("kBackendUserLoggedInToChat")) {

                // Subscribe to push notifications if we're logged in to Quickblox and have a registration ID
                L.v("Can we subscribe to push notifications? gcmRegID=" + gcmRegID + "; isLoggedIn=" + isLoggedIn);
                if (gcmRegID.length() > 0 && isLoggedIn) {
                    L.v("Try to subscribe to push notifications");
                    subscribeToPushNotifications(gcmRegID);
                }

            } else {
                L.w("ChatReceiver: UNKNOWN! Do nothing.. action=" + action);
            }
        }
    };


    public void loadFromLocalStorage() {
        L.v("called..");

        final MyChat chat = this;

        Runnable bgThreadRunnable = new Runnable() {
            @Override
            public void run() {

                synchronized(chat) {

                    try {
                        SharedPreferences mPrefs = appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);       // Private to this app only

                        // Custom exclusion strategy to exclude the sdf and pictureData fields
                        ExcludeQbUser ex = new ExcludeQbUser();

                        Gson gson = new GsonBuilder().addDeserializationExclusionStrategy(ex).addSerializationExclusionStrategy(ex).create();
                        String tempString = "";
                        Type type = null;


                        tempString = mPrefs.getString("arrayChatUsers", "");
                        if (tempString.length() > 0) {
                            L.v("GSON arrayChatUsers: " + tempString);
                            type = new TypeToken<ArrayList<ChatUser>>(){}.getType();
                            arrayChatUsers = gson.fromJson(tempString, type);
                        }


                        tempString = mPrefs.getString("arrayChatMessages", "");
                        if (tempString.length() > 0) {
                            L.v("GSON arrayChatMessages: " + tempString);
                            type = new TypeToken<Map<Integer, List<ChatMessage>>>(){}.getType();
                            arrayChatMessages = gson.fromJson(tempString, type);
                        }


                    } catch (Exception e) {
                        L.w("Exception in loading data from local storage; Exception=" + e.getMessage());
                        e.printStackTrace();
                    }



                    // Load match user picture from local storage into memory as bitmap
                    if (arrayChatUsers.size() > 0) {
                        for (int i = 0; i < arrayChatUsers.size(); i++) {

                            ChatUser chatUser = arrayChatUsers.get(i);



                            // Load picture data as bitmap
                            try {

                                String filename = "picture_" + chatUser.userProfile.qbUser.getId() + ".png";
                                L.v("Load user profile picture.. filename=" + filename);

                                File file = new File(Environment.getExternalStorageDirectory() + File.separator + filename);
                                final FileInputStream in = new FileInputStream(file);
                                final Bitmap bmp = BitmapFactory.decodeStream(in);
                                L.v("Loaded picture.. size=" + (bmp.getByteCount() / 1024) + "kB");

                                if (bmp != null) {
                                    chatUser.userProfile.pictureData = bmp;
                                }

                            } catch (Exception e) {
                                L.d("Exception in loading bitmap from local storage; Exception=" + e.getMessage());
                                e.printStackTrace();
                            }

                        }
                    }

                }

            }
        };
        bgThreadRunnable.run();

    }


    public void saveToLocalStorage() {
        L.v("called..");

        final MyChat chat = this;

        Runnable bgThreadRunnable = new Runnable() {
            @Override
            public void run() {

                synchronized(chat) {

                    SharedPreferences mPrefs = appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);       // Private to this app only
                    SharedPreferences.Editor editor = mPrefs.edit();

                    try {

                        // Custom exclusion strategy to exclude the sdf and pictureData fields
                        ExcludeQbUser ex = new ExcludeQbUser();

                        Gson gson = new GsonBuilder().addDeserializationExclusionStrategy(ex).addSerializationExclusionStrategy(ex).create();
                        String tempString = "";


                        // Save all chat users
                        tempString = gson.toJson(arrayChatUsers);
                        L.v("GSON arrayChatUsers: " + tempString);
                        editor.putString("arrayChatUsers", tempString);


                        // Save all chat messages with plain Gson
                        gson = new Gson();
                        tempString = gson.toJson(arrayChatMessages);
                        L.v("GSON arrayChatMessages: " + tempString);
                        editor.putString("arrayChatMessages", tempString);


                        // Execute
                        editor.commit();

                    } catch (Exception e) {
                        L.w("Exception in saving data to local storage; Exception=" + e.getMessage());
                        e.printStackTrace();
                    }




                    // Store match user picture as png to local storage
                    if (arrayChatUsers.size() > 0) {
                        for (int i = 0; i < arrayChatUsers.size(); i++) {

                            ChatUser chatUser = arrayChatUsers.get(i);

                            // Save picture data as file
                            if (chatUser.userProfile.pictureData != null && chatUser.userProfile.pictureData.getByteCount() > 0) {
                                try {

                                    String filename = "picture_" + chatUser.userProfile.qbUser.getId() + ".png";
                                    L.v("Saving match user picture.. filename=" + filename);

                                    File file = new File(Environment.getExternalStorageDirectory() + File.separator + filename);
                                    boolean bFileCreatedOk = file.createNewFile();

                                    if (!bFileCreatedOk) {
                                        if (file.delete()) {
                                            L.d("Old file removed successfully!");
                                        } else {
                                            L.w("Old file remove failed!");
                                        }

                                        // Now try again to open a new, empty file..
                                        bFileCreatedOk = file.createNewFile();
                                    }

                                    if (bFileCreatedOk) {

                                        FileOutputStream out = new FileOutputStream(file);
                                        chatUser.userProfile.pictureData.compress(Bitmap.CompressFormat.PNG, 90, out);

                                        try {
                                            out.flush();
                                            out.close();
                                        } catch (Exception e) {
                                            L.w("Exception in fileoutput flush + close; Exception=" + e.getMessage());
                                            e.printStackTrace();
                                        }

                                    } else {
                                        L.w("Problem in creating file!");
                                    }


                                } catch (Exception e) {
                                    L.w("Exception in saving bitmap to local storage; Exception=" + e.getMessage());
                                    e.printStackTrace();
                                }

                            } else {
                                L.d("No picture data available for match user: " + chatUser.userProfile.firstName);
                            }
                        }
                    }

                }

            }
        };
        bgThreadRunnable.run();

    }


    private void registerBroadcastListeners() {

        // Register local broadcast listenener for this class
        LocalBroadcastManager.getInstance(appContext).registerReceiver(
                chatBroadcastReceiver,
                new IntentFilter("internalChatTask")
        );
        LocalBroadcastManager.getInstance(appContext).registerReceiver(
                chatBroadcastReceiver,
                new IntentFilter("kChatPushNotificationDidReceive")
        );

        // Push notification subscription is done only after a successful login to QB chat
        LocalBroadcastManager.getInstance(appContext).registerReceiver(
                chatBroadcastReceiver,
                new IntentFilter("kBackendUserLoggedInToChat")
        );


    }


    /**
     * Implements ChatMessageListener -interface
     */
    @Override
    public boolean accept(Message.Type messageType) {

        boolean isAccepted = false;

        switch (messageType) {
            case normal:
            case chat:
                isAccepted = true;
                break;
            default:
                isAccepted = false;
        }

        return isAccepted;
    }

    /**
     * Implements ChatMessageListener -interface
     */
    @Override
    public void processMessage(Message message) {
        L.v("processMessage: " + message.toXML());

        String from = message.getFrom();
        String messageBody = message.getBody();
        String userId = QBChatUtils.parseQBUser(from);
        int iSenderId = Integer.parseInt(userId);

        L.d("Received chat message from: userId=" + userId + "; iSenderId=" + iSenderId );


        // Parse extra parameters
        int myID = 0;
        boolean bIsDelivered = false;
        Date dateMessage = new Date();  // For "delivered" -marked messages, we also get datetime

        ArrayList<PacketExtension> array = new ArrayList<PacketExtension>();
        array.addAll(message.getExtensions());
        if (array.size() > 0) {
            for (int i = 0; i < array.size(); i++) {

                PacketExtension ext = array.get(i);

                try {


                    if (ext.getClass() == DefaultPacketExtension.class) {
                        L.v("ext == DefaultPacketExtension (OK, parsed)");


                        String valueMyID = ((DefaultPacketExtension) ext).getValue("myID");
                        String valueDelivered = ((DefaultPacketExtension) ext).getValue("delivered");
                        String valueDatetime = ((DefaultPacketExtension) ext).getValue("messagedatetime");
                        String valueMatchRequest = ((DefaultPacketExtension) ext).getValue("matchrequest");
                        String valueRequestType = ((DefaultPacketExtension) ext).getValue("requesttype");

                        L.v("array #" + i + ": valueMyID=" + valueMyID + "; valueDelivered=" + valueDelivered + "; valueDatetime=" + valueDatetime + ";\nXML=" + ext.toXML());


                        // If we got delivery confirmation, then mark the message as received/delivered properly..
                        if (valueDelivered != null) {
                            int parsedID = 0;
                            try {
                                parsedID = Integer.parseInt(valueDelivered);
                            } catch (Exception e) {
                                L.w("Exception when trying to parse integer/valueDelivered: " + e.getMessage());
                            }

                            L.v("array #" + i + ": this was delivery confirmation.. Integer.parseInt(valueDelivered)=" + parsedID);

                            if (parsedID == 1) {
                                bIsDelivered = true;
                            }

                        }

                        // If we got message datetime, then parse it and log it
                        if (valueDatetime != null) {
                            L.v("array #" + i + ": we got original message datetime..");

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            try {

                                dateMessage = dateFormat.parse(valueDatetime);
                                if (dateMessage != null) {
                                    L.v("Got datetime: " + dateMessage.toString());
                                }

                            } catch (Exception e) {
                                L.d("Cannot parse message date&time.. valueDatetime=" + valueDatetime + "; format expected=" + dateFormat.toString());
                                e.printStackTrace();
                            }

                        }



                        // The sender's unique message ID
                        if (valueMyID != null) {
                            myID = Integer.parseInt(valueMyID);
                            L.v("array #" + i + ": we found myID value of " + myID + " :-)");
                        }


                        // If we got match request from the system (with type value)..
                        if (valueMatchRequest != null && !bIsDelivered) {
                            int parsedID = 0;
                            try {
                                parsedID = Integer.parseInt(valueMatchRequest);
                            } catch (Exception e) {
                                L.w("Exception when trying to parse integer/valueMatchRequest: " + e.getMessage());
                            }

                            if (parsedID == 1 && valueRequestType != null) {

                                // Parse actual type int value
                                parsedID = 0;
                                try {
                                    parsedID = Integer.parseInt(valueRequestType);
                                } catch (Exception e) {
                                    L.w("Exception when trying to parse integer/valueRequestType: " + e.getMessage());
                                }

                                // Handle different request types: 1 = match, 2 = confirm, 3 = block
                                switch (parsedID) {

                                    case 1:
                                        helperHandleMatchRequest(iSenderId);
                                        break;

                                    case 2:
                                        helperHandleMatchConfirmation(iSenderId);
                                        break;

                                    case 3:
                                        helperHandleMatchBlock(iSenderId);
                                        break;

                                    default:
                                        L.e("Unknown match request message received! Do nothing.. iSenderId=" + iSenderId);
                                        break;

                                }

                            }
                        }

                    }


                    // Handle other types of extra parameters
                    else if (ext.getClass() == DelayInformation.class) { // DelayInformation

                        L.i("ext == DelayInformation (Not parsed); DATA=" + ext.toString());
                        continue; // the extra parameters may follow

                    }
                    else { // Uknown

                        L.w("ext == something else? (NOK) class=" + ext.getClass().toString());
                        continue;

                    }

                } catch (Exception e) {
                    L.w("Exception in parsing chat message extra details; E=" + e.getMessage());
                    e.printStackTrace();
                    return;
                }

            }
        } else {

            L.w("Cannot find any chat message extra parameters.. WTF? THIS SHOULD NOT HAPPEN!");

        }



        // IF NORMAL MESSAGE, HANDLE & SHOW on the GUI
        // ELSE = MESSAGE CONFIRMATION, MARK THE SENT MESSAGE AS CONFIRMED
        // Check that myID not zero AND cannot be repeated message!
        if (myID > 0 && !bIsDelivered) {


            AppUtils.getInstance().playNotificationSound(1);


            // Save received message and notify other parts of application to immediately show the message.. (in chat view;)
            ChatMessage chatMessage = new ChatMessage(messageBody, Calendar.getInstance().getTime(), true, myID);

            // Send message confirmation
            // IMPORTANT! Remember to use ORIGINAL myID received from the message!!
            L.d("send message confirmation: iSenderId=" + iSenderId + "; from=" + from + "; myID=" + myID);
            try {

                chatMessage.setConfirmed(true);
                sendMessageConfirmation(iSenderId, chatMessage);

            } catch (XMPPException e) {
                L.w("Error in sending message confirmation: " + e.getMessage());
                e.printStackTrace();
            }

            // Add message with correct status
            addMessage(iSenderId, chatMessage);

            Intent intentNotification = new Intent("kChatReceivedMessage");
            intentNotification.putExtra("message", "Received new message!");
            intentNotification.putExtra("userId", iSenderId);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

            // If the sender does not exist in chat users array, then create a new match automatically
            if (getChatUser(iSenderId) == null) {
                helperHandleForceNewMatch(iSenderId);
            }

        } else {

            // Confirm the sent message based on myID value
            L.d("We received message confirmation (or message without myID); do nothing..");
            if (myID > 0) {

                L.v("Set message with myId=" + myID + " to be confirmed..");

                List<ChatMessage> chatmessages = getMessages(iSenderId);
                if (chatmessages != null) {

                    for (ChatMessage chatMessage : chatmessages) {
                        if (chatMessage != null && chatMessage.getMyID() == myID) {

                            chatMessage.setConfirmed(true);
                            L.v("Found message: isConfirmed=" + (chatMessage.isConfirmed() ? "YES" : "NO"));

                            Intent intentNotification = new Intent("kChatReceivedMessage");
                            intentNotification.putExtra("message", "Received new message!");
                            intentNotification.putExtra("userId", iSenderId);
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

                            break;

                        }
                    }

                } else {
                    L.d("No chat messages; chatmessages == null");
                }

            }


        }

    }



    /**
     * Send chat message to Quickblox server
     *
     * @param recipientId
     * @param messageText
     * @param uniqueID
     * @throws XMPPException
     */
    @Override
    public void sendMessage(int recipientId, String messageText, int uniqueID) throws XMPPException {

        // Send the actual text message
        DefaultPacketExtension extension = new DefaultPacketExtension("extraParams", "");
        extension.setValue("myID", Integer.toString(uniqueID));

        // Create the chat message
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setBody(messageText);
        message.addExtension(extension);

        L.v("sendMessage: " + message.toXML());
        try {
            qbChat.sendMessage(recipientId, message);
        } catch (XMPPException e) {
            L.w("Error in sending message: " + e.getMessage());
            e.printStackTrace();

            // Also track if chat sending does NOT succeed
            if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
                defaultTracker.send(MapBuilder.createEvent("UX", "error", "chatDidNotSendMessage", 1L).build());
            }
        }


        // Store the sent message in the recipient's history, under its myID, unconfirmed until the receipt
        ChatMessage chatMessage = new ChatMessage(messageText, Calendar.getInstance().getTime(), false, uniqueID);
        addMessage(recipientId, chatMessage);


        // Send push notification
        sendPushNotification(recipientId, "You've got a new message from " + MyBackend.getInstance().currentUser.firstName + "!");



        // Finally track used chat - event
        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
            Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
            defaultTracker.send(MapBuilder.createEvent("APP", "action", "SendChatMessage", 1L).build());
        }

        MyBackend.getInstance().currentUser.userActions.iChatMessagesSentCounter++;


    }


    /**
     * Generate new push notification message and send it to Quickblox server
     *
     * @param recipientID
     * @param messageText
     */
    public void sendPushNotification(final int recipientID, final String messageText) {
        L.d("Sending push notification: " + messageText + " to user: " + recipientID);

        // Post push notification sending to the main thread
        Handler mainHandler = new Handler(appContext.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                try {

                    ChatUser targetUser = getChatUser(recipientID);


                    // Check if target user is marked to be inactive?
                    // If so, then just send email..
                    boolean bIsActive = true;
                    if (targetUser != null) {
                        bIsActive = targetUser.userProfile.isActive();
                    }
                    if (bIsActive) {

                        StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
                        userIds.add(recipientID);

                        final QBEvent qbEvent = new QBEvent();
                        qbEvent.setUserIds(userIds);
                        qbEvent.setNotificationType(QBNotificationType.PUSH);
                        qbEvent.setEnvironment(QBEnvironment.PRODUCTION);

                        // Generate final push message
                        qbEvent.setMessage(messageText);


                        // Send push notification message, NON-BLOCKING
                        QBMessages.createEvent(qbEvent, new QBCallback() {

                            @Override
                            public void onComplete(com.quickblox.core.result.Result result) {
                                if (result.isSuccess()) {
                                    L.d("Successfully sent push notification!");
                                } else {

                                    L.w("Failed to send push notification! Errors=" + result.getErrors().toString());

                                    // Don't track the case where no one can receive the message
                                    if (!result.getErrors().toString().contains("No one can receive the message")) {
                                        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                                            Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
                                            defaultTracker.send(MapBuilder.createEvent("UX", "error", "QBMSendPushTaskResult_Failed", 1L).build());
                                        }
                                    }

                                }
                            }

                            @Override
                            public void onComplete(com.quickblox.core.result.Result result, Object o) {
                                L.v("called..");
                            }

                        });

                    } else {

                        // Email notification is disabled in debug mode
                        if (!MyConfig.DEBUG_ENABLED) {
                            L.d("Do user notification email sending..");
                            // Notify user of new message by email - ASYNCHRONOUSLY
                            MyEmailService.getInstance().sendUserNotificationAsynch(targetUser.userProfile, messageText);
                        } else {
                            L.i("User notification email sending DISABLED in debug mode!");
                        }

                    }

                } catch (Exception e) {
                    L.w("Could not send push notification! E=" + e.getMessage());
                    e.printStackTrace();
                }

            }
        };
        mainHandler.post(myRunnable);

    }



    /**
     * Send message delivery confirmation with correct myID + state flag
     *
     * @throws XMPPException
     */
    void sendMessageConfirmation(int recipientID, ChatMessage origChatMessage) throws XMPPException {
        L.v("called..");

        DefaultPacketExtension extension = new DefaultPacketExtension("extraParams", "");
        extension.setValue("delivered", "1");
        extension.setValue("myID", Integer.toString(origChatMessage.getMyID()));

        // Include also the actual message datetime
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String asGmt = df.format(origChatMessage.getTime().getTime()) + " GMT";
        extension.setValue("messagedatetime", asGmt);


        Message message = new Message();
        message.setType(Message.Type.chat);
        message.addExtension(extension);
        message.setBody("(message received: " + origChatMessage.getText() + ")");


        L.v("Message: " + message.toXML());
        try {
            qbChat.sendMessage(recipientID, message);
        } catch (XMPPException e) {
            e.printStackTrace();
        }




    }


    /**
     * Implements Chat -interface
     */
    @Override
    public void release() throws XMPPException {

        if (qbChat != null) {
            qbChat.removeChatMessageListener(this);
        }

    }





    /***********************************************************************************************





        QBRosterListener




     */

    /**
     * Implements Quickblox QBChatRoster.QBRosterListener -interface
     */
    @Override
    public void entriesDeleted(Collection<String> users) {

        for (String s : users) {
            L.d("Roster deleted=" + s);
            Integer intUserId = Integer.parseInt(QBChatUtils.parseQBUser(s));

            // Double-check that is this really user is part of current user matches?
            ChatUser chatUser = getChatUser(intUserId);
            if (chatUser != null) {
                L.v("Just checking; the roster contact exists in chat users list.. :) s=" + s);

                // Remove the match user from current user lists
                removeChatUser(intUserId);


            } else {
                L.v("Roster contact does not exist in chat users list.. OK! s=" + s);
            }

        }

    }


    /**
     * Implements Quickblox QBChatRoster.QBRosterListener -interface
     */
    @Override
    public void entriesAdded(Collection<String> users) {

        for (String s : users) {
            L.d("Roster added=" + s);
            Integer intUserId = Integer.parseInt(QBChatUtils.parseQBUser(s));

            // Double-check that is this really user is part of current user matches?
            ChatUser chatUser = getChatUser(intUserId);
            if (chatUser != null) {
                L.v("Just checking; the roster contact exists in chat users list.. :) s=" + s);
            } else {
                L.v("Roster contact does not exist in chat users list.. s=" + s);
            }

        }

    }


    /**
     * Implements Quickblox QBChatRoster.QBRosterListener -interface
     */
    @Override
    public void entriesUpdated(Collection<String> users) {

        for (String s : users) {
            L.d("Roster updated=" + s);
            Integer intUserId = Integer.parseInt(QBChatUtils.parseQBUser(s));

            // Double-check that is this really user is part of current user matches?
            ChatUser chatUser = getChatUser(intUserId);
            if (chatUser != null) {
                L.v("Just checking; the roster contact exists in chat users list.. :) s=" + s);
            } else {
                L.v("Roster contact does not exist in chat users list.. s=" + s);
            }

        }

    }


    /**
     * Implements Quickblox QBChatRoster.QBRosterListener -interface
     */
    @Override
    public void presenceChanged(Presence presence) {
        L.d("Presence changed: from=" + presence.getFrom() + "; type=" + presence.getType() + "; status=" + presence.getStatus());
    }






    /***********************************************************************************************





     PacketListener




     */

    /**
     * Implements PacketListener -interface
     */
    @Override
    public void processPacket(Packet packet) {
        L.v("called.. packet=" + packet.toString());

        String szQbUser = QBChatUtils.parseQBUser(packet.getFrom());
        int iFromID = Integer.parseInt(szQbUser);
        L.v("Packet from user: " + iFromID);

        // Match requests, confirmations, blocks and online status
        if( packet instanceof Presence) {

            Presence presence = (Presence) packet;
            L.i("processPresence: " + presence.getType());


            /*
             * 'subscribe' = MATCH REQUEST
             */
            if (presence.getType() == Presence.Type.subscribe) {

                L.i("Received match request..");
                helperHandleMatchRequest(iFromID);


                /*
                 * 'subscribed' = MATCH CONFIRMATION
                 */
            } else if (presence.getType() == Presence.Type.subscribed) {

                // A match request was confirmed => NEW MATCH!
                L.i("Received match confirmation..");
                helperHandleMatchConfirmation(iFromID);


                /*
                 * 'unsubscribed' = MATCH REJECT = User chose to reject or cancel match
                 */
            } else if (presence.getType() == Presence.Type.unsubscribed) {

                L.i("Received match BLOCK request..");
                helperHandleMatchBlock(iFromID);


                /*
                 * 'unsubscribe' = not in use
                 */
            } else if (presence.getType() == Presence.Type.unsubscribe) {

                L.e("Received UNSUBSCRIBE request; NOT IN USE!!");




            } else if (presence.getType() == Presence.Type.available) {

                L.d("Received AVAILABLE status.. iFromID=" + iFromID);

                // Mark the user as online
                ChatUser chatUser = getChatUser(iFromID);
                if (chatUser != null) {
                    chatUser.isOnline = true;
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("kChatUserOnlineInfoChanged"));

                    // When user is back online, re-send the non-delivered messages
                    doChatMessageResending(chatUser.userProfile.qbUser.getId());
                }


            } else if (presence.getType() == Presence.Type.unavailable) {

                L.d("Received UNAVAILABLE status.. iFromID" + iFromID);

                // Mark the user as offline
                ChatUser chatUser = getChatUser(iFromID);
                if (chatUser != null) {
                    chatUser.isOnline = false;
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("kChatUserOnlineInfoChanged"));
                }

            } else {

                L.w("UNKNOWN Type; Not handled.. presence=" + presence);

            }


        }

    }


    private void helperHandleMatchRequest(int iFromID) {
        L.v("called.. iFromID=" + iFromID);

        boolean bIsWannaBeMatch = false;
        UserProfile match = null;
        for (UserProfile wannaBeMatch : MyBackend.getInstance().matches.arrayWannaBeMatches) {
            if (wannaBeMatch.qbUser.getId().intValue() == iFromID) {
                bIsWannaBeMatch = true;
                match = wannaBeMatch;
                break;
            }
        }

        // Try to find to chat users array..
        ChatUser existingChatUser = getChatUser(iFromID);
        if (existingChatUser != null) {
            L.w("Weird.. user was already in chat users list/matches list! Well.. CONFIRM MATCH");

            bIsWannaBeMatch = true;
            match = existingChatUser.userProfile;

        }


        // If we did not find from wanna-be matches array, then do this:
        if (!bIsWannaBeMatch) {

            // Make sure that this was not duplicate?
            boolean bIsDuplicate = false;
            for (Integer intId : MyBackend.getInstance().matches.arrayPendingRequests) {
                if (intId == iFromID) {
                    bIsDuplicate = true;
                    break;
                }
            }

            if (!bIsDuplicate) {

                // Add to pending requests list
                MyBackend.getInstance().matches.arrayPendingRequests.add(iFromID);
                L.v("Added new match request to pending requests list; count=" + MyBackend.getInstance().matches.arrayPendingRequests.size());

            } else {

                // add from pending list to real list
                MyBackend.getInstance().matches.addPendingMatch(iFromID);

            }




        } else {


            // IF THEY WANNA MATCH WITH YOU
            // 1) Confirm the match and add as chat user
            // 2) Remove from arrayWannaBeMatches list (and store)
            if (match != null) {

                L.i("Confirmed as new MATCH");
                confirmMatchRequest(iFromID);
                addNewChatUser(match, true);

                // Finally remove match completely from arrayWannaBeMatches list..
                MyBackend.getInstance().matches.arrayWannaBeMatches.remove(match);
                MyBackend.getInstance().matches.saveMatchesToLocalStorage(appContext);

            } else {
                L.e("WTF? Error in adding new match!");
            }



        }

    }


    private void helperHandleMatchConfirmation(int iFromID) {
        L.v("called.. iFromID=" + iFromID);

        boolean bIsWannaBeMatch = false;
        UserProfile match = null;
        for (UserProfile wannaBeMatch : MyBackend.getInstance().matches.arrayWannaBeMatches) {
            if (wannaBeMatch.qbUser.getId().intValue() == iFromID) {
                bIsWannaBeMatch = true;
                match = wannaBeMatch;
                break;
            }
        }

        // Try to find to chat users array..
        ChatUser existingChatUser = getChatUser(iFromID);
        if (existingChatUser != null) {
            L.w("Weird.. user was already in chat users list/matches list! ABORT!");

        } else {


            // If we did not find from wanna-be matches array, then do this:
            if (!bIsWannaBeMatch) {

                // Make sure that this was not duplicate?
                boolean bIsDuplicate = false;
                for (Integer intId : MyBackend.getInstance().matches.arrayPendingRequests) {
                    if (intId == iFromID) {
                        bIsDuplicate = true;
                        break;
                    }
                }

                if (!bIsDuplicate) {

                    // Add to pending requests list
                    MyBackend.getInstance().matches.arrayPendingRequests.add(iFromID);
                    L.d("Added new match request to pending requests list; count=" + MyBackend.getInstance().matches.arrayPendingRequests.size());

                } else {

                    // add from pending list to real list
                    MyBackend.getInstance().matches.addPendingMatch(iFromID);

                }



            } else {


                // IF THEY WANNA MATCH WITH YOU
                // 1) Confirm the match and add as chat user
                // 2) Remove from arrayWannaBeMatches list (and store)
                if (match != null) {

                    L.i("Confirmed as new MATCH");
                    confirmMatchRequest(iFromID);
                    addNewChatUser(match, true);

                    // Finally remove match completely from arrayWannaBeMatches list..
                    MyBackend.getInstance().matches.arrayWannaBeMatches.remove(match);
                    MyBackend.getInstance().matches.saveMatchesToLocalStorage(appContext);

                } else {
                    L.e("WTF? Error in adding new match!");
                }


            }

        }

    }


    private void helperHandleMatchBlock(int iFromID) {
        L.v("called.. iFromID=" + iFromID);


        // Remove from matches list, if there
        ChatUser chatuser = getChatUser(iFromID);
        if (chatuser != null) {

            L.i("Match removed based on request from other user (" + iFromID + ")");

            blockMatch(iFromID);
            removeChatUser(iFromID);

        } else {
            // Just remove user from QBRoster
            qbChatRoster.removeUserFromRoster(iFromID);
        }


    }

    private void helperHandleForceNewMatch(int iUserID) {
        L.v("called.. iUserID=" + iUserID);

        // Double check that user has not been voted NO
        boolean bIsVotedNo = false;
        for (Integer noId : MyBackend.getInstance().currentUser.userActions.arrayNoVotes) {
            if (noId == iUserID) {
                bIsVotedNo = true;
                break;
            }
        }

        if (!bIsVotedNo) {

            L.d("This user has not been voted NO; make him/her a new match!");

            // Do proper server sync and proper new match data..
            MyBackend.getInstance().currentUser.userActions.doMatch(iUserID);
            MyBackend.getInstance().currentUser.userActions.saveDataToLocalStorage(appContext);


            // Now also restart match searching (= re-load matches list from the cloud)
            MyBackend.getInstance().getMatchesFromCloudWithCurrentUserData(false);

            // Finally track to GA
            if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
                defaultTracker.send(MapBuilder.createEvent("APP", "action", "ChatMessageForceNewMatch", 1L).build());
            }

        } else {

            L.d("This user is voted NO; do not make match..");

        }

    }




    public void sendMatchRequest(int qbid) {
        L.v("called..");

        // Before sending, make sure that we are logged in...
        if (!QBChatService.getInstance().isLoggedIn()) {
            L.w("User is not logged in to chat. Discard this request and log in..");

            // Add to GA - tracking
            if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
                defaultTracker.send(MapBuilder.createEvent("UX", "error", "SendMatchMessage_ErrorNotLoggedInToChat", 1L).build());
            }

            loginWithCurrentUserData(0);

        } else {




            /*
             *  Send match request presence to other end
             */
            try {

                Presence presence = new Presence(Presence.Type.subscribe);
                QBChatService.getInstance().sendPresenceToUser(presence, qbid);

            } catch (Exception e) {
                L.w("Exception in sending custom presence/XMPP packet; E=" + e.getMessage());
            }


            String messageText = "(sendContactRequest: --> " + qbid + ")";
            try {
                messageText = "(sendContactRequest: " + MyBackend.getInstance().currentUser.qbUser.getId() + " --> " + qbid + ")";
            } catch (Exception e) {
                L.d("Exception in creating messageText; E=" + e.getMessage());
            }

            DefaultPacketExtension extension = new DefaultPacketExtension("extraParams", "");
            extension.setValue("matchrequest", Integer.toString(1));    // Marks this message as match request
            extension.setValue("requesttype", Integer.toString(1));     // 1 = match request

            // Create the chat message
            Message message = new Message();
            message.setType(Message.Type.chat);
            message.setBody(messageText);
            message.addExtension(extension);

            try {
                qbChat.sendMessage(qbid, message);
            } catch (XMPPException e) {
                L.w("Error in sending message: " + e.getMessage());
                e.printStackTrace();
            }

            // In debug mode, also show the request in the chat
            if (MyConfig.DEBUG_ENABLED) {
                ChatMessage chatMessage = new ChatMessage(messageText, Calendar.getInstance().getTime(), true, 0);
                chatMessage.setConfirmed(true);
                addMessage(currentChatUserId, chatMessage);
            }


            // Send push notification
            sendPushNotification(qbid, "Congratulations! Someone wants to meet with you!");


        }

    }


    public void confirmMatchRequest(int qbid) {
        L.v("called..");


        // Before sending, make sure that we are logged in...
        if (!QBChatService.getInstance().isLoggedIn()) {
            L.w("User is not logged in to chat. Discard this request and log in..");

            // Add to GA - tracking
            if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
                defaultTracker.send(MapBuilder.createEvent("UX", "error", "SendMatchMessage_ErrorNotLoggedInToChat", 1L).build());
            }

            loginWithCurrentUserData(0);

        } else {


            /*
             * Creates new QB roster entry for the matched user, if it does not exist yet.
             */
            try {

                if (!qbChatRoster.contains(qbid)) {
                    qbChatRoster.createEntry(qbid, "friend");
                }

            } catch (XMPPException e) {
                L.v("Exception in sending match confirmation; E=" + e.getMessage());
                e.printStackTrace();
            }


            /*
             *  Send match confirmation presence to other end
             */
            try {

                // 1) Send subscribed presence to the user
                Presence presence = new Presence(Presence.Type.subscribed);
                QBChatService.getInstance().sendPresenceToUser(presence, qbid);

                // 2) Send subscribed also as custom presence to the full chat login
                presence.setTo(QBChatUtils.getChatLoginFull(qbid));
                QBChatService.getInstance().sendCustomPresence(presence);


            } catch (Exception e) {
                L.w("Exception in sending custom presence/XMPP packet; E=" + e.getMessage());
            }




            String messageText = "(confirmContactRequest: " + MyBackend.getInstance().currentUser.qbUser.getId() + " --> " + qbid + ")";

            DefaultPacketExtension extension = new DefaultPacketExtension("extraParams", "");
            extension.setValue("matchrequest", Integer.toString(1));    // Marks this message as match request
            extension.setValue("requesttype", Integer.toString(2));     // 2 = match confirmation

            // Create the chat message
            Message message = new Message();
            message.setType(Message.Type.chat);
            message.setBody(messageText);
            message.addExtension(extension);

            try {
                qbChat.sendMessage(qbid, message);
            } catch (XMPPException e) {
                L.w("Error in sending message: " + e.getMessage());
                e.printStackTrace();
            }

            // In debug mode, also show the confirmation in the chat
            if (MyConfig.DEBUG_ENABLED) {
                ChatMessage chatMessage = new ChatMessage(messageText, Calendar.getInstance().getTime(), true, 0);
                chatMessage.setConfirmed(true);
                addMessage(currentChatUserId, chatMessage);
            }


            // Send PUSH notification
            sendPushNotification(qbid, "Congratulations! You have a new match!");


            // Notify management of the new match by push notification
            if (MyConfig.AHEAD_MGMT_NOTIFICATIONS_ENABLED) {
                sendPushNotification(MyConfig.AHEAD_MGMT_USERID, "Android Match: " + MyBackend.getInstance().currentUser.qbUser.getId() + "-->" + qbid);
            }


            // Finally track to GA
            if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
                defaultTracker.send(MapBuilder.createEvent("APP", "action", "ConfirmMatchRequest", 1L).build());
            }

        }


    }


    // Blocks the match: removes the user from the roster and notifies the other end
    public void blockMatch(int qbid) {
        L.v("called..");


        // Before sending, make sure that we are logged in...
        if (!QBChatService.getInstance().isLoggedIn()) {
            L.w("User is not logged in to chat. Discard this request and log in..");

            // Add to GA - tracking
            if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
                defaultTracker.send(MapBuilder.createEvent("UX", "error", "SendMatchMessage_ErrorNotLoggedInToChat", 1L).build());
            }

            loginWithCurrentUserData(0);

        } else {

            // Remove user from roster
            qbChatRoster.removeUserFromRoster(qbid);


            /*
             *  Send unsubscribe presences and roster removal to other end
             */
            try {

                Presence presence = new Presence(Presence.Type.unsubscribed);
                QBChatService.getInstance().sendPresenceToUser(presence, qbid);

                Presence presence1 = new Presence(Presence.Type.unsubscribe);
                QBChatService.getInstance().sendPresenceToUser(presence1, qbid);

                // Also send unsubscribe as custom presence to the full chat login
                presence1.setTo(QBChatUtils.getChatLoginFull(qbid));
                QBChatService.getInstance().sendCustomPresence(presence1);
                

                // Finally, also remove user from the XMPP roster
                RosterPacket rosterPacket = new RosterPacket();
                rosterPacket.setType(IQ.Type.SET);
                RosterPacket.Item item = new RosterPacket.Item(QBChatUtils.getChatLoginFull(qbid), null);
                item.setItemType(RosterPacket.ItemType.remove);
                rosterPacket.addRosterItem(item);
                qbChatXmppConnection.sendPacket(rosterPacket);

            } catch (Exception e) {
                L.w("Exception in sending custom presence/XMPP packet; E=" + e.getMessage());
            }


            // Finally send usual message as match block
            String messageText = "(rejectContactRequest: " + MyBackend.getInstance().currentUser.qbUser.getId() + " --> " + qbid + ")";

            DefaultPacketExtension extension = new DefaultPacketExtension("extraParams", "");
            extension.setValue("matchrequest", Integer.toString(1));    // Marks this message as match request
            extension.setValue("requesttype", Integer.toString(3));     // 3 = match block

            // Create the chat message
            Message message = new Message();
            message.setType(Message.Type.chat);
            message.setBody(messageText);
            message.addExtension(extension);

            try {
                qbChat.sendMessage(qbid, message);
            } catch (XMPPException e) {
                L.w("Error in sending message: " + e.getMessage());
                e.printStackTrace();
            }

            // In debug mode, also show the block in the chat
            if (MyConfig.DEBUG_ENABLED) {
                ChatMessage chatMessage = new ChatMessage(messageText, Calendar.getInstance().getTime(), true, 0);
                chatMessage.setConfirmed(true);
                addMessage(currentChatUserId, chatMessage);
            }



        }
    }



    /**
     * Adds the given profile as a new chat user (match), unless it is already listed,
     * and stores the chat users.
     *
     * @param profile
     * @param bIsNew
     */
    public void addNewChatUser(UserProfile profile, boolean bIsNew) {
        L.v("called..");

        synchronized(this) {

            // Check duplicates by using QBID variable
            for (ChatUser chatuser : arrayChatUsers) {
                if (chatuser.userProfile.qbUser.getId().intValue() == profile.qbUser.getId().intValue()) {
                    L.v("Tried to add duplicated chat user; Do nothing..");
                    return;
                }
            }


            // Do proper server sync and proper new match data..
            MyBackend.getInstance().currentUser.userActions.doMatch(profile.qbUser.getId());
            MyBackend.getInstance().currentUser.userActions.saveDataToLocalStorage(appContext);


            // Create new match (=chat user)
            ChatUser newChatUser = new ChatUser();
            newChatUser.userProfile = profile;
            newChatUser.dateMatched = new Date();
            newChatUser.numOfUnreadMessages = bIsNew ? 1 : 0;
            newChatUser.lastMessageText = "";
            newChatUser.lastMessageTimestamp = new Date();

            arrayChatUsers.add(newChatUser);
            sortChatUsers();


            // Save all matches to local storage..
            saveToLocalStorage();


        }


    }




    // This method should be used only internally (see: blockMatch() for more user top level call)
    public void removeChatUser(int qbid) {
        L.v("called.. qbid=" + qbid);

        ArrayList<ChatUser> toBeDeleted = new ArrayList<ChatUser>();

        for (ChatUser tempChatUser : arrayChatUsers) {
            if (tempChatUser.userProfile.qbUser.getId().intValue() == qbid) {
                toBeDeleted.add(tempChatUser);
            }
        }
        if (toBeDeleted.size() > 0) {
            L.d("Removing " + toBeDeleted.size() + " objects from chat users list with qbid: " + qbid);

            arrayChatUsers.removeAll(toBeDeleted);
        }

        saveToLocalStorage();

    }



    public ChatUser getChatUser(int userId) {

        for (final ChatUser user : arrayChatUsers) {
            if (user.userProfile.qbUser.getId().intValue() == userId) {
                return user;
            }
        }
        return null;
    }



    public void sortChatUsers() {
        L.v("called..");

        // Sort chat users
        Collections.sort(arrayChatUsers, new Comparator<ChatUser>() {
            @Override
            public int compare(ChatUser o1, ChatUser o2) {

                // First check objects
                if (o1 == null || o2 == null) {
                    return 0;
                }

                // Then internal dates
                if (o1.lastMessageTimestamp == null || o2.lastMessageTimestamp == null) {
                    return 0;
                }

                // Newest last message first
                return o2.lastMessageTimestamp.compareTo(o1.lastMessageTimestamp);
            }
        });

    }


    /**
     * This method handles missing picture data, using asynchronous loading of image to bitmap
     */
    public void doChatUserMaintenance() {
        L.v("called..");

        for (int i = 0; i < arrayChatUsers.size(); i++) {

            final ChatUser chatUser = arrayChatUsers.get(i);

            if (chatUser != null && chatUser.userProfile.pictureData == null) {

                // Check picture URL
                if (chatUser.userProfile.pictureUrl.length() > 0 && !chatUser.userProfile.pictureUrl.contains("loading-picture")) {

                    try {


                        ImageLoader.getInstance().loadImage(chatUser.userProfile.pictureUrl, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                L.v("Loaded image for chat user from URL..");

                                // Save returned bitmap into bitmap variable
                                chatUser.userProfile.pictureData = loadedImage;

                                Intent intentNotification = new Intent("kChatUsersListUpdateNeeded");
                                intentNotification.putExtra("message", "Match user picture downloaded!");
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });


                    } catch (Exception e) {
                        L.d("Exception in loading image! E=" + e.getMessage());
                        e.printStackTrace();
                    }

                } else {
                    L.w("Cannot download chat user picture; no pictureURL!");
                }

            }

        }

        // Sort possible new matches
        sortChatUsers();
    }


    public List<ChatMessage> getMessages(int userId) {
        return arrayChatMessages.get(userId);
    }


    public void addMessage(int userId, ChatMessage message) {
        List<ChatMessage> messages = arrayChatMessages.get(userId);
        if (messages == null) {
            messages = new ArrayList<ChatMessage>();
            arrayChatMessages.put(userId, messages);
        }

        // Make sure that we're not adding duplicate message with myID?
        boolean bIsDuplicate = false;
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage tempMessage = messages.get(i);
            if (tempMessage.getMyID() == message.getMyID()) {
                bIsDuplicate = true;
                break;
            }
        }

        if (!bIsDuplicate) {
            messages.add(message);

            // Also update the last message text, time and unread count of the corresponding chat user
            for (ChatUser chatUser : arrayChatUsers) {
                if (chatUser.userProfile.qbUser.getId().intValue() == userId) {
                    chatUser.lastMessageText = message.getText();
                    chatUser.lastMessageTimestamp = message.getTime();
                    chatUser.numOfUnreadMessages++;
                    break;
                }
            }
        }

    }


    private void doChatMessageResending(int qbid) {
        L.v("called.. qbid=" + qbid);

        List<ChatMessage> userMessagesList = getMessages(qbid);
        if (userMessagesList == null) {
            return;
        }

        for (int i = 0; i < userMessagesList.size(); i++) {

            ChatMessage msg = userMessagesList.get(i);
            if (msg.isConfirmed() == false) {       // Send only non-delivered messages (= not confirmed)

                // Re-send with the original myID
                DefaultPacketExtension extension = new DefaultPacketExtension("extraParams", "");
                extension.setValue("myID", Integer.toString(msg.getMyID()));

                // Create the chat message
                Message message = new Message();
                message.setType(Message.Type.chat);
                message.setBody(msg.getText());
                message.addExtension(extension);

                try {

                    L.d("Re-sending chat message: " + message.toXML());
                    qbChat.sendMessage(qbid, message);

                } catch (XMPPException e) {

                    L.d("Error in re-sending message: " + e.getMessage());
                    e.printStackTrace();

                }


            }

        }

    }


    /**
     * Check if we have unread messages (from any chat users)?
     *
     * @return true if there are some unread messages, false if no unreads
     */
    public boolean isUnreadMessages() {
        L.v("called..");

        boolean bIsUnreadMessages = false;

        for (ChatUser chatUser : arrayChatUsers) {

            if (chatUser.numOfUnreadMessages > 0) {
                bIsUnreadMessages = true;
                break;
            }

        }


        return bIsUnreadMessages;
    }


    public QBChatRoom getCurrentRoom() {
        return currentRoom;
    }

    public void setCurrentRoom(QBChatRoom room) {
        currentRoom = room;
    }



    /***********************************************************************************************




     H E L P E R    M E T H O D S




     */


    /**
     * Check if Google Play Service is available; if not, the push notifications wont work
     */
    private boolean helperCheckPlayServices(Activity activity) {
        L.v("called..");


        if (bIsPlayServicesChecked) {

            return bIsGooglePlayServicesAvailable;

        } else {

            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            bIsPlayServicesChecked = true;

            if (resultCode != ConnectionResult.SUCCESS) {

                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                    if (!bIsPlayServicesChecked) {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }

                } else {
                    L.i("This device is not supported.");
                }

                bIsGooglePlayServicesAvailable = false;

            } else {

                bIsGooglePlayServicesAvailable = true;
                return true;
            }

        }

        return false;
    }



    /**
     * Helper class to exclude fields for objects before serializin/de-serializing to/from JSON with GSON
     */
    private class ExcludeQbUser implements ExclusionStrategy{
        @Override
        public boolean shouldSkipClass(Class<?> arg0) {
            return false;
        }

        // Comments:   sdf = simpledateformat
        @Override
        public boolean shouldSkipField(FieldAttributes f) {

            return f.getName().equals("sdf") || f.getName().equals("pictureData");

        }
    }


}
