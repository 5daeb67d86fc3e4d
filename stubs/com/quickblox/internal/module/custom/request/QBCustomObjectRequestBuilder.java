// Stand-in for the QuickBlox Android SDK 1.x: a custom-object query (equality filters and output fields).
package com.quickblox.internal.module.custom.request;

import java.util.LinkedHashMap;
import java.util.List;

public class QBCustomObjectRequestBuilder {
	public final LinkedHashMap<String, Object> filters = new LinkedHashMap<String, Object>(); // read by the server
	public List<Object> outputFields; // read by the server; null = all fields

	public QBCustomObjectRequestBuilder() {
	}

	public void eq(String field, Object value) {
		filters.put(field, value);
	}

	public void output(List<Object> fieldNames) {
		outputFields = fieldNames;
	}
}
