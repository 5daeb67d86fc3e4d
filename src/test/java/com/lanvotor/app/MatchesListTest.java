package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvotor.app.activities.ChatActivity;
import com.lanvotor.app.activities.MatchesActivity;
import com.lanvotor.app.objects.ChatUser;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The matches list after a match: "Send message" opens it with the chat on top, the row shows the match and its date,
 * a tap opens that chat; the list refreshes when the match goes offline.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchesListTest {
	@Test
	public void listShowsTheMatchAndOpensItsChat() throws Exception {
		Host.Partner pat = new Host.Partner("Pat");
		Host.signIn("daniel.koski@example.com", "daniel-pass-4");
		Host.match(pat).findViewById(R.id.itIsMatch_buttonSendMessage).performClick();
		MatchesActivity matches = Host.open(MatchesActivity.class);
		assertEquals((int) pat.user.getId(), Host.started(ChatActivity.class).getIntExtra("user_id", 0));
		assertTrue(Host.screen(matches), Host.screen(matches).matches(".*\\[1 match\\] \\[Pat\\] \\[Matched on [0-9/]+\\].*"));

		ListView rows = ((PullToRefreshListView) matches.findViewById(R.id.usersList)).getRefreshableView();
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Intent tapped = Host.started(ChatActivity.class);
		assertEquals((int) pat.user.getId(), tapped.getIntExtra("user_id", 0));
		assertEquals("Pat", tapped.getStringExtra("user_name"));

		int me = MyBackend.getInstance().currentUser.qbUser.getId();
		ChatUser match = MyChat.getInstance().getChatUser(pat.user.getId());
		pat.signal(me, Presence.Type.subscribed, "2", "(confirmContactRequest: " + pat.user.getId() + " --> " + me + ")");
		Host.idleUntil("the partner online", 10000, () -> match.isOnline);
		ListAdapter shown = rows.getAdapter();
		pat.chat.logout();
		Host.idleUntil("the list refreshed", 10000, () -> !match.isOnline && rows.getAdapter() != shown);
	}
}
