/*
 * Opens each screen of the app once under Robolectric and checks that its visible text contains an
 * expected piece and, where a row names a menu item, that its options menu holds that item. Before
 * the table is built, MyBackend's current user gets id 1 and MyChat gets a chat user with id 2,
 * because the chat, match-profile and match rows pass id 2 in their extras. Each row supplies its
 * own starting intent, so no screen depends on another screen having started it. Two screens are
 * then checked apart from the table: the Facebook one and the invitation-code one.
 */
package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyderen.utils.facebook.IloFacebookActivity;
import com.lanvotor.app.activities.*;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.quickblox.internal.core.helper.StringifyArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen opens once, with its starter's extras, its layout, its action-bar menu and its drawables. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void everyScreenOpens() {
		UserProfile me = new UserProfile(), match = new UserProfile();
		// The tags get an empty list before the user is shared as the current user, so screens
		// reach a user whose tag list is not null.
		me.qbUser.setId(1);
		me.qbUser.setTags(new StringifyArrayList<String>());
		me.firstName = "Ann";
		MyBackend.getInstance().currentUser = me;
		match.qbUser.setId(2);
		match.firstName = "Bob";
		MyChat.getInstance().addNewChatUser(match, false);
		// screen, its starter's extras, a text its layout shows, an item of its menu (0: none)
		Object[][] screens = {
			{SplashActivity.class, new Intent(), "[v1.0]", 0},
			{IntroductionScreensActivity.class, new Intent(), "Sign in with LinkedIn", 0},
			{LinkedinAuthenticationActivity.class, new Intent().putExtra("startAction", 1), "LinkedIn", 0},
			{TOSActivity.class, new Intent(), "Terms", 0},
			{FirstProfileSelectionActivity.class, new Intent(), "Which are you?", 0},
			{MainSearchingActivity.class, new Intent(), "Searching", R.id.actionbar_gochat},
			{MainSearchingActivity.class, new Intent().putExtra("startAction", 2), "Recommend", R.id.actionbar_gomenu},
			{ShowRecommendationsActivity.class, new Intent(), "[Yes]", R.id.actionbar_gochat},
			{MenuActivity.class, new Intent(), "Ask a question", 0},
			{MatchesActivity.class, new Intent(), "[Bob]", 0},
			{ChatActivity.class, new Intent().putExtra("mode", ChatActivity.Mode.SINGLE).putExtra("user_id", 2)
					.putExtra("user_name", "Bob"), "[Send]", R.id.actionbar_gochatprofile},
			{MatchProfileActivity.class, new Intent().putExtra("userId", 2), "Remove from matches", 0},
			{ItIsMatchActivity.class, new Intent().putExtra("userId", 2).putExtra("firstName", "Bob")
					.putExtra("pictureUrl", ""), "You and Bob", 0},
			{MyProfileActivity.class, new Intent(), "Update from LinkedIn", R.id.actionbar_edit},
			{EditTaglineActivity.class, new Intent(), "[140]", R.id.actionbar_save},
			{SettingsActivity.class, new Intent(), "[I am a talent] [I am an entrepreneur]", R.id.actionbar_showabout},
			{DebugTestActivity.class, new Intent().putExtra("startAction", 1), "Intro screens", 0},
		};
		// A row is an untyped Object array, so each cell is cast to its column's type as it is
		// read.
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) s[0];
			// The table's intents carry only extras, so each one gets its component set to the
			// row's class here; setup() takes the activity through create, start and resume.
			Activity a = Robolectric.buildActivity(cls, ((Intent) s[1]).setClass(RuntimeEnvironment.getApplication(), cls))
					.setup().get();
			// Idling the main looper runs work posted during setup, so text filled in after
			// onCreate is on screen before the check.
			shadowOf(Looper.getMainLooper()).idle();
			// The screen's text is also the failure message, so a failing row shows what the
			// screen actually held.
			assertTrue(Host.screen(a), Host.screen(a).contains((String) s[2]));
			// A 0 in the fourth column means the row checks no menu item.
			if ((Integer) s[3] != 0) {
				assertNotNull(cls.getSimpleName(), shadowOf(a).getOptionsMenu().findItem((Integer) s[3]));
			}
		}
		// Setting up the Facebook screen is expected to start the Facebook login activity straight
		// away.
		Activity fb = Robolectric.buildActivity(IloFacebookActivity.class).setup().get();
		assertEquals("com.facebook.LoginActivity", shadowOf(fb).getNextStartedActivity().getComponent().getClassName());
		// Setup of the invitation-code screen must fail with exactly this AssertionError message.
		assertEquals("Need to be run in IVY_DISCO mode!", assertThrows(AssertionError.class,
				() -> Robolectric.buildActivity(InputInvitationCodeActivity.class).setup()).getMessage());
	}
}
