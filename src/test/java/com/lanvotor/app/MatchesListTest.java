package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvotor.app.activities.ChatActivity;
import com.lanvotor.app.activities.ItIsMatchActivity;
import com.lanvotor.app.activities.MatchesActivity;
import com.lanvotor.app.objects.ChatUser;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The matches list after a match: "Send message" opens it with the match's chat on top; the row shows the match and
 * its date, and a tap opens that chat; the list refreshes when the match goes offline.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchesListTest {
	@Test
	public void listShowsTheMatchAndOpensItsChat() throws Exception {
		Host.startServers();
		Host.Partner pat = new Host.Partner("Pat");
		ItIsMatchActivity match = Host.match(Host.signIn("daniel.koski@example.com", "daniel-pass-4"), pat);
		match.findViewById(R.id.itIsMatch_buttonSendMessage).performClick();
		MatchesActivity list = Host.open(match);
		ChatActivity chat = Host.open(list);
		assertEquals((int) pat.user.getId(), chat.getIntent().getIntExtra("user_id", 0));
		chat.onBackPressed();
		Host.back(chat, list);
		Host.idleUntil("the row", 5000, () -> Host.screen(list).matches(".*\\[1 match\\] \\[Pat\\] \\[Matched on [0-9/]+\\].*"));

		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.usersList)).getRefreshableView();
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		ChatActivity tapped = Host.open(list);
		assertEquals((int) pat.user.getId(), tapped.getIntent().getIntExtra("user_id", 0));
		assertTrue(Host.screen(tapped).contains("[Pat]"));
		tapped.onBackPressed();
		Host.back(tapped, list);

		int me = MyBackend.getInstance().currentUser.qbUser.getId();
		ChatUser pats = MyChat.getInstance().getChatUser(pat.user.getId());
		pat.signal(me, Presence.Type.subscribed, "2", "(confirmContactRequest: " + pat.user.getId() + " --> " + me + ")");
		Host.idleUntil("Pat online", 10000, () -> pats.isOnline);
		ListAdapter shown = rows.getAdapter();
		pat.phone.disconnect();
		Host.idleUntil("the list refreshed", 10000, () -> !pats.isOnline && rows.getAdapter() != shown);
	}
}
