// Stand-in for the QuickBlox Android SDK 1.x: the answer carrying one custom object.
package com.quickblox.module.custom.result;

import com.quickblox.core.result.Result;
import com.quickblox.module.custom.model.QBCustomObject;

public class QBCustomObjectResult extends Result {
	private final QBCustomObject customObject;

	public QBCustomObjectResult(QBCustomObject customObject) {
		this.customObject = customObject;
	}

	public QBCustomObject getCustomObject() {
		return customObject;
	}
}
