// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker): records each hit and logs it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	/** Every hit sent, in order. */
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final GoogleAnalytics analytics;
	private final String trackingId;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	/**
	 * Unlike Google Analytics, which dispatches hits to its servers, this stub only records and
	 * logs them.
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (trackingId != null) hit.put("&tid", trackingId);
		hits.add(hit);
		Log.i("GAV3", (analytics.dryRun ? "dry run hit " : "hit ") + hit);
	}
}
