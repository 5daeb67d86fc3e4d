/*
 * Keeps the user's matching state in lists of user ids and profiles, and stores five of them as
 * JSON strings in a private shared-preferences file. saveMatchesToLocalStorage writes
 * recommendations, wannabe matches, candidates, pending requests and pending matches with Gson,
 * skipping any field named sdf or pictureData. loadMatchesFromLocalStorage reads them back under
 * the same keys, and both methods lock the same instance monitor, while the pending-match helpers
 * do not lock. The remaining three lists live only in memory, and
 * addFounderProfilesAsRecommendations seeds two fixed profiles as recommendations and pending
 * matches.
 */
package com.lanvotor.app.objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanvotor.app.MyConfig;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyderen.utils.logger.L;
import com.quickblox.module.locations.model.QBLocation;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Class for matches containing pending requests, pending matches and candidates for new matches.
 */
public class Matches {
  /**
   * Name of the shared-preferences file; load and save must use the same name for data to
   * round-trip.
   */
  private static final String SHARED_PREFERENCES_PATH = "com.lanvotor.app.obj.matches";
	/**
	 * Not saved or loaded here, so each new instance starts with it empty.
	 */
	public ArrayList<QBLocation> arraySearchedUsers;
	
	public ArrayList<Integer> arrayPendingRequests;
	/**
	 * Holds user ids; addPendingMatch adds an id only when it is absent.
	 */
	public ArrayList<Integer> arrayPendingMatches;
	
	public ArrayList<UserProfile> arrayCandidates;
	public ArrayList<UserProfile> arrayRecommendations;
	public ArrayList<UserProfile> arrayWannaBeMatches;
	
	/**
	 * Neither list is saved or loaded, so each new Matches starts them empty.
	 */
	public ArrayList<Integer> arrayDiscardedQbUserIds;
	public ArrayList<Integer> arrayIDsUnderDownloading;
	
