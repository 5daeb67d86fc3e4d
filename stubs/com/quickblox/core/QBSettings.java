// Stand-in for the QuickBlox Android SDK 1.x: application credentials and log level.
package com.quickblox.core;

public class QBSettings {
	private static final QBSettings INSTANCE = new QBSettings();
	String appId, authKey, authSecret;
	LogLevel logLevel;

	public static QBSettings getInstance() {
		return INSTANCE;
	}

	public void fastConfigInit(String appId, String authKey, String authSecret) {
		this.appId = appId;
		this.authKey = authKey;
		this.authSecret = authSecret;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}
