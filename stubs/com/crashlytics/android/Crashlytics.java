// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): no crash reports are sent.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	public static void start(Context context) {
	}
}
