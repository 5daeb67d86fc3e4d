package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The server's AheadApp settings name the minimum Android version: a newer one than the installed 1.0 shows the
 * "Update Available" notice, whose tap opens the store page, and AppUtils.checkExpired at the next start opens it too
 * (the web page when the phone has no store app).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {
	private static final String STORE = "market://details?id=com.lanvotor.app";

	@Test
	public void newerMinimumShowsTheNoticeAndTheStorePage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.appSettings("versionAndroid", "1.1");
		Robolectric.buildActivity(SplashActivity.class).setup();
		Host.idleUntil("the update notice", 10000, () -> Host.notification() != null);
		assertEquals("Update Available", Host.notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(STORE, shadowOf(Host.tap(Host.notification())).getNextStartedActivity().getDataString());

		// the next start, on a phone with a browser and no store app: the check opens the store's web page
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lanvotor.app"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(app).checkActivities(true);
		shadowOf(app).clearNextStartedActivities();
		nextStart();
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("expired"));
	}

	/** The installed version counts as current when it equals the minimum (spaces aside) or is newer. */
	@Test
	public void sameOrOlderMinimumIsNoUpdate() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (String version : new String[] { "1.0 ", "0.9" }) {
			Host.appSettings("versionAndroid", version);
			MyBackend.getInstance().getAppSettingsFromCloud(0);
			Host.idleUntil("the settings", 5000, () -> version.equals(AppUtils.getInstance().app_minimumVersionAndroid));
			assertNull(version, Host.notification());
			shadowOf(app).clearNextStartedActivities();
			nextStart();
			assertNull(version, shadowOf(app).getNextStartedActivity());
		}
	}

	/** AppUtils as a new process has it: loaded from its storage, then checked as App.onCreate does. */
	private static void nextStart() {
		AppUtils next = new AppUtils() {
		};
		next.initializeService();
		next.checkExpired();
	}
}
