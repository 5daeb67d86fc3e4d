/*
 * Holds one user's profile: a QuickBlox QBUser, profile text and lists mapped to JSON keys for
 * Gson, a UserActions record, and several id lists. generateTaglineFromData builds the tagline
 * field from the name, birth year, place, headline and first education. setProfileTags and
 * getProfileTags encode the TALENT and ENTREPRENEUR role tags on the QBUser as a small flag value:
 * getProfileTags reads that value from the tag list, and setProfileTags compares it with the
 * wanted value and adds or removes only the tags that differ. isActive uses the QBUser's last
 * request time to decide whether the user is active.
 */
package com.lanvotor.app.objects;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.cyderen.utils.logger.L;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UserProfile {
	
	// =========================================================================
	// Objects.
	// =========================================================================
	public QBUser 				qbUser 						= new QBUser();
	public Bitmap 				pictureData 				= null;
	
	/**
	 * Gson uses each annotated name as the JSON key. The keys match the field names except dob,
	 * which is stored as "DateOfBirth".
	 */
	@SerializedName("pictureUrl")
	public String 				pictureUrl 					= "";
	
	@SerializedName("linkedinID")	
	public String 				linkedinID 					= "";
	
	@SerializedName("facebookID")
	public String 				facebookID 					= "";
	
	@SerializedName("firstName")
	public String 				firstName 					= "";
	
	@SerializedName("lastName")
	public String 				lastName 					= "";
	
	@SerializedName("maidenName")
	public String 				maidenName 					= "";
	
	@SerializedName("headline")
	public String 				headline 					= "";
	
	@SerializedName("tagline")
	public String 				tagline 					= "";
	
	@SerializedName("locationPlace")
	public String 				locationPlace 				= "";
	
	@SerializedName("locationCountry")
	public String 				locationCountry 			= "";
	
	@SerializedName("industry")
	public String 				industry 					= "";
	
	@SerializedName("numOfConnections")
	public int 					numOfConnections 			= 0;
	
	@SerializedName("summary")
	public String 				summary 					= "";
	
	@SerializedName("positions")
	public ArrayList<Position> positions 					= new ArrayList<Position>();
	
	@SerializedName("languages")
	public ArrayList<String> 	languages 					= new ArrayList<String>();
	
	@SerializedName("skills")
	public ArrayList<String> 	skills 						= new ArrayList<String>();
	
	@SerializedName("certifications")
	public ArrayList<String> 	certifications 				= new ArrayList<String>();
	
	@SerializedName("educations")
	public ArrayList<Education> educations 					= new ArrayList<Education>();
	
	@SerializedName("numOfRecommenders")
	public int                  numOfRecommenders           = 0;
	
	@SerializedName("recommendations")
	public ArrayList<Recommendation> recommendations        = new ArrayList<Recommendation>();
	
	@SerializedName("DateOfBirth")
	public DateOfBirth 			dob							= new DateOfBirth();
	
	@SerializedName("honors")
	public ArrayList<String> 	honors 						= new ArrayList<String>();
	
	@SerializedName("connections")
	public ArrayList<Connection> connections 				= new ArrayList<Connection>();
	
	@SerializedName("distanceToUser")
	public int 					distanceToUser 				= 0;
	
	@SerializedName("publicProfileUrl")
	public String 				publicProfileUrl 			= "";
	
	@SerializedName("gender")
	public String 				gender 						= "";
	
	@SerializedName("coverPhotoUrl")
	public String 				coverPhotoUrl 				= "";
	
	@SerializedName("projectUrl")
	public String 				projectUrl 					= "";
	
	@SerializedName("projectTagline")
	public String 				projectTagline 				= "";
	
	/**
	 * These fields and the ones above without an annotation are still fields of the object; this
	 * class only declares them and never reads them.
	 */
	public UserActions 			userActions					= new UserActions();
	
	public int          		linkedinGroupsTotal 		= 0;
	public ArrayList<String> 	linkedinGroupMemberships	= new ArrayList<String>();
	
	public String 				qbUserProfileID 			= "";
	public String 				qbUserActionsID		 		= "";
	public String 				qbStatisticsID 				= "";
	public ArrayList<String> 	qbConnectionIDs 			= new ArrayList<String>();
	public ArrayList<String> 	qbPositionIDs 				= new ArrayList<String>();
	public ArrayList<String> 	qbEducationIDs 				= new ArrayList<String>();
	
	// =========================================================================
	// Enumerations.
	// =========================================================================
	public static int 			TALENT 						= 0x01;
	public static int	 		ENTREPRENEUR 				= 0x02;
	public static int	 		BOTH 						= TALENT | ENTREPRENEUR;
	public static int 			NONE 						= 99;
	
	private void initialize() {
	}
	
	public void generateTaglineFromData() {
		L.v("AA called..");
		
		// Format: I am x, x years old, from x. I am x and studied x at x.
		
		String szName = "This is me";
		if (this.firstName.length() > 0) {
			szName = "I am " + this.firstName + ", ";
		}
		
		String szAge = "";
		// A year of 0 means no birth year, so the age is left out. Otherwise the age is the
		// current year minus the birth year, ignoring month and day, so someone born late in the
		// year shows one year older until their birthday.
		if (this.dob.year != 0) {
			Calendar calendar = Calendar.getInstance();
			int thisYear = calendar.get(Calendar.YEAR);
			szAge = (thisYear - this.dob.year) + " years old, ";
		}
		
		String szLocation = "";
		if (this.locationPlace.length() > 0) {
			szLocation = "from " + this.locationPlace;
		}
		
		String szWork = "";
		if (this.headline.length() > 0) {
			szWork = " am " + this.headline;
		}
		
		String szEducation = ".";
		
		// Only the first education is used. The "[AHEADAPP]" check below applies only when it is
		// the sole entry, so a marked entry still shows when others follow it.
		if (this.educations.size() > 0) {
			Education edu = this.educations.get(0);
			
			boolean bIsValid = true;
			
			// A single placeholder education entry is not shown.
			if (this.educations.size() == 1) {
				if (edu.notes != null) {
					if (edu.notes.contains("[AHEADAPP]")) {
						bIsValid = false;
					}
				}
			}
			
			if (bIsValid == true) {
				String szEduDegree = "";
				if (edu.degree != null) {
					szEduDegree = edu.degree;
				}
				
				String szEduFieldOfStudy = "";
				if (edu.fieldOfStudy != null) {
					if (szEduDegree.length() > 0) {
						szEduFieldOfStudy = ", " + edu.fieldOfStudy;
					} else {
						szEduFieldOfStudy = edu.fieldOfStudy;
					}
				}
				
				// The comma goes between degree and field only when both are present, e.g. degree
				// "" and field "Physics" give " studied Physics at …".
				szEducation = " studied " + szEduDegree + szEduFieldOfStudy + " at " + edu.schoolName + ".";
				
				if (szWork.length() > 0) {
					szEducation = " and " + szEducation;
				}
			}
		}
		
		String szTagline = szName + szAge + szLocation + ". I " + szWork + szEducation + "."; 
		
		L.d("Generated tagline: " + szTagline);
		
		this.tagline = szTagline;
	} // End() of generateTaglineFromData.
	
	/**
	 * Uses getProfileTags to find the current flag, then edits only the difference; e.g. going
	 * from TALENT to BOTH adds "ENTREPRENEUR" and leaves "TALENT" in place. Tags are added and
	 * removed in upper case, and any other tags on the user are left alone. A tagsFlag outside the
	 * four constants changes nothing, though setTags is still called. The change is made on qbUser
	 * only.
	 */
	public void setProfileTags(int tagsFlag) {
		L.v("AA called.. tagsFlag=" + tagsFlag);
		
		int oldTagsFlag = getProfileTags();
		
		if (oldTagsFlag == tagsFlag) {
			L.v("Same tags than previously; Do nothing..");
			return;
		}
		
		StringifyArrayList<String> userTags = this.qbUser.getTags();
		
		if (tagsFlag == BOTH) {
			if (oldTagsFlag == TALENT) {
				userTags.add("ENTREPRENEUR");
			}
			else if (oldTagsFlag == ENTREPRENEUR) {
				userTags.add("TALENT");
			} 
			else if (oldTagsFlag == NONE) {
				userTags.add("TALENT");
				userTags.add("ENTREPRENEUR");
			}
		} 
		else if (tagsFlag == ENTREPRENEUR) {
			if (oldTagsFlag == TALENT) {
				userTags.remove("TALENT");
				userTags.add("ENTREPRENEUR");
			}
			else if (oldTagsFlag == BOTH) {
				userTags.remove("TALENT");
			}
			else if (oldTagsFlag == NONE) {
				userTags.add("ENTREPRENEUR");
			}
		} 
		else if (tagsFlag == TALENT) {
			if (oldTagsFlag == BOTH) {
				userTags.remove("ENTREPRENEUR");
			}
			else if (oldTagsFlag == ENTREPRENEUR) {
				userTags.remove("ENTREPRENEUR");
				userTags.add("TALENT");
			}
			else if (oldTagsFlag == NONE) {
				userTags.add("TALENT");
			}
		} 
		else if (tagsFlag == NONE) {
			if (oldTagsFlag == BOTH) {
				userTags.remove("TALENT");
				userTags.remove("ENTREPRENEUR");
			}
			else if (oldTagsFlag == ENTREPRENEUR) {
				userTags.remove("ENTREPRENEUR");
			}
			else if (oldTagsFlag == TALENT) {
				userTags.remove("TALENT");
			}
		}
		
		this.qbUser.setTags(userTags);
	} // End() of setProfileTags.
	
	/**
	 * Reads the tag list case-insensitively: "talent" and "TALENT" both count, and other tags are
	 * ignored. The flag is BOTH when both tags are present, otherwise whichever one is found,
	 * otherwise NONE. If an exception is thrown, the result stays at its starting value, NONE.
	 */
	public int getProfileTags() {
		L.d("called.. user tags: " + this.qbUser.getTags().toString() + "; count=" + this.qbUser.getTags().size());
		
		int iProfileTags = NONE;
		
		try {
			StringifyArrayList<String> userTags = this.qbUser.getTags();
			
			if (userTags.size() > 0) {
				boolean bIsTalent = false;
				boolean bIsEntrepreneur = false;
				for (int i = 0; i < userTags.size(); i++) {
					String szTag = userTags.get(i).toUpperCase();
					if (szTag.contentEquals("TALENT") == true) {
						bIsTalent = true;
					}
					else if (szTag.contentEquals("ENTREPRENEUR") == true) {
						bIsEntrepreneur = true;
					}
				}
				
				if (bIsTalent && bIsEntrepreneur) {
					iProfileTags = BOTH;
				}
				else if (bIsEntrepreneur) {
					iProfileTags =  ENTREPRENEUR;
				}
				else if (bIsTalent) {
					iProfileTags =  TALENT;
				}
				else {
					iProfileTags =  NONE;
				}
			} else {
				iProfileTags =  NONE;
			}
			
		} catch (Exception exception) {
			L.w("Exception in checking profile tags! E=" + exception.getMessage());	
		}
			
		return iProfileTags;
	} // End() of getProfileTags.
	
	/**
	 * Only logs; user tags are not parsed here.
	 */
	public void parseUserTags() {
		L.v("called.. DISABLED");
	} // End() of parseUserTags.
	
	/**
	 * A user is inactive once the last request is at least 30 days old, which is 2,592,000
	 * seconds. For example, a request 31 days ago gives 2,678,400 seconds, so the result is false.
	 * A null request time or an exception leaves the result at true.
	 */
	public boolean isActive() {
		
		boolean active = true;
		
		try {
			Date dateLastLogin = qbUser.getLastRequestAt();
			Date now = new Date();
			
			// Inactive after 30 days without a request.
			if (dateLastLogin != null) {
				// Converts the gap from milliseconds to whole seconds; integer division drops any
				// fraction of a second.
				long intervalSinceLastLogin = ((now.getTime() - dateLastLogin.getTime()) / 1000);
				if (intervalSinceLastLogin >= 60 * 60 * 24 * 30) {
					active = false;
				}
			}
			
		} catch (Exception e) {
			L.w("Exception in checking if user is active or not; E=" + e.getMessage());
		}
		
		return active;
	} // End() of isActive.

}
