// Stand-in for QuickBlox chat (com.quickblox.module.chat.model.QBChatRoster): the user's Smack roster, by user id.
package com.quickblox.module.chat.model;

import com.quickblox.module.chat.utils.QBChatUtils;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;

public class QBChatRoster {
	public interface QBRosterListener extends RosterListener {
	}

	private final Roster roster;

	public QBChatRoster(Roster roster) {
		this.roster = roster;
	}

	public boolean contains(int userId) {
		return roster.contains(QBChatUtils.getChatLoginFull(userId));
	}

	public void createEntry(int userId, String name) throws XMPPException {
		roster.createEntry(QBChatUtils.getChatLoginFull(userId), name, null);
	}

	public void removeUserFromRoster(int userId) {
		RosterEntry entry = roster.getEntry(QBChatUtils.getChatLoginFull(userId));
		if (entry != null) {
			try {
				roster.removeEntry(entry);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}
}
