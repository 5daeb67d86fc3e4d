package com.lanvotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.lanvotor.app.services.MyEmailService;

import org.robolectric.Robolectric;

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

	/** Runs the main looper, as the phone would, until the condition holds; fails after the timeout. */
	public static void idleUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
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
