// Stand-in for the QuickBlox Android SDK 1.x: the SDK's log verbosity.
package com.quickblox.core;

public enum LogLevel {
	NOTHING, DEBUG
}
