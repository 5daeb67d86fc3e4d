/*
 * Holds one education entry for JSON mapping, with each key named as its field. The year fields
 * are strings starting at "0", and the rest start empty.
 */
package com.lanvotor.app.objects;

import com.google.gson.annotations.SerializedName;

public class Education {
	
	@SerializedName ("schoolName")
	public String	schoolName;
	
	@SerializedName ("fieldOfStudy")
	public String fieldOfStudy;
	
	@SerializedName ("startYear")
	public String startYear;
	
	@SerializedName ("endYear")
  public String	endYear;
	
	@SerializedName ("degree")
  public String	degree;
  
	@SerializedName ("activities")
  public String	activities;
  
	@SerializedName ("notes")
  public String	notes;  
  

	public Education() {
	  schoolName = ""; 
		fieldOfStudy = "";
	  startYear = "0";
	  endYear = "0";
	  degree = "";
	  activities = "";
	  notes = "";
	}
}
