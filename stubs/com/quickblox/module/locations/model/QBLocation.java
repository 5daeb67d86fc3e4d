// Stand-in for the QuickBlox Android SDK 1.x: a location check-in.
package com.quickblox.module.locations.model;

import com.quickblox.module.users.model.QBUser;

public class QBLocation {
	private final double latitude, longitude;
	public final String status;
	public Integer userId; // this and the next two are set by the server
	public QBUser user;
	public long createdAt; // unix seconds

	public QBLocation(double latitude, double longitude, String status) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.status = status;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public QBUser getUser() {
		return user;
	}

	public Integer getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		return "QBLocation{lat=" + latitude + ", lon=" + longitude + ", status=" + status + ", userId=" + userId + ", createdAt=" + createdAt + "}";
	}
}
