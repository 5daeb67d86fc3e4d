/*
 * Opens the user's own profile from the menu and checks the synced LinkedIn fields on screen. It
 * then presses re-sync and waits for the connections to show and upload. Next it edits the tagline
 * and saves it, and checks it in three places: the profile screen, the UserProfile record and the
 * stored currentUser JSON. The waits poll, because the sync and the uploads complete
 * asynchronously.
 */
package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotor.app.services.MyBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A signed-in user's own profile: re-sync from LinkedIn, and the tagline edited (140 characters at most) and saved. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
	@Test
	public void profileResyncAndTagline() throws Exception {
		Activity menu = Host.menu(Host.cards("laura.niemi@example.com", "laura-pass-1"));
		final int me = MyBackend.getInstance().currentUser.qbUser.getId();
		menu.findViewById(R.id.menu_btnProfile).performClick();
		final Activity profile = Host.open(menu);
		String screen = Host.screen(profile);
		for (String text : new String[] {"[Laura]", "[Helsinki Area, Finland]", "[Computer Software]", "[Mobile developer at Northwind Apps]",
				"[Software engineer at Contoso Telecom]", "[Master of Science, Computer Science at Aalto University]", "[Finnish, English, Swedish]"}) {
			// The failing fragment is passed as the message, so a failure names what was missing.
			assertTrue(text, screen.contains(text));
		}

		View resync = profile.findViewById(R.id.myprofile_btnUpdateMyProfile);
		resync.performClick();
		// The button hides while the sync runs and must reappear once the toast has shown.
		assertEquals(View.INVISIBLE, resync.getVisibility());
		Host.idleUntil("the connections shown", 20000, () -> Host.screen(profile).contains("[2 Connections]"));
		assertTrue(ShadowToast.showedToast("Profile data synchronized"));
		assertEquals(View.VISIBLE, resync.getVisibility());
		// The uploaded record's connections list is compared through its string form.
		Host.idleUntil("the profile uploaded", 10000, () -> "[bYt7Hn2RsW, cQz5Vd8KfE]".equals(String.valueOf(Host.record("UserProfile", me).get("connections"))));

		Activity edit = Host.action(profile, R.id.actionbar_edit);
		EditText text = (EditText) edit.findViewById(R.id.profile_edit_editTagline);
		TextView counter = (TextView) edit.findViewById(R.id.profile_edit_tvRemainingChars);
		assertEquals("140", counter.getText().toString());
		text.setText(new String(new char[150]).replace('\0', 'x')); // pasted: no key comes
		// 150 characters are cut to 140, and the counter reaches "0" without any key event.
		assertEquals(140, text.getText().length());
		assertEquals("0", counter.getText().toString());
		final String tagline = "Android developer looking for a travel start-up";
		text.setText(tagline);
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The tagline is 47 characters long, so after Enter the counter must read 140 - 47 = 93.
		assertEquals(String.valueOf(140 - tagline.length()), counter.getText().toString());

		edit.onOptionsItemSelected(shadowOf(edit).getOptionsMenu().findItem(R.id.actionbar_save));
		assertTrue(edit.isFinishing());
		Host.back(edit, profile);
		// After saving, the edit screen finishes and the profile shows the new tagline at once,
		// before the uploads land.
		assertTrue(Host.screen(profile).contains("[" + tagline + "]"));
		Host.idleUntil("the tagline on the backend", 10000, () -> tagline.equals(Host.record("UserProfile", me).get("tagline")));
		// The stored user is JSON under "currentUser" in the "com.lanvotor.app.backend"
		// preferences, and the tagline must appear there as a JSON field.
		Host.idleUntil("the tagline stored", 10000, () -> profile.getSharedPreferences("com.lanvotor.app.backend", Context.MODE_PRIVATE)
			.getString("currentUser", "").contains("\"tagline\":\"" + tagline + "\""));
	}
}
