package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvotor.app.activities.DebugTestActivity;
import com.lanvotor.app.activities.IntroductionScreensActivity;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings of a signed-in user, then log out; another user signs in on the phone and logs out too. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static SettingsActivity settings(Activity cards) {
		Activity menu = Host.menu(cards);
		menu.findViewById(R.id.menu_btnSettings).performClick();
		return Host.next(menu);
	}

	@Test
	public void settingsAndLogOut() throws Exception {
		// Sofia has an account that the management tagged AHEAD
		QBUser sofia = new QBUser();
		sofia.setLogin("cQz5Vd8KfE");
		sofia.setEmail("sofia.berg@example.com");
		sofia.setPassword("DEFAULT_PASSWORD_PLACEHOLDER");
		sofia.getTags().add("AHEAD");
		QBUsers.signUp(sofia, new QBCallbackImpl(), null);
		Activity cards = Host.cards("laura.niemi@example.com", "laura-pass-1");

		SettingsActivity settings = settings(cards);
		assertEquals("People nearby (10 miles)", ((TextView) settings.findViewById(R.id.settings_textRadiusDescription)).getText().toString());
		settings.onBackPressed();
		assertFalse(ShowRecommendationsActivity.bUiIsDirty);

		settings = settings(cards);
		SeekBar seek = (SeekBar) settings.findViewById(R.id.settings_seekBarRadius);
		TextView label = (TextView) settings.findViewById(R.id.settings_textRadiusDescription);
		int[] progress = {19, 20, 40, 79, 80, 99, 100};
		String[] labels = {"Around the corner (1 mile)", "People nearby (10 miles)", "This city (50 miles)", "City and suburb (200 miles)", "Further away (5000 miles)",
			"Further away (5000 miles)", "Global"};
		for (int i = 0; i < progress.length; i++) {
			seek.setProgress(progress[i]);
			assertEquals(labels[i], label.getText().toString());
		}
		seek.setProgress(45);

		Switch showTalents = (Switch) settings.findViewById(R.id.settings_switchShowTalents), showEntrepreneurs = (Switch) settings.findViewById(R.id.settings_switchShowEntrepreneurs);
		Switch talent = (Switch) settings.findViewById(R.id.settings_switchTalent), entrepreneur = (Switch) settings.findViewById(R.id.settings_switchEntrepreneur);
		EditText url = (EditText) settings.findViewById(R.id.settings_editProjectUrl);
		showEntrepreneurs.performClick();
		showTalents.performClick();
		assertTrue(showEntrepreneurs.isChecked());
		assertFalse(showTalents.isChecked());
		talent.performClick();
		assertTrue(entrepreneur.isChecked());
		assertEquals(View.VISIBLE, url.getVisibility());
		url.setText("http://travel.example.com");
		settings.onBackPressed();
		assertTrue(ShowRecommendationsActivity.bUiIsDirty);
		assertEquals(50, AppUtils.getInstance().appSettings_SearchRadius);
		assertEquals(UserProfile.ENTREPRENEUR, AppUtils.getInstance().appSettings_SearchProfiles);
		final int id = MyBackend.getInstance().currentUser.qbUser.getId();
		Host.idleUntil("the profile saved", 10000, () -> "http://travel.example.com".equals(Host.userProfile().getFields().get("projectUrl"))
			&& ((QBUserResult) QBServer.getUser(id)).getUser().getTags().contains("ENTREPRENEUR"));
		assertFalse(((QBUserResult) QBServer.getUser(id)).getUser().getTags().contains("TALENT"));
		Activity menu = Host.menu(cards);
		menu.findViewById(R.id.menu_btnProfile).performClick();
		Activity profile = Host.next(menu);
		Button project = (Button) profile.findViewById(R.id.myprofile_btnProjectUrl);
		assertEquals("travel.example.com", project.getText().toString());
		project.performClick();
		TOSActivity page = Host.next(profile);
		assertEquals("http://travel.example.com", shadowOf((WebView) page.findViewById(R.id.linkedinauth_webkitWebView1)).getLastLoadedUrl());

		settings = settings(cards);
		assertEquals("This city (50 miles)", ((TextView) settings.findViewById(R.id.settings_textRadiusDescription)).getText().toString());
		settings.findViewById(R.id.settings_btnContactUs).performClick();
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User email: laura.niemi@example.com"));
		settings.findViewById(R.id.settings_btnTOS).performClick();
		assertEquals(TOSActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.onOptionsItemSelected(Host.menuItem(settings, R.id.actionbar_showabout));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Application version:\n1.0"));
		settings.findViewById(R.id.settings_btnDeleteAccount).performClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm Account Deletion", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the dialog closed", 2000, () -> !dialog.isShowing());
		assertTrue(MyBackend.getInstance().isLoggedIn);

		logOut(settings);
		assertFalse(QBChatService.getInstance().isLoggedIn());
		assertFalse(QBServer.updateUser(new QBUser()).isSuccess());
		assertEquals(null, MyBackend.getInstance().currentUser.qbUser.getEmail());

		cards = Host.cards("sofia.berg@example.com", "sofia-pass-3");
		menu = Host.menu(cards);
		View debug = menu.findViewById(R.id.menu_btnDebugTest);
		assertEquals(View.VISIBLE, debug.getVisibility());
		debug.performClick();
		assertEquals(DebugTestActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		logOut(settings(cards));
	}

	private static void logOut(final SettingsActivity settings) throws Exception {
		settings.findViewById(R.id.settings_btnLogOut).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the log out", 5000, () -> settings.isFinishing());
		assertTrue(ShadowToast.showedToast("You have been logged out!"));
		Robolectric.buildActivity(SplashActivity.class, Host.started(SplashActivity.class)).setup();
		Host.started(IntroductionScreensActivity.class);
	}
}
