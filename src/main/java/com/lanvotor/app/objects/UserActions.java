/*
 * Records which ids the user has voted yes on, voted no on, or matched, plus an invitation code, a
 * check-in group, two counters and a list of group strings. Each vote method appends an id to its
 * own list unless that list already has it, and isActed looks across all three lists.
 * saveDataToLocalStorage writes every field as one private SharedPreferences file, with lists
 * stored as Gson JSON strings, and loadDataFromLocalStorage reads them back. Both storage methods
 * lock on the instance, so a load and a save on the same object never run at the same time.
 */
package com.lanvotor.app.objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyderen.utils.logger.L;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class UserActions {
	
	/**
	 * Name of the SharedPreferences file that both storage methods open; each field is kept in it
	 * under a key equal to its field name.
	 */
	private static final String 			SHARED_PREFERENCES_PATH 	= "com.lanvotor.app.obj.useractions";
	
	/**
	 * Each vote method adds to only one list and never removes from another, so a single id can be
	 * in the yes, no and match lists at once.
	 */
	public ArrayList<Integer> 			arrayYesVotes 				= new ArrayList<Integer>();
	public ArrayList<Integer> 			arrayNoVotes 				= new ArrayList<Integer>();
	public ArrayList<Integer> 			arrayMatches 				= new ArrayList<Integer>();
	
	public String						invitationCode 				= "";
	public String						checkInGroup 				= "";
	public int							iApplicationStartCounter 	= 0;
	public int							iChatMessagesSentCounter 	= 0;
	
	public ArrayList<String> 			groups 						= new ArrayList<String>();

	
	/**
	 * Finds duplicates with a linear scan, so adding the same id twice leaves one copy, e.g. [5,
	 * 8] stays [5, 8] after doVoteYes(8). Any exception is logged and swallowed, and the list is
	 * left as it was.
	 */
	public void doVoteYes(int qbid) {
		L.v("called..");
		
		boolean bIsDuplicate = false;
		try {
			for (int id : arrayYesVotes) {
				if (id == qbid) {
					bIsDuplicate = true;
					break;
				}
			}
			
			if (bIsDuplicate) {
				L.v("Is duplicate; do nothing..");
				return;
			}
			
			arrayYesVotes.add(qbid);
			
		} catch (Exception e) {
			L.w("Exception; E=" + e.getMessage());
		}
	} // End() of doVoteYes.
	
	/**
	 * Same duplicate check as doVoteYes, applied only to arrayNoVotes.
	 */
	public void doVoteNo(int qbid) {
		L.v("called..");
		
		boolean bIsDuplicate = false;
		try {
			for (int id : arrayNoVotes) {
				if (id == qbid) {
					bIsDuplicate = true;
					break;
				}
			}
			
			if (bIsDuplicate) {
				L.v("Is duplicate; do nothing..");
				return;
			}
			
			arrayNoVotes.add(qbid);
			
		} catch (Exception e) {
			L.w("Exception; E=" + e.getMessage());
		}
	} // End() of doVoteNo.
	
	/**
	 * Same duplicate check as doVoteYes, applied only to arrayMatches.
	 */
	public void doMatch(int qbid) {
		L.v("called..");
		
		boolean bIsDuplicate = false;
		try {
			for (int id : arrayMatches) {
				if (id == qbid) {
					bIsDuplicate = true;
					break;
				}
			}
			
			if (bIsDuplicate) {
				L.v("Is duplicate; do nothing..");
				return;
			}
			
			arrayMatches.add(qbid);
			
		} catch (Exception e) {
			L.w("Exception; E=" + e.getMessage());
		}
	} // End() of doMatch.
	
	/**
	 * Checks yes votes, then no votes, then matches, and skips the later lists once a hit is
	 * found. The first guard is always true because the flag starts false. For example, an id only
	 * in arrayMatches scans the other two lists fully before it returns true.
	 */
	public boolean isActed(int qbid) {
		L.v("called.. qbid=" + qbid);
		
		boolean bIsActed = false;
		try {
			if (!bIsActed) {
				for (int id : arrayYesVotes) {
					if (id == qbid) {
						bIsActed = true;
						break;
					}
				}
			}
			
			if (!bIsActed) {
				for (int id : arrayNoVotes) {
					if (id == qbid) {
						bIsActed = true;
						break;
					}
				}
			}
			
			if (!bIsActed) {
				for (int id : arrayMatches) {
					if (id == qbid) {
						bIsActed = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			L.w("Exception; E=" + e.getMessage());
		}
		
		L.v("bIsActed=" + (bIsActed ? "YES" : "NO"));
		
		return bIsActed;
	}
	
	/**
	 * Empties the four lists only: invitationCode, checkInGroup and both counters keep their
	 * values, and the empty lists take effect in storage only after a later save.
	 */
	public void clearAllData() {
		L.v("called..");
		arrayNoVotes.clear();
		arrayYesVotes.clear();
		arrayMatches.clear();
		groups.clear();
	}
	
	/**
	 * A list is replaced only when its key holds a non-empty string that Gson parses to a non-null
	 * value, so a missing key keeps the list currently in memory. Fields are assigned one by one,
	 * so an exception partway through leaves the earlier ones loaded and the rest unchanged.
	 */
	public void loadDataFromLocalStorage(Context context) {
		L.v("called..");
		
		synchronized (this) {
			
			try {
			
				SharedPreferences mPrefs = context.getSharedPreferences(UserActions.SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
				
				// Create a new Gson object.
				Gson gson = new Gson();
				
				String tempString = "";
				
				tempString = mPrefs.getString("arrayNoVotes", "");
				if (tempString.length() > 0) {
					L.v("GSON arrayNoVotes: " + tempString);
					Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
					ArrayList<Integer> tempData = gson.fromJson(tempString, type);
					
					if (tempData != null) {
						this.arrayNoVotes = tempData;
					}
					
				}

				tempString = mPrefs.getString("arrayYesVotes", "");
				if (tempString.length() > 0) {
					L.v("GSON arrayYesVotes: " + tempString);
					Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
					ArrayList<Integer> tempData = gson.fromJson(tempString, type);
					
					if (tempData != null) {
						this.arrayYesVotes = tempData;
					}
					
				}

				tempString = mPrefs.getString("arrayMatches", "");
				if (tempString.length() > 0) {
					L.v("GSON arrayMatches: " + tempString);
					Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
					ArrayList<Integer> tempData = gson.fromJson(tempString, type);
					
					if (tempData != null) {
						this.arrayMatches = tempData;
					}
					
				}
				
				// Unlike the lists, these four fields are always overwritten, falling back to an
				// empty string or 0 when the key is absent.
				this.invitationCode = mPrefs.getString("invitationCode", "");
				this.checkInGroup = mPrefs.getString("checkInGroup", "");
				this.iApplicationStartCounter = mPrefs.getInt("iApplicationStartCounter", 0);
				this.iChatMessagesSentCounter = mPrefs.getInt("iChatMessagesSentCounter", 0);
				
				tempString = mPrefs.getString("groups", "");
				if (tempString.length() > 0) {
					L.v("GSON groups: " + tempString);
					Type type = new TypeToken<ArrayList<String>>(){}.getType();
					ArrayList<String> tempData = gson.fromJson(tempString, type);
					
					if (tempData != null) {
						this.groups = tempData;
					}
					
				}

			} catch (Exception e) {
				L.w("Exception in loading data from local storage; Exception=" + e.getMessage());
				e.printStackTrace();
			}
			
		}
		
	} // End of loadDataFromLocalStorage()
	
	/**
	 * Writes every field, including lists emptied by clearAllData, which Gson stores as "[]"; on
	 * the next load that string is non-empty and parses to an empty list.
	 */
	public void saveDataToLocalStorage(Context context) {
		L.v("called..");
		
		synchronized (this) {
			
			SharedPreferences mPrefs = context.getSharedPreferences(UserActions.SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mPrefs.edit();
			
			try {
				
				String tempString = "";
				
				// Create a new Gson object.
				Gson gson = new Gson();
				
				// =============================================================
				// Common data.
				// =============================================================
				tempString = gson.toJson(arrayNoVotes);
				L.v("GSON arrayNoVotes: " + tempString);
				editor.putString("arrayNoVotes", tempString);
				
				tempString = gson.toJson(arrayYesVotes);
				L.v("GSON arrayYesVotes: " + tempString);
				editor.putString("arrayYesVotes", tempString);

				tempString = gson.toJson(arrayMatches);
				L.v("GSON arrayMatches: " + tempString);
				editor.putString("arrayMatches", tempString);
				
				editor.putString("invitationCode", invitationCode);
				editor.putString("checkInGroup", checkInGroup);
				editor.putInt("iApplicationStartCounter", iApplicationStartCounter);
				editor.putInt("iChatMessagesSentCounter", iChatMessagesSentCounter);
				
				tempString = gson.toJson(groups);
				L.v("GSON groups: " + tempString);
				editor.putString("groups", tempString);
				
				// commit writes synchronously before returning; if an exception is thrown before
				// this line, none of the edits are written.
				editor.commit();
			    
			} catch (Exception e) {
				L.w("Exception in saving data to local storage; Exception=" + e.getMessage());
				e.printStackTrace();
			}
			
		}
		
		
	} // End of saveDataToLocalStorage
	
}