  /**
   * Load matches from local storage
   * @param context
   */
  @SuppressWarnings("unchecked")
  public void loadMatchesFromLocalStorage (Context context) {
    L.v ("called..");
    // Same monitor as the save method, so a load and a save on one instance do not interleave.
    synchronized (this) {
      try {
        final SharedPreferences mPrefs = context.getSharedPreferences (
          SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
        // The same exclusion is used both ways, so excluded fields are neither written nor read
        // back.
        ExcludeQbUser ex = new ExcludeQbUser();
        
        final Gson gson = new GsonBuilder ()
        .addDeserializationExclusionStrategy (ex)
        .addSerializationExclusionStrategy (ex)
        .create();
  
        // Arrays
        String tempString = mPrefs.getString ("arrayRecommendations", "");
        // A missing or empty key is skipped, leaving the list from the constructor or earlier use
        // in place. A saved empty list arrives as "[]", which has length 2 and is parsed into an
        // empty list.
        if (tempString.length()>0) {
        	L.v("GSON arrayRecommendation: "+tempString);
          // The TypeToken keeps the generic element type, so Gson builds UserProfile objects
          // rather than generic maps.
          Type type = new TypeToken<ArrayList<UserProfile>>() {}.getType ();
          // Replaces the whole list object, so any reference to the old list held elsewhere no
          // longer sees this data.
          arrayRecommendations = gson.fromJson (tempString, type);
   
          L.d("Loaded " + arrayRecommendations.size() + " items to arrayRecommendations");
        }
        
        // WannaBe matches
        tempString = mPrefs.getString ("arrayWannaBeMatches", "");
        if (tempString.length()>0) {
          Type type = new TypeToken<ArrayList<UserProfile>>() {}.getType ();
          arrayWannaBeMatches = gson.fromJson (tempString, type);
   
          L.d("Loaded " + arrayWannaBeMatches.size() + " items to arrayWannaBeMatches");
        }
        
        
        // Candidates
        tempString = mPrefs.getString ("arrayCandidates", "");
        if (tempString.length()>0) {
          Type type = new TypeToken<ArrayList<UserProfile>>() {}.getType ();
          arrayCandidates = gson.fromJson (tempString, type);
   
          L.d("Loaded " + arrayCandidates.size() + " items to arrayCandidates");
        }
               
        // Pending requests
        tempString = mPrefs.getString ("arrayPendingRequests", "");
        if (tempString.length()>0) {
          // Ids are read back as Integer elements through the same TypeToken pattern.
          Type type = new TypeToken<ArrayList<Integer>>() {}.getType ();
          arrayPendingRequests = gson.fromJson (tempString, type);
   
          L.d("Loaded " + arrayPendingRequests.size() + " items to arrayPendingRequests");
        }
               
        // Pending matches
        tempString = mPrefs.getString ("arrayPendingMatches", "");
        if (tempString.length()>0) {
          Type type = new TypeToken<ArrayList<Integer>>() {}.getType ();
          arrayPendingMatches = gson.fromJson (tempString, type);
   
          L.d("Loaded " + arrayPendingMatches.size() + " items to arrayPendingMatches");
        }
               
      }
      catch (Exception e) {
    	  // A failure at any step stops the remaining loads: lists read before it stay replaced,
    	  // and later ones keep their previous contents.
    	  L.w("Exception in loading matches data from local storage; Exception="+e.getMessage());
        e.printStackTrace();
      }
    }
  }
	
  /**
   * Save Matches to local storage
   * @param context
   */
	public void saveMatchesToLocalStorage (Context context) {
		L.v ("called..");
    // Matches.this is the same object that the load method locks, so both methods share one lock.
    synchronized (Matches.this) {
      SharedPreferences mPrefs = context.getSharedPreferences (
          SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
    // Edits stay pending until commit, so an exception before it writes none of the five keys.
    SharedPreferences.Editor editor = mPrefs.edit ();
        
    try {
      // Exclude fields that cause problems in serialization
      ExcludeQbUser ex = new ExcludeQbUser();
      
      Gson gson = new GsonBuilder ()
              .addDeserializationExclusionStrategy (ex)
              .addSerializationExclusionStrategy (ex)
              .create();
      // Arrays
      String arrayRecommendationsString = gson.toJson (arrayRecommendations);
      L.v("GSON arrayRecommendations: "+arrayRecommendationsString);
      // Each list becomes a JSON array string; for example, pending-match ids 5 and 7 become
      // [5,7], and an empty list becomes [].
      editor.putString ("arrayRecommendations", arrayRecommendationsString);
      
      // WannaBe matches
      editor.putString ("arrayWannaBeMatches", gson.toJson (arrayWannaBeMatches));
            
      // Candidats
      editor.putString ("arrayCandidates", gson.toJson (arrayCandidates));
      
      // Pending requests
      editor.putString ("arrayPendingRequests", gson.toJson (arrayPendingRequests));
      
      // Pending matches
      editor.putString ("arrayPendingMatches", gson.toJson (arrayPendingMatches));
      
      
      // commit writes to storage on the calling thread before returning.
      editor.commit ();
		} catch (Exception e) {
      L.w("Exception in saving matches to local storage; Exception="+e.getMessage());
      e.printStackTrace();
    }
    }
	}
	
	/**
	 * Private inner class to exclude the "sdf" and "pictureData" fields in GSON
	 */
	private class ExcludeQbUser implements ExclusionStrategy {

      @Override
      public boolean shouldSkipClass (Class<?> arg0) {
          // No whole class is skipped; exclusion works only by field name.
          return false;
      }

      @Override
      public boolean shouldSkipField (FieldAttributes field) {
          // Matches by name in every class Gson visits, so any field called sdf or pictureData is
          // dropped at any nesting depth.
          return field.getName ().equals ("sdf") || field.getName ().equals ("pictureData");
      }

	}

	/**
	 * All eight lists start empty and non-null, so skipped keys on load and the pending-match
	 * scans work on an empty list rather than null.
	 */
	public Matches() {
    arraySearchedUsers = new ArrayList<QBLocation>();
	  
	  arrayPendingRequests = new ArrayList<Integer>();
	  arrayPendingMatches = new ArrayList<Integer>();
	  
	  arrayCandidates = new ArrayList<UserProfile>();
	  arrayRecommendations = new ArrayList<UserProfile>();
	  arrayWannaBeMatches = new ArrayList<UserProfile>();
	  arrayDiscardedQbUserIds = new ArrayList<Integer>();
	  arrayIDsUnderDownloading = new ArrayList<Integer>();
	}
	
	/**
	 * 
	 * @param qbid
	 * @return
	 */
	public boolean isPendingMatch(int qbid){
	  L.v("called.. qbid=" + qbid);
		// Linear scan of the pending-match list, stopping at the first equal id.
		boolean bIsPendingMatch = false;
	  for (Integer intId : arrayPendingMatches) {					
	    // The Integer is unboxed to int, so values are compared rather than object references; for
	    // example, a boxed 1000 equals qbid 1000.
	    if (intId == qbid) {						
	      bIsPendingMatch = true;
	      break;
	    }
	  }
	  L.v("bIsPending=" + (bIsPendingMatch == true ? "YES" : "NO"));		
		return bIsPendingMatch;
	}
	
	/**
	 * 
	 * @param qbid
	 */
	@SuppressLint("UseValueOf") public void addPendingMatch (int qbid) {
    L.v("called.. qbid=" + qbid);
		// Checking first keeps one entry per call pattern; for example, adding 42 twice leaves a
		// single 42.
		if (isPendingMatch(qbid) == false) {
	    arrayPendingMatches.add(new Integer(qbid));
		}
	}
	
	/**
	 * 
	 * @param qbid
	 */
	public void removePendingMatch (int qbid) {
	  L.v("called.. qbid=" + qbid);
		
		// Is ID number in the array
		for (Integer intId : arrayPendingMatches) {
			// Unboxed comparison again, so equal values match regardless of which Integer object
			// holds them.
			if (intId == qbid) {
				// Passing the Integer object selects remove(Object), which drops the first equal
				// element instead of treating the value as an index.
				arrayPendingMatches.remove(intId);
				// Leaving the for-each loop right after removal avoids advancing an iterator over
				// a modified list, which could throw ConcurrentModificationException; only the
				// first matching id is removed.
				break; // Exit loop
			}
		}
	}

	/**
	 * Add founder profiles as recommendations
	 */
	public void addFounderProfilesAsRecommendations() {
		L.v("called..");
		// Builds the first fixed profile from a user id taken from the app config, text fields,
		// two positions and four languages.
		UserProfile profileMatti = new UserProfile();
		profileMatti.qbUser.setId (MyConfig.AHEAD_MGMT_USERID);  					
		profileMatti.firstName = "Alex";
		profileMatti.lastName = "Sample";
		profileMatti.headline = "Co-Founder & COO @ExampleTalent. Father. Entrepreneur & Mobile App Producer.";
		profileMatti.tagline = profileMatti.headline;
		profileMatti.locationPlace = "Málaga Area, Spain";
		profileMatti.locationCountry = "es";
		profileMatti.industry = "Information Technology and Services";
		profileMatti.summary = "Wanna do networking? Have a good business proposal? Let's connect! :)\n\nCo-Founder @ExampleTalent: Match Talents and Entrepreneurs (previously called ExampleApp; www.app.example)\n" +
			"Founder, Producer & Artist at SampleStudio. Mobile App Studio (www.studio.example)\n\n" +
			"Senior IT & product development professional with entrepreneurship attitude and business development skills. Wide range of experience " +
			"in taking challenging roles in management, engineering and business development positions both in small and large international companies. " +
			"Technical knowledge from mobile phone product programs to embedded software and mobile app development with proven project success both with agile " +
			"and traditional methodologies in highly demanding/controlled environments.\n\n" +
			"Twitter: @alexsample"
			;
		profileMatti.pictureUrl = "http://images.app.example/images/founders/FounderProfileImage_Alex.jpeg";
		Position pos = new Position();
		pos.title = "Co-Founder and COO";
		pos.companyName = "Example Inc.";
		pos.startMonth = "10";
		pos.startYear = "2013";
		profileMatti.positions.add(pos);
		Position pos1 = new Position();
		pos1.title = "Founder, Producer & Artist";
		pos1.companyName = "SampleStudio";
		pos1.startMonth = "10";
		pos1.startYear = "2011";
		profileMatti.positions.add(pos1);
		profileMatti.languages.add("English");
		profileMatti.languages.add("Finnish");
		profileMatti.languages.add("Spanish");
		profileMatti.languages.add("Swedish");
		// BOTH makes the matches list show the entrepreneur icon for this user.
		profileMatti.setProfileTags(UserProfile.BOTH);
		profileMatti.projectUrl = "http://www.app.example";
		
		
		UserProfile profileSebastien = new UserProfile();
		// The second profile uses a fixed numeric user id rather than a config constant.
		profileSebastien.qbUser.setId(939818);
		profileSebastien.firstName = "Sam";
		profileSebastien.lastName = "Example";
		profileSebastien.headline = "Founder/CEO @ExampleTalent. Entrepreneur & Startup Investor. MS Computer Science/MBA. USA/Europe.";
		profileSebastien.tagline = profileSebastien.headline;
		profileSebastien.locationPlace = "Paris Area, France";
		profileSebastien.locationCountry = "fr";
		profileSebastien.industry = "Internet";
		profileSebastien.summary = "Founder/CEO @ExampleApp: We Match Talents & Entrepreneurs\n" + 
			"Nicknamed the 'Tinder for Entrepreneurs'\n" +
			"Free download www.app.example\n" +
			"Featured in Apple App Store (Germany, Austria & Switzerland)\n" +
			"Featured in French Media (Le Figaro, FrenchWeb, etc.)\n\n" +
			"15 years Media & Tech experience as Investor, Advisor, Marketer and Project Leader, working with companies such as Disney, Fashion TV, DreamWorks Animation, " +
			"Sony PlayStation, MTV Networks, Vodafone, Sony Ericsson, Paris Derniere, Ushuaia Ibiza, etc.\n\n" +
			"Digital Product Manager\n" + 
			"Led and designed +15 Apps including 3 iOS Apps, 2 Android Apps, 3 Web Apps and 2 Facebook Games/Apps that have " +
			"been featured in Apple App Store (Germany, Austria & Switzerland) and French Media (LaTribune, TechCrunch.fr, BFM Business, Le Figaro.fr, FrenchWeb, etc.)\n\n" +
			"Key Professional Skills:\nMedia & Tech investments • Venture Capital • Strategic Partnerships • Business Development\n" + 
			"Internet Product Development • Product Design • IT Teams Leadership\n" +
			"Marketing • Digital Marketing\n\n" +
			"Sam holds an MS in Computer Science, an MS in Commercial Law, an MS in Media, a BS in Economics from the University " +
			"of Paris (Dauphine & Sorbonne) and an MBA in Strategy & Entrepreneurship from Columbia University, where he was the recipient " +
			"of the Kopf full-tuition Fellowship for academic and professional excellence (Only 4 awarded out of 750 students)"
		;
		profileSebastien.pictureUrl = "http://images.app.example/images/founders/FounderProfileImage_Sam.jpeg";
		Position pos2 = new Position();
		pos2.title = "Co-Founder and CEO";
		pos2.companyName = "Example Inc.";
		pos2.startMonth = "12";
		pos2.startYear = "2013";
		profileSebastien.positions.add(pos2);
		profileSebastien.languages.add("English");
		profileSebastien.languages.add("French");
		profileSebastien.languages.add("German");
		profileSebastien.languages.add("Spanish");
		profileSebastien.languages.add("Italian");
		profileSebastien.languages.add("Portuguese (Brazilian)");
		// TALENT is not one of the two values that show the entrepreneur icon in the matches list.
		profileSebastien.setProfileTags(UserProfile.TALENT);
		
		// The second profile is appended first, so it comes before the first one. Recommendations
		// are appended without a duplicate check, so each call adds both profiles again.
		arrayRecommendations.add(profileSebastien);
		arrayRecommendations.add(profileMatti);
	
	  // addPendingMatch adds each id only if absent, so repeated calls do not grow the
	  // pending-match list.
	  addPendingMatch(profileSebastien.qbUser.getId());
	  addPendingMatch(profileMatti.qbUser.getId());
	}

} // End class
