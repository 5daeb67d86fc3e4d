/*
 * Drives the matches list, chat and match profile against a partner, Pat, whose side is scripted
 * through Host.Partner's send, signal and waitFor. Most tests begin with match(), which signs in,
 * makes the match and leaves list and chat pointing at the open screens. The steps then alternate
 * between clicks on those screens and messages from Pat's phone, and Host.idleUntil polls until
 * the UI catches up. Assertions read Host.screen as bracketed text fragments and match them by
 * substring or regex.
 */
package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvotor.app.activities.ChatActivity;
import com.lanvotor.app.activities.ItIsMatchActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.MatchProfileActivity;
import com.lanvotor.app.activities.MatchesActivity;
import com.lanvotor.app.objects.ChatUser;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.users.model.QBUser;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The matches list, chat and a match's profile, after a match made as the app makes one with Pat, another user who
 * chats from a phone of its own in MyChat's protocol. Each test, and the restart, is a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.NewProcess.class)
public class MatchChatTest {
	/**
	 * Pat, the user's id, the matches list and Pat's chat are all set by match(); tests that skip
	 * it leave them null.
	 */
	private Host.Partner pat;
	private int me;
	private MatchesActivity list;
	private ChatActivity chat;

	@Test
	public void listShowsTheMatchAndOpensItsChat() throws Exception {
		match("daniel.koski@example.com", "daniel-pass-4");
		// The chat opened by "Send message" must carry Pat's id as "user_id"; the default 0 would
		// fail the check.
		assertEquals((int) pat.user.getId(), chat.getIntent().getIntExtra("user_id", 0));
		chat.onBackPressed();
		Host.back(chat, list);
		// The row is expected to show the header "[1 match]", Pat's name and a "Matched on" date
		// made of digits and slashes.
		Host.idleUntil("the row", 5000, () -> Host.screen(list).matches(".*\\[1 match\\] \\[Pat\\] \\[Matched on [0-9/]+\\].*"));
		ListView rows = rows(list);
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		ChatActivity tapped = Host.open(list);
		assertEquals((int) pat.user.getId(), tapped.getIntent().getIntExtra("user_id", 0));
		assertTrue(Host.screen(tapped).contains("[Pat]"));
		tapped.onBackPressed();
		Host.back(tapped, list);

		// Pat confirms back as MyChat does: the user now sees Pat's presence, and the list follows it
		ChatUser pats = MyChat.getInstance().getChatUser(pat.user.getId());
		// Pat answers with a subscribed presence and the confirm text in MyChat's own format,
		// "(confirmContactRequest: pat --> me)".
		pat.signal(me, Presence.Type.subscribed, "2", "(confirmContactRequest: " + pat.user.getId() + " --> " + me + ")");
		Host.idleUntil("Pat online", 10000, () -> pats.isOnline);
		// The current adapter is kept so the later wait can tell that the list was rebuilt, by
		// seeing a different adapter instance once Pat goes offline.
		ListAdapter shown = rows.getAdapter();
		pat.phone.disconnect();
		Host.idleUntil("the list refreshed", 10000, () -> !pats.isOnline && rows.getAdapter() != shown);
	}

