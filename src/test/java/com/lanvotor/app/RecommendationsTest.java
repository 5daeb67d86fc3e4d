package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvotor.app.activities.FirstProfileSelectionActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.ShowRecommendationsActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.quickblox.module.locations.QBLocations;
import com.quickblox.module.locations.model.QBLocation;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Recommendations nearby: the search within the radius and the settings' filters, the downloads, the searching screen,
 * a new user's profile selection, and the server's limit of profiles a session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.NewProcess.class)
public class RecommendationsTest {
	@Test
	public void peopleNearbyAreFilteredDownloadedAndShown() throws Exception {
		// the server's settings, sent before the app's session reads them: three profiles a session
		Host.appSettings("sessionNumRecoViews", "3");

		Host.startServers();
		Host.seedUser("Eero", 60.18, 24.94, "ANDROID", "ENTREPRENEUR", "GROUPX");
		Host.seedUser("Anni", 60.19, 24.94, "ANDROID", "TALENT", "ENTREPRENEUR", "GROUPX");
		Host.seedUser("Tea", 60.17, 24.95, "ANDROID", "TALENT", "GROUPX");
		Host.seedUser("Elsa", 60.17, 24.96, "ANDROID", "ENTREPRENEUR");
		Host.seedUser("Dora", 60.17, 24.97, "ANDROID", "ENTREPRENEUR", "GROUPX", "DONOTSHOW");
		Host.seedUser("Frans", 60.40, 24.94, "ANDROID", "ENTREPRENEUR", "GROUPX"); // 26 km away; the radius is 10 km
		// the settings the phone keeps: entrepreneurs only, members of the user's group only
		AppUtils.getInstance().appSettings_SearchProfiles = UserProfile.ENTREPRENEUR;
		AppUtils.getInstance().appSettings_filterShowOnlyGroups = true;
		final MyBackend backend = MyBackend.getInstance();
		backend.currentUser.userActions.groups.add("GROUPX");
		Host.locate(60.17, 24.94);
		SplashActivity splash = Host.signIn("laura.niemi@example.com", "laura-pass-1");
		Host.idleUntil("the search", 40000, () -> !backend.isDownloadTaskRunning);

		// the founders every new user gets, then the group's entrepreneurs nearest first, with km, work, school, picture
		StringBuilder found = new StringBuilder();
		for (UserProfile p : backend.matches.arrayRecommendations) {
			found.append(p.firstName).append(p.distanceToUser);
			if (p.pictureData != null) {
				found.append(" ").append(p.positions.get(0).companyName).append(", ").append(p.educations.get(0).schoolName);
			}
			found.append("; ");
		}
		assertEquals("Sam0; Alex0; Eero1 Eero Ltd, Aalto; Anni2 Anni Ltd, Aalto; ", found.toString());

		MainSearchingActivity main = Host.open(splash);
		assertTrue(Host.screen(main).contains("[Searching for people nearby"));
		ImageView photo = (ImageView) main.findViewById(R.id.mainSearching_imageUserPicture);
		assertSame(backend.currentUser.pictureData, ((BitmapDrawable) photo.getDrawable()).getBitmap());

		// a new user says what she is: an entrepreneur too, with her project's address
		FirstProfileSelectionActivity first = Host.open(main);
		first.findViewById(R.id.firstprofileselection_switchEntrepreneur).performClick();
		((EditText) first.findViewById(R.id.firstprofileselection_editProjectUrl)).setText("https://www.laura.example");
		first.findViewById(R.id.firstprofileselection_buttonEnter).performClick();
		Host.back(first, main);
		final int me = backend.currentUser.qbUser.getId();
		Host.idleUntil("the profile saved", 10000, () -> "https://www.laura.example".equals(Host.record("UserProfile", me).get("projectUrl")));
		String tags = ((QBUserResult) Host.sdk(cb -> QBUsers.getUser(me, cb))).getUser().getTags().toString();
		assertTrue(tags, tags.contains("TALENT") && tags.contains("ENTREPRENEUR"));

		// three views, and the session shows no more although Anni waits
		final ShowRecommendationsActivity cards = Host.open(main);
		for (String name : new String[] { "Sam", "Alex", "Eero" }) {
			assertTrue(Host.card(cards).contains("[" + name + "]"));
			cards.findViewById(R.id.myprofile_btnVoteNo).performClick();
		}
		Host.idleUntil("the third vote", 5000, () -> cards.isFinishing());
		assertTrue(Host.screen(Host.open(cards)).contains("[No new people nearby right now.] [Come back later"));
		assertEquals("Anni", backend.matches.arrayRecommendations.get(0).firstName);
	}

	/**
	 * Nearby, a profile with no headline nor positions comes with a tagline made from its data and its school; one with no
	 * name is left out. The cards, looked at and left at once, get no first-time hint after they closed.
	 */
	@Test
	public void profilesWithoutHeadlinePositionsOrNameAndCardsLeftAtOnce() throws Exception {
		Host.startServers();
		Host.account("Noa");
		Host.create("UserProfile", "firstName", "Noa", "locationPlace", "Turku");
		Host.create("Education", "schoolName", "Aalto", "degree", "MSc");
		Host.sdk(cb -> QBLocations.createLocation(new QBLocation(60.18, 24.94, "Ahead: my Android location"), cb));
		QBUser nameless = Host.account("Nameless");
		Host.create("UserProfile", "lastName", "Nobody", "headline", "Ghost");
		Host.sdk(cb -> QBLocations.createLocation(new QBLocation(60.18, 24.94, "Ahead: my Android location"), cb));
		Host.locate(60.17, 24.94);
		final MyBackend backend = MyBackend.getInstance();
		Host.signIn("sofia.berg@example.com", "sofia-pass-3");
		final UserProfile[] noa = new UserProfile[1];
		Host.idleUntil("Noa's school", 40000, () -> {
			for (UserProfile p : backend.matches.arrayRecommendations) {
				noa[0] = "Noa".equals(p.firstName) && !p.educations.isEmpty() ? p : noa[0];
			}
			return noa[0] != null && !backend.isDownloadTaskRunning;
		});
		assertEquals("Aalto", noa[0].educations.get(0).schoolName);
		assertTrue(noa[0].tagline, noa[0].tagline.startsWith("I am Noa, from Turku."));
		for (UserProfile p : backend.matches.arrayRecommendations) {
			assertNotEquals(nameless.getId(), p.qbUser.getId());
		}

		ActivityController<ShowRecommendationsActivity> cards = Robolectric.buildActivity(ShowRecommendationsActivity.class).setup();
		cards.get().onBackPressed();
		cards.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
