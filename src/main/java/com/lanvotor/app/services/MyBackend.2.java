package com.lanvotor.app.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.objects.Matches;
import com.lanvotor.app.objects.UserProfile;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.module.locations.QBLocations;
import com.quickblox.module.locations.model.QBLocation;
import com.quickblox.module.locations.request.QBLocationRequestBuilder;
import com.quickblox.module.locations.request.SortField;
import com.quickblox.module.locations.request.SortOrder;
import com.quickblox.module.locations.result.QBLocationPagedResult;
import com.quickblox.module.locations.result.QBLocationResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import java.util.Arrays;
import java.util.List;

public class MyBackend implements QBCallback {


    public UserProfile currentUser = new UserProfile();
    public Matches matches = new Matches();

    public boolean isLoggedIn = false;
    public boolean isDownloadTaskRunning = false;
    public static int AHEAD_RECOMMENDATIONS_TASK_SLEEP = 1;     // 1 second

    private static Context appContext;


    // Relevant checkin data
    private Location lastUserLocation;
    static int iLocationCheckCounter = 0;

    // Local backend User profiles find and download
    private int iFindNextRecommendationRetryCount = 0;
    private int iFindNextRecommendationReceivedUsersCount = -1;
    private int iFindNextRecommendationQueryPage = 1;
    private boolean bIsFetchingNextSearchProfiles = false;

    private int iLocationSearchLatestSeenAheadID = 0;
    private int iTempLocationSearchNewestAheadID = 0;
    public int timestampLastCompletedLocationSearch = 1122216300;


    public String providerName = "";
    public boolean isProviderAuthenticated = false;


