// Stand-in for the QuickBlox Android SDK 1.x: the answer carrying one page of check-ins.
package com.quickblox.module.locations.result;

import com.quickblox.core.result.Result;
import com.quickblox.module.locations.model.QBLocation;

import java.util.List;

public class QBLocationPagedResult extends Result {
	private final List<QBLocation> locations;

	public QBLocationPagedResult(List<QBLocation> locations) {
		this.locations = locations;
	}

	public List<QBLocation> getLocations() {
		return locations;
	}
}
