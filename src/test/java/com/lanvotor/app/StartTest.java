package com.lanvotor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lanvotor.app.activities.IntroductionScreensActivity;
import com.lanvotor.app.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host creates App from the manifest and opens the launcher screen, with the stand-in servers running;
 * it prints each screen the user sees. Run it with the README's start command. As a test: a new install finds no
 * user and reaches the intro screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void start() throws Exception {
		Host.startServers();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println(Host.screen(splash));
		Host.idleUntil("the next screen", 20000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		System.out.println(Host.screen(splash));
		Activity next = Host.next(splash);
		System.out.println(Host.screen(next));
		assertTrue(next instanceof IntroductionScreensActivity);
	}
}
