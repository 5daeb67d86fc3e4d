package com.lanvotor.app;

/**
 * Feature switches shared across the app. App.onCreate overwrites DEBUG_ENABLED, so its initial
 * value counts only before that runs.
 */
final public class MyConfig {
	// Debug flag - true for Debug and false for Release builds (set on application start)
	public static boolean DEBUG_ENABLED = false;
	
	// Ahead management user identifier
	public static int AHEAD_MGMT_USERID = 1464914;
	
	// Ahead management notifications enabled/disabled
	public static boolean AHEAD_MGMT_NOTIFICATIONS_ENABLED = true;
	
	// Google Analytics enabled/disabled
	public static boolean GOOGLE_ANALYTICS_ENABLED = true;
	
	// Sending debug logs is enabled or disabled
	public static boolean DEBUG_LOGS_SENDING_ENABLED = true;
	
	// Facebook login is optional...
	public static boolean FACEBOOK_ENABLED = false;
	
	// Joining/removing groups enabled/disabled
	public static boolean JOIN_REMOVE_GROUPS_ENABLED = false;
}
