/*
 * Runs the sign-in flows with servers started through Host: a new user going from the intro
 * through the LinkedIn web page to the searching screen, a member who already has a QuickBlox
 * account, a restart, and a cancelled sign-in or a token LinkedIn no longer knows. It also checks
 * the web pages' failure handling and the splash screen's notices. Every test runs with
 * Host.NewProcess as the application. Backend effects are read straight from QBServer: user()
 * fetches a QuickBlox user and count() counts a class's custom objects for a user_id. Anything the
 * app does asynchronously is awaited with Host.idleUntil, under a timeout.
 */
package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lanvotor.app.activities.IntroductionScreensActivity;
import com.lanvotor.app.activities.LinkedinAuthenticationActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.activities.TOSActivity;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyEmailService;
import com.lanvotor.app.services.MyLinkedIn;
import com.quickblox.core.QBServer;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.LinkedInServer;

/** The intro and signing in with LinkedIn: a new user, a member with a QuickBlox account, a restart, refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.NewProcess.class)
public class SignInTest {
	@Test
	public void newUserSignsInFromTheIntroAndLandsOnSearching() throws Exception {
		Host.startServers();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity intro = Host.intro(splash);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.introscreens_view_pager);
		CirclePageIndicator circles = (CirclePageIndicator) intro.findViewById(R.id.introscreens_pageIndicator);
		// The intro has 4 pages. Moving the circle indicator to pages 1 to 3 must move the pager
		// too, and each page view the pager holds must show a decoded bitmap.
		assertEquals(4, pager.getAdapter().getCount());
		for (int page = 1; page < 4; page++) {
			circles.setCurrentItem(page);
			assertEquals(page, pager.getCurrentItem());
			for (int i = 0; i < pager.getChildCount(); i++) {
				assertTrue(((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap() != null);
			}
		}
		// The disclaimer opens the terms screen, whose web view must have loaded the terms
		// address.
		intro.findViewById(R.id.introscreens_textDisclaimer).performClick();
		Activity terms = Host.next(intro);
		assertTrue(terms instanceof TOSActivity);
		assertEquals("http://www.app.example/tos", shadowOf((WebView) terms.findViewById(R.id.linkedinauth_webkitWebView1)).getLastLoadedUrl());
		// Forgot password leaves the app with a view intent for the LinkedIn host.
		intro.findViewById(R.id.introscreens_btnForgotPassword).performClick();
		Intent browser = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("www.linkedin.com", browser.getData().getHost());

		Activity auth = Host.auth(intro);
		assertTrue(auth instanceof LinkedinAuthenticationActivity);
		// The intro starts the sign-in screen with startAction 1.
		assertEquals(1, auth.getIntent().getIntExtra("startAction", 0));
		Host.browse(auth, "laura.niemi@example.com", "laura-pass-1");
		// After the web sign-in it is the splash, not the sign-in screen, that starts searching;
		// 30 s are allowed for the network round trips.
		Host.idleUntil("the searching screen", 30000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainSearchingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		final int id = MyBackend.getInstance().currentUser.qbUser.getId();
		// Uploads go on after landing, so the test waits for the user's picture file and education
		// record before counting anything.
		Host.idleUntil("the uploads", 10000, () -> user(id).getFileId() != null && count("Education", id) == 1);
		assertTrue(user(id).getTags().containsAll(Arrays.asList("ANDROID", "LINKEDIN", "AHEADAPP", "TALENT")));
		// Each list entry pairs with a class in order: one UserProfile, two Position, one
		// Education and one Statistics record for this user.
		assertEquals(Arrays.asList(1, 2, 1, 1), Arrays.asList(count("UserProfile", id), count("Position", id), count("Education", id),
			count("Statistics", id)));
		assertTrue(QBChatService.getInstance().isLoggedIn());
		assertTrue(MyEmailService.getInstance().isWelcomeEmailSendingRequested);
		// The management mail is sent after sign-in, so the mails Host.sendGrid received are
		// polled for one naming the user's email.
		Host.idleUntil("the management mail", 10000, () -> Host.sendGrid.mails.stream().anyMatch(m -> m.text.contains("laura.niemi@example.com")));
	}

	@Test
	public void memberWithAQuickBloxAccountIsLoggedInAsExisting() throws Exception {
		final QBUser mikko = new QBUser();
		mikko.setLogin("bYt7Hn2RsW");
		mikko.setEmail("mikko.saarinen@example.com");
		mikko.setPassword("DEFAULT_PASSWORD_PLACEHOLDER");
		// The account and its UserActions record with one yes vote exist before sign-in, so
		// sign-in must reuse the account's id and load that vote.
		int id = Host.account(mikko).getId();
		StringifyArrayList<Integer> yes = new StringifyArrayList<Integer>();
		yes.add(4711);
		Host.create("UserActions", "listYesVotes", yes);

		Host.signIn("mikko.saarinen@example.com", "mikko-pass-2");
		assertEquals(id, MyBackend.getInstance().currentUser.qbUser.getId().intValue());
		assertEquals(Arrays.asList(4711), MyBackend.getInstance().currentUser.userActions.arrayYesVotes);
	}

	@Test
	public void returningUserIsLoggedInAfterARestart() throws Exception {
		Host.signIn("sofia.berg@example.com", "sofia-pass-3");
		int id = MyBackend.getInstance().currentUser.qbUser.getId();
		// After Host.restart the splash goes straight to searching, with the same user still
		// logged in.
		SplashActivity splash = Host.restart();
		assertEquals(MainSearchingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MyBackend.getInstance().isLoggedIn);
		assertEquals(id, MyBackend.getInstance().currentUser.qbUser.getId().intValue());
	}

	@Test
	public void refusedSignInAndUnknownTokenLeadBackToTheIntro() throws Exception {
		Host.startServers();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity auth = Host.auth(Host.intro(splash));
		// Browsing with no credentials cancels the sign-in: a Cancelled toast shows, the screen
		// finishes and the intro shows again.
		Host.browse(auth, null, null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cancelled."));
		assertTrue(auth.isFinishing());
		Activity intro = Host.intro(splash);

		auth = Host.auth(intro);
		Host.browse(auth, "daniel.koski@example.com", "daniel-pass-4");
		// LinkedIn forgets the token once it is given, before the profile is asked for (the main looper waits)
		for (long end = System.currentTimeMillis() + 10000; !MyLinkedIn.getInstance().isAuthenticated && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		Host.linkedIn.stop();
		Host.linkedIn = LinkedInServer.start(0);
		System.setProperty("linkedin.baseUrl", "http://127.0.0.1:" + Host.linkedIn.getPort());
		intro = Host.intro(splash);
		// The refused profile request shows an unauthorized toast, and the splash goes back to the
		// intro.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("(unauthorized: "));
		assertTrue(intro instanceof IntroductionScreensActivity);
	}

	/** The pages fail once and are not loaded again and again; the sign-in screen made again starts over; back leaves it. */
	@Test
	public void signInScreenFailingMadeAgainAndLeft() throws Exception {
		Host.startServers();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity intro = Host.intro(splash);
		intro.findViewById(R.id.introscreens_textDisclaimer).performClick();
		// The terms page is the first page checked to fail once.
		failsOnce(Host.next(intro), "http://www.app.example/tos");

		intro.findViewById(R.id.introscreens_btnLogInLinkedIn).performClick();
		ActivityController<LinkedinAuthenticationActivity> auth =
			Robolectric.buildActivity(LinkedinAuthenticationActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
		// The sign-in screen is checked against the address its own web view last loaded.
		failsOnce(auth.get(), shadowOf(page(auth.get())).getLastLoadedUrl());

		auth.recreate(); // as on rotation
		WebView web = page(auth.get());
		// A back key passed to the web view's client finishes the recreated screen.
		shadowOf(web).getWebViewClient().shouldOverrideKeyEvent(web, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(auth.get().isFinishing());
		auth.pause().stop().destroy();
		// A fresh sign-in screen built after the old one is destroyed must load its page again,
		// which page() waits for.
		page(Robolectric.buildActivity(LinkedinAuthenticationActivity.class, new Intent().putExtra("startAction", 1)).setup().get());
	}

	/** The splash, left and resumed, still opens the intro once; a failed connection's notice shows, then goes after 5 s. */
	@Test
	public void splashListensOnceAndShowsItsNotices() throws Exception {
		Host.startServers();
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		Host.intro(splash);
		// Pausing and resuming the splash must not start the intro a second time.
		controller.pause().resume();
		Host.idleFor(3000);
		int intros = 0;
		// Each call removes one started intent, so the loop counts them until none is left.
		while (shadowOf(splash).getNextStartedActivity() != null) {
			intros++;
		}
		assertEquals(1, intros);

		// This broadcast makes the splash show a notice, which must be gone once 6 s of
		// main-looper time have passed.
		LocalBroadcastManager.getInstance(splash).sendBroadcast(new Intent("kBackendSessionNotEstablished"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(notice.isShowing());
	}

	/** The screen's web page, once loaded. */
	private static WebView page(Activity screen) throws Exception {
		final WebView web = (WebView) screen.findViewById(R.id.linkedinauth_webkitWebView1);
		// The wait succeeds on any loaded address, so failsOnce can fake an error only after a
		// real load.
		Host.idleUntil("the page", 20000, () -> shadowOf(web).getLastLoadedUrl() != null);
		return web;
	}

	/** The page at this address fails to load, as offline: the user is told, and the page is not loaded again. */
	private static void failsOnce(Activity screen, String url) throws Exception {
		WebView web = page(screen);
		// Loading about:blank before reporting the error lets the check tell whether the handler
		// loaded the failing address again; the last loaded URL must stay about:blank.
		web.loadUrl("about:blank");
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", url);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops... Something went wrong."));
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
	}

	private static QBUser user(int id) {
		// Reads the user straight from QBServer, not through the app.
		return ((QBUserResult) QBServer.getUser(id)).getUser();
	}

	private static int count(String className, int userId) {
		QBCustomObjectRequestBuilder b = new QBCustomObjectRequestBuilder();
		// Only objects whose user_id equals the given id are counted, as the size of the returned
		// list.
		b.eq("user_id", userId);
		return ((QBCustomObjectLimitedResult) QBServer.getObjects(className, b)).getCustomObjects().size();
	}
}
