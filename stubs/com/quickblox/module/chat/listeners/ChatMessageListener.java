// Stand-in for QuickBlox chat (com.quickblox.module.chat.listeners.ChatMessageListener): incoming 1:1 messages.
package com.quickblox.module.chat.listeners;

import org.jivesoftware.smack.packet.Message;

public interface ChatMessageListener {
	boolean accept(Message.Type type);

	void processMessage(Message message);
}
