// Stand-in for the QuickBlox SDK's chat room: a Smack MultiUserChat (RoomChat sends to it and leaves it).
package com.quickblox.module.chat;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class QBChatRoom extends MultiUserChat {

	public QBChatRoom(Connection connection, String room) {
		super(connection, room);
	}
}
