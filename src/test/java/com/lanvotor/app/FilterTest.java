package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvotor.app.activities.FirstProfileSelectionActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.ShowRecommendationsActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Who is shown: the search settings (entrepreneurs only, members of the user's group only) and the views a session allows. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
	@Test
	public void settingsFilterThePeopleAndTheViewLimitEndsTheSession() throws Exception {
		// the server's settings, written before the app's session reads them: three profiles a session
		QBAuth.createSession(new QBCallbackImpl());
		QBUser admin = new QBUser();
		admin.setLogin("admin");
		admin.setEmail("admin@example.com");
		admin.setPassword("admin-pass");
		QBUsers.signUp(admin, new QBCallbackImpl(), null);
		QBUsers.signInByEmail(admin.getEmail(), admin.getPassword(), new QBCallbackImpl(), null);
		QBCustomObject settings = new QBCustomObject();
		settings.setClassName("AheadApp");
		settings.setFields(new HashMap<String, Object>());
		settings.getFields().put("sessionNumRecoViews", "3");
		QBCustomObjects.createObject(settings, new QBCallbackImpl());

		Host.startServers();
		Host.seedUser("Eero", 60.18, 24.94, "ANDROID", "ENTREPRENEUR", "GROUPX");
		Host.seedUser("Anni", 60.19, 24.94, "ANDROID", "TALENT", "ENTREPRENEUR", "GROUPX");
		Host.seedUser("Tea", 60.17, 24.95, "ANDROID", "TALENT", "GROUPX");
		Host.seedUser("Elsa", 60.17, 24.96, "ANDROID", "ENTREPRENEUR");
		Host.seedUser("Dora", 60.17, 24.97, "ANDROID", "ENTREPRENEUR", "GROUPX", "DONOTSHOW");
		// the settings the phone keeps, and the user's group
		AppUtils.getInstance().appSettings_SearchProfiles = UserProfile.ENTREPRENEUR;
		AppUtils.getInstance().appSettings_filterShowOnlyGroups = true;
		final MyBackend backend = MyBackend.getInstance();
		backend.currentUser.userActions.groups.add("GROUPX");
		Host.locate(60.17, 24.94);
		SplashActivity splash = Host.signIn("laura.niemi@example.com", "laura-pass-1");
		Host.idleUntil("the search", 40000, () -> !backend.isDownloadTaskRunning);

		// after the founders: entrepreneurs of the group; not Tea (talent only), Elsa (no group), Dora (not to be shown)
		StringBuilder found = new StringBuilder();
		for (UserProfile p : backend.matches.arrayRecommendations) {
			found.append(p.firstName).append(" ");
		}
		assertEquals("Sam Alex Eero Anni ", found.toString());

		// three views, and the session shows no more although Anni is waiting
		MainSearchingActivity main = Host.open(splash);
		FirstProfileSelectionActivity first = Host.open(main);
		first.findViewById(R.id.firstprofileselection_buttonEnter).performClick();
		Host.back(first, main);
		final ShowRecommendationsActivity cards = Host.open(main);
		for (String name : new String[] { "Sam", "Alex", "Eero" }) {
			assertTrue(Host.card(cards).contains("[" + name + "]"));
			cards.findViewById(R.id.myprofile_btnVoteNo).performClick();
		}
		Host.idleUntil("the third vote", 5000, () -> cards.isFinishing());
		MainSearchingActivity searching = Host.open(cards);
		assertTrue(Host.screen(searching).contains("[No new people nearby right now.]"));
		assertEquals("Anni", backend.matches.arrayRecommendations.get(0).firstName);
	}
}
