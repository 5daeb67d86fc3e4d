/*
 * Seeds two users at one point near latitude and longitude zero, signs a new user in, then fetches
 * two mails by subject through Host.mail. One is a notice to the developer address that carries
 * the new email; the other is a welcome mail whose recipient, name, category and text are checked.
 */
package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.SendGridServer.Mail;

/** A new user's registration: the management hears of the new profile; the user is welcomed with two people nearby. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeMailTest {
	@Test
	public void newUserIsWelcomedWithTwoPeopleNearby() throws Exception {
		Host.startServers();
		Host.seedUser("Anna", 0.001, 0.001);
		Host.seedUser("Ben", 0.001, 0.001);
		Host.signIn("laura.niemi@example.com", "laura-pass-1");

		Mail news = Host.mail("AHEADAPP: New profile: Laura Niemi");
		assertEquals(Arrays.asList("developer@mail.example"), news.to);
		assertTrue(news.text, news.text.contains("email=laura.niemi@example.com"));

		Mail welcome = Host.mail("Welcome to AheadApp!");
		assertEquals(Arrays.asList("laura.niemi@example.com"), welcome.to);
		assertEquals(Arrays.asList("Laura Niemi"), welcome.toname);
		assertEquals(Arrays.asList("Welcome_AND"), welcome.category);
		// Both seeded users must be listed, each as a bullet of name and headline.
		assertTrue(welcome.text, welcome.text.contains("** Anna, Anna's headline") && welcome.text.contains("** Ben, Ben's headline"));
	}
}
