// Stand-in for the QuickBlox Android SDK 1.x: locations; the work is done by QBServer.
package com.quickblox.module.locations;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBServer;
import com.quickblox.module.locations.model.QBLocation;
import com.quickblox.module.locations.request.QBLocationRequestBuilder;

public class QBLocations {
	public static void createLocation(QBLocation location, QBCallback callback) {
		QBServer.answer(callback, QBServer.createLocation(location));
	}

	public static void getLocations(QBLocationRequestBuilder builder, QBCallback callback) {
		QBServer.answer(callback, QBServer.getLocations(builder));
	}
}
