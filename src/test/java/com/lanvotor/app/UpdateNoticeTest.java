package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;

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
	private static String settingsId;

	@Test
	public void newerMinimumShowsTheNoticeAndTheStorePage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		minimum("1.1");
		Robolectric.buildActivity(SplashActivity.class).setup();
		Host.idleUntil("the update notice", 10000, () -> notice() != null);
		assertEquals("Update Available", notice().extras.getString(Notification.EXTRA_TITLE));

		shadowOf(app).clearNextStartedActivities();
		notice().contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
		Activity store = Robolectric.buildActivity(SplashActivity.class, tapped).setup().get();
		assertEquals(STORE, shadowOf(store).getNextStartedActivity().getDataString());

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
			minimum(version);
			MyBackend.getInstance().getAppSettingsFromCloud(0);
			Host.idleUntil("the settings", 5000, () -> version.equals(AppUtils.getInstance().app_minimumVersionAndroid));
			assertNull(version, notice());
			shadowOf(app).clearNextStartedActivities();
			nextStart();
			assertNull(version, shadowOf(app).getNextStartedActivity());
		}
	}

	private static Notification notice() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}

	/** AppUtils as a new process has it: loaded from its storage, then checked as App.onCreate does. */
	private static void nextStart() {
		AppUtils next = new AppUtils() {
		};
		next.initializeService();
		next.checkExpired();
	}

	/** The server's AheadApp settings, kept by an admin user, name this minimum Android version. */
	private static void minimum(String version) throws Exception {
		QBUser admin = new QBUser();
		admin.setLogin("aheadadmin");
		admin.setEmail("admin@ahead.test");
		admin.setPassword("adminpass");
		QBUsers.signUp(admin, new QBCallbackImpl(), null);
		QBUsers.signInByEmail(admin.getEmail(), admin.getPassword(), new QBCallbackImpl(), null);
		QBCustomObject o = new QBCustomObject();
		o.setClassName("AheadApp");
		o.getFields().put("versionAndroid", version);
		if (settingsId != null) {
			o.setCustomObjectId(settingsId);
			QBCustomObjects.updateObject(o, new QBCallbackImpl());
			return;
		}
		QBCustomObjects.createObject(o, new QBCallbackImpl() {
			@Override
			public void onComplete(Result result) {
				settingsId = ((QBCustomObjectResult) result).getCustomObject().getCustomObjectId();
			}
		});
		Host.idleUntil("the settings", 5000, () -> settingsId != null);
	}
}
