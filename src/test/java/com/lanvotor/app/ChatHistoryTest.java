package com.lanvotor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvotor.app.activities.ChatActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The chat history is there after a restart: the list shows the last message, the chat both messages and the tick. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
	@Test
	public void historyAfterRestart() throws Exception {
		Host.Partner pat = new Host.Partner("Pat");
		Host.signIn("laura.niemi@example.com", "laura-pass-1");
		Host.match(pat).findViewById(R.id.itIsMatch_buttonSendMessage).performClick();
		ActivityController<MatchesActivity> matches = Robolectric.buildActivity(MatchesActivity.class, Host.started(MatchesActivity.class)).setup();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, Host.started(ChatActivity.class)).setup();
		int me = MyBackend.getInstance().currentUser.qbUser.getId();
		((EditText) chat.get().findViewById(R.id.messageEdit)).setText("Hi Pat");
		chat.get().findViewById(R.id.chatSendButton).performClick();
		Message sent = pat.waitFor("Hi Pat");
		pat.send(me, "(message received: Hi Pat)", "delivered", "1", "myID", Host.Partner.param(sent, "myID"));
		pat.send(me, "Hello!", "myID", "4711");
		Host.idleUntil("the partner's message", 10000, () -> Host.screen(chat.get()).matches(".*\u2713\\].*\\[Hello!\\].*"));
		chat.get().onBackPressed();
		chat.pause().stop().destroy();
		matches.get().onBackPressed();
		matches.pause().stop().destroy();

		restart();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity searching = Host.open(MainSearchingActivity.class);
		searching.onOptionsItemSelected(shadowOf(searching).getOptionsMenu().findItem(R.id.actionbar_gochat));
		Activity list = Host.open(MatchesActivity.class);
		assertTrue(Host.screen(list), Host.screen(list).matches(".*\\[Pat\\] \\[\\([0-9:]+\\) Hello!\\].*"));
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.usersList)).getRefreshableView();
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Activity history = Host.open(ChatActivity.class);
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
