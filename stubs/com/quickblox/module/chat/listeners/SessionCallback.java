// Stand-in for QuickBlox chat (com.quickblox.module.chat.listeners.SessionCallback): the chat login result.
package com.quickblox.module.chat.listeners;

public interface SessionCallback {
	void onLoginSuccess();

	void onLoginError(String error);
}
