package com.lanvotor.app.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.objects.Matches;
import com.lanvotor.app.objects.UserProfile;
import com.cyderen.utils.logger.L;
import com.quickblox.core.QBCallback;
import java.util.Arrays;

public class MyBackend implements QBCallback {
	private static Context appContext;

	public static int AHEAD_RECOMMENDATIONS_BUFFER_LOAD_COUNT = 10;
	public static int AHEAD_RECOMMENDATIONS_TASK_SLEEP = 1;	// seconds

	private int 	iFindNextRecommendationRetryCount = 0;
	private int 	iFindNextRecommendationReceivedUsersCount = -1;
	private int 	iFindNextRecommendationQueryPage = 1;
	private boolean bIsFetchingNextSearchProfiles = false;

	public UserProfile 	currentUser = new UserProfile();
	public Matches 		matches = new Matches();
	public boolean 		isLoggedIn = false;

	public boolean		isDownloadTaskRunning = false;

	private class DownloadNextRecommendationsAsyncTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			L.v("called..");

			if (MyConfig.DEBUG_ENABLED) Toast.makeText(appContext, "DEBUG: Searching new recommendations", Toast.LENGTH_SHORT).show();

			// This is set before doInBackground so its loop condition holds on the first check.
			isDownloadTaskRunning = true;

			// Set initial values
			iFindNextRecommendationRetryCount 			= 0;
			iFindNextRecommendationReceivedUsersCount 	= -1;
			iFindNextRecommendationQueryPage 			= 1;

			// Check; maybe previous task was cancelled and we still have some users in pending status
			if (matches.arrayIDsUnderDownloading.size() > 0) {
				L.d("WARNING; we have still users under downloading! Reset counter!");
				// Stale in-flight IDs would count against the limit of 3 downloads and the buffer
				// total, and stall new downloads.
				matches.arrayIDsUnderDownloading.clear();
			}

