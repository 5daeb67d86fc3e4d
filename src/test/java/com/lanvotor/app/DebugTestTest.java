/*
 * Runs DebugTestActivity in an app flagged debuggable, reached from the menu after Laura signs in,
 * and checks each button by what a user or server would see. That means the screen started, a
 * toast, the notification, the user's XMPP roster, an analytics hit, the reloaded profile or a
 * chat message at the partner. fetchUserRules seeds QuickBlox records under throwaway accounts and
 * checks how a fetched UserProfile is built from them. click idles 200 ms after each tap, and
 * fetch waits for its screen to finish.
 */
package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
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
import com.quickblox.module.users.model.QBUser;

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
			// Set before super.onCreate, so the app is already debuggable during its own start.
			getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			super.onCreate();
		}
	}

	@Test
	public void actionsRunThrough() throws Exception {
		QBUser mira = Host.account("Mira");
		// create stores records for the user signed in last, so Mira's records must be made here,
		// before Laura's sign-in takes the session.
		Host.create("UserProfile", "firstName", "Mira", "headline", "Tester");
		Host.create("Position", "title", "Tester", "startMonth", "3", "startYear", "2012");
		Host.create("Education", "schoolName", "Aalto", "startYear", "2005");
		// With 41 stored, debug_btn4 below reports 42.
		Host.create("AheadApp", "lastKnownId", "41");
		final XMPPConnection[] chat = new XMPPConnection[1];
		// Keeps the app's Smack connection as it is created, so the test can read the user's
		// roster; it must be registered before sign-in.
		XMPPConnection.addConnectionCreationListener(c -> chat[0] = (XMPPConnection) c);
		Activity main = Host.next(Host.signIn("laura.niemi@example.com", "laura-pass-1"));
		Host.idleUntil("the chat", 20000, () -> MyChat.getInstance().isLoggedIn && chat[0] != null);
		int me = MyBackend.getInstance().currentUser.qbUser.getId();
		Activity menu = Host.menu(main);
		// Only the click matters here; Host.next below builds the screen the menu started.
		opens(menu, R.id.menu_btnDebugTest);
		DebugTestActivity debug = Host.next(menu);

		// opens reports the class without building the screen, so debug stays on top for every
		// later click.
		assertEquals(LinkedinAuthenticationActivity.class.getName(), opens(debug, R.id.debug_btn1));
		assertEquals(ItIsMatchActivity.class.getName(), opens(debug, R.id.debug_btn9));
		assertEquals(IntroductionScreensActivity.class.getName(), opens(debug, R.id.debug_btn12));

		click(debug, R.id.debug_btn4);
		// Polled, since the toast may come after click's 200 ms idle.
		Host.idleUntil("the new id", 5000, () -> ShadowToast.showedToast("DEBUG: updated UniqueId=42"));
		click(debug, R.id.debug_btn5);
		Host.idleUntil("the id", 5000, () -> ShadowToast.showedToast("DEBUG: current UniqueId=42"));

		click(debug, R.id.debug_btn6);
		assertEquals("Test message from Ahead!", Host.notification().extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification is set to open MainSearchingActivity.
		assertEquals(MainSearchingActivity.class.getName(), shadowOf(Host.notification().contentIntent).getSavedIntent().getComponent().getClassName());

		// the test accounts do not exist here: the request, confirmation and block show in the user's own roster and records
		click(debug, R.id.debug_btn8a);
		// Polled on the captured roster, since the request leaves over the app's connection in the
		// background.
		Host.idleUntil("the request", 5000, () -> chat[0].getRoster().contains("800565@localhost"));
		// Message 0 of the user's own conversation holds the request's text, with the user's id
		// before the arrow.
		assertEquals("(sendContactRequest: " + me + " --> 800565)", MyChat.getInstance().getMessages(me).get(0).getText());
		click(debug, R.id.debug_btn8b);
		// debug_btn8b changes no roster; its effect shows as an analytics hit with the event label
		// ConfirmMatchRequest.
		assertTrue(GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getDefaultTracker().hits.toString().contains("&el=ConfirmMatchRequest"));
		click(debug, R.id.debug_btn8c);
		Host.idleUntil("the block", 5000, () -> !chat[0].getRoster().contains("800565@localhost"));

		click(debug, R.id.debug_btn2);
		// Changed in memory between the two clicks; reading Laura after debug_btn3 shows that it
		// restores the profile rather than keeping the edit.
		MyBackend.getInstance().currentUser.firstName = "changed";
		click(debug, R.id.debug_btn3);
		assertEquals("Laura", MyBackend.getInstance().currentUser.firstName);

		// fetch returns with this screen finishing, which is why a fresh one is opened from the
		// menu further on.
		fetch(debug, mira.getId());
		assertTrue(ShadowToast.showedToast("DEBUG: Fetch user completed!"));
		UserProfile fetched = MyBackend.getInstance().matches.arrayRecommendations.get(0);
		// One string compares name, id, tagline (Mira's headline), the position's start year and
		// the school at once.
		assertEquals("Mira " + mira.getId() + " Tester 2012 Aalto", fetched.firstName + " " + fetched.qbUser.getId() + " " + fetched.tagline + " "
				+ fetched.positions.get(0).startYear + " " + fetched.educations.get(0).schoolName);

		// the user opens the screen again; Mira's phone is online
		PacketCollector miraInbox = Host.chatAs(mira).createPacketCollector(new PacketTypeFilter(Message.class));
		opens(menu, R.id.menu_btnDebugTest);
		debug = Host.next(menu);
		click(debug, R.id.debug_btn11);
		// The reject text names the user's id first and Mira's second.
		assertEquals("(rejectContactRequest: " + me + " --> " + mira.getId() + ")", ((Message) miraInbox.nextResult(5000)).getBody());

		click(debug, R.id.debug_btn7);
		click(debug, R.id.debug_btn3);
		// After debug_btn7 and a reload, both the recommendation and pending match lists print
		// empty.
		assertEquals("[] []", MyBackend.getInstance().matches.arrayRecommendations + " " + MyBackend.getInstance().matches.arrayPendingMatches);
	}

	/**
	 * Fetch user: the first profile only, with all the fields it reads; positions and educations newest first, list texts as
	 * "[first]"; no headline nor positions: a tagline made from the data; no name: left out; no number: id -1, failed.
	 */
	@Test
	public void fetchUserRules() throws Exception {
		QBUser noor = Host.account("Noor");
		// Two profiles: only the first, Noor, is read; "Second" appears nowhere below.
		Host.create("UserProfile", "firstName", "Noor", "headline", "Chef", "skills", Arrays.asList("Cooking"), "numOfConnections", "120");
		Host.create("UserProfile", "firstName", "Second");
		Host.create("Position", "title", "Cook", "startMonth", "5", "startYear", "2010", "summary", Arrays.asList("Led team", "Hired"));
		// Chef (2015) sorts before Cook (2010); Cook's two-item summary shows only as "[Led
		// team]".
		Host.create("Position", "title", "Chef", "startMonth", "6", "startYear", "2015", "summary", "Runs kitchen");
		Host.create("Education", "schoolName", "School", "startYear", "2001", "notes", Arrays.asList("Honours"));
		// Likewise College (2008) comes before School (2001), whose notes list becomes
		// "[Honours]".
		Host.create("Education", "schoolName", "College", "startYear", "2008");
		// Built directly, with no sign-in or menu; each fetch here uses a new screen, since fetch
		// leaves its screen finishing.
		fetch(Robolectric.buildActivity(DebugTestActivity.class).setup().get(), noor.getId());
		UserProfile p = MyBackend.getInstance().matches.arrayRecommendations.get(0);
		assertEquals("Noor Chef | Chef Runs kitchen | Cook [Led team] | College | School [Honours]", p.firstName + " " + p.tagline
				+ " | " + p.positions.get(0).title + " " + p.positions.get(0).summary + " | " + p.positions.get(1).title + " " + p.positions.get(1).summary
				+ " | " + p.educations.get(0).schoolName + " | " + p.educations.get(1).schoolName + " " + p.educations.get(1).notes);
		// A one-item skills list prints as [Cooking]; the stored "120" comes through as 120.
		assertEquals("[Cooking] 120", p.skills + " " + p.numOfConnections);

		QBUser nils = Host.account("Nils");
		Host.create("UserProfile", "firstName", "Nils", "locationPlace", "Oulu");
		fetch(Robolectric.buildActivity(DebugTestActivity.class).setup().get(), nils.getId());
		p = MyBackend.getInstance().matches.arrayRecommendations.get(0);
		// With no headline and no positions, the tagline is composed, starting from the name and
		// place.
		assertTrue(p.tagline, p.tagline.startsWith("I am Nils, from Oulu."));
		QBUser nameless = Host.account("Nameless");
		Host.create("UserProfile", "lastName", "Nobody");
		fetch(Robolectric.buildActivity(DebugTestActivity.class).setup().get(), nameless.getId());
		// A profile with no firstName is left out, so the earlier Nils stays first.
		assertEquals("Nils", MyBackend.getInstance().matches.arrayRecommendations.get(0).firstName);

		fetch(Robolectric.buildActivity(DebugTestActivity.class).setup().get(), "x");
		// "x" gives no number, so the id becomes -1 and the fetch reports failure.
		assertTrue(ShadowToast.showedToast("DEBUG: Fetch user failed for id: -1"));
	}

	/** Fetch user with this id; the screen closes once done. */
	private static void fetch(DebugTestActivity debug, Object id) throws Exception {
		((EditText) debug.findViewById(R.id.debug_editUserId)).setText(String.valueOf(id));
		click(debug, R.id.debug_buttonFetchId);
		// Waits on isFinishing, which the screen reaches once the fetch is done.
		Host.idleUntil("the fetch", 10000, debug::isFinishing);
	}

	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// 200 ms of looper time lets work posted by the click run before the next step.
		Host.idleFor(200);
	}

	/** Clicks the button; the screen it opened. */
	private static String opens(Activity a, int id) {
		// Cleared first, so the peek below sees only what this click started.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		a.findViewById(id).performClick();
		// Peeked, not taken, so Host.next can still open the started screen afterwards.
		return shadowOf(a).peekNextStartedActivity().getComponent().getClassName();
	}
}
