// Stand-in for the QuickBlox Android SDK 1.x: a push event; the server reads its fields.
package com.quickblox.module.messages.model;

import com.quickblox.internal.core.helper.StringifyArrayList;

public class QBEvent {
	public StringifyArrayList<Integer> userIds;
	public QBNotificationType notificationType;
	public QBEnvironment environment;
	public String message;

	public QBEvent() {
	}

	public void setUserIds(StringifyArrayList<Integer> userIds) {
		this.userIds = userIds;
	}

	public void setNotificationType(QBNotificationType notificationType) {
		this.notificationType = notificationType;
	}

	public void setEnvironment(QBEnvironment environment) {
		this.environment = environment;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
