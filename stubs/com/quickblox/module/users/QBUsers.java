// Stand-in for the QuickBlox Android SDK 1.x: users; the work is done by QBServer.
package com.quickblox.module.users;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBServer;
import com.quickblox.module.users.model.QBUser;

public class QBUsers {
	public static void signInByEmail(String email, String password, QBCallback callback, Object context) {
		QBServer.answer(callback, QBServer.signIn(email, password), context);
	}

	public static void signUp(QBUser user, QBCallback callback, Object context) {
		QBServer.answer(callback, QBServer.signUp(user), context);
	}

	public static void signOut(QBCallback callback) {
		QBServer.answer(callback, QBServer.signOut());
	}

	public static void updateUser(QBUser user, QBCallback callback) {
		QBServer.answer(callback, QBServer.updateUser(user));
	}

	public static void getUser(int id, QBCallback callback) {
		QBServer.answer(callback, QBServer.getUser(id));
	}
}
