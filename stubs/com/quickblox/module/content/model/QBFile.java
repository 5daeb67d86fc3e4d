// Stand-in for the QuickBlox Android SDK 1.x: a stored file (blob).
package com.quickblox.module.content.model;

public class QBFile {
	private final Integer id;
	private final String publicUrl;

	public QBFile(Integer id, String publicUrl) {
		this.id = id;
		this.publicUrl = publicUrl;
	}

	public Integer getId() {
		return id;
	}

	public String getPublicUrl() {
		return publicUrl;
	}
}
