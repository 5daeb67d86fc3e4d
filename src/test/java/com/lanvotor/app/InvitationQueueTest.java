/*
 * Queues three contacts for invitation as a signed-in user, then checks two results. First, the
 * mails recorded by Host.sendGrid show that each contact is mailed in order. Second, a Contact
 * object for Rami appears on QBServer. Both checks poll through Host.idleUntil, because the queue
 * and the upload complete asynchronously. Pia has only a Facebook address, so she must drop out
 * rather than block the queue.
 */
package com.lanvotor.app;

import static org.junit.Assert.assertEquals;

import com.lanvotor.app.objects.Contact;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyEmailService;
import com.quickblox.core.QBServer;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Contacts waiting for an invitation are mailed one by one, moved to the invited list and uploaded as Contacts.
 * Addresses on Facebook or the user's own are never mailed; a contact left with none must not hold up the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationQueueTest {
	@Test
	public void waitingContactsAreInvitedOneByOneAndUploaded() throws Exception {
		Host.signIn("laura.niemi@example.com", "laura-pass-1");
		final MyEmailService service = MyEmailService.getInstance();
		service.addContactsFromArrayToSendingQueue(new ArrayList<Contact>(Arrays.asList(
				contact("Olli", "olli@mail.example", "olli at home", "olli.k@facebook.com", "laura.niemi@example.com"),
				contact("Pia", "pia@facebook.com"),
				contact("Rami", "rami@mail.example"))));
		// Two invited (Olli, Rami) and none waiting: if Pia stayed queued, or blocked Rami behind
		// her, this wait would time out after 20 seconds.
		Host.idleUntil("the invitations", 20000, () -> service.contactsInvited.size() == 2 && service.contactsToBeInvited.isEmpty());

		// Only mails whose category contains "Invitation_AND" are counted, and each is reduced to
		// its recipient list.
		List<List<String>> to = Host.sendGrid.mails.stream().filter(m -> m.category.contains("Invitation_AND")).map(m -> m.to)
				.collect(Collectors.toList());
		// One mail per invited contact, each with exactly one recipient, in the order the contacts
		// were queued.
		assertEquals(Arrays.asList(Arrays.asList("olli@mail.example"), Arrays.asList("rami@mail.example")), to);
		assertEquals("Olli Rami", service.contactsInvited.get(0).firstName + " " + service.contactsInvited.get(1).firstName);

		// A one-element array lets the polling lambda store the object it finds, since a lambda
		// cannot assign a local variable.
		final QBCustomObject[] rami = new QBCustomObject[1];
		Host.idleUntil("Rami uploaded", 10000, () -> {
			// Each poll re-reads every Contact object, and the last one whose emailAddress matches
			// wins.
			for (QBCustomObject o : ((QBCustomObjectLimitedResult) QBServer.getObjects("Contact", null)).getCustomObjects()) {
				if ("rami@mail.example".equals(o.getFields().get("emailAddress"))) {
					rami[0] = o;
				}
			}
			return rami[0] != null;
		});
		assertEquals("Rami", rami[0].getFields().get("firstName"));
		assertEquals("true", rami[0].getFields().get("isInvitationSent"));
		// invitedBy is expected as a list holding just the signed-in user's id.
		assertEquals(Arrays.asList(MyBackend.getInstance().currentUser.qbUser.getId()), rami[0].getFields().get("invitedBy"));
	}

	/**
	 * Builds a Contact with the given first name, appending every address to its emailAddresses
	 * list.
	 */
	static Contact contact(String firstName, String... emails) {
		Contact c = new Contact();
		c.firstName = firstName;
		c.emailAddresses.addAll(Arrays.asList(emails));
		return c;
	}
}
