// Stand-in for the QuickBlox Android SDK 1.x: the sort key of a location query.
package com.quickblox.module.locations.request;

public enum SortField {
	DISTANCE
}
