package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyEmailService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.SendGridServer.Mail;

/** Mails to the developers: the logs of a failed login, with the log file attached; a request for an invitation. */
@RunWith(RobolectricTestRunner.class)
public class MgmtMailTest {
	@Test
	public void loginErrorMailsTheLogs() throws Exception {
		Host.startServers();
		// A restart with a stored user the backend no longer knows
		MyBackend.getInstance().isProviderAuthenticated = true;
		MyBackend.getInstance().currentUser.qbUser.setEmail("gone@mail.example");
		Mail m = Host.mail("AHEADAPP: Logs from");
		assertEquals(Arrays.asList("dev@app.example"), m.to);
		assertTrue(m.text, m.text.contains("USE CASE: QBUUserLogInResult_LoginError_401_Unauthorized") && m.text.contains("See logs attached"));
		assertTrue(m.attachments.get("logs.txt").length > 0);
	}

	@Test
	public void invitationRequestReachesManagement() throws Exception {
		Host.startServers();
		MyEmailService.getInstance().sendMgmtNotificationRequestForInvitation("Request for Invitation via FACEBOOK (Android)");
		Mail m = Host.mail("AHEADAPP: Invitation Request!");
		assertEquals(Arrays.asList("developer@mail.example"), m.to);
		assertTrue(m.text, m.text.endsWith("NOTE: Request for Invitation via FACEBOOK (Android)"));
	}
}
