// Stand-in for the QuickBlox Android SDK 1.x: the outcome of a call (HTTP-like status and error texts).
package com.quickblox.core.result;

import java.util.ArrayList;
import java.util.List;

public class Result {
	private final int statusCode;
	private final List<String> errors = new ArrayList<String>();

	public Result() {
		statusCode = 200;
	}

	public Result(int statusCode, String error) {
		this.statusCode = statusCode;
		errors.add(error);
	}

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public List<String> getErrors() {
		return errors;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
