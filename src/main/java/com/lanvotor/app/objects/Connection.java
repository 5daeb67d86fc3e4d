package com.lanvotor.app.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One of the user's connections at the sign-in provider (LinkedIn or Facebook).
 */
public class Connection {
	@SerializedName("firstName")
	public String firstName = "";
	@SerializedName("lastName")
	public String lastName = "";
	@SerializedName("linkedinID")
	public String linkedinID = "";
	@SerializedName("pictureUrl")
	public String pictureUrl = "";
}
