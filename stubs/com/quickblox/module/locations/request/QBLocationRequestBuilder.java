// Stand-in for the QuickBlox Android SDK 1.x: a location query; the server reads its fields.
package com.quickblox.module.locations.request;

public class QBLocationRequestBuilder {
	public boolean lastOnly;
	public Long userId;
	public double latitude, longitude; // origin for sorting by distance
	public Double radiusKm; // null = no circle filter
	public double radiusLatitude, radiusLongitude;
	public SortField sortField;
	public SortOrder sortOrder;
	public int perPage = 10, page = 1;
	public long minCreatedAt; // unix seconds

	public QBLocationRequestBuilder() {
	}

	public void setLastOnly() {
		lastOnly = true;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setCurrentPosition(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void setRadius(double latitude, double longitude, double km) {
		radiusLatitude = latitude;
		radiusLongitude = longitude;
		radiusKm = km;
	}

	public void setSort(SortField field, SortOrder order) {
		sortField = field;
		sortOrder = order;
	}

	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setMinCreatedAt(long unixSeconds) {
		minCreatedAt = unixSeconds;
	}
}
