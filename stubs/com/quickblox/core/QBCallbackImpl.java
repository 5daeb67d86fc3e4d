// Stand-in for the QuickBlox Android SDK 1.x: a callback with no-op bodies, to override.
package com.quickblox.core;

import com.quickblox.core.result.Result;

public class QBCallbackImpl implements QBCallback {
	public void onComplete(Result result) {
	}

	public void onComplete(Result result, Object context) {
	}
}
