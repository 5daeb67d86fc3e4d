/*
 * Holds app-wide settings, help-screen flags and session counters as public fields of one shared
 * instance, and offers small helpers that run over the context passed to init. initializeService
 * fills the persisted fields from one SharedPreferences file, and saveToLocalStorage (also called
 * by shutdownAppUtils) writes them back under the same keys. Foreground state is a volatile flag
 * flipped by appResumed and appPaused. checkExpired compares the installed version name with the
 * stored minimum and opens the store page when the installed version is lower.
 */
package com.lanvotor.app.services;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.widget.Toast;

import com.lanvotor.app.objects.UserProfile;
import com.cyderen.utils.logger.L;

/**
 * Application utilities singleton: settings and help-screen flags kept in SharedPreferences,
 * foreground state, network, sounds, version texts and the expiry check. Call init(context) first.
 */
public class AppUtils {

	// Shared Preferences specific constants
	private static final String SHARED_PREFERENCES_PATH = "com.lanvotor.app.utils";

	// Singleton pattern constants..
	private static volatile AppUtils instance = null;
	/**
	 * Set by init. Every helper that touches preferences, system services or the package manager
	 * reads it.
	 */
	private static Context appContext = null;
	/**
	 * Lets getInstance create the instance only once.
	 */
	private static boolean sbIsFirstRun = true;

	// persisted fields
	public boolean appHelpScreenShown_FirstTimeWizard = false;
	public boolean appHelpScreenShown_FirstProfileSelection = false;
	public boolean appHelpScreenShown_Recommendations_VoteYES = false;
	public int appSettings_SearchRadius = 10;						// "People nearby" step of the settings slider
	public int appSettings_SearchProfiles = UserProfile.BOTH;
	public boolean appSettings_filterShowOnlyGroups = false;
	public String app_acceptedInvitationCode = "";
	public String app_acceptedGroupId = "";
	public String app_acceptedMemberEmailAddress = "";
	public boolean app_isContactsInvited = false;
	// the last AheadApp "versionAndroid" (minimum version) MyBackend.getAppSettingsFromCloud reported
	public String app_minimumVersionAndroid = "";

	// this run only
	public int APPSESSION_NUM_OF_RECOMMENDATION_VIEWS = 0;		// 0 = no limit
	/**
	 * Counts for this run only and is never written to preferences.
	 */
	public int appSession_numRecommendationsViewed = 0;

	/**
	 * Volatile, so a read on another thread sees the latest appResumed or appPaused.
	 */
	private volatile boolean bIsAppRunning = false;
	/**
	 * Created on the first tone request and reused afterwards.
	 */
	private ToneGenerator toneGenerator = null;

	// Constructor; Protected so that instances are obtained through getInstance()
	protected AppUtils() {
	}

	// Singleton pattern access method
	public static AppUtils getInstance() {
		// The first call creates the instance even when init has not run. Only later calls check
		// appContext and throw IllegalArgumentException when it is null. The second check inside
		// the lock keeps two racing first calls to one instance.
		if (instance == null) {
			synchronized (AppUtils.class) {
				if (instance == null && sbIsFirstRun == true) {
					sbIsFirstRun = false;
					instance = new AppUtils();
				}
			}
		} else if (appContext == null) {
			L.e("ERROR! AppUtils has not been initialized properly before calling this method! Please call AppUtils.init(context);");
			throw new IllegalArgumentException("AppUtils not initialized correctly!");
		}
		return instance;
	}

	// MUST BE CALLED BEFORE getInstance()!
	public static void init(Context appContext) {
		AppUtils.appContext = appContext;
	}

	public void initializeService() {
		L.v("called..");
		// Must run after init, because loading reads appContext.
		loadFromLocalStorage();
	}

	public void shutdownAppUtils() {
		L.v("called..");
		saveToLocalStorage();
	}

