// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Logger).
package com.google.analytics.tracking.android;

public class Logger {
	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	/** Hits are logged at every level. */
	public void setLogLevel(LogLevel level) {
	}
}
