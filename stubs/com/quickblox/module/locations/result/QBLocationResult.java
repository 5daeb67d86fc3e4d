// Stand-in for the QuickBlox Android SDK 1.x: the answer carrying one check-in.
package com.quickblox.module.locations.result;

import com.quickblox.core.result.Result;
import com.quickblox.module.locations.model.QBLocation;

public class QBLocationResult extends Result {
	private final QBLocation location;

	public QBLocationResult(QBLocation location) {
		this.location = location;
	}

	public QBLocation getLocation() {
		return location;
	}
}
