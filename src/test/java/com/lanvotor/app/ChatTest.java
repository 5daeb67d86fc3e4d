package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.lanvotor.app.activities.ChatActivity;
import com.lanvotor.app.activities.ItIsMatchActivity;
import com.lanvotor.app.activities.MatchesActivity;
import com.lanvotor.app.services.MyBackend;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat with a match: a sent message shows at once, counts once, and gets its tick when the partner's receipt comes
 * back; the partner's message shows while the chat is open (once, though resent with its id) and gets a receipt, and
 * shows in the matches list as unread once the chat is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	@Test
	public void sendAndReceiveWithReceipt() throws Exception {
		Host.startServers();
		Host.Partner pat = new Host.Partner("Pat");
		ItIsMatchActivity match = Host.match(Host.signIn("sofia.berg@example.com", "sofia-pass-3"), pat);
		match.findViewById(R.id.itIsMatch_buttonSendMessage).performClick();
		MatchesActivity list = Host.open(match);
		ChatActivity chat = Host.open(list);
		int me = MyBackend.getInstance().currentUser.qbUser.getId();
		int count = MyBackend.getInstance().currentUser.userActions.iChatMessagesSentCounter;

		((EditText) chat.findViewById(R.id.messageEdit)).setText("Hi Pat");
		chat.findViewById(R.id.chatSendButton).performClick();
		Message sent = pat.waitFor("Hi Pat");
		assertTrue(Host.screen(chat).contains("[Hi Pat]"));
		assertFalse(Host.screen(chat).contains("\u2713"));
		assertEquals(count + 1, MyBackend.getInstance().currentUser.userActions.iChatMessagesSentCounter);
		pat.send(me, "(message received: Hi Pat)", "delivered", "1", "myID", Host.Partner.param(sent, "myID"));
		Host.idleUntil("the tick", 10000, () -> Host.screen(chat).contains("\u2713]"));

		pat.send(me, "Hello!", "myID", "4711");
		pat.send(me, "Hello!", "myID", "4711");
		pat.send(me, "Bye", "myID", "4712");
		Host.idleUntil("the partner's messages", 10000, () -> Host.screen(chat).contains("[Bye] [Pat, "));
		assertEquals(Host.screen(chat), 2, Host.screen(chat).split("\\[Hello!\\] \\[Pat, ").length);
		pat.waitFor(null, "delivered", "1", "myID", "4711");

		chat.onBackPressed();
		Host.back(chat, list);
		pat.send(me, "Are you there?", "myID", "4713");
		Host.idleUntil("the message in the list", 10000, () -> Host.screen(list).contains("Are you there?]"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.userUnreadStatus).getVisibility());
	}
}
