/*
 * Looks up MyChat's current room afresh on every call, so a room set or cleared after this object
 * is built is the one used; only the text reaches the room.
 */
package com.lanvotor.app.services;

import android.content.Context;

import com.cyderen.utils.logger.L;
import com.quickblox.module.chat.QBChatRoom;

import org.jivesoftware.smack.XMPPException;

/**
 * Chat over MyChat's current room (ChatActivity's GROUP mode); without a room it does nothing.
 */
public class RoomChat implements Chat {

	public RoomChat(Context context) {
		L.v("called..");
	}

	@Override
	public void sendMessage(int recipientId, String text, int uniqueID) throws XMPPException {
		L.v("called..");
		QBChatRoom room = MyChat.getInstance().getCurrentRoom();
		if (room != null) {
			room.sendMessage(text);
		}
	}

	@Override
	public void release() throws XMPPException {
		L.v("called..");
		QBChatRoom room = MyChat.getInstance().getCurrentRoom();
		if (room != null) {
			// release needs no earlier send and, like sendMessage, returns at once when no room is
			// current.
			room.leave();
		}
	}
}