	private void loadFromLocalStorage() {
		L.v("called..");

		// Each getter's default is the field's current value, so keys never saved leave the
		// initializers in place.
		SharedPreferences mPrefs = appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
		try {
			appHelpScreenShown_FirstTimeWizard = mPrefs.getBoolean("appHelpScreenShown_FirstTimeWizard", appHelpScreenShown_FirstTimeWizard);
			appHelpScreenShown_FirstProfileSelection = mPrefs.getBoolean("appHelpScreenShown_FirstProfileSelection", appHelpScreenShown_FirstProfileSelection);
			appHelpScreenShown_Recommendations_VoteYES = mPrefs.getBoolean("appHelpScreenShown_Recommendations_VoteYES", appHelpScreenShown_Recommendations_VoteYES);
			appSettings_SearchRadius = mPrefs.getInt("appSettings_SearchRadius", appSettings_SearchRadius);
			appSettings_SearchProfiles = mPrefs.getInt("appSettings_SearchProfiles", appSettings_SearchProfiles);
			appSettings_filterShowOnlyGroups = mPrefs.getBoolean("appSettings_filterShowOnlyGroups", appSettings_filterShowOnlyGroups);
			app_acceptedInvitationCode = mPrefs.getString("app_acceptedInvitationCode", app_acceptedInvitationCode);
			app_acceptedGroupId = mPrefs.getString("app_acceptedGroupId", app_acceptedGroupId);
			app_acceptedMemberEmailAddress = mPrefs.getString("app_acceptedMemberEmailAddress", app_acceptedMemberEmailAddress);
			app_isContactsInvited = mPrefs.getBoolean("app_isContactsInvited", app_isContactsInvited);
			app_minimumVersionAndroid = mPrefs.getString("app_minimumVersionAndroid", app_minimumVersionAndroid);
		}
		catch(Exception e) {
			// A failure such as a key stored with another type stops loading at that key. Fields
			// read before it keep the loaded values; the rest keep their old ones.
			L.w("Exception in loading data from local storage; Exception=" + e.getMessage());
			e.printStackTrace();
		}
	}

	public void saveToLocalStorage() {
		L.v("called..");

		SharedPreferences mPrefs = appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		try {
			// The keys must match those read in loadFromLocalStorage exactly, or a value is saved
			// but never read back.
			editor.putBoolean("appHelpScreenShown_FirstTimeWizard", appHelpScreenShown_FirstTimeWizard);
			editor.putBoolean("appHelpScreenShown_FirstProfileSelection", appHelpScreenShown_FirstProfileSelection);
			editor.putBoolean("appHelpScreenShown_Recommendations_VoteYES", appHelpScreenShown_Recommendations_VoteYES);
			editor.putInt("appSettings_SearchRadius", appSettings_SearchRadius);
			editor.putInt("appSettings_SearchProfiles", appSettings_SearchProfiles);
			editor.putBoolean("appSettings_filterShowOnlyGroups", appSettings_filterShowOnlyGroups);
			editor.putString("app_acceptedInvitationCode", app_acceptedInvitationCode);
			editor.putString("app_acceptedGroupId", app_acceptedGroupId);
			editor.putString("app_acceptedMemberEmailAddress", app_acceptedMemberEmailAddress);
			editor.putBoolean("app_isContactsInvited", app_isContactsInvited);
			editor.putString("app_minimumVersionAndroid", app_minimumVersionAndroid);
			// commit writes synchronously on the calling thread.
			editor.commit();
		}catch(Exception e) {
			L.w("Exception in saving data to local storage; Exception=" + e.getMessage());
			e.printStackTrace();
		}
	}

	// Every screen calls these from onResume/onPause; the next screen resumes after the last one paused
	public void appResumed() {
		L.v("called..");
		bIsAppRunning = true;
	}

	public void appPaused() {
		L.v("called..");
		bIsAppRunning = false;
	}

	public boolean isAppRunning() {
		return bIsAppRunning;
	}

