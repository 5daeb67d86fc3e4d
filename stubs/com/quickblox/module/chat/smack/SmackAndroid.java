// Stand-in for QuickBlox chat (com.quickblox.module.chat.smack.SmackAndroid): the desktop Smack jar needs no Android set-up.
package com.quickblox.module.chat.smack;

import android.content.Context;

public class SmackAndroid {
	public static SmackAndroid init(Context context) {
		return new SmackAndroid();
	}

	public void onDestroy() {
	}
}
