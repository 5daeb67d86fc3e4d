// Stand-in for QuickBlox chat (com.quickblox.module.chat.QBChatService): logs in with the real Smack client to Prosody.
// Settings: system properties quickblox.chat.host (default 127.0.0.1) and quickblox.chat.port (default 5222).
package com.quickblox.module.chat;

import com.quickblox.module.chat.listeners.SessionCallback;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.users.model.QBUser;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class QBChatService {
	private static final QBChatService instance = new QBChatService();
	private volatile XMPPConnection connection;
	private Timer presenceTimer;

	static {
		// subscription presences are the app's match signals: Smack must not answer them itself
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
	}

	public static QBChatService getInstance() {
		return instance;
	}

	public void loginWithUser(final QBUser user, final SessionCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				XMPPConnection conn;
				try {
					conn = login(user);
				} catch (Exception e) {
					callback.onLoginError(String.valueOf(e.getMessage()));
					return;
				}
				callback.onLoginSuccess();
				// available only now, so that offline messages find the listeners registered in onLoginSuccess
				conn.sendPacket(new Presence(Presence.Type.available));
			}
		}).start();
	}

	private synchronized XMPPConnection login(QBUser user) throws XMPPException {
		logout();
		ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("quickblox.chat.host", "127.0.0.1"),
				Integer.getInteger("quickblox.chat.port", 5222), QBChatUtils.DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSendPresence(false);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		// The chat login is the bare user id at localhost, whereas QuickBlox chat logins join the
		// user id and the application id at the QuickBlox chat host.
		String login = String.valueOf(user.getId());
		try {
			// This registers the XMPP account in-band on every login, whereas with QuickBlox the
			// chat account comes with the user's sign-up and its SDK takes no such step.
			new AccountManager(conn).createAccount(login, user.getPassword());
		} catch (XMPPException e) {
			// the account exists already (conflict); a wrong password fails in login below
		}
		try {
			conn.login(login, user.getPassword(), "Smack");
		} catch (XMPPException e) {
			conn.disconnect();
			throw e;
		}
		connection = conn;
		return conn;
	}

	public synchronized void startAutoSendPresence(int seconds) {
		if (presenceTimer != null) {
			presenceTimer.cancel();
		}
		presenceTimer = new Timer(true);
		presenceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				XMPPConnection conn = connection;
				if (conn != null && conn.isAuthenticated()) {
					conn.sendPacket(new Presence(Presence.Type.available));
				}
			}
		}, seconds * 1000L, seconds * 1000L);
	}

	public QBPrivateChat createChat() {
		return new QBPrivateChat(connection);
	}

	public QBChatRoster registerRoster(QBChatRoster.QBRosterListener listener) {
		Roster roster = connection.getRoster();
		roster.addRosterListener(listener);
		return new QBChatRoster(roster);
	}

	public void addNotMessageListener(PacketListener listener) {
		connection.addPacketListener(listener, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return !(packet instanceof Message) && packet.getFrom() != null && QBChatUtils.parseQBUser(packet.getFrom()).matches("\\d+");
			}
		});
	}

	public synchronized void logout() {
		if (presenceTimer != null) {
			presenceTimer.cancel();
			presenceTimer = null;
		}
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	public boolean isLoggedIn() {
		XMPPConnection conn = connection;
		return conn != null && conn.isAuthenticated();
	}

	public void sendPresenceToUser(Presence presence, int userId) {
		presence.setTo(QBChatUtils.getChatLoginFull(userId));
		connection.sendPacket(presence);
	}

	public void sendCustomPresence(Presence presence) {
		connection.sendPacket(presence);
	}
}
