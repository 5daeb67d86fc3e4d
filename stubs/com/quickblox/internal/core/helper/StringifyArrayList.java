// Stand-in for the QuickBlox Android SDK 1.x: a list that prints as comma-separated items.
package com.quickblox.internal.core.helper;

import java.util.ArrayList;

public class StringifyArrayList<T> extends ArrayList<T> {
	public StringifyArrayList() {
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < size(); i++) s.append(i == 0 ? "" : ",").append(get(i));
		return s.toString();
	}
}
