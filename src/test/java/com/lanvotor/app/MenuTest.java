/*
 * Opens the menu over the cards of a signed-in user, then presses each button in turn. Each press
 * is checked through the next activity intent that Robolectric recorded. Mail buttons wrap their
 * mail intent in EXTRA_INTENT, so the address and text are read from the inner intent. The
 * Facebook share is followed one step further, to the Facebook login it starts. Pressing Matches,
 * and then Home on a fresh menu, must each finish the menu.
 */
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
	/**
	 * Clicks the view and takes the next started activity's intent, which also removes it from the
	 * shadow's record so the next click reads its own.
	 */
	private static Intent click(Activity menu, int id) {
		menu.findViewById(id).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void menuButtons() throws Exception {
		Activity cards = Host.cards("laura.niemi@example.com", "laura-pass-1");
		Activity menu = Host.menu(cards);
		// The debug button stays invisible for this user and build.
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.menu_btnDebugTest).getVisibility());
		assertEquals(MyProfileActivity.class.getName(), click(menu, R.id.menu_btnProfile).getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), click(menu, R.id.menu_btnSettings).getComponent().getClassName());

		Intent mail = click(menu, R.id.menu_btnAskQuestion).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contact@mailhost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User email: laura.niemi@example.com"));
		assertTrue(click(menu, R.id.menu_imageButtonTwitter).getDataString().startsWith("https://twitter.com/intent/tweet?text=I+recommend"));
		mail = click(menu, R.id.menu_imageButtonEmail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("-- Laura"));
		Intent facebook = click(menu, R.id.menu_imageButtonFacebook);
		assertEquals(IloFacebookActivity.class.getName(), facebook.getComponent().getClassName());
		// The share screen, built from the recorded intent, must itself start Facebook's
		// LoginActivity.
		Activity share = Robolectric.buildActivity(IloFacebookActivity.class, facebook).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());

		assertEquals(MatchesActivity.class.getName(), click(menu, R.id.menu_btnMatches).getComponent().getClassName());
		assertTrue(menu.isFinishing());
		// Matches finished the first menu, so a new one is opened over the cards before Home is
		// tried.
		Host.back(menu, cards);
		menu = Host.menu(cards);
		menu.findViewById(R.id.menu_btnHome).performClick();
		assertTrue(menu.isFinishing());
	}
}
