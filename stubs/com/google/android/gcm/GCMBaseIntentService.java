// Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService: dispatches GCM intents.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(this, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			// On SERVICE_NOT_AVAILABLE the answer of onRecoverableError is ignored and no retry is
			// set, whereas the GCM library retries after a backoff.
			if (regId != null) onRegistered(this, regId);
			else if (unregistered != null) onUnregistered(this, unregistered);
			else if ("SERVICE_NOT_AVAILABLE".equals(error)) onRecoverableError(this, error);
			else onError(this, error);
		}
	}
}
