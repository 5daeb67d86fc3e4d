// Stand-in for the QuickBlox Android SDK 1.x: sessions; the work is done by QBServer.
package com.quickblox.module.auth;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBServer;

public class QBAuth {
	public static void createSession(QBCallback callback) {
		QBServer.answer(callback, QBServer.createSession());
	}
}
