// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.GoogleAnalytics): keeps hits on the device.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private final Logger logger = new Logger();
	private Tracker defaultTracker;
	volatile boolean dryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker t = trackers.get(trackingId);
		if (t == null) trackers.put(trackingId, t = new Tracker(this, trackingId));
		if (defaultTracker == null) defaultTracker = t;
		return t;
	}

	public synchronized Tracker getDefaultTracker() {
		if (defaultTracker == null) defaultTracker = new Tracker(this, null);
		return defaultTracker;
	}

	/**
	 * Dry run only changes the log text here; in Google Analytics v3 it keeps hits from being
	 * sent.
	 */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public Logger getLogger() {
		return logger;
	}
}
