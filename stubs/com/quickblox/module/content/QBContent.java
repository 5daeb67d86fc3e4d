// Stand-in for the QuickBlox Android SDK 1.x: file storage; the work is done by QBServer.
package com.quickblox.module.content;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBServer;

import java.io.File;

public class QBContent {
	public static void uploadFileTask(File file, boolean isPublic, QBCallback callback) {
		QBServer.answer(callback, QBServer.storeFile(file, null));
	}

	public static void updateFileTask(File file, int fileId, QBCallback callback) {
		QBServer.answer(callback, QBServer.storeFile(file, fileId));
	}
}
