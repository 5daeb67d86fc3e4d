package com.lanvotor.app.services;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.objects.Matches;
import com.lanvotor.app.objects.UserProfile;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.SerializedName;
import com.cyderen.utils.logger.L;
import com.quickblox.core.QBCallback;
import com.quickblox.module.users.result.QBUserResult;

/**
 * Backend access: handles the QuickBlox callback results for login and registration,
 * retries failed attempts, and manages the device location updates.
 */
public class MyBackend implements QBCallback {
	private static Context appContext; 
	static boolean bIsLogsSent = false; // logs are sent by e-mail at most once
	private Location lastUserLocation; // last received user location
	public UserProfile currentUser = new UserProfile();	// main current user object, the core data of the application
	public boolean isLoggedIn = false; // indicates is user logged in successfully or not
	public Matches matches = new Matches(); // current matches

	// QuickBlox result callback
	public void onComplete(com.quickblox.core.result.Result result, Object context) {
		// The context must be a non-null String naming the request. Other types fail the cast, and
		// null fails at the first contentEquals.
		String szContext = (String) context; // specify the context for callback result
		L.v("QBCallback szContext=" + szContext + ", result/statusCode=" + result.getStatusCode());

		// Context names must match exactly, including case. An unmatched name is only logged at
		// the end.
		if (szContext.contentEquals("UserLogin") == true || szContext.contentEquals("UserLoginExisting") == true) {
			if (result.isSuccess()) {
				// The flag is set before the broadcast, so receivers already see the user as
				// logged in.
				isLoggedIn = true;
				QBUserResult userResult = (QBUserResult) result;
				userResult.getUser().copyFieldsTo(currentUser.qbUser);
				L.i("User logged in: user id=" + currentUser.qbUser.getId() + "; login=" + currentUser.qbUser.getLogin() + "; email=" + currentUser.qbUser.getEmail());
				// Data is saved before the broadcast, so the stored user data is up to date when
				// receivers run.
				saveToLocalStorage(); // save current user data to local storage
				Intent myIntent = new Intent("kBackendUserLoggedIn"); // notify the whole application
				myIntent.putExtra("message", "User logged in");
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(myIntent);
				if (szContext.contentEquals("UserLoginExisting") == true) {
					L.d("Logged in as existing user; download previous user actions & matches now!");
					// Earlier actions and matches are downloaded only for an existing user; a
					// fresh login has none.
					getCurrentUserActionsAndMatchesFromCloud();
				}
				MyChat.getInstance().loginWithCurrentUserData(0); // login to chat service
				uploadCurrentLocation(); // update old location with current location
				updateUserProfileWithCurrentUserDataIfNotExist(); // placing a user profile in cloud (if not already exists)
				checkContactExistsAndUpdateAheadIdWithCurrentUserData(); // check existing contact and update its Ahead id
				// After a plain login, founder profiles are added only in debug builds. After a
				// registration login they are always added.
				if (MyConfig.DEBUG_ENABLED) {
					MyBackend.getInstance().matches.addFounderProfilesAsRecommendations(); // add founding profiles as user recommendations				
				}
				helperCheckStatisticsExistsAndCreateIfNot();
			} else {
				int iStatusCode = result.getStatusCode();
				L.e("Failed to login; statusCode=" + iStatusCode + "; errors=" + result.getErrors().toString());				
				Intent myIntent = new Intent("kBackendUserNotLoggedIn"); // notify the whole application about failure in login
				myIntent.putExtra("message", "User not logged in!");
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(myIntent); // send notifications to receivers
				
				// The delayed Runnable captures this value, and also iStatusCode and szContext, so
				// none of them may be reassigned.
				final String szErrors = result.getErrors().toString(); // save the error text into final variable				
				// new Handler() binds to the calling thread's Looper. This callback must therefore
				// arrive on a looper thread, such as the main thread, or the constructor throws
				// before any retry is scheduled.
				Handler handler = new android.os.Handler(); // retry login (or restart registration) after a delay
				handler.postDelayed(new Runnable() {
					public void run() {
						// An "Unauthorized" error restarts the whole flow: it clears the stored
						// data and opens a new session. Any other error retries the same login.
						// Each failed retry lands in this branch again and schedules another
						// attempt 2 s later.
						if (szErrors.contains("Unauthorized") == true) {
							L.w("Unauthorized; Ask for re-LinkedIn authentication..");
							MyLinkedIn.getInstance().clearLinkedInDataFromLocalStorage(); // clear current LinkedIn data from local storage so we can restart registration from beginning
							MyBackend.this.clearAllLocalData();
							MyBackend.this.createSessionToBackend();
							if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
								Tracker tracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
								tracker.send(MapBuilder.createEvent("UX", "error", "QBUUserLogInResult_LoginError_" + iStatusCode + "_Unauthorized", 1L).build());		
							}
							// bIsLogsSent is static and shared by all four failure paths and every
							// instance. It is set before sending, so logs are mailed at most once
							// per process, whichever failure comes first.
							if (MyBackend.bIsLogsSent == false) {
								MyBackend.bIsLogsSent = true;
								if (MyBackend.this.currentUser.qbUser != null) {
									L.d("Unauthorized; User data: " + MyBackend.this.currentUser.qbUser.getFullName() + " / " + MyBackend.this.currentUser.qbUser.getEmail() + " (" + MyBackend.this.currentUser.qbUser.getId() + " / " + MyBackend.this.currentUser.qbUser.getLogin() + ")");
								} else {
									L.d("Unauthorized; No user data!");
								}
								if (MyConfig.DEBUG_LOGS_SENDING_ENABLED) {
									MyEmailService.getInstance().sendAndroidLogsByUserEmailAsynch("QBUUserLogInResult_LoginError_" + iStatusCode + "_Unauthorized");
								}
							}
						} else {
							L.v("Do automatic retry login..");
							// The original context string is passed on, so a "...Existing" login
							// stays an existing-user login on retry.
							MyBackend.this.loginWithCurrentUserData(szContext);
							if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
								Tracker tracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
								tracker.send(MapBuilder.createEvent("UX", "error", "QBUUserLogInResult_LoginError_" + iStatusCode + "_Retry", 1L).build());		
							}
							if (MyBackend.bIsLogsSent == false) {
								MyBackend.bIsLogsSent = true;
								if (MyConfig.DEBUG_LOGS_SENDING_ENABLED) {
									MyEmailService.getInstance().sendAndroidLogsByUserEmailAsynch("QBUUserLogInResult_LoginError_" + iStatusCode + "_Retry");
								}
							}
						}
					}
				}, 2000); // perform retry after 2 secs
			}
		} else if (szContext.contentEquals("UserRegistration") == true) {
			if (result.isSuccess()) {
				QBUserResult userResult = (QBUserResult) result; // cast user login result
				userResult.getUser().copyFieldsTo(currentUser.qbUser);
				L.i("User registration was successful: user id=" + currentUser.qbUser.getId() + "; login=" + currentUser.qbUser.getLogin() + "; email=" + currentUser.qbUser.getEmail());
				
				Intent myIntent = new Intent("kBackendNewUserCreatedSuccess"); // notify the whole application
				myIntent.putExtra("message", "User created successfully!");
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(myIntent);
				
				if (MyConfig.AHEAD_MGMT_NOTIFICATIONS_ENABLED == true) { // Mgmt push notification about new registration
					// The name, id and e-mail are taken from the server result, not from
					// currentUser.
					MyChat.getInstance().sendPushNotification(MyConfig.AHEAD_MGMT_USERID, "New Android: " + userResult.getUser().getFullName() + " (" + userResult.getUser().getId() + " / " + userResult.getUser().getEmail() + ")");
				}
			} else {
				int iStatusCode = result.getStatusCode();
				L.e("New user registration failed; statusCode=" + iStatusCode);
				
				// Only these status codes are retried. Any other code, 422 included, is reported
				// as a failure right away.
				if (iStatusCode == 400 || iStatusCode == 401 || iStatusCode == 403 || iStatusCode == 404
						|| iStatusCode == 500 || iStatusCode == 502 || iStatusCode == 503) { // list all error numbers to try retry
					L.e("Error; try to retry..");
					try {
						// This sleep blocks the calling thread for the full second, unlike the
						// login retries, which are posted to a Handler.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						L.w("Exception in sleep; E=" + e.getMessage());
						e.printStackTrace();
					} // sleep a second
					createNewUserWithCurrentUserData(); // do automatic retry for user creation
					if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
						Tracker tracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
						tracker.send(MapBuilder.createEvent("UX", "error", "QBUUserLogInResult_UserRegistration_NewUserCreation_Error_" + iStatusCode + "_Retry", 1L).build());		
					}
					if (MyConfig.DEBUG_LOGS_SENDING_ENABLED) {
						MyEmailService.getInstance().sendAndroidLogsByUserEmailAsynch("QBUUserLogInResult_UserRegistration_NewUserCreation_Error_" + iStatusCode + "_Retry");
					}
				} else {
					L.d("No retry; report failure.. (most likely 422)");
					Intent myIntent = new Intent("kBackendNewUserCreatedFail"); // notify the whole application about failure in user creation
					myIntent.putExtra("message", "User creation failed. Existing user?");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(myIntent); // send notifications to receivers						
				}
			}
		} else if (szContext.contentEquals("UserRegistrationLogin")
				|| szContext.contentEquals("UserRegistrationLoginExisting") ) { // context is login right after user registration
			if (result.isSuccess()) {
				isLoggedIn = true;
				QBUserResult userResult = (QBUserResult) result; // cast user login result
				userResult.getUser().copyFieldsTo(currentUser.qbUser);
				L.i("User logged in: user id=" + currentUser.qbUser.getId() + "; login=" + currentUser.qbUser.getLogin() + "; email=" + currentUser.qbUser.getEmail());
				saveToLocalStorage(); // save current user data to local storage
				Intent myIntent = new Intent("kBackendUserLoggedIn"); // notify the whole application
				// Both registration contexts send the same action; only the message text tells an
				// existing user apart from a new one.
				myIntent.putExtra("message", szContext.contentEquals("UserRegistrationLoginExisting") ? "User logged in" : "New user logged in");
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(myIntent);
				if (szContext.contentEquals("UserRegistrationLoginExisting") == true) {
					L.d("Logged in as existing user; download previous user actions & matches now!");
					getCurrentUserActionsAndMatchesFromCloud();
				}
				MyChat.getInstance().loginWithCurrentUserData(0); // login to chat service
				uploadCurrentLocation(); // update old location with current location
				updateUserProfileWithCurrentUserDataIfNotExist(); // placing a user profile in cloud (if not already exists)
				checkContactExistsAndUpdateAheadIdWithCurrentUserData(); // check existing contact and update its Ahead id
				// This line has no debug check, unlike the plain login branch.
				MyBackend.getInstance().matches.addFounderProfilesAsRecommendations(); // add founding profiles as user recommendations				
				MyEmailService.getInstance().isWelcomeEmailSendingRequested = true;
				MyEmailService.getInstance().sendMgmtNotificationNewUserEmailAsynch(MyBackend.getInstance().currentUser);
				// Statistics are checked only for an existing user, whereas the plain login branch
				// checks them on every success.
				if (szContext.contentEquals("UserRegistrationLoginExisting") == true) {
					helperCheckStatisticsExistsAndCreateIfNot();
				}
			} else {
				L.w("Registered new user login failed");
				int iStatusCode = result.getStatusCode();
				L.e("Failed to login; statusCode=" + iStatusCode + "; errors=" + result.getErrors().toString());				
				Intent myIntent = new Intent("kBackendUserNotLoggedIn"); // notify the whole application about failure in login
				myIntent.putExtra("message", "User not logged in!");
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(myIntent); // send notifications to receivers
				
				final String szErrors = result.getErrors().toString(); // save the error text into final variable				
				Handler handler = new android.os.Handler(); // retry login (or restart registration) after a delay
				handler.postDelayed(new Runnable() {
					public void run() {
						if (szErrors.contains("Unauthorized") == true) {
							L.w("Unauthorized; Ask for re-LinkedIn authentication..");
							MyLinkedIn.getInstance().clearLinkedInDataFromLocalStorage(); // clear current LinkedIn data from local storage so we can restart registration from beginning
							MyBackend.this.clearAllLocalData();
							MyBackend.this.createSessionToBackend();
							if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
								Tracker tracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
								tracker.send(MapBuilder.createEvent("UX", "error", "QBUUserLogInResult_UserRegistration_LoginError_Unauthorized", 1L).build());		
							}
							if (MyBackend.bIsLogsSent == false) {
								MyBackend.bIsLogsSent = true;
								if (MyConfig.DEBUG_LOGS_SENDING_ENABLED) {
									MyEmailService.getInstance().sendAndroidLogsByUserEmailAsynch("QBUUserLogInResult_UserRegistration_LoginError_Unauthorized");
								}
							}
						} else {
							L.v("Do automatic retry login for new user..");
							MyBackend.this.loginWithCurrentUserData(szContext);
							if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
								Tracker tracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
								tracker.send(MapBuilder.createEvent("UX", "error", "QBUUserLogInResult_UserRegistration_LoginError_" + iStatusCode + "_Retry", 1L).build());		
							}
							if (MyBackend.bIsLogsSent == false) {
								MyBackend.bIsLogsSent = true;
								if (MyConfig.DEBUG_LOGS_SENDING_ENABLED) {
									MyEmailService.getInstance().sendAndroidLogsByUserEmailAsynch("QBUUserLogInResult_UserRegistration_LoginError_" + iStatusCode + "_Retry");
								}
							}
						}
					}
				}, 2000); // perform retry after 2 secs
			}
		} else {
			L.e("Unknown context: " + szContext);
		}
	}
	
	// Private helper to start listening for the user location
	private void helperInitLocationManager() {
		try {
			// The 0,0 placeholder keeps lastUserLocation non-null until a real fix arrives.
			lastUserLocation = new Location("");
			lastUserLocation.setLatitude(0);
			lastUserLocation.setLongitude(0);
			// Acquire a reference to the system Location Manager
			LocationManager myLocationManager = (LocationManager) MyBackend.appContext.getSystemService(Context.LOCATION_SERVICE);
			// Criteria object for further fine-grained selection of the location provider.
			Criteria myCriteria = new Criteria();

			// First provide the user the location with rough location
			String szLocationProvider1 = LocationManager.NETWORK_PROVIDER;
			// This returns null when the network provider has no cached fix. The rough step is
			// then skipped and only the listener can set a location.
			Location myLocation1 = myLocationManager.getLastKnownLocation(szLocationProvider1);
			if (myLocation1 != null) {
				L.d("Rough location: lat=" + myLocation1.getLatitude() + ", lon=" + myLocation1.getLongitude());
				// A null listener is passed because there is nothing to unregister for this cached
				// fix.
				helperOnLocationChanged(myLocation1, null);
			}
			
			// Next time update the location with more accurate location
			String szLocationProviderBest = myLocationManager.getBestProvider(myCriteria, true);
			// Define a listener that responds to location updates
			LocationListener myLocationListener = new LocationListener() {
			    public void onLocationChanged(Location location) {
			      // Passing this makes the first update unregister the listener, so only one
			      // accurate fix is ever taken.
			      helperOnLocationChanged(location, this);
			    }
			    public void onStatusChanged(String provider, int status, Bundle extras) {
			    	L.v("Location status changed; provider=" + provider + "; status=" + status);
			    }
			    public void onProviderEnabled(String provider) {
			    	L.v("Provider enabled; provider=" + provider);
			    }
			    public void onProviderDisabled(String provider) {
			    	L.v("Provider disabled; provider=" + provider);
			    }
			};
			// Register the listener with the Location Manager to receive location updates (every 20 s, min 5000 m)
			myLocationManager.requestLocationUpdates(szLocationProviderBest, 20000L, 5000.0F, myLocationListener);

		} catch (Exception e) {
			// This is also reached when no provider is enabled, because a null best provider makes
			// requestLocationUpdates throw, or when location permission is missing. The location
			// then stays at the rough fix or the 0,0 placeholder.
			L.e("Error in getting location; E=" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	// Private helper to record last location information (done a location event)
	private void helperOnLocationChanged(Location location, LocationListener locationListener) {
		L.d("Received user location; provider=" + location.getProvider() + "; lat=" + location.getLatitude() + ", lon=" + location.getLongitude() + ", getAccuracy=" + location.getAccuracy());
		// The new location replaces the old one regardless of accuracy. The rough fix is kept only
		// until the first listener update.
		lastUserLocation = location; // remember location information
		// Remove the listener you previously added
        L.v("Remove listening to location updates.. We got enough accurate location! :)");
        LocationManager locationManager = (LocationManager) MyBackend.appContext.getSystemService(Context.LOCATION_SERVICE);
        // The listener is null for the cached rough fix, so updates are removed only when the call
        // comes from the listener.
        if (locationManager != null && locationListener != null) {
        	locationManager.removeUpdates(locationListener);
		}
	}

	// GSON needed functions
	private class ExcludeQbUser implements ExclusionStrategy { // GSON exclude strategy one (skips the "sdf" field)
		public boolean shouldSkipClass(Class<?> arg0) {
			return false;
		}
		public boolean shouldSkipField(FieldAttributes f) {
			// Any field named "sdf" in any class of the serialized graph is skipped, at every
			// nesting level.
			return (f.getName().equals("sdf"));
		}
	}
	private class Exclude implements ExclusionStrategy { // GSON exclude strategy two (none defined as "@SerializedName")
		public boolean shouldSkipClass(Class<?> arg0) {
			return false;
		}
		public boolean shouldSkipField(FieldAttributes f) {
			SerializedName ns = f.getAnnotation(SerializedName.class);
			// Only fields with @SerializedName are kept. Unannotated fields are neither written
			// nor read, so a new field needs the annotation to be stored.
			return ns == null;
		}
	}
}
