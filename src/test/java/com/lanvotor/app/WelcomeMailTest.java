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
		Host.person("Anna", "Designer at Acme");
		Host.person("Ben", "Founder of Beta");
		Host.signIn("laura.niemi@example.com", "laura-pass-1");

		Mail news = Host.mail("AHEADAPP: New profile: Laura Niemi");
		assertEquals(Arrays.asList("developer@mail.example"), news.to);
		assertTrue(news.text, news.text.contains("email=laura.niemi@example.com"));

		Mail welcome = Host.mail("Welcome to AheadApp!");
		assertEquals(Arrays.asList("laura.niemi@example.com"), welcome.to);
		assertEquals(Arrays.asList("Laura Niemi"), welcome.toname);
		assertEquals(Arrays.asList("Welcome_AND"), welcome.category);
		assertTrue(welcome.text, welcome.text.contains("** Anna, Designer at Acme") && welcome.text.contains("** Ben, Founder of Beta"));
	}
}
