package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.services.MyBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in with LinkedIn as a new user. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Test
	public void newUserSignsInAndLandsOnSearching() throws Exception {
		SplashActivity splash = Host.signIn("laura.niemi@example.com", "laura-pass-1");
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainSearchingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(MyBackend.getInstance().isLoggedIn);
		assertEquals("laura.niemi@example.com", MyBackend.getInstance().currentUser.qbUser.getEmail());
	}
}