    // Login with current user data
    // If we have existing user data, try to log in with it.
    // Else notify UI that the user must log in with LinkedIn or Facebook.
    public void loginWithCurrentUserData(String szLoginContext) {
        L.v("called.. szLoginContext=" + szLoginContext);

        if (szLoginContext == null)
            szLoginContext = "UserLogin";

        if (currentUser.qbUser != null) {
            String email = "";
            try {
                if (currentUser.qbUser.getClass() == com.quickblox.module.users.model.QBUser.class)
                    email = currentUser.qbUser.getEmail();
            } catch (Exception e) {
                L.e("No previous user! Exception=" + e.getMessage());
            }

            if (email != null && !email.isEmpty()) {
                L.i("Found existing user; log with current user details.. email=" + email);

                currentUser.qbUser.setPassword("DEFAULT_PASSWORD_PLACEHOLDER");
                QBUsers.signInByEmail(currentUser.qbUser.getEmail(), currentUser.qbUser.getPassword(), this, szLoginContext);

            } else {
                L.v("No existing user data; send notification and force login with LinkedIn or Facebook! email=" + email);

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intentNotification2 = new Intent("kBackendNoUser");
                        intentNotification2.putExtra("message", "Please login");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification2);
                    }
                }, 1000);
            }
        } else {
            L.v("No existing QBUser; send notification and force login with LinkedIn or Facebook!");

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent intentNotification2 = new Intent("kBackendNoUser");
                    intentNotification2.putExtra("message", "Please login");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification2);
                }
            }, 1000);
        }

    }

    public void logoutCurrentUser() {
        L.v("called..");

        // Stop background task
        isDownloadTaskRunning = false;

        // Logout chat also
        MyChat.getInstance().logoutCurrentUser();

        // call QB logout function (asynchronous call)
        QBUsers.signOut(new QBCallbackImpl() {
            @Override
            public void onComplete(com.quickblox.core.result.Result result) {
                if (result.isSuccess()) {
                    L.i("User signed out successfully..");
                }
                else {
                    L.w("User sign out failed..");
                }
            }
        });

        // Clear backend search data
        clearAllLocalData();

        // Mark as not logged-in
        isLoggedIn = false;
        isProviderAuthenticated = false;
        providerName = "";
        saveToLocalStorage();

        // Clear all LinkedIn specific data
        if (MyLinkedIn.getInstance().isProviderInUse) {
            MyLinkedIn.getInstance().clearLinkedInDataFromLocalStorage();
            MyLinkedIn.getInstance().isProviderInUse = false;
            MyLinkedIn.getInstance().isAuthenticated = false;
            MyLinkedIn.getInstance().isConnectionsDownloaded = false;
            MyLinkedIn.getInstance().saveSettingsToLocalStorage();
        }

        // Clear all Facebook specific data
        if (MyFacebook.getInstance().isProviderInUse) {
            MyFacebook.getInstance().logoutFromFacebook();
            MyFacebook.getInstance().clearAllDataFromLocalStorage();
            MyFacebook.getInstance().isProviderInUse = false;
            MyFacebook.getInstance().saveSettingsToLocalStorage();
        }

        // Clear AppUtils first start wizard
        AppUtils.getInstance().appHelpScreenShown_FirstTimeWizard = false;
        AppUtils.getInstance().saveToLocalStorage();
    }


    // New user registration
    public void createNewUserWithCurrentUserData() {
        L.v("called..");

        QBUser user = currentUser.qbUser;


        // Tag user to let other know that he is Ahead pilot user
        StringifyArrayList<String> arrayTags = new StringifyArrayList<String>();

        // Check if this is one of the known Ahead users (by their QB logins)
        List<String> arrayAheadIDs;
        arrayAheadIDs = Arrays.asList("login-0001", "login-0002", "login-0003", "login-0004");
        for (int i = 0; i < arrayAheadIDs.size(); i++) {
            String comparedID = arrayAheadIDs.get(i);
            if (comparedID.contentEquals(user.getLogin())) {
                L.v("This is AHEAD user; tag him!");
                arrayTags.add("AHEAD");
                break;
            }
        }
        // Check if this is tester
        List<String> arrayTestIDs;
        arrayTestIDs = Arrays.asList("login-0001", "login-0005", "login-0002");
        for (int i = 0; i < arrayTestIDs.size(); i++) {
            String comparedID = arrayTestIDs.get(i);
            if (comparedID.contentEquals(user.getLogin())) {
                L.v("This is TESTER user; tag him!");
                arrayTags.add("TESTER");
                break;
            }
        }

        // ANDROID, FACEBOOK/LINKEDIN
        arrayTags.add("ANDROID");
        if (MyBackend.getInstance().providerName.contentEquals("kProviderFacebook"))
            arrayTags.add("FACEBOOK");
        if (MyBackend.getInstance().providerName.contentEquals("kProviderLinkedIn"))
            arrayTags.add("LINKEDIN");
        // AHEADAPP
        L.v("This is AHEADAPP user!");
        arrayTags.add("AHEADAPP");
        arrayTags.add("TALENT");


        // Save tags
        if (arrayTags.size() > 0)
            user.setTags(arrayTags);


        // Use the default password when the user has none
        if (user.getPassword() == null || user.getPassword().isEmpty()) {
            user.setPassword("DEFAULT_PASSWORD_PLACEHOLDER");
        }
        QBUsers.signUp(user, this, "UserRegistration");
    }

    // Upload current location to server
    public void uploadCurrentLocation() {
        L.v("called..");

        if (lastUserLocation != null) {

            double lat = lastUserLocation.getLatitude();
            double lon = lastUserLocation.getLongitude();

            // construct QBLocation object and send it to server using REST API
            QBLocation location = new QBLocation(lat, lon, "Ahead: my Android location");

            QBLocations.createLocation(location, new QBCallbackImpl() {
                @Override
                public void onComplete(com.quickblox.core.result.Result result) {
                    if (result.isSuccess()) {
                        QBLocationResult locationResult = (QBLocationResult) result;
                        L.d("Location check-in result: " + locationResult.getLocation());

                        Intent intentNotification5 = new Intent("kBackendUploadCurrentLocationSuccess");
                        intentNotification5.putExtra("message", "Location check-in success!");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification5);

                        // Now that we have checked in user position to server; start downloading next recommendations!
                        downloadNextRecommendationsTask();
                    } else {
                        L.w("Errors in location check-in: Errors=" + result.getErrors());

                        Intent intentNotification6 = new Intent("kBackendUploadCurrentLocationFail");
                        intentNotification6.putExtra("message", "Errors in location check-in");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification6);
                    }
                }
            });

        } else {
            if (iLocationCheckCounter < 5) {
                // Actual user location not ready yet; wait defined time
                iLocationCheckCounter++;

            } else {
                // Generate first location in Null island as the user location wasn't in 5 seconds!
                lastUserLocation = new Location("");
                lastUserLocation.setLatitude(0);
                lastUserLocation.setLongitude(0);
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    L.v("delayed location upload readiness check.. iLocationCheckCounter=" + iLocationCheckCounter);
                    uploadCurrentLocation();
                }
            }, 1000);
        }
    }





    //
    // Start/Restart background task which downloads next recommendations
    public void restartDownloadNextRecommendationsTask() {
        L.v("called.. isDownloadTaskRunning=" + isDownloadTaskRunning);

        if (isDownloadTaskRunning) {
            // Stop background task first
            L.d("Stopping background download task.");

            MyBackend.getInstance().isDownloadTaskRunning = false;

            // Wait for the download task to respond
            try {
                Thread.sleep((long) ((MyBackend.AHEAD_RECOMMENDATIONS_TASK_SLEEP + 0.5f) * 1000));
            } catch (InterruptedException e) {
                L.w("Exception in thread sleep! E=" + e.getMessage());
                e.printStackTrace();
            }

            L.v("Download task should have been stopped now..");
        } else {
            L.d("No stopping needed. Just restart!");
        }

        // Reset variables
        timestampLastCompletedLocationSearch = 1122216300;   // Default

        matches.arrayCandidates.clear();

        matches.arrayRecommendations.clear();


        // And start downloading!
        downloadNextRecommendationsTask();
    }

    // When checkin download is ready -> start downloading QB "searched" user profiles
    public void downloadNextRecommendationsTask() {
        L.v("called.. isDownloadTaskRunning=" + isDownloadTaskRunning);

        if (isDownloadTaskRunning == false) {
            L.i("Starting background recommendations downloading task.");

            // Check if list(s) should be cleared as data has changed
            checkRecommendationsDataValidityAndReDownloadIfNeeded();

            // Start background task
            DownloadNextRecommendationsAsyncTask task = new DownloadNextRecommendationsAsyncTask();
            task.execute();

        } else {
            L.d("Unable to start background download task. Already running!");
        }

    }


    public void helperDownloadGetNextPendingRequestUser() {
        L.v("called..");

        // Check if we have any pending requests to handle
        if (matches.arrayPendingRequests.size() == 0) {
            L.d("No pending requests to handle/download!");
        } else {

            // Let's fetch location data for pending request user first
            final Integer intUserId = matches.arrayPendingRequests.get(0);

            // Build a request (latest location of this user only)
            QBLocationRequestBuilder getLocationsBuilder = new QBLocationRequestBuilder();
            getLocationsBuilder.setLastOnly();
            getLocationsBuilder.setUserId(intUserId.longValue());


            // Perform request
            QBLocations.getLocations(getLocationsBuilder, new QBCallbackImpl() {
                @Override
                public void onComplete(com.quickblox.core.result.Result result) {
                    // Complete
                    if (result.isSuccess()) {

                        if (result != null) {
                            L.d("We received " + iFindNextRecommendationReceivedUsersCount + " locations for pending request user.");

                            QBLocationPagedResult locationsResult = (QBLocationPagedResult) result;

                            for (QBLocation location : locationsResult.getLocations()) {


                                L.d("Pending request location checkin: " + location.getUser().getFullName() + " (" + location.getUser().getLogin() + " / " + location.getUser().getId() + ")");

                                // Check if profile should be discarded
                                int qblocUserId = location.getUserId();
                                boolean bIsDiscarded = helperDownloadFilterQbUserId(qblocUserId);

                                if (bIsDiscarded == false && MyConfig.DEBUG_ENABLED == false && location.getUser().getTags() != null) {
                                    // Check if TESTER / DONOTSHOW tag is set for this user
                                    List<String> arrTags = location.getUser().getTags();
                                    for (String tagString : arrTags) {
                                        if (tagString.equalsIgnoreCase("TESTER") || tagString.equalsIgnoreCase("DONOTSHOW")) {
                                            L.v("Discard TESTER / DONOTSHOW users");
                                            // Mark for discard
                                            bIsDiscarded = true;
                                        }
                                    }
                                }

                                if (bIsDiscarded == false) {
                                    // This is ok; add new user to pending request list!
                                    matches.addPendingMatch(intUserId);


                                    // Add first in searched user array to be downloaded
                                    matches.arraySearchedUsers.add(0, location);

                                    // Send loop away..
                                    return;

                                } else {
                                    L.v("Pending request location discarded.. qblocUserId=" + qblocUserId + "; getFullName=" + location.getUser().getFullName());
                                }

                            }

                        }
                    } else {
                        // Errors
                        L.e("Errors in finding location for pending request user: " + String.valueOf(intUserId) + "Errors=" + result.getErrors());
                    }
                }

            });

            // Done; remove from array
            matches.arrayPendingRequests.remove(intUserId);
        }

    }

    // Download next page of location search results
    public void helperDownloadLocationSearchNextUsers() {
        L.v("called.. RetryCount=" + iFindNextRecommendationRetryCount + "; Page=" + iFindNextRecommendationQueryPage + "; ReceivedUsersCount=" + iFindNextRecommendationReceivedUsersCount);


        // Don't allow insane multiple downloads!
        if (bIsFetchingNextSearchProfiles) {
            // Do nothing as we are already fetching
        } else {
            // Set status to Active (prevents insane multiple call to this method from current code!)
            bIsFetchingNextSearchProfiles = true;

            // Build a request (Sort by distance and Find user only)
            QBLocationRequestBuilder getLocationsBuilder = new QBLocationRequestBuilder();

            if (lastUserLocation == null) {
                // No actual GPS coordinates received; use Null island
                lastUserLocation = new Location("");
                lastUserLocation.setLatitude(0);
                lastUserLocation.setLongitude(0);
            }

            getLocationsBuilder.setCurrentPosition(lastUserLocation.getLatitude(), lastUserLocation.getLongitude());

            int iRadiusKm = AppUtils.getInstance().appSettings_SearchRadius;
            getLocationsBuilder.setRadius(lastUserLocation.getLatitude(), lastUserLocation.getLongitude(), iRadiusKm);


            getLocationsBuilder.setLastOnly();
            getLocationsBuilder.setSort(SortField.DISTANCE, SortOrder.ASCENDING);

            if (iFindNextRecommendationReceivedUsersCount > 0)
                iFindNextRecommendationQueryPage++;

            // We get 20 items per page; increase page to get new not duplicate results
            int iPerPage = 20;
            getLocationsBuilder.setPerPage(iPerPage);
            getLocationsBuilder.setPage(iFindNextRecommendationQueryPage);

            getLocationsBuilder.setMinCreatedAt(timestampLastCompletedLocationSearch);


            // Perform request
            QBLocations.getLocations(getLocationsBuilder, new QBCallbackImpl() {
                @Override
                public void onComplete(com.quickblox.core.result.Result result) {
                    // Complete
                    if (result.isSuccess()) {

                        QBLocationPagedResult locationsResult = (QBLocationPagedResult) result;

                        // Update Find Next Recommendation User count!
                        iFindNextRecommendationReceivedUsersCount = locationsResult.getLocations().size();

                        L.d("We received " + iFindNextRecommendationReceivedUsersCount + " location check-ins.");

                        if (iFindNextRecommendationReceivedUsersCount == 0 && iTempLocationSearchNewestAheadID > iLocationSearchLatestSeenAheadID) {
                            // Yes, new newest Ahead ID found!
                            L.d("No more searched profiles; store biggest Ahead ID! aheadID=" + iTempLocationSearchNewestAheadID);
                            iLocationSearchLatestSeenAheadID = iTempLocationSearchNewestAheadID;
                        }

                        boolean bFoundNew = false;
                        for (QBLocation location : locationsResult.getLocations()) {

                            L.d("Location checkin: " + location.getUser().getFullName() + " (" + location.getUser().getLogin() + " / " + location.getUser().getId() + ")");

                            // Check if both values are the same
                            if (location.getUserId().intValue() != location.getUser().getId().intValue()) {
                                L.e("WTF!? location.getUserId()=" + location.getUserId().intValue() + " is not the same as user.getId()=" + location.getUser().getId().intValue() + "?");
                            }

                            // Check if profile should be discarded
                            int qblocUserId = location.getUserId();
                            boolean bIsDiscarded = helperDownloadFilterQbUserId(qblocUserId);


                            // Discard if needed
                            if (bIsDiscarded == false) {

                                // Check their tags to discard TALENT/ENTREPRENEUR based on filter settings
                                if (location.getUser().getTags() != null && location.getUser().getTags().size() > 0) {
                                    List<String> arrTags = location.getUser().getTags();
                                    for (String tagString : arrTags) {
                                        // Check if we are searching only ENTREPRENEURS then be sure that candidate has ENTREPRENEUR tag
                                        if (AppUtils.getInstance().appSettings_SearchProfiles == UserProfile.TALENT) {
                                            if (tagString.equalsIgnoreCase("ENTREPRENEUR")) {
                                                L.d("Search only TALENTS --> discard ENTREPRENEUR profiles");
                                                // Mark for discard
                                                bIsDiscarded = true;
                                                break;
                                            }
                                        } else if (AppUtils.getInstance().appSettings_SearchProfiles == UserProfile.ENTREPRENEUR) {
                                            if (tagString.equalsIgnoreCase("ENTREPRENEUR") == false) {
                                                L.d("Search only ENTREPRENEURS --> discard all except ENTREPRENEUR profiles");
                                                // Mark for discard
                                                bIsDiscarded = true;
                                                break;
                                            }
                                        }

                                    }
                                } else {
                                    // Missing tags; handle based on search settings
                                    if (AppUtils.getInstance().appSettings_SearchProfiles == UserProfile.ENTREPRENEUR) {
                                        // We have search settings set to show ENTREPRENEUR and this candidate has no tags --> not possible!
                                        L.d("No tags for this user! Search only ENTREPRENEURS --> discard!");
                                        // Mark for discard
                                        bIsDiscarded = true;
                                    }
                                }


                            }

                            // Check if this is tester user
                            if (bIsDiscarded == false && MyConfig.DEBUG_ENABLED == false && location.getUser().getTags() != null) {
                                List<String> arrTags = location.getUser().getTags();
                                for (String tagString : arrTags) {
                                    if (tagString.equalsIgnoreCase("TESTER") || tagString.equalsIgnoreCase("DONOTSHOW")) {
                                        L.v("Discard TESTER / DONOTSHOW users");
                                        // Mark for discard
                                        bIsDiscarded = true;
                                        break;
                                    }
                                }
                            }

                            // Check if user filters are set to "GROUPS" and this user has matching group
                            if (bIsDiscarded == false && AppUtils.getInstance().appSettings_filterShowOnlyGroups == true) {
                                // Discard unless a matching group is found
                                bIsDiscarded = true;

                                // Check if user has groups
                                if (MyBackend.getInstance().currentUser.userActions.groups.size() > 0) {

                                    for (int i = 0; location.getUser().getTags() != null && i < MyBackend.getInstance().currentUser.userActions.groups.size(); i++) {
                                        String group = MyBackend.getInstance().currentUser.userActions.groups.get(i);

                                        for (String tagString : location.getUser().getTags()) {
                                            if (tagString.equalsIgnoreCase(group)) {
                                                // Ok, this user has matching group!
                                                L.v("Group matched; show this user!");
                                                bIsDiscarded = false;
                                                break;
                                            }
                                        }

                                        // After group loop; check if we have matching group or not!
                                        if (bIsDiscarded == false)
                                            break;

                                    }

                                } else {
                                    // No groups set by this user; so allow him to pass (show all!)
                                    bIsDiscarded = false;
                                }
                            }


                            // Discard if needed
                            if (bIsDiscarded == false) {
                                matches.arraySearchedUsers.add(location);

                                // Yes, we found new user profile!
                                bFoundNew = true;

                                // Store this ID as newest temp ID of found searched users
                                if (qblocUserId > iTempLocationSearchNewestAheadID)
                                    iTempLocationSearchNewestAheadID = qblocUserId;

                            } else {
                                L.v("Location user discarded.. qblocUserId=" + qblocUserId + "; getFullName=" + location.getUser().getFullName());
                            }
                        }


                        // Did we find new profiles?
                        if (bFoundNew) {
                            // Decrease retry counter as we found new user(s)
                            if (iFindNextRecommendationRetryCount > 0)
                                iFindNextRecommendationRetryCount--;

                        } else {
                            // Increase error counter
                            iFindNextRecommendationRetryCount++;

                            // Do we need to stop searching?
                            if (iFindNextRecommendationRetryCount >= 10) {
                                Intent intentNotification = new Intent("kBackendNoMoreRecommendations");
                                intentNotification.putExtra("message", "No more recommendations!");
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

                                // Stop task
                                isDownloadTaskRunning = false;

                                // Set location search timestamp to 48 hours ago
                                int iTimestamp = (int) (System.currentTimeMillis() / 1000);
                                int iLast48hrs = 2 * 24 * 60 * 60; // 172800 s = 48 hr
                                timestampLastCompletedLocationSearch = iTimestamp - iLast48hrs;

                                // Save local data storage
                                saveToLocalStorage();
                            }


                        }

                    } else {
                        // Errors
                        L.e("Errors in location search! Errors=" + result.getErrors());

                        // Increases as we are in problems
                        iFindNextRecommendationRetryCount++;

                        if (result.getStatusCode() == 401 || result.getStatusCode() == 403) {

                            if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                                Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
                                defaultTracker.send(MapBuilder.createEvent("UX", "error", "QBLGeoDataPagedResult_Error_401", 1L).build());
                            }

                        } else if (result.getStatusCode() == 500) {
                            if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
                                Tracker defaultTracker = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
                                defaultTracker.send(MapBuilder.createEvent("UX", "error", "QBLGeoDataPagedResult_Error_500", 1L).build());
                            }
                        }


                    }

                    // mark as we are idle!
                    bIsFetchingNextSearchProfiles = false;

                }

            });

        }
    }

    public void helperDownloadNextSearchedUser() {
        L.v("called..");

        if (matches.arrayIDsUnderDownloading.size() > 3) {
            // Only warn; processing continues even with more users under download
            L.w("Download count is high! count=" + matches.arrayIDsUnderDownloading.size());
        }

        if (matches.arraySearchedUsers.size() == 0) {
            // We have no any users waiting for download/filter process
            L.d("No searched users to download!");
        } else {

            QBLocation qbloc = null;

            // Get first searched user location
            qbloc = matches.arraySearchedUsers.get(0);

            if (qbloc != null) {
                // Calculate distance
                Location tempLoc = new Location("");
                tempLoc.setLatitude(qbloc.getLatitude());
                tempLoc.setLongitude(qbloc.getLongitude());

                // Distance x.y km
                int iUserDistance = Math.round(tempLoc.distanceTo(lastUserLocation) / 1000);
                L.i("Distance to user: " + iUserDistance + " km");

                // Download user data using this method!
                helperGetRecommendationDataWithQbUser(qbloc.getUser(), iUserDistance);
            }

            // Got it, remove from array
            matches.arraySearchedUsers.remove(qbloc);
        }
    }

}
