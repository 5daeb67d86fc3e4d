package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvotor.app.activities.ChatActivity;
import com.lanvotor.app.activities.FirstProfileSelectionActivity;
import com.lanvotor.app.activities.ItIsMatchActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.ShowRecommendationsActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.services.MyBackend;
import com.quickblox.module.users.model.QBUser;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** A match: someone nearby said yes over chat, the user says yes on the card, and "Send message" opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {
	@Test
	public void yesOnSomeoneWhoSaidYesIsAMatchAndOpensTheChat() throws Exception {
		Host.startServers();
		QBUser mikko = Host.seedUser("Mikko", 60.18, 24.94, "ANDROID", "TALENT");
		XMPPConnection mikkosPhone = Host.chatAs(mikko);
		PacketCollector mikkosInbox = mikkosPhone.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		Host.locate(60.17, 24.94);
		final MyBackend backend = MyBackend.getInstance();
		SplashActivity splash = Host.signIn("laura.niemi@example.com", "laura-pass-1");
		int me = backend.currentUser.qbUser.getId();

		// Mikko's app sends his yes as the app does: a subscription request and a match request message
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(me + "@localhost");
		mikkosPhone.sendPacket(subscribe);
		Message request = new Message(me + "@localhost", Message.Type.chat);
		request.setBody("(sendContactRequest: " + mikko.getId() + " --> " + me + ")");
		DefaultPacketExtension params = new DefaultPacketExtension("extraParams", "");
		params.setValue("matchrequest", "1");
		params.setValue("requesttype", "1");
		request.addExtension(params);
		mikkosPhone.sendPacket(request);
		Host.idleUntil("Mikko's yes", 10000, () -> backend.matches.isPendingMatch(mikko.getId()));

		Host.idleUntil("the search", 40000, () -> !backend.isDownloadTaskRunning);
		MainSearchingActivity main = Host.open(splash);
		FirstProfileSelectionActivity first = Host.open(main);
		first.findViewById(R.id.firstprofileselection_buttonEnter).performClick();
		Host.back(first, main);
		final ShowRecommendationsActivity cards = Host.open(main);
		while (!Host.card(cards).contains("[Mikko]")) {
			cards.findViewById(R.id.myprofile_btnVoteNo).performClick();
		}
		cards.findViewById(R.id.myprofile_btnVoteYes).performClick();
		Host.idleUntil("the match", 5000, () -> shadowOf(cards).peekNextStartedActivity() != null);
		ItIsMatchActivity match = Host.open(cards);
		assertTrue(Host.screen(match).contains("[You and Mikko want to meet each other.]"));

		assertEquals("(confirmContactRequest: " + me + " --> " + mikko.getId() + ")", ((Message) mikkosInbox.nextResult(10000)).getBody());
		Host.idleUntil("the statistics", 5000, () -> "1".equals(Host.record("Statistics", mikko.getId()).get("totalMatches")));
		HashMap<String, Object> stats = Host.record("Statistics", mikko.getId());
		assertEquals("1 1", stats.get("totalViews") + " " + stats.get("totalVotedYes"));

		match.findViewById(R.id.itIsMatch_buttonSendMessage).performClick();
		ChatActivity chat = Host.next(Host.open(match));
		assertEquals(mikko.getId().intValue(), chat.getIntent().getIntExtra("user_id", 0));
		assertTrue(Host.screen(chat).contains("[Mikko]"));
	}
}
