package com.lanvotor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvotor.app.activities.ChatActivity;
import com.lanvotor.app.activities.ItIsMatchActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.MatchesActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.lanvotor.app.services.MyEmailService;
import com.lanvotor.app.services.MyLinkedIn;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The chat history is there after a restart: the list shows the last message, the chat both messages and the tick. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
	@Test
	public void historyAfterRestart() throws Exception {
		Host.startServers();
		Host.Partner pat = new Host.Partner("Pat");
		ItIsMatchActivity match = Host.match(Host.signIn("laura.niemi@example.com", "laura-pass-1"), pat);
		match.findViewById(R.id.itIsMatch_buttonSendMessage).performClick();
		MatchesActivity list = Host.open(match);
		ChatActivity chat = Host.open(list);
		int me = MyBackend.getInstance().currentUser.qbUser.getId();
		((EditText) chat.findViewById(R.id.messageEdit)).setText("Hi Pat");
		chat.findViewById(R.id.chatSendButton).performClick();
		Message sent = pat.waitFor("Hi Pat");
		pat.send(me, "(message received: Hi Pat)", "delivered", "1", "myID", Host.Partner.param(sent, "myID"));
		pat.send(me, "Hello!", "myID", "4711");
		Host.idleUntil("the partner's message", 10000, () -> Host.screen(chat).matches(".*\u2713\\].*\\[Hello!\\].*"));
		chat.onBackPressed();
		Host.back(chat, list);

		restart();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Host.idleUntil("the searching screen", 30000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		MainSearchingActivity main = Host.open(splash);
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.actionbar_gochat));
		MatchesActivity after = Host.open(main);
		assertTrue(Host.screen(after), Host.screen(after).matches(".*\\[Pat\\] \\[\\([0-9:]+\\) Hello!\\].*"));
		ListView rows = ((PullToRefreshListView) after.findViewById(R.id.usersList)).getRefreshableView();
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		ChatActivity history = Host.open(after);
		assertTrue(Host.screen(history), Host.screen(history).matches(".*\\[Hi Pat\\] \\[[0-9/: ]+\u2713\\] \\[Hello!\\] \\[Pat, .*"));
	}

	/** The process ends and starts again: the services go with it, and App.onCreate runs over the same local storage. */
	private static void restart() {
		Application app = RuntimeEnvironment.getApplication();
		app.onTerminate();
		for (Class<?> service : new Class<?>[] { MyChat.class, MyBackend.class, MyLinkedIn.class, AppUtils.class, MyEmailService.class }) {
			ReflectionHelpers.setStaticField(service, "instance", null);
			ReflectionHelpers.setStaticField(service, "sbIsFirstRun", true);
		}
		app.onCreate();
	}
}
