// Stand-in for QuickBlox chat (com.quickblox.module.chat.xmpp.QBPrivateChat): 1:1 messages over the Smack connection.
package com.quickblox.module.chat.xmpp;

import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.utils.QBChatUtils;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class QBPrivateChat {
	private final Connection connection;
	private final Map<ChatMessageListener, PacketListener> listeners = new HashMap<ChatMessageListener, PacketListener>();

	public QBPrivateChat(Connection connection) {
		this.connection = connection;
	}

	public void addChatMessageListener(final ChatMessageListener listener) {
		PacketListener packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				listener.processMessage((Message) packet);
			}
		};
		connection.addPacketListener(packetListener, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return packet instanceof Message && listener.accept(((Message) packet).getType());
			}
		});
		listeners.put(listener, packetListener);
	}

	public void removeChatMessageListener(ChatMessageListener listener) {
		PacketListener packetListener = listeners.remove(listener);
		if (packetListener != null) {
			connection.removePacketListener(packetListener);
		}
	}

	public void sendMessage(int userId, Message message) throws XMPPException {
		if (!connection.isAuthenticated()) {
			throw new XMPPException("Not logged in to chat");
		}
		message.setTo(QBChatUtils.getChatLoginFull(userId));
		connection.sendPacket(message);
	}
}