	public boolean isConnectedToNetwork() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which reads as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	public boolean isEmailAddress(String text) {
		// Null gives false without reaching the matcher; the whole text must match the platform's
		// email pattern.
		return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	/**
	 * 0 = a tap (a beep), 1 = a chat message arrives (the notification sound), 2 = a match (a double beep).
	 */
	public void playNotificationSound(int soundType) {
		L.v("called.. soundType=" + soundType);
		try {
			// Type 1 plays the default notification ringtone. Any other value uses the tone
			// generator: 2 gives the acknowledgement tone, and every other number, including 0 and
			// unknown values, gives the plain beep.
			if (soundType == 1) {
				Ringtone ringtone = RingtoneManager.getRingtone(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				// getRingtone returns null when no ringtone can be resolved; nothing plays then.
				if (ringtone != null) {
					ringtone.play();
				}
			} else {
				if (toneGenerator == null) {
					// Plays on the notification stream at volume 80 of the generator's 0–100
					// range.
					toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
				}
				// The tone lasts 300 ms, and startTone returns without waiting for it.
				toneGenerator.startTone(soundType == 2 ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_BEEP, 300);
			}
		}
		catch (Exception e) {
			// Any failure, including the generator failing to be created, is only logged.
			L.w("Exception in playing notification sound; E=" + e.getMessage());
		}
	}

	public String getAppVersionString(boolean bWithVersionCode) {
		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			// For example, version name "1.4" with code 12 gives "1.4 (12)" with the code and
			// "1.4" without it. An unknown package gives "".
			return pInfo.versionName + (bWithVersionCode ? " (" + pInfo.versionCode + ")" : "");
		} catch (PackageManager.NameNotFoundException e) {
			L.d("Error in getting application version. Exception=" + e.getMessage());
			return "";
		}
	}

	public String getUserAppDetailsText() {
		// Reads MyBackend's current user and its qbUser, so both must be set before this is
		// called.
		UserProfile currentUser = MyBackend.getInstance().currentUser;
		return "--\nApp version: " + getAppVersionString(true)
				+ "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "\nAndroid version: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
				+ "\nUser ID: " + currentUser.qbUser.getId()
				+ "\nUser email: " + currentUser.qbUser.getEmail();
	}

	/**
	 * The installed version has expired when it is below the minimum the server last reported,
	 * compared as MyBackend.getAppSettingsFromCloud does; then the user is told and the store page
	 * opened as SplashActivity's startAction 99 does.
	 */
	public void checkExpired() {
		L.v("called..");

		// Uses the name without the version code, so it matches the form of the stored minimum.
		String currentAppVersionString = getAppVersionString(false);
		L.i("Compare current version: " + currentAppVersionString + " vs. Minimum: " + app_minimumVersionAndroid);
		// The comparison is by characters, ignoring case and surrounding spaces, not by number. So
		// "1.10" sorts below "1.9", and "2.0" is not below "10.0". An empty stored minimum never
		// makes a non-empty version expire.
		if (currentAppVersionString.trim().compareToIgnoreCase(app_minimumVersionAndroid.trim()) < 0) {
			L.i("This version has expired!");
			Toast.makeText(appContext, "This version has expired. Please update to the latest version of the app.", Toast.LENGTH_LONG).show();

			String appPackageName = appContext.getPackageName();
			// Tries the store app's market URI first. If no app handles it, the
			// ActivityNotFoundException leads to the web page instead.
			try {
				Intent intentAppStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				intentAppStore.addFlags(0x10428000);
				appContext.startActivity(intentAppStore);
			} catch (ActivityNotFoundException anfe) {
				Intent intentAppStore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
				intentAppStore.addFlags(0x10428000);
				appContext.startActivity(intentAppStore);
			} catch (Exception e) {
				// Any other failure of the first start is logged, and the check ends without
				// opening a store.
				L.w("Exception in showing AppStore intent.. E=" + e.getMessage());
			}
		}
	}
}
