/*
 * Shares a fixed recommendation post on Facebook and closes once the attempt ends. onCreate starts
 * sharePost right away, and it uses the native share dialog when the installed Facebook app
 * supports it, tracking the call through uiHelper so that onActivityResult can finish the
 * activity. Otherwise publishFeedDialog shows the web feed dialog, but the first time it only
 * opens a session. When onSessionStateChange sees that session open, it stores it and calls
 * sharePost again, so the second pass shows the feed dialog. Session callbacks are ignored while
 * AppUtils reports the app as not running.
 */
package com.cyderen.utils.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyEmailService;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.cyderen.utils.logger.L;

public class IloFacebookActivity extends Activity {
	/**
	 * Built with no status callback and fed the lifecycle events and activity results below, so
	 * the SDK can match the pending share dialog call to its result.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Stays null until a session callback reports OPEN; publishFeedDialog treats null as the
	 * signal to open a session instead of showing the dialog.
	 */
	private Session fbSession = null;
	/**
	 * Alias of this, so the anonymous callbacks can reach the activity.
	 */
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.activity = this;
		// Runs before any session callback can arrive, because onSessionStateChange ignores state
		// changes unless isAppRunning is true.
		AppUtils.getInstance().appResumed();
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		this.sharePost();
	}

	private void openFacebookSession() {
		L.v("called..");

		// Open the Facebook session and pass the callback method
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(session, state, exception);
			}
		});
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (AppUtils.getInstance().isAppRunning()) {
			L.v("Facebook session state: " + state.toString());
			if (state.isOpened()) {
				L.v("Facebook session state changed to OPEN");
				// The session must be stored before sharePost runs again, or publishFeedDialog
				// would see null and open a session in a loop.
				fbSession = session;
				this.sharePost();
			} else if (state.isClosed()) {
				L.v("Facebook session state changed to CLOSED");
				// A closed session means no dialog will be shown, so the activity ends here.
				activity.finish();
			}
		} else {
			L.v("App is not running; do nothing..");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// uiHelper matches the result to the call tracked in sharePost and picks onError or
		// onComplete; both finish the activity.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				L.e("Activity Error: " + error.toString());
				FacebookDialog.getNativeDialogDidComplete(data);
				FacebookDialog.getNativeDialogCompletionGesture(data);
				FacebookDialog.getNativeDialogPostId(data);

				if (MyConfig.DEBUG_ENABLED) {
					Toast.makeText(activity.getApplicationContext(), "Error posting story: " + error.toString(), Toast.LENGTH_SHORT).show();
				}
				activity.finish();
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				L.i("Activity Success!");

				activity.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		// Marked as resumed before super, so callbacks delivered during resume pass the
		// isAppRunning check.
		AppUtils.getInstance().appResumed();
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		AppUtils.getInstance().appPaused();
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	/**
	 * Shares the post with the native share dialog, falling back to the feed dialog.
	 */
	public void sharePost() {
		L.v("called..");
		// Checks whether the installed Facebook app can show the native share dialog; if not, the
		// web feed dialog is used.
		if (FacebookDialog.canPresentShareDialog(activity.getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			try {
				L.v("Publish the post using the Facebook share dialog");
				// Publish the post using the Share Dialog
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
					.setName("I recommend you this app to meet new business professionals: www.sampleapp.example\\nLet me know if you like it too! It's Free :)")
					.setLink("http://www.sampleapp.example/")
					.build();
				if (shareDialog != null) {
					// The activity stays open until the result comes back through
					// onActivityResult.
					uiHelper.trackPendingDialogCall(shareDialog.present());
				} else {
					L.e("Error in Facebook sharing; shareDialog == NULL");
					activity.finish();
				}
			} catch (Exception e) {
				L.w("Error in Facebook Share Dialog; E=" + e.getMessage());
				e.printStackTrace();
				activity.finish();
			}
		} else {
			this.publishFeedDialog();
		}
	}

	private void publishFeedDialog() {
		L.v("Publish the post using the Facebook Feed web system");
		Bundle params = new Bundle();
		params.putString("name", "I recommend you this app to meet new business professionals: www.sampleapp.example. Let me know if you like it too! It's Free :)");
		params.putString("link", "http://www.sampleapp.example/");

		try {
			// With no session yet, this call only opens one; the feed dialog appears on the later
			// call made from onSessionStateChange.
			if (fbSession == null) {
				openFacebookSession();
			} else {
				if (fbSession.isOpened()) {
					WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, fbSession, params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							if (error == null) {
								// When the story is posted, echo the success and the post Id.
								final String postId = values.getString("post_id");
								// No error and no post id means the user pressed Cancel inside the
								// dialog.
								if (postId != null) {
									// The management notice is sent only when a story was actually
									// posted.
									MyEmailService.getInstance().sendMgmtNotificationRequestForInvitation("Request for Invitation via FACEBOOK (Android)");
									if (MyConfig.DEBUG_ENABLED) {
										Toast.makeText(activity, "Posted story, id: " + postId, Toast.LENGTH_SHORT).show();
									}
								} else {
									// User clicked the Cancel button
									if (MyConfig.DEBUG_ENABLED) {
										Toast.makeText(activity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
									}
								}
							} else if (error instanceof FacebookOperationCanceledException) {
								// User clicked the "x" button
								if (MyConfig.DEBUG_ENABLED) {
									Toast.makeText(activity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
								}
							} else {
								// Generic, ex: network error
								if (MyConfig.DEBUG_ENABLED) {
									Toast.makeText(activity.getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
								}
							}
							// Posted, cancelled or failed, the feed dialog's outcome ends the
							// activity.
							activity.finish();
						}
					}).build();
					feedDialog.show();
				} else {
					// A session that exists but is not open cannot post, so the activity ends
					// without retrying.
					L.w("Error! FB session is not open! state=" + fbSession.getState().toString());
					activity.finish();
				}
			}
		} catch (Exception e) {
			L.w("Exception in using Facebook feed; E=" + e.getMessage());
			e.printStackTrace();
			activity.finish();
		}
	}
}
