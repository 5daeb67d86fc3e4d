package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lanvotor.app.activities.IntroductionScreensActivity;
import com.lanvotor.app.activities.LinkedinAuthenticationActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.activities.TOSActivity;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.lanvotor.app.services.MyEmailService;
import com.lanvotor.app.services.MyLinkedIn;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBServer;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Consumer;

import standin.LinkedInServer;

/** The intro and signing in with LinkedIn: a new user, a member with a QuickBlox account, a restart, refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignInTest.NewProcess.class)
public class SignInTest {
	/** App as a new process starts it, without the statics a test before left: each test, and a restart, is a new process. */
	public static class NewProcess extends App {
		@Override
		public void onCreate() {
			try {
				MyBackend backend = (MyBackend) get(MyBackend.class, "instance");
				if (backend != null) {
					backend.isDownloadTaskRunning = false;
				}
				QBChatService.getInstance().logout();
				for (Class<?> c : Arrays.asList(MyBackend.class, MyChat.class, MyLinkedIn.class, AppUtils.class, MyEmailService.class)) {
					set(c, "instance", null);
					set(c, "sbIsFirstRun", true);
				}
				set(LocalBroadcastManager.class, "mInstance", null);
				set(LinkedinAuthenticationActivity.class, "authInProgress", false);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			super.onCreate();
		}
	}

	@Test
	public void newUserSignsInFromTheIntroAndLandsOnSearching() throws Exception {
		Host.startServers();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity intro = intro(splash);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.introscreens_view_pager);
		CirclePageIndicator circles = (CirclePageIndicator) intro.findViewById(R.id.introscreens_pageIndicator);
		assertEquals(4, pager.getAdapter().getCount());
		for (int page = 1; page < 4; page++) {
			circles.setCurrentItem(page);
			assertEquals(page, pager.getCurrentItem());
			for (int i = 0; i < pager.getChildCount(); i++) {
				assertTrue(((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap() != null);
			}
		}
		intro.findViewById(R.id.introscreens_textDisclaimer).performClick();
		Activity terms = Host.next(intro);
		assertTrue(terms instanceof TOSActivity);
		assertEquals("http://www.app.example/tos", shadowOf((WebView) terms.findViewById(R.id.linkedinauth_webkitWebView1)).getLastLoadedUrl());
		intro.findViewById(R.id.introscreens_btnForgotPassword).performClick();
		Intent browser = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("www.linkedin.com", browser.getData().getHost());

		Activity auth = linkedIn(intro);
		assertTrue(auth instanceof LinkedinAuthenticationActivity);
		assertEquals(1, auth.getIntent().getIntExtra("startAction", 0));
		browse(auth, "laura.niemi@example.com", "laura-pass-1");
		Host.idleUntil("the searching screen", 30000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainSearchingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		final int id = MyBackend.getInstance().currentUser.qbUser.getId();
		Host.idleUntil("the uploads", 10000, () -> user(id).getFileId() != null && count("Education", id) == 1);
		assertTrue(user(id).getTags().containsAll(Arrays.asList("ANDROID", "LINKEDIN", "AHEADAPP", "TALENT")));
		assertEquals(Arrays.asList(1, 2, 1, 1), Arrays.asList(count("UserProfile", id), count("Position", id), count("Education", id),
			count("Statistics", id)));
		assertTrue(QBChatService.getInstance().isLoggedIn());
		assertTrue(MyEmailService.getInstance().isWelcomeEmailSendingRequested);
		Host.idleUntil("the management mail", 10000, () -> Host.sendGrid.mails.stream().anyMatch(m -> m.text.contains("laura.niemi@example.com")));
	}

	@Test
	public void memberWithAQuickBloxAccountIsLoggedInAsExisting() throws Exception {
		final QBUser mikko = new QBUser();
		mikko.setLogin("bYt7Hn2RsW");
		mikko.setEmail("mikko.saarinen@example.com");
		mikko.setPassword("DEFAULT_PASSWORD_PLACEHOLDER");
		sdk(cb -> QBAuth.createSession(cb));
		int id = ((QBUserResult) sdk(cb -> QBUsers.signUp(mikko, cb, null))).getUser().getId();
		sdk(cb -> QBUsers.signInByEmail(mikko.getEmail(), mikko.getPassword(), cb, null));
		final QBCustomObject actions = new QBCustomObject();
		actions.setClassName("UserActions");
		actions.setFields(new HashMap<String, Object>());
		StringifyArrayList<Integer> yes = new StringifyArrayList<Integer>();
		yes.add(4711);
		actions.getFields().put("listYesVotes", yes);
		sdk(cb -> QBCustomObjects.createObject(actions, cb));

		Host.signIn("mikko.saarinen@example.com", "mikko-pass-2");
		assertEquals(id, MyBackend.getInstance().currentUser.qbUser.getId().intValue());
		assertEquals(Arrays.asList(4711), MyBackend.getInstance().currentUser.userActions.arrayYesVotes);
	}

	@Test
	public void returningUserIsLoggedInAfterARestart() throws Exception {
		Host.signIn("sofia.berg@example.com", "sofia-pass-3");
		int id = MyBackend.getInstance().currentUser.qbUser.getId();
		RuntimeEnvironment.getApplication().onCreate(); // the restart
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Host.idleUntil("the next screen", 20000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainSearchingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MyBackend.getInstance().isLoggedIn);
		assertEquals(id, MyBackend.getInstance().currentUser.qbUser.getId().intValue());
	}

	@Test
	public void refusedSignInAndUnknownTokenLeadBackToTheIntro() throws Exception {
		Host.startServers();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity auth = linkedIn(intro(splash));
		browse(auth, null, null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cancelled."));
		assertTrue(auth.isFinishing());
		Activity intro = intro(splash);

		auth = linkedIn(intro);
		browse(auth, "daniel.koski@example.com", "daniel-pass-4");
		// LinkedIn forgets the token once it is given, before the profile is asked for (the main looper waits)
		for (long end = System.currentTimeMillis() + 10000; !MyLinkedIn.getInstance().isAuthenticated && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		Host.linkedIn.stop();
		Host.linkedIn = LinkedInServer.start(0);
		System.setProperty("linkedin.baseUrl", "http://127.0.0.1:" + Host.linkedIn.getPort());
		intro = intro(splash);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("(unauthorized: "));
		assertTrue(intro instanceof IntroductionScreensActivity);
	}

	private static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Waits for the splash to open the intro (it finds no user) and opens it. */
	private static Activity intro(final SplashActivity splash) throws Exception {
		Host.idleUntil("the intro screens", 20000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		return Host.next(splash);
	}

	/** Taps the intro's LinkedIn button, opens the LinkedIn screen and waits for its sign-in page. */
	private static Activity linkedIn(Activity intro) throws Exception {
		intro.findViewById(R.id.introscreens_btnLogInLinkedIn).performClick();
		Activity auth = Host.next(intro);
		final WebView web = (WebView) auth.findViewById(R.id.linkedinauth_webkitWebView1);
		Host.idleUntil("the sign-in page", 20000, () -> shadowOf(web).getLastLoadedUrl() != null);
		return auth;
	}

	/** The member signs in (or cancels, email null) and the browser hands the redirect to the screen. */
	private static void browse(Activity auth, String email, String password) throws Exception {
		WebView web = (WebView) auth.findViewById(R.id.linkedinauth_webkitWebView1);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Host.browse(shadowOf(web).getLastLoadedUrl(), email, password));
	}

	/** Calls the QuickBlox SDK as another user would and waits for its answer, which must be a success. */
	private static Result sdk(Consumer<QBCallback> call) throws Exception {
		final Result[] answer = new Result[1];
		call.accept(new QBCallbackImpl() {
			public void onComplete(Result r) {
				answer[0] = r;
			}

			public void onComplete(Result r, Object context) {
				answer[0] = r;
			}
		});
		Host.idleUntil("QuickBlox", 5000, () -> answer[0] != null);
		assertTrue(String.valueOf(answer[0].getErrors()), answer[0].isSuccess());
		return answer[0];
	}

	private static QBUser user(int id) {
		return ((QBUserResult) QBServer.getUser(id)).getUser();
	}

	private static int count(String className, int userId) {
		QBCustomObjectRequestBuilder b = new QBCustomObjectRequestBuilder();
		b.eq("user_id", userId);
		return ((QBCustomObjectLimitedResult) QBServer.getObjects(className, b)).getCustomObjects().size();
	}
}
