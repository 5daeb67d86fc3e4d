package com.lanvotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.ShowRecommendationsActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyEmailService;
import com.quickblox.core.QBServer;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.LinkedInServer;
import standin.SendGridServer;

/**
 * The host's part in the start and the tests: the stand-in servers, the main looper, and the screens a user sees.
 */
public final class Host {
	public static LinkedInServer linkedIn;
	public static SendGridServer sendGrid;

	private Host() {
	}

	/** Starts the LinkedIn and SendGrid stand-ins on 127.0.0.1 and points the app's settings at them. */
	public static void startServers() throws Exception {
		if (linkedIn == null) {
			linkedIn = LinkedInServer.start(0);
			System.setProperty("linkedin.baseUrl", "http://127.0.0.1:" + linkedIn.getPort());
			sendGrid = SendGridServer.start(0, MyEmailService.SENDGRID_USERNAME, MyEmailService.SENDGRID_PASSWORD);
			HttpRequest.setConnectionFactory(sendGrid.connectionFactory());
		}
	}

	/**
	 * A user signs in as a user does: the splash finds no user, the intro's LinkedIn button opens the sign-in page,
	 * the member signs in at the LinkedIn stand-in and the browser hands the redirect to the screen. Returns the splash,
	 * which stays open underneath, once the user has landed on MainSearchingActivity.
	 */
	public static SplashActivity signIn(String email, String password) throws Exception {
		startServers();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil("the intro screens", 20000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity intro = next(splash);
		intro.findViewById(R.id.introscreens_btnLogInLinkedIn).performClick();
		final WebView web = (WebView) next(intro).findViewById(R.id.linkedinauth_webkitWebView1);
		idleUntil("the sign-in page", 20000, () -> shadowOf(web).getLastLoadedUrl() != null);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, browse(shadowOf(web).getLastLoadedUrl(), email, password));
		idleUntil("the searching screen", 60000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		return splash;
	}

	/** Signs in (see signIn) and returns the screen the user lands on, the recommendation cards. */
	public static Activity cards(String email, String password) throws Exception {
		signIn(email, password);
		ActivityController<MainSearchingActivity> searching = Robolectric.buildActivity(MainSearchingActivity.class, started(MainSearchingActivity.class)).setup();
		Intent cards = started(ShowRecommendationsActivity.class);
		searching.pause(); // it has finished itself, and the cards come on top
		return Robolectric.buildActivity(ShowRecommendationsActivity.class, cards).setup().get();
	}

	/** The next start of a screen of the class, passing over the starts by screens the host keeps open underneath. */
	public static Intent started(final Class<? extends Activity> cls) throws Exception {
		final Intent[] found = new Intent[1];
		idleUntil(cls.getSimpleName(), 20000, () -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			found[0] = intent != null && cls.getName().equals(intent.getComponent().getClassName()) ? intent : null;
			return found[0] != null;
		});
		return found[0];
	}

	/** Opens the menu from the action bar of the cards screen. */
	public static Activity menu(Activity cards) {
		cards.onOptionsItemSelected(menuItem(cards, R.id.actionbar_gomenu));
		return next(cards);
	}

	/** The item of the screen's own options menu, as its action bar shows it. */
	public static MenuItem menuItem(Activity activity, int id) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	/** The signed-in user's UserProfile record on the QuickBlox stand-in. */
	public static QBCustomObject userProfile() {
		QBCustomObjectRequestBuilder b = new QBCustomObjectRequestBuilder();
		b.eq("user_id", MyBackend.getInstance().currentUser.qbUser.getId());
		return ((QBCustomObjectLimitedResult) QBServer.getObjects("UserProfile", b)).getCustomObjects().get(0);
	}

	/** Plays the browser: sends the sign-in form of the page at url and returns where the answer redirects. */
	public static String browse(String url, String email, String password) throws Exception {
		String token = url.substring(url.indexOf("oauth_token=") + 12).split("&")[0];
		HttpURLConnection c = (HttpURLConnection) new URL(url.split("\\?")[0]).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("oauth_token=" + token + (email == null ? "&cancel=Cancel" : "&email=" + URLEncoder.encode(email, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8"))).getBytes("UTF-8"));
		}
		c.getResponseCode();
		return c.getHeaderField("Location");
	}

	/** Runs the main looper, as the phone would, until the condition holds; fails after the timeout. */
	public static void idleUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the phone's clock goes on with the host's
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for the given time. */
	public static void idleFor(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		idleUntil("time", ms + 1000, () -> System.currentTimeMillis() >= end);
	}

	/** Opens the screen the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen as a user reads it: its name and the texts of its visible views. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(":");
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(" [").append(((TextView) view).getText()).append("]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
