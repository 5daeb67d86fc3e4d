// Stand-in for the QuickBlox Android SDK 1.x: the sort order of a location query.
package com.quickblox.module.locations.request;

public enum SortOrder {
	ASCENDING
}
