package com.lanvotor.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.lanvotor.app.activities.ChatActivity;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.quickblox.core.QBServer;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.users.model.QBUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.SendGridServer.Mail;

/** A message to a match who has not used the app for 30 days goes by mail; a match seen since gets a push. */
@RunWith(RobolectricTestRunner.class)
public class ChatMailTest {
	static final long DAY = 24L * 3600 * 1000;

	@Test
	public void partnerAwayFor30DaysGetsTheMessageByMail() throws Exception {
		Host.startServers();
		// Ben's times fall 30 days and one minute (60000 ms) back, just past the limit; Anna's, at
		// 29 days, stay inside it.
		QBServer.clockOffset = -30 * DAY - 60000;
		QBUser ben = Host.seedUser("Ben", 0.001, 0.001);
		QBServer.clockOffset = -29 * DAY;
		QBUser anna = Host.seedUser("Anna", 0.001, 0.001);
		// Reset before Laura signs in, so her session runs on the real clock.
		QBServer.clockOffset = 0;
		Host.signIn("laura.niemi@example.com", "laura-pass-1");
		Host.idleUntil("the chat login", 20000, () -> QBChatService.getInstance().isLoggedIn());

		write(anna, "Hi Anna");
		write(ben, "Hi Ben");
		Mail m = Host.mail("AHEADAPP: You've got a new message from Laura!");
		assertEquals(Arrays.asList(ben.getEmail()), m.to);
		// Counting every mail with this subject shows that Anna got none, not only that Ben got
		// one.
		assertEquals(1, Host.sendGrid.mails.stream().filter(x -> x.subject.equals(m.subject)).count());
	}

	/** The two have matched (as a yes meeting a yes adds the match); the user opens their chat and sends a message. */
	static void write(QBUser partner, String text) throws Exception {
		// A one-element array lets the waiting lambda hand the found profile out.
		final UserProfile[] reco = new UserProfile[1];
		Host.idleUntil("the recommendation of " + partner.getEmail(), 30000, () -> {
			for (UserProfile p : MyBackend.getInstance().matches.arrayRecommendations) {
				if (partner.getEmail().equals(p.qbUser.getEmail())) {
					reco[0] = p;
				}
			}
			return reco[0] != null;
		});
		// The partner must first be among the recommendations, since MyChat and the screen's
		// extras are both built from that profile.
		MyChat.getInstance().addNewChatUser(reco[0], true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.putExtra("user_id", reco[0].qbUser.getId().intValue());
		intent.putExtra("user_name", reco[0].firstName);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
		chat.findViewById(R.id.chatSendButton).performClick();
	}
}