	@Test
	public void sendAndReceiveWithReceipt() throws Exception {
		match("sofia.berg@example.com", "sofia-pass-3");
		// The counter is read before sending, so exactly one send must raise it by one.
		int count = MyBackend.getInstance().currentUser.userActions.iChatMessagesSentCounter;
		Message sent = send("Hi Pat");
		assertTrue(Host.screen(chat).contains("[Hi Pat]"));
		// No check mark may appear before Pat's receipt arrives.
		assertFalse(Host.screen(chat).contains("\u2713"));
		assertEquals(count + 1, MyBackend.getInstance().currentUser.userActions.iChatMessagesSentCounter);
		assertNull(MyChat.getInstance().getMessages(me)); // kept under Pat, not under the sender
		// The receipt echoes the myID parameter of the message as Pat received it, which is what
		// ties the tick to "Hi Pat".
		pat.send(me, "(message received: Hi Pat)", "delivered", "1", "myID", Host.Partner.param(sent, "myID"));
		Host.idleUntil("the tick", 10000, () -> Host.screen(chat).contains("\u2713]"));

		pat.send(me, "Hello!", "myID", "4711");
		pat.send(me, "Hello!", "myID", "4711"); // resent, as MyChat resends what got no receipt
		pat.send(me, "Bye", "myID", "4712");
		Host.idleUntil("Pat's messages", 10000, () -> Host.screen(chat).contains("[Bye] [Pat, "));
		// A split yields 2 pieces only if "[Hello!] [Pat, " occurs once: the duplicate carrying
		// myID 4711 must not add a second row.
		assertEquals(Host.screen(chat), 2, Host.screen(chat).split("\\[Hello!\\] \\[Pat, ").length);
		// Pat's side still expects a delivered receipt for 4711.
		pat.waitFor(null, "delivered", "1", "myID", "4711");

		// kept offline for the user: the delay comes before MyChat's parameters
		Message late = new Message(QBChatUtils.getChatLoginFull(me), Message.Type.chat);
		late.setBody("Sent while away");
		late.addExtension(new DelayInformation(new java.util.Date()));
		DefaultPacketExtension params = new DefaultPacketExtension("extraParams", "");
		params.setValue("myID", "4714");
		late.addExtension(params);
		// The packet is sent raw, rather than through pat.send, so the DelayInformation extension
		// precedes extraParams.
		pat.phone.sendPacket(late);
		Host.idleUntil("the late message", 10000, () -> Host.screen(chat).contains("[Sent while away] [Pat, "));
		pat.waitFor(null, "delivered", "1", "myID", "4714");

		chat.onBackPressed();
		Host.back(chat, list);
		// Sent while the list, not the chat, is showing: its text must appear as Pat's last
		// message, and the unread mark must become visible.
		pat.send(me, "Are you there?", "myID", "4713");
		Host.idleUntil("the message in the list", 10000, () -> Host.screen(list).contains("Are you there?]"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.userUnreadStatus).getVisibility());
	}

	@Test
	public void historyAfterRestart() throws Exception {
		match("laura.niemi@example.com", "laura-pass-1");
		Message sent = send("Hi Pat");
		pat.send(me, "(message received: Hi Pat)", "delivered", "1", "myID", Host.Partner.param(sent, "myID"));
		pat.send(me, "Hello!", "myID", "4711");
		Host.idleUntil("Pat's message", 10000, () -> Host.screen(chat).matches(".*\u2713\\].*\\[Hello!\\].*"));
		chat.onBackPressed();
		Host.back(chat, list);

		// The restart starts a new process, so the history checked below must survive it.
		MainSearchingActivity main = Host.open(Host.restart());
		MatchesActivity after = Host.action(main, R.id.actionbar_gochat);
		// The row shows the last message prefixed with its time in parentheses.
		assertTrue(Host.screen(after), Host.screen(after).matches(".*\\[Pat\\] \\[\\([0-9:]+\\) Hello!\\].*"));
		rows(after).performItemClick(rows(after).getChildAt(1), 1, 0);
		ChatActivity history = Host.open(after);
		// The history keeps the sent message with its date and tick, followed by Pat's reply.
		assertTrue(Host.screen(history), Host.screen(history).matches(".*\\[Hi Pat\\] \\[[0-9/: ]+\u2713\\] \\[Hello!\\] \\[Pat, .*"));
	}

	@Test
	public void profileAndRemoveMatch() throws Exception {
		match("mikko.saarinen@example.com", "mikko-pass-2");
		MatchProfileActivity profile = Host.action(chat, R.id.actionbar_gochatprofile);
		String shown = Host.screen(profile);
		assertTrue(shown, shown.contains("[Pat]") && shown.contains("[Engineer at Acme]") && shown.contains("[No education data"));

		profile.findViewById(R.id.myprofile_btnRemoveFromMatches).performClick();
		// Confirms the removal in the dialog the button opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the profile closes", 5000, profile::isFinishing);
		// Removal must send Pat a matchrequest with requesttype 3 and drop Pat's chat user, so the
		// list no longer shows Pat.
		pat.waitFor(null, "matchrequest", "1", "requesttype", "3");
		assertNull(MyChat.getInstance().getChatUser(pat.user.getId()));
		Host.back(profile, chat);
		chat.onBackPressed();
		Host.back(chat, list);
		assertFalse(Host.screen(list).contains("[Pat]"));
	}

