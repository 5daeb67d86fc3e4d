package com.lanvotor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lanvotor.app.activities.ChatActivity;
import com.lanvotor.app.activities.ItIsMatchActivity;
import com.lanvotor.app.activities.MatchProfileActivity;
import com.lanvotor.app.activities.MatchesActivity;
import com.lanvotor.app.services.MyChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A match's profile from the chat's menu, with the placeholder education shown as "No education data"; "Remove match"
 * blocks the user over chat and the match leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveMatchTest {
	@Test
	public void removeMatchBlocksOverChat() throws Exception {
		Host.startServers();
		Host.Partner pat = new Host.Partner("Pat");
		ItIsMatchActivity match = Host.match(Host.signIn("mikko.saarinen@example.com", "mikko-pass-2"), pat);
		match.findViewById(R.id.itIsMatch_buttonSendMessage).performClick();
		MatchesActivity list = Host.open(match);
		ChatActivity chat = Host.open(list);
		chat.onOptionsItemSelected(shadowOf(chat).getOptionsMenu().findItem(R.id.actionbar_gochatprofile));
		MatchProfileActivity profile = Host.open(chat);
		String shown = Host.screen(profile);
		assertTrue(shown, shown.contains("[Pat]") && shown.contains("[Engineer at Acme]") && shown.contains("[No education data"));

		profile.findViewById(R.id.myprofile_btnRemoveFromMatches).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the profile closes", 5000, profile::isFinishing);
		pat.waitFor(null, "matchrequest", "1", "requesttype", "3");
		assertNull(MyChat.getInstance().getChatUser(pat.user.getId()));
		Host.back(profile, chat);
		chat.onBackPressed();
		Host.back(chat, list);
		assertFalse(Host.screen(list).contains("[Pat]"));
	}
}
