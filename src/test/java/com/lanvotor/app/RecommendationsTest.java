package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvotor.app.activities.FirstProfileSelectionActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.ShowRecommendationsActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.MyBackend;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.result.QBUserResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recommendations nearby: the search, the downloads, the searching screen and a new user's profile selection. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {
	@Test
	public void peopleNearbyAreFoundDownloadedAndShown() throws Exception {
		Host.startServers();
		Host.seedUser("Tea", 60.18, 24.94, "ANDROID", "TALENT");
		Host.seedUser("Eero", 60.19, 24.94, "ANDROID", "ENTREPRENEUR");
		Host.seedUser("Dora", 60.17, 24.95, "ANDROID", "TALENT", "DONOTSHOW");
		Host.seedUser("Frans", 60.40, 24.94, "ANDROID", "TALENT"); // 26 km away, the radius is 10 km
		Host.locate(60.17, 24.94);
		final MyBackend backend = MyBackend.getInstance();
		SplashActivity splash = Host.signIn("laura.niemi@example.com", "laura-pass-1");
		Host.idleUntil("the search", 40000, () -> !backend.isDownloadTaskRunning);
		MainSearchingActivity main = Host.open(splash);

		// the two founders every new user gets, then the people nearby, nearest first; not Laura, Dora or Frans
		StringBuilder found = new StringBuilder();
		for (UserProfile p : backend.matches.arrayRecommendations) {
			found.append(p.firstName).append(p.distanceToUser).append(" ");
		}
		assertEquals("Sam0 Alex0 Tea1 Eero2 ", found.toString());
		for (UserProfile p : backend.matches.arrayRecommendations.subList(2, 4)) {
			assertEquals(p.firstName + " Ltd", p.positions.get(0).companyName);
			assertEquals("Aalto", p.educations.get(0).schoolName);
			assertNotNull(p.pictureData);
		}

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

		ShowRecommendationsActivity cards = Host.open(main);
		assertTrue(main.isFinishing());
		assertTrue(Host.screen(cards).contains("[Sam]"));
	}
}