	/** Someone new, with no headline nor positions, writes first: a match the chat list shows. */
	@Test
	public void firstMessageFromSomeoneNewMakesAMatch() throws Exception {
		// Without match(): Noa exists only as an account and a profile with a first name and
		// place, and writes before any match.
		Host.startServers();
		QBUser noa = Host.account("Noa");
		Host.create("UserProfile", "firstName", "Noa", "locationPlace", "Turku");
		Host.Partner noas = new Host.Partner("Noa", noa);
		Host.signIn("laura.niemi@example.com", "laura-pass-1");
		// Noa writes only after the user's chat login, so the message has somewhere to arrive.
		Host.idleUntil("the chat login", 20000, () -> QBChatService.getInstance().isLoggedIn());
		noas.send(MyBackend.getInstance().currentUser.qbUser.getId(), "Hello from Noa", "myID", "4711");
		Host.idleUntil("Noa in the chat list", 20000, () -> MyChat.getInstance().getChatUser(noa.getId()) != null);
		// The new chat user gets a tagline built from the profile's data, starting with the name
		// and place.
		assertTrue(MyChat.getInstance().getChatUser(noa.getId()).userProfile.tagline.startsWith("I am Noa, from Turku."));
	}

	/** A room's chat, which has no companion, and a profile opened for an id with no chat user. */
	@Test
	public void roomChatAndAProfileWithoutAChatUser() throws Exception {
		// A GROUP-mode chat has no companion id; sending, a received-message broadcast and the
		// profile action must all pass without opening anything.
		Intent toRoom = new Intent().putExtra(ChatActivity.EXTRA_MODE, ChatActivity.Mode.GROUP);
		ChatActivity room = Robolectric.buildActivity(ChatActivity.class, toRoom).setup().get();
		((EditText) room.findViewById(R.id.messageEdit)).setText("Hi all");
		room.findViewById(R.id.chatSendButton).performClick();
		LocalBroadcastManager.getInstance(room).sendBroadcast(new Intent("kChatReceivedMessage"));
		shadowOf(Looper.getMainLooper()).idle();
		room.onOptionsItemSelected(shadowOf(room).getOptionsMenu().findItem(R.id.actionbar_gochatprofile));
		assertNull(shadowOf(room).getNextStartedActivity());

		// Id 4711 has no chat user: the project link starts nothing, and removal still finishes
		// the screen.
		Intent toNobody = new Intent().putExtra("userId", 4711);
		MatchProfileActivity nobody = Robolectric.buildActivity(MatchProfileActivity.class, toNobody).setup().get();
		nobody.findViewById(R.id.myprofile_btnProjectUrl).performClick();
		assertNull(shadowOf(nobody).getNextStartedActivity());
		nobody.findViewById(R.id.myprofile_btnRemoveFromMatches).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nobody.isFinishing());
	}

	/** The member signs in and matches with Pat, then presses "Send message": the list opens with Pat's chat on top. */
	private void match(String email, String password) throws Exception {
		// Steps: start the servers, create Pat, sign in and match, record the user's id, then
		// follow "Send message" to the list and then to the chat it opens.
		Host.startServers();
		pat = new Host.Partner("Pat");
		ItIsMatchActivity match = Host.match(Host.signIn(email, password), pat);
		me = MyBackend.getInstance().currentUser.qbUser.getId();
		match.findViewById(R.id.itIsMatch_buttonSendMessage).performClick();
		list = Host.open(match);
		chat = Host.open(list);
	}

	/** The user types a message and sends it; returns it as Pat got it. */
	private Message send(String text) throws Exception {
		((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
		chat.findViewById(R.id.chatSendButton).performClick();
		// Returns the message as Pat's phone received it, so callers can echo its myID in a
		// receipt.
		return pat.waitFor(text);
	}

	private static ListView rows(MatchesActivity list) {
		// The ListView sits inside the pull-to-refresh wrapper, and clicks go to the inner view.
		return ((PullToRefreshListView) list.findViewById(R.id.usersList)).getRefreshableView();
	}
}
