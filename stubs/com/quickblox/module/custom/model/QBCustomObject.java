// Stand-in for the QuickBlox Android SDK 1.x: a record of a custom-object class.
package com.quickblox.module.custom.model;

import java.util.HashMap;

/**
 * This stub lacks the SDK object's owner id and its created and updated times.
 */
public class QBCustomObject {
	private String className, customObjectId;
	private HashMap<String, Object> fields = new HashMap<String, Object>();

	public QBCustomObject() {
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getCustomObjectId() {
		return customObjectId;
	}

	public void setCustomObjectId(String customObjectId) {
		this.customObjectId = customObjectId;
	}

	public HashMap<String, Object> getFields() {
		return fields;
	}

	public void setFields(HashMap<String, Object> fields) {
		this.fields = fields;
	}

	@Override
	public String toString() {
		return "QBCustomObject{className=" + className + ", id=" + customObjectId + ", fields=" + fields + "}";
	}
}
