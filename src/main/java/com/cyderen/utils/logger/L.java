package com.cyderen.utils.logger;

import android.util.Log;

/**
 * Logger: each line goes to android.util.Log, prefixed with the calling class and method.
 */
public final class L {
	private static final String TAG = "ILO";
	private static boolean initialized = false;

	private L() {
	}

	public static void init() {
		initialized = true;
	}

	public static void v(String msg) {
		Log.v(TAG, prefix() + msg);
	}

	public static void d(String msg) {
		Log.d(TAG, prefix() + msg);
	}

	public static void d(String msg, String value) {
		Log.d(TAG, prefix() + join(msg, value));
	}

	public static void i(String msg) {
		Log.i(TAG, prefix() + msg);
	}

	public static void w(String msg) {
		Log.w(TAG, prefix() + msg);
	}

	public static void w(String msg, String value) {
		Log.w(TAG, prefix() + join(msg, value));
	}

	public static void e(String msg) {
		Log.e(TAG, prefix() + msg);
	}

	public static void e(String msg, String value) {
		Log.e(TAG, prefix() + join(msg, value));
	}

	// "%@" (the iOS placeholder) takes the value; otherwise the value is appended
	private static String join(String msg, String value) {
		return msg.contains("%@") ? msg.replace("%@", String.valueOf(value)) : msg + value;
	}

	// The frame that called L's public method: [4] on Android, past VMStack.getThreadStackTrace, getStackTrace, prefix and that method
	private static String prefix() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		if (!initialized || st.length < 5) {
			return "";
		}
		String cls = st[4].getClassName();
		return cls.substring(cls.lastIndexOf('.') + 1) + "." + st[4].getMethodName() + "(): ";
	}
}
