/*
 * Holds a group's id, name and description, each starting empty.
 */
package com.lanvotor.app.objects;

public class ApprovedGroup {

	public String	groupId;
	public String	groupName;
	public String	groupDescription;

	public ApprovedGroup() {
		groupId = "";
		groupName = "";
		groupDescription = "";
	}
}