			// Check; maybe previous task was cancelled and we still have some users in search array
			if (matches.arraySearchedUsers.size() > 0) {
				L.d("WARNING; we have still users under searching (" + matches.arraySearchedUsers.size() + ")! Reset buffer!");
				matches.arraySearchedUsers.clear();
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			L.v("called..");
			int iLoopRetryCounter = 0;

			// The loop ends after the current pass and its sleep once isLoggedIn or
			// isDownloadTaskRunning is cleared, or once the searched buffer is empty and the retry
			// count reaches 10.
			while (isLoggedIn && isDownloadTaskRunning && (matches.arraySearchedUsers.size() > 0 || iFindNextRecommendationRetryCount < 10)) {
				iLoopRetryCounter = iLoopRetryCounter + 1;
				L.v("iLoopRetryCounter=" + iLoopRetryCounter);

				// Search method
				if (matches.arrayPendingRequests.size() > 0) {
					L.v("arrayPendingRequests.size=" + matches.arrayPendingRequests.size());
					// 1. Download and compare pending profiles
					Intent intentNotification = new Intent("internalBackendTask");
					// These broadcasts only ask a receiver to do the work, so list sizes may not
					// change before the next pass. The same request is sent again every pass while
					// its condition holds.
					intentNotification.putExtra("message", "helperGetNextPendingRequestUser");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

				} else if (matches.arraySearchedUsers.size() < AHEAD_RECOMMENDATIONS_BUFFER_LOAD_COUNT && !bIsFetchingNextSearchProfiles) {
					L.v("arraySearchedUsers.size=" + matches.arraySearchedUsers.size());
					// 2. Perform search

					Intent intentNotification = new Intent("internalBackendTask");
					intentNotification.putExtra("message", "helperLocationSearchNextUsers");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
				}

				// DOWNLOAD ALL FETCHED SEARCHED USERS
				if (matches.arraySearchedUsers.size() > 0 && (matches.arrayRecommendations.size()+matches.arrayIDsUnderDownloading.size() < AHEAD_RECOMMENDATIONS_BUFFER_LOAD_COUNT) && matches.arrayIDsUnderDownloading.size() < 3) {
					// A download is requested only while searched users remain, recommendations
					// plus in-flight IDs stay under the buffer count, and fewer than 3 IDs are in
					// flight. For example, 8 recommendations with 2 downloading (10 in total)
					// block any new request.
					L.v("arraySearchedUsers.size=" + matches.arraySearchedUsers.size() + "; arrayRecommendations.size=" + matches.arrayRecommendations.size() + "; arrayIDsUnderDownloading.size=" + matches.arrayIDsUnderDownloading.size());

					// Request download of the next searched user
					Intent intentNotification = new Intent("internalBackendTask");
					intentNotification.putExtra("message", "helperDownloadNextSearchedUser");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

				} else if (matches.arrayRecommendations.size() >= AHEAD_RECOMMENDATIONS_BUFFER_LOAD_COUNT) {
					L.v("arraySearchedUsers.size=" + matches.arraySearchedUsers.size() + "; arrayRecommendations.size=" + matches.arrayRecommendations.size() + "; arrayIDsUnderDownloading.size=" + matches.arrayIDsUnderDownloading.size());

					Intent intentNotification = new Intent("kBackendRecommendationsBufferFull");
					intentNotification.putExtra("message", "Recommendations buffer is full!");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
				}

				// SEND WELCOME EMAIL
				if (MyEmailService.getInstance().isWelcomeEmailSendingRequested && matches.arrayRecommendations.size() >= 4) {
					try {
						// Use the two most recent recommendations
						int iRecoCount = matches.arrayRecommendations.size();
						// The guard of at least 4 recommendations keeps both indexes valid. With 4
						// items, indexes 2 and 3 are used.
						UserProfile reco1 = matches.arrayRecommendations.get(iRecoCount-2);
						UserProfile reco2 = matches.arrayRecommendations.get(iRecoCount-1);

						MyEmailService.getInstance().sendWelcomeEmailAsynch(MyBackend.getInstance().currentUser, reco1, reco2);
					} catch (Exception e) {
						L.w("Exception in sending welcome email; E=" , e.getMessage());
					}
				}

				// An interrupted sleep is only logged, and the loop carries on.
				try {
					// Double the sleep time while the application is not running
					if (!AppUtils.getInstance().isAppRunning()) {
						// Each pass while the app is not running doubles the shared static sleep,
						// so passes are 2, 4, 8 seconds apart, and so on. It drops back to 1
						// second as soon as the app runs again.
						AHEAD_RECOMMENDATIONS_TASK_SLEEP = AHEAD_RECOMMENDATIONS_TASK_SLEEP + AHEAD_RECOMMENDATIONS_TASK_SLEEP;
						L.d("Application is not running; extend sleep time.. AHEAD_RECOMMENDATIONS_TASK_SLEEP=" + AHEAD_RECOMMENDATIONS_TASK_SLEEP + " sec");
					} else {
						AHEAD_RECOMMENDATIONS_TASK_SLEEP = 1;
					}

					Thread.sleep(AHEAD_RECOMMENDATIONS_TASK_SLEEP * 1000);
				} catch (InterruptedException e) {
					L.w("Exception in sleep; E=" + e.getMessage());
					e.printStackTrace();
				}
			}

			L.d("Download task cancelled; isDownloadTaskRunning=" + isDownloadTaskRunning + "; arraySearchedUsers.size=" + matches.arraySearchedUsers.size() + "; iFindNextRecommendationRetryCount=" + iFindNextRecommendationRetryCount);

			// The flag is cleared whichever condition ended the loop.
			isDownloadTaskRunning = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			L.v("called..");
			if (MyConfig.DEBUG_ENABLED) Toast.makeText(appContext, "DEBUG: Searching recommendations completed", Toast.LENGTH_SHORT).show();

			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			L.v("called.. values=" + Arrays.toString(values));

			if (MyConfig.DEBUG_ENABLED) Toast.makeText(appContext, "DEBUG: New recommendation downloaded; count=" + values[0], Toast.LENGTH_SHORT).show();
			super.onProgressUpdate(values);
		}
	}
}
