/*
 * Handles Google Cloud Messaging callbacks for the sender id in GCMConsts. Each incoming push
 * becomes a single status bar notification that opens SplashActivity. A new registration id is
 * passed on to the chat service, but only when a user is logged in. Errors are logged and shown in
 * a Toast whose detail depends on MyConfig.DEBUG_ENABLED. The base class calls these methods, and
 * this class keeps no state of its own between them.
 */
package com.lanvotor.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.services.MyChat;
import com.google.android.gcm.GCMBaseIntentService;
import com.cyderen.utils.logger.L;

public class GCMIntentService extends GCMBaseIntentService {
	
    public GCMIntentService() {
        // The sender id given to the base constructor selects which project's messages this
        // service registers for.
        super(GCMConsts.GCM_SENDER);
    }

    @Override
    protected void onError(Context context, String errorId) {
        L.e("onError: " + errorId);
        
        if(MyConfig.DEBUG_ENABLED) {
        	Toast.makeText(context, "DEBUG: Error in GCMIntentService: " +errorId, Toast.LENGTH_LONG).show();
        }
        else {
        	Toast.makeText(context, "Error in registering for notifications", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = "";
        // Every extra is joined as "key: value;" lines for the log only; the notification text
        // comes from the "message" extra alone.
        for (String key : intent.getExtras().keySet()) {
        	message += key + ": " + intent.getExtras().getString(key) + ";\n";
        }
        
        L.w("JIIHAA; We received push notification message!");
        L.i("onMessage: " + message);
        
        // Null when the push carries no "message" extra, in which case the notification has no
        // content text.
        String szMessageText = intent.getExtras().getString("message");
        
        if(MyConfig.DEBUG_ENABLED) {
        	Toast.makeText(context, "DEBUG: GCM: message: " +szMessageText, Toast.LENGTH_LONG).show();
        }
        
        // Notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.appicon)
		        .setContentTitle("Ahead Notification")
		        .setContentText(szMessageText)
		        .setAutoCancel(true);
        
        
        // Creates an Intent for the Activity
        Intent resultIntent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP finishes any activities above an existing SplashActivity, so tapping the
        // notification returns to it rather than stacking a new copy.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each push.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        mBuilder.setContentIntent(resultPendingIntent);
        // With a fixed id of 1, each new push replaces the previous notification instead of adding
        // another.
        int mNotificationId = 1;
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}

    @Override
    protected void onRegistered(Context context, String registrationId) {
        L.d("onRegistered() registrationId is " + registrationId);
        
        // Subscription happens only when chat exists and is logged in; otherwise the registration
        // id is just logged and not kept here.
        if(MyChat.getInstance() != null && MyChat.getInstance().isLoggedIn) {
        	if(MyConfig.DEBUG_ENABLED) {
        		Toast.makeText(context, "DEBUG: GCM: Try to subscribe", Toast.LENGTH_LONG).show();
        	}
        	MyChat.getInstance().subscribeToPushNotifications(registrationId);
        }
        
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        L.e("onUnregistered: " + registrationId);
        
        if(MyConfig.DEBUG_ENABLED) {
        	Toast.makeText(context, "DEBUG: GCM: Unregistered", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        L.e("onRecoverableError: " + errorId);
        
        if(MyConfig.DEBUG_ENABLED) {
        	Toast.makeText(context, "DEBUG: GCM: onRecoverableError", Toast.LENGTH_LONG).show();
        }
              
        // Whether GCM retries is left to the base class.
        return super.onRecoverableError(context, errorId);
    }
}
