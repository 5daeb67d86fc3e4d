package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.EditText;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.lanvotor.app.activities.DebugTestActivity;
import com.lanvotor.app.activities.IntroductionScreensActivity;
import com.lanvotor.app.activities.ItIsMatchActivity;
import com.lanvotor.app.activities.LinkedinAuthenticationActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.result.Result;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The debug screen of a debug build, opened from the menu by a signed-in user: each button does what it says. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTestTest.DebugBuild.class)
public class DebugTestTest {
	/** The app as a debug build installs it. */
	public static class DebugBuild extends App {
		@Override
		public void onCreate() {
			getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			super.onCreate();
		}
	}

	@Test
	public void actionsRunThrough() throws Exception {
		Integer[] mira = member("mira.debug@example.com");
		create("UserProfile", "firstName", "Mira", "headline", "Tester");
		create("Position", "title", "Tester", "startMonth", "3", "startYear", "2012");
		create("Education", "schoolName", "Aalto", "startYear", "2005");
		create("AheadApp", "lastKnownId", "41");
		final XMPPConnection[] chat = new XMPPConnection[1];
		XMPPConnection.addConnectionCreationListener(c -> chat[0] = (XMPPConnection) c);
		Activity main = Host.next(Host.signIn("laura.niemi@example.com", "laura-pass-1"));
		Host.idleUntil("the chat", 20000, () -> MyChat.getInstance().isLoggedIn && chat[0] != null);
		int me = MyBackend.getInstance().currentUser.qbUser.getId();
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.actionbar_gomenu));
		Activity menu = Host.next(main);
		opens(menu, R.id.menu_btnDebugTest);
		DebugTestActivity debug = Host.next(menu);

		assertEquals(LinkedinAuthenticationActivity.class.getName(), opens(debug, R.id.debug_btn1));
		assertEquals(ItIsMatchActivity.class.getName(), opens(debug, R.id.debug_btn9));
		assertEquals(IntroductionScreensActivity.class.getName(), opens(debug, R.id.debug_btn12));

		click(debug, R.id.debug_btn4);
		Host.idleUntil("the new id", 5000, () -> ShadowToast.showedToast("DEBUG: updated UniqueId=42"));
		click(debug, R.id.debug_btn5);
		Host.idleUntil("the id", 5000, () -> ShadowToast.showedToast("DEBUG: current UniqueId=42"));

		click(debug, R.id.debug_btn6);
		assertEquals("Test message from Ahead!", notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainSearchingActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

		// the test accounts do not exist here: the request, confirmation and block show in the user's own roster and records
		click(debug, R.id.debug_btn8a);
		Host.idleUntil("the request", 5000, () -> chat[0].getRoster().contains("800565@localhost"));
		assertEquals("(sendContactRequest: " + me + " --> 800565)", MyChat.getInstance().getMessages(me).get(0).getText());
		click(debug, R.id.debug_btn8b);
		assertTrue(GoogleAnalytics.getInstance(app()).getDefaultTracker().hits.toString().contains("&el=ConfirmMatchRequest"));
		click(debug, R.id.debug_btn8c);
		Host.idleUntil("the block", 5000, () -> !chat[0].getRoster().contains("800565@localhost"));

		click(debug, R.id.debug_btn2);
		MyBackend.getInstance().currentUser.firstName = "changed";
		click(debug, R.id.debug_btn3);
		assertEquals("Laura", MyBackend.getInstance().currentUser.firstName);

		((EditText) debug.findViewById(R.id.debug_editUserId)).setText(String.valueOf(mira[0]));
		click(debug, R.id.debug_buttonFetchId);
		Host.idleUntil("the fetched user", 10000, debug::isFinishing);
		assertTrue(ShadowToast.showedToast("DEBUG: Fetch user completed!"));
		UserProfile fetched = MyBackend.getInstance().matches.arrayRecommendations.get(0);
		assertEquals("Mira " + mira[0] + " Tester 2012 Aalto", fetched.firstName + " " + fetched.qbUser.getId() + " " + fetched.tagline + " "
				+ fetched.positions.get(0).startYear + " " + fetched.educations.get(0).schoolName);

		// the user opens the screen again; Mira's phone is online
		PacketCollector miraInbox = online(mira[0], "member-pass");
		opens(menu, R.id.menu_btnDebugTest);
		debug = Host.next(menu);
		click(debug, R.id.debug_btn11);
		assertEquals("(rejectContactRequest: " + me + " --> " + mira[0] + ")", ((Message) miraInbox.nextResult(5000)).getBody());

		click(debug, R.id.debug_btn7);
		click(debug, R.id.debug_btn3);
		assertEquals("[] []", MyBackend.getInstance().matches.arrayRecommendations + " " + MyBackend.getInstance().matches.arrayPendingMatches);
	}

	/** Fetch user: the first profile only; positions and educations newest first, list texts as "[first]"; no number: id -1, failed. */
	@Test
	public void fetchUserRules() throws Exception {
		Integer[] noor = member("noor.debug@example.com");
		create("UserProfile", "firstName", "Noor", "headline", "Chef");
		create("UserProfile", "firstName", "Second");
		create("Position", "title", "Cook", "startMonth", "5", "startYear", "2010", "summary", Arrays.asList("Led team", "Hired"));
		create("Position", "title", "Chef", "startMonth", "6", "startYear", "2015", "summary", "Runs kitchen");
		create("Education", "schoolName", "School", "startYear", "2001", "notes", Arrays.asList("Honours"));
		create("Education", "schoolName", "College", "startYear", "2008");
		Host.idleUntil("the member", 5000, () -> noor[0] != null);
		fetch(noor[0]);
		UserProfile p = MyBackend.getInstance().matches.arrayRecommendations.get(0);
		assertEquals("Noor Chef | Chef Runs kitchen | Cook [Led team] | College | School [Honours]", p.firstName + " " + p.tagline
				+ " | " + p.positions.get(0).title + " " + p.positions.get(0).summary + " | " + p.positions.get(1).title + " " + p.positions.get(1).summary
				+ " | " + p.educations.get(0).schoolName + " | " + p.educations.get(1).schoolName + " " + p.educations.get(1).notes);

		fetch("x");
		assertTrue(ShadowToast.showedToast("DEBUG: Fetch user failed for id: -1"));
	}

	private static void fetch(Object id) throws Exception {
		DebugTestActivity debug = Robolectric.buildActivity(DebugTestActivity.class).setup().get();
		((EditText) debug.findViewById(R.id.debug_editUserId)).setText(String.valueOf(id));
		click(debug, R.id.debug_buttonFetchId);
		Host.idleUntil("the fetch", 10000, debug::isFinishing);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Host.idleFor(200);
	}

	/** Clicks the button; the screen it opened. */
	private static String opens(Activity a, int id) {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		a.findViewById(id).performClick();
		return shadowOf(a).peekNextStartedActivity().getComponent().getClassName();
	}

	private static Notification notification() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/** Another member signs up and in through the SDK; the id is set once the answer arrives. */
	private static Integer[] member(String email) {
		final Integer[] id = new Integer[1];
		QBSettings.getInstance().fastConfigInit("1", "key", "secret");
		QBAuth.createSession(new QBCallbackImpl());
		QBUser u = new QBUser();
		u.setLogin(email);
		u.setEmail(email);
		u.setPassword("member-pass");
		QBUsers.signUp(u, new QBCallbackImpl(), null);
		QBUsers.signInByEmail(email, "member-pass", new QBCallbackImpl() {
			@Override
			public void onComplete(Result r, Object context) {
				id[0] = ((QBUserResult) r).getUser().getId();
			}
		}, null);
		return id;
	}

	/** A record made by the member signed in last. */
	private static void create(String className, Object... kv) {
		QBCustomObject o = new QBCustomObject();
		o.setClassName(className);
		for (int i = 0; i < kv.length; i += 2) o.getFields().put((String) kv[i], kv[i + 1]);
		QBCustomObjects.createObject(o, new QBCallbackImpl());
	}

	/** A member's phone on the chat server (Prosody), first login: the chat SDK makes the account. */
	private static PacketCollector online(int id, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", Integer.getInteger("quickblox.chat.port", 5222), "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		new AccountManager(c).createAccount(String.valueOf(id), password);
		c.login(String.valueOf(id), password, "phone");
		return c.createPacketCollector(new PacketTypeFilter(Message.class));
	}
}
