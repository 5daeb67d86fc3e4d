package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cyderen.utils.facebook.IloFacebookActivity;
import com.facebook.LoginActivity;
import com.lanvotor.app.activities.MatchesActivity;
import com.lanvotor.app.activities.MyProfileActivity;
import com.lanvotor.app.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The menu of a signed-in user who is not tagged AHEAD, in a release build. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Test
	public void menuButtons() throws Exception {
		Activity cards = Host.cards("laura.niemi@example.com", "laura-pass-1");
		Activity menu = Host.menu(cards);
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.menu_btnDebugTest).getVisibility());

		menu.findViewById(R.id.menu_btnProfile).performClick();
		assertEquals(MyProfileActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.menu_btnSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		menu.findViewById(R.id.menu_btnAskQuestion).performClick();
		Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contact@mailhost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User email: laura.niemi@example.com"));

		menu.findViewById(R.id.menu_imageButtonTwitter).performClick();
		assertTrue(shadowOf(menu).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text=I+recommend"));
		menu.findViewById(R.id.menu_imageButtonEmail).performClick();
		mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("-- Laura"));
		menu.findViewById(R.id.menu_imageButtonFacebook).performClick();
		Intent fb = shadowOf(menu).getNextStartedActivity();
		assertEquals(IloFacebookActivity.class.getName(), fb.getComponent().getClassName());
		Activity share = Robolectric.buildActivity(IloFacebookActivity.class, fb).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());

		menu.findViewById(R.id.menu_btnMatches).performClick();
		assertEquals(MatchesActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
		menu = Host.menu(cards);
		menu.findViewById(R.id.menu_btnHome).performClick();
		assertTrue(menu.isFinishing());
	}
}
