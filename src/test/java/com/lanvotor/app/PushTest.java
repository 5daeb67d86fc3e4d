/*
 * Runs a push notification from the chat login to a tap on the notification. The test waits for
 * the chat-login broadcast, presses the debug push button, and waits until a service start is
 * recorded. Robolectric does not run that service itself, so the test builds GCMIntentService from
 * the recorded intent and starts it by hand. Finally it reads the notification Host finds and taps
 * it.
 */
package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.lanvotor.app.activities.DebugTestActivity;
import com.lanvotor.app.activities.MainSearchingActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: after the chat login the device, registered with GCM, subscribes at QuickBlox; DebugTest's push to oneself
 * goes through QuickBlox and GCM to GCMIntentService, whose notification opens the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void pushIsShownAndOpensTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device id is set before sign-in, so it is in place by the time the chat login leads
		// to the subscription.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// An AtomicBoolean lets the receiver set the flag and the polling lambda read it through a
		// final reference.
		final AtomicBoolean chatReady = new AtomicBoolean();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				chatReady.set(true);
			}
		}, new IntentFilter(MyNotifications.kBackendUserLoggedInToChat));
		Host.signIn("mikko.saarinen@example.com", "mikko-pass-2");
		Host.idleUntil("the chat login", 30000, chatReady::get);

		Robolectric.buildActivity(DebugTestActivity.class).setup().get().findViewById(R.id.debug_btn10).performClick();
		// peek leaves the recorded service intent in place, so the next line can take it with get.
		Host.idleUntil("GCM starts the service", 10000, () -> shadowOf(app).peekNextStartedService() != null);
		// startCommand is called with flags 0 and start id 1, as for a first start.
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Host.idleUntil("the notification", 10000, () -> Host.notification() != null);
		Notification n = Host.notification();
		assertEquals("Ahead Notification", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Test push notification from me to me.. :)", n.extras.getString(Notification.EXTRA_TEXT));

		Host.tap(n);
		// Tapping must open the searching screen.
		assertEquals(MainSearchingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
