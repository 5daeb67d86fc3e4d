package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvotor.app.activities.ItIsMatchActivity;
import com.lanvotor.app.services.MyBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** A match: someone nearby said yes over chat, the user says yes on the card; "Send message" is in MatchChatTest. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {
	@Test
	public void yesOnSomeoneWhoSaidYesIsAMatchAndOpensTheChat() throws Exception {
		Host.startServers();
		Host.Partner mikko = new Host.Partner("Mikko", Host.seedUser("Mikko", 60.18, 24.94, "ANDROID", "TALENT"));
		Host.locate(60.17, 24.94);
		// Mikko's yes comes over chat as his app sends it, then the user's yes on his card
		ItIsMatchActivity match = Host.match(Host.signIn("laura.niemi@example.com", "laura-pass-1"), mikko);
		assertTrue(Host.screen(match).contains("[You and Mikko want to meet each other.]"));

		int me = MyBackend.getInstance().currentUser.qbUser.getId();
		String confirm = "(confirmContactRequest: " + me + " --> " + mikko.user.getId() + ")";
		mikko.waitFor(confirm);
		assertEquals(confirm, mikko.got.get(0).getBody());
		Host.idleUntil("the statistics", 5000, () -> "1".equals(Host.record("Statistics", mikko.user.getId()).get("totalMatches")));
		HashMap<String, Object> stats = Host.record("Statistics", mikko.user.getId());
		assertEquals("1 1", stats.get("totalViews") + " " + stats.get("totalVotedYes"));
	}
}
