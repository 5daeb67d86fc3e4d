/*
 * Drives the voting cards end to end under Robolectric. Tea and Eero are seeded north of the
 * location given to Host.locate, the app signs in, and the cards are read only once the search is
 * over and the chat is logged in. Four cards get a button no, a left-swipe no, a right-swipe yes
 * for Tea and a last button no. The test then checks the Statistics and UserActions records, the
 * contact request that reached Tea's chat connection, and the empty searching screen.
 */
package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.ShowRecommendationsActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.activities.TOSActivity;
import com.lanvotor.app.services.MyBackend;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.users.model.QBUser;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Voting on the cards by button and by swipe, the other users' statistics, and the end of the people nearby. */
@RunWith(RobolectricTestRunner.class)
public class VotingTest {
	@Test
	public void votesByButtonAndSwipeAreCountedAndSent() throws Exception {
		Host.startServers();
		QBUser tea = Host.seedUser("Tea", 60.18, 24.94, "ANDROID", "TALENT");
		QBUser eero = Host.seedUser("Eero", 60.19, 24.94, "ANDROID", "ENTREPRENEUR");
		// Opened before the app signs in, so that the contact request sent later is collected; a
		// Smack collector holds only packets that arrive after it is created.
		PacketCollector teasPhone = Host.chatAs(tea).createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// Tea is 0.01 degrees of latitude north of this point, about 1.1 km, and Eero is 0.02
		// degrees north, about 2.2 km.
		Host.locate(60.17, 24.94);
		final MyBackend backend = MyBackend.getInstance();
		SplashActivity splash = Host.signIn("laura.niemi@example.com", "laura-pass-1");
		Host.idleUntil("the search", 40000, () -> !backend.isDownloadTaskRunning);
		Host.idleUntil("the chat login", 20000, () -> QBChatService.getInstance().isLoggedIn());
		ShowRecommendationsActivity cards = Host.cards(splash);
		// These views are looked up once and reused across cards, so the activity must refill the
		// same views for each card.
		View project = cards.findViewById(R.id.myprofile_btnProjectUrl);
		View card = cards.findViewById(R.id.myprofile_scrollView);

		assertTrue(Host.card(cards).contains("[Sam]")); // a talent: no project
		assertFalse(project.isShown());
		cards.findViewById(R.id.myprofile_btnVoteNo).performClick();
		assertTrue(Host.card(cards).contains("[Alex] [Málaga Area, Spain] [Information Technology and Services] [app.example]"));
		// A 300 px drag to the left. The only yes recorded is Tea's, so this counts as the no on
		// Alex.
		swipe(card, -300);
		assertTrue(Host.card(cards).contains("[Tea]"));
		swipe(card, 300);
		String eeros = Host.card(cards);
		assertTrue(eeros, eeros.contains("[Eero] [Helsinki] [Internet] [eero.example] [Eero's headline] [No Shared Connections]"
			+ " [Experience] [Engineer at Eero Ltd] [Education] [MSc, Physics at Aalto]"));
		project.performClick();
		Intent page = shadowOf(cards).getNextStartedActivity();
		assertEquals(TOSActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://www.eero.example/", page.getStringExtra("websiteUrl"));
		cards.findViewById(R.id.myprofile_btnVoteNo).performClick();
		Host.idleUntil("the last vote", 5000, () -> cards.isFinishing());
		MainSearchingActivity searching = Host.open(cards);

		// each view and yes counts on the other user's statistics; the yes went to Tea as a match request; the votes are saved
		Host.idleUntil("the statistics", 5000, () -> "1".equals(Host.record("Statistics", eero.getId()).get("totalViews")));
		HashMap<String, Object> teas = Host.record("Statistics", tea.getId());
		// Worked values: Tea has one view, one yes and no match, and Eero, who got only a no, has
		// no yes.
		assertEquals("1 1 0 0", teas.get("totalViews") + " " + teas.get("totalVotedYes") + " " + teas.get("totalMatches") + " "
			+ Host.record("Statistics", eero.getId()).get("totalVotedYes"));
		int me = backend.currentUser.qbUser.getId();
		assertEquals("(sendContactRequest: " + me + " --> " + tea.getId() + ")", ((Message) teasPhone.nextResult(10000)).getBody());
		HashMap<String, Object> votes = Host.record("UserActions", me);
		// Lists print with brackets: Tea's id is alone among the yes votes, and there are three no
		// votes with Eero's last.
		assertEquals("[" + tea.getId() + "] [939818, 1464914, " + eero.getId() + "]", votes.get("listYesVotes") + " " + votes.get("listNoVotes"));

		// nobody new nearby: those voted on do not come back
		Host.idleUntil("no recommendations", 40000, () -> Host.screen(searching).contains("[No new people nearby right now.]"));
		assertEquals(0, backend.matches.arrayRecommendations.size());
		searching.findViewById(R.id.mainNoRecommendations_imageButtonEmail).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(searching).getNextStartedActivity().getAction());
	}

	/** A fling across the card, as a finger does. */
	private static void swipe(View view, float dx) {
		// With dx -300, the finger goes down at x 300, is at 150 after 30 ms and lifts at 0 after
		// 60 ms, while y stays at 400.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 300 + dx / 2, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 300 + dx, 400, 0));
	}
}
