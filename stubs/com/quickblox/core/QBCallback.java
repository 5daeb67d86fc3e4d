// Stand-in for the QuickBlox Android SDK 1.x: the callback of every call (onComplete with the context only when the call passed one).
package com.quickblox.core;

import com.quickblox.core.result.Result;

public interface QBCallback {
	void onComplete(Result result);

	void onComplete(Result result, Object context);
}
