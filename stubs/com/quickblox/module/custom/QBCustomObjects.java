// Stand-in for the QuickBlox Android SDK 1.x: custom objects; the work is done by QBServer.
package com.quickblox.module.custom;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBServer;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.model.QBCustomObject;

public class QBCustomObjects {
	public static void getObjects(String className, QBCallback callback) {
		QBServer.answer(callback, QBServer.getObjects(className, null));
	}

	public static void getObjects(String className, QBCustomObjectRequestBuilder builder, QBCallback callback) {
		QBServer.answer(callback, QBServer.getObjects(className, builder));
	}

	public static void createObject(QBCustomObject object, QBCallback callback) {
		QBServer.answer(callback, QBServer.createObject(object));
	}

	public static void updateObject(QBCustomObject object, QBCallback callback) {
		QBServer.answer(callback, QBServer.updateObject(object));
	}

	public static void deleteObject(String className, String id, QBCallback callback) {
		QBServer.answer(callback, QBServer.deleteObjects(className, java.util.Collections.singletonList(id), false));
	}

	public static void deleteObjects(String className, StringifyArrayList<String> ids, QBCallback callback) {
		QBServer.answer(callback, QBServer.deleteObjects(className, ids, true));
	}
}
