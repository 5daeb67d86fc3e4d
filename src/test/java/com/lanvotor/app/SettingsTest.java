/*
 * Drives a signed-in user through the settings screen, with its radius, its profile switches and
 * its project URL. It checks that leaving the screen saves these to AppUtils and to the backend,
 * and that the profile screen and a second settings visit show the saved values. It then tries the
 * contact, terms, about and delete-account actions and logs out. A second account, created at the
 * start with the AHEAD tag, then signs in, and the menu it reaches is expected to show the debug
 * button before that user logs out too. The helpers find screens by pulling started intents:
 * settings() from the menu, and open() from the application, both in the order the app starts
 * them.
 */
package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvotor.app.activities.DebugTestActivity;
import com.lanvotor.app.activities.IntroductionScreensActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.ShowRecommendationsActivity;
import com.lanvotor.app.activities.SettingsActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.activities.TOSActivity;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBServer;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings of a signed-in user, then log out; another user signs in on the phone and logs out too. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Clicks the menu's settings button and lets Host.open build the screen that the click
	 * started.
	 */
	private static SettingsActivity settings(Activity menu) {
		menu.findViewById(R.id.menu_btnSettings).performClick();
		return Host.open(menu);
	}

	/**
	 * Reads the label that describes the current search radius; its wording follows the seek bar's
	 * progress.
	 */
	private static String radius(Activity settings) {
		return ((TextView) settings.findViewById(R.id.settings_textRadiusDescription)).getText().toString();
	}

	@Test
	public void settingsAndLogOut() throws Exception {
		// Sofia has an account that the management tagged AHEAD
		QBUser sofia = new QBUser();
		// The second account is signed up before the first user signs in, so it already exists
		// when it signs in near the end of the test.
		sofia.setLogin("cQz5Vd8KfE");
		sofia.setEmail("sofia.berg@example.com");
		sofia.setPassword("DEFAULT_PASSWORD_PLACEHOLDER");
		sofia.getTags().add("AHEAD");
		QBUsers.signUp(sofia, new QBCallbackImpl(), null);
		Activity menu = Host.menu(Host.cards("laura.niemi@example.com", "laura-pass-1"));
		// The id is captured in a final local so the waiting lambdas below can look up this user's
		// records.
		final int me = MyBackend.getInstance().currentUser.qbUser.getId();

		SettingsActivity settings = settings(menu);
		assertEquals("People nearby (10 miles)", radius(settings));
		settings.onBackPressed();
		// Leaving settings without a change must not mark the recommendations as needing a
		// refresh.
		assertFalse(ShowRecommendationsActivity.bUiIsDirty);
		Host.back(settings, menu);

		settings = settings(menu);
		SeekBar seek = (SeekBar) settings.findViewById(R.id.settings_seekBarRadius);
		// The progress values sit on both sides of each label boundary: 19 and 20 give 1 and 10
		// miles, and 79 and 80 give 200 and 5000 miles. 99 still gives 5000 miles, and only 100
		// gives Global.
		int[] progress = {19, 20, 40, 79, 80, 99, 100};
		String[] labels = {"Around the corner (1 mile)", "People nearby (10 miles)", "This city (50 miles)", "City and suburb (200 miles)", "Further away (5000 miles)",
			"Further away (5000 miles)", "Global"};
		for (int i = 0; i < progress.length; i++) {
			seek.setProgress(progress[i]);
			assertEquals(labels[i], radius(settings));
		}
		// 45 lies between 40 and 79, and after back the saved radius is 50, matching the This city
		// label.
		seek.setProgress(45);
		Switch showTalents = (Switch) settings.findViewById(R.id.settings_switchShowTalents), showEntrepreneurs = (Switch) settings.findViewById(R.id.settings_switchShowEntrepreneurs);
		Switch talent = (Switch) settings.findViewById(R.id.settings_switchTalent), entrepreneur = (Switch) settings.findViewById(R.id.settings_switchEntrepreneur);
		EditText url = (EditText) settings.findViewById(R.id.settings_editProjectUrl);
		showEntrepreneurs.performClick();
		showTalents.performClick(); // at least one stays on
		assertTrue(showEntrepreneurs.isChecked());
		assertFalse(showTalents.isChecked());
		// With talent switched off, entrepreneur is expected to be on and the project URL field to
		// be visible.
		talent.performClick();
		assertTrue(entrepreneur.isChecked());
		assertEquals(View.VISIBLE, url.getVisibility());
		url.setText("http://travel.example.com");
		settings.onBackPressed();
		// Back saves the changes: progress 45 becomes a radius of 50, showing only entrepreneurs
		// becomes the ENTREPRENEUR search profile, and the recommendations are marked dirty.
		assertTrue(ShowRecommendationsActivity.bUiIsDirty);
		assertEquals(50, AppUtils.getInstance().appSettings_SearchRadius);
		assertEquals(UserProfile.ENTREPRENEUR, AppUtils.getInstance().appSettings_SearchProfiles);
		Host.back(settings, menu);
		// The project URL reaches the backend asynchronously, so this user's UserProfile record is
		// polled for up to 10 s.
		Host.idleUntil("the project saved", 10000, () -> "http://travel.example.com".equals(Host.record("UserProfile", me).get("projectUrl")));
		// The role switch is checked on the QuickBlox user's tags: ENTREPRENEUR must be present
		// and TALENT absent.
		List<String> tags = ((QBUserResult) Host.sdk(cb -> QBUsers.getUser(me, cb))).getUser().getTags();
		assertTrue(tags.contains("ENTREPRENEUR") && !tags.contains("TALENT"));
		menu.findViewById(R.id.menu_btnProfile).performClick();
		Activity profile = Host.open(menu);
		Button project = (Button) profile.findViewById(R.id.myprofile_btnProjectUrl);
		// The button shows the URL without its scheme, while its tap passes the full URL to the
		// TOS screen as websiteUrl.
		assertEquals("travel.example.com", project.getText().toString());
		project.performClick();
		Intent page = shadowOf(profile).getNextStartedActivity();
		assertEquals(TOSActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://travel.example.com", page.getStringExtra("websiteUrl"));
		profile.onBackPressed();
		Host.back(profile, menu);

		settings = settings(menu);
		// Reopening settings shows 50 miles, so the saved radius outlives the screen.
		assertEquals("This city (50 miles)", radius(settings));
		settings.findViewById(R.id.settings_btnContactUs).performClick();
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the mail
		// is read from that extra.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User email: laura.niemi@example.com"));
		settings.findViewById(R.id.settings_btnTOS).performClick();
		assertEquals(TOSActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.onOptionsItemSelected(shadowOf(settings).getOptionsMenu().findItem(R.id.actionbar_showabout));
		// The about dialog's message ends with the application version, here 1.0.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Application version:\n1.0"));
		settings.findViewById(R.id.settings_btnDeleteAccount).performClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm Account Deletion", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the dialog closed", 2000, () -> !dialog.isShowing());
		// Confirming account deletion closes the dialog but leaves the user logged in, so the log
		// out below acts on the same session.
		assertTrue(MyBackend.getInstance().isLoggedIn);

		logOut(settings);
		// After log out, the chat session is closed, the server refuses user updates, and the
		// current user has no email.
		assertFalse(QBChatService.getInstance().isLoggedIn());
		assertFalse(QBServer.updateUser(new QBUser()).isSuccess());
		assertEquals(null, MyBackend.getInstance().currentUser.qbUser.getEmail());

		// the host keeps the screens of the first sign-in, which answer too: the new ones are looked for among their starts
		Host.signIn("sofia.berg@example.com", "sofia-pass-3");
		open(MainSearchingActivity.class);
		// The menu is reached through the recommendations screen that searching starts.
		menu = Host.menu(open(ShowRecommendationsActivity.class));
		View debug = menu.findViewById(R.id.menu_btnDebugTest);
		// The debug button is visible for this account, which the setup gave the AHEAD tag.
		assertEquals(View.VISIBLE, debug.getVisibility());
		debug.performClick();
		assertEquals(DebugTestActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		logOut(settings(menu));
	}

	/**
	 * Pulls started intents off the application for up to 20 s until one names cls. Intents for
	 * other classes met on the way are consumed and dropped. The activity is then built from the
	 * matching intent, so it gets the extras it was started with.
	 */
	private static <T extends Activity> T open(final Class<T> cls) throws Exception {
		final Intent[] found = new Intent[1];
		Host.idleUntil(cls.getSimpleName(), 20000, () -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
			&& cls.getName().equals(found[0].getComponent().getClassName()));
		return Robolectric.buildActivity(cls, found[0]).setup().get();
	}

	/**
	 * Confirms the log-out dialog and waits up to 5 s for settings to finish. The splash must then
	 * start, followed by the intro, each awaited in turn by open().
	 */
	private static void logOut(final SettingsActivity settings) throws Exception {
		settings.findViewById(R.id.settings_btnLogOut).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the log out", 5000, () -> settings.isFinishing());
		assertTrue(ShadowToast.showedToast("You have been logged out!"));
		open(SplashActivity.class);
		open(IntroductionScreensActivity.class);
	}
}
