// Stand-in for the QuickBlox Android SDK 1.x: the answer carrying the custom objects found.
package com.quickblox.module.custom.result;

import com.quickblox.core.result.Result;
import com.quickblox.module.custom.model.QBCustomObject;

import java.util.ArrayList;

public class QBCustomObjectLimitedResult extends Result {
	private final ArrayList<QBCustomObject> customObjects;

	public QBCustomObjectLimitedResult(ArrayList<QBCustomObject> customObjects) {
		this.customObjects = customObjects;
	}

	public ArrayList<QBCustomObject> getCustomObjects() {
		return customObjects;
	}
}
