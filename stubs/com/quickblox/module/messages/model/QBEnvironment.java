// Stand-in for the QuickBlox Android SDK 1.x: the push environment.
package com.quickblox.module.messages.model;

public enum QBEnvironment {
	PRODUCTION
}
