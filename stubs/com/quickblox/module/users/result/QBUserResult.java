// Stand-in for the QuickBlox Android SDK 1.x: the answer carrying one user.
package com.quickblox.module.users.result;

import com.quickblox.core.result.Result;
import com.quickblox.module.users.model.QBUser;

public class QBUserResult extends Result {
	private final QBUser user;

	public QBUserResult(QBUser user) {
		this.user = user;
	}

	public QBUser getUser() {
		return user;
	}
}
