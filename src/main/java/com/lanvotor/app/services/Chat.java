package com.lanvotor.app.services;

import org.jivesoftware.smack.XMPPException;

/**
 * A conversation ChatActivity sends through: MyChat (one to one) or RoomChat (a chat room).
 */
public interface Chat {

	void sendMessage(int recipientId, String text, int uniqueID) throws XMPPException;

	void release() throws XMPPException;
}
