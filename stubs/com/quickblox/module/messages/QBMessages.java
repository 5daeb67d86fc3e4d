// Stand-in for the QuickBlox Android SDK 1.x: push subscriptions and events; the work is done by QBServer.
package com.quickblox.module.messages;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBServer;
import com.quickblox.module.messages.model.QBEnvironment;
import com.quickblox.module.messages.model.QBEvent;

public class QBMessages {
	public static void subscribeToPushNotificationsTask(String registrationId, String deviceId, QBEnvironment environment, QBCallback callback) {
		QBServer.answer(callback, QBServer.subscribe(registrationId, deviceId, environment));
	}

	public static void createEvent(QBEvent event, QBCallback callback) {
		QBServer.answer(callback, QBServer.createEvent(event));
	}
}
