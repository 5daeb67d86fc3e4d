// Stand-in for Play services' com.google.android.gms.gcm.GoogleCloudMessaging and GCM's delivery to this device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final Map<String, String> IDS = new HashMap<String, String>();
	private static final Map<String, Context> CONTEXTS = new HashMap<String, Context>();
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) throw new IllegalArgumentException("No senderIds");
		// This never blocks or fails, and repeat calls in one JVM give the same id; Play services'
		// register goes to the network and can throw IOException.
		String key = context.getPackageName() + Arrays.toString(senderIds);
		synchronized (IDS) {
			String id = IDS.get(key);
			if (id == null) IDS.put(key, id = "APA91" + UUID.randomUUID().toString().replace("-", ""));
			CONTEXTS.put(id, context);
			return id;
		}
	}

	/** GCM's server side: sends the message to the app that registered registrationId; false if the id is unknown. */
	public static boolean deliver(String registrationId, String message) {
		final Context c;
		synchronized (IDS) {
			c = CONTEXTS.get(registrationId);
		}
		if (c == null) return false;
		final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(c.getPackageName())
				.addCategory(c.getPackageName()).putExtra("message", message);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				c.sendBroadcast(intent);
			}
		});
		return true;
	}
}
