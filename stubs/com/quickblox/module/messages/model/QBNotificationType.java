// Stand-in for the QuickBlox Android SDK 1.x: the kind of an event.
package com.quickblox.module.messages.model;

public enum QBNotificationType {
	PUSH
}
