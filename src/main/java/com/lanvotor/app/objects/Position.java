/*
 * Holds one job position for JSON mapping, keyed by field names. Month and year fields are strings
 * starting at "0", while title, company and summary start empty.
 */
package com.lanvotor.app.objects;

import com.google.gson.annotations.SerializedName;

public class Position {
	public Position() {
		title = "";
		companyName = "";
	  startMonth = "0";
	  startYear = "0";
	  endMonth = "0";
	  endYear = "0";
	  summary = "";
	}
		
	@SerializedName ("title")
	public String	title;
	
	@SerializedName ("companyName")
	public String	companyName;
	
	@SerializedName ("startMonth")
	public String	startMonth;
	
	@SerializedName ("startYear")
	public String	startYear;
	
	@SerializedName ("endMonth")
	public String	endMonth;
	
	@SerializedName ("endYear")
  public String	endYear;
	
	@SerializedName ("summary")
  public String	summary;
	
}
