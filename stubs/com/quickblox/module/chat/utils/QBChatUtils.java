// Stand-in for QuickBlox chat (com.quickblox.module.chat.utils.QBChatUtils): user id <-> chat JID ("<id>@localhost").
package com.quickblox.module.chat.utils;

import org.jivesoftware.smack.util.StringUtils;

public class QBChatUtils {
	public static final String DOMAIN = "localhost";

	public static String getChatLoginFull(int userId) {
		return userId + "@" + DOMAIN;
	}

	public static String parseQBUser(String jid) {
		return StringUtils.parseName(jid);
	}
}
