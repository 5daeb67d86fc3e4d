package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyFacebook;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;
import com.viewpagerindicator.CirclePageIndicator;

public class IntroductionScreensActivity extends ActionBarActivity {

	// private class variables
	private Activity activity;
	
	private ViewPager viewPager;

	private TextView txtButtonTitleText;
	private LinearLayout layoutLoginButtons;
	private ImageButton btnLoginFacebook;	

	private TextView txtHeadline;
	private ImageButton btnLoginLinkedIn;
	private TextView txtDisclaimer;
	private Button btnForgotPassword;
	
	private AlertDialog alertLoading;	
	private String alertLoadingText;
	
	
	// onCreate is the first method called
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this; // used to refer 'this' activity in inner classes	
		
		if (MyConfig.FACEBOOK_ENABLED) {
			// callback is a field initializer, so it is already set here. uiHelper stays null when
			// Facebook is off, which is why every lifecycle forward below checks the same flag.
			this.uiHelper = new UiLifecycleHelper(this, this.callback);
			this.uiHelper.onCreate(savedInstanceState);
		}
		
		setContentView(R.layout.activity_introscreens);
		
		// Set the notification receiver
		registerNotifications();
		
		// Here we hide Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		// Locate the ViewPager
        viewPager = (ViewPager) findViewById(R.id.introscreens_view_pager);

        // texts and buttons
        txtHeadline = (TextView) findViewById(R.id.introscreens_textHeadline);
        txtDisclaimer = (TextView) findViewById(R.id.introscreens_textDisclaimer);
		btnLoginLinkedIn = (ImageButton) findViewById(R.id.introscreens_btnLogInLinkedIn);
		btnForgotPassword = (Button) findViewById(R.id.introscreens_btnForgotPassword);
		
		// blue button with light blue text above it
		layoutLoginButtons = (LinearLayout) findViewById(R.id.introscreens_btnLogins);
		btnLoginFacebook = (ImageButton) findViewById(R.id.introscreens_btnLogInFacebook);
		
		// hide main headline
        txtHeadline.setVisibility(View.GONE);

		// Set the image adapter to the ViewPager
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);

		// Find ViewPager Indicator
		CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.introscreens_pageIndicator);
		circleIndicator.setViewPager(viewPager);

		// Set click listener for disclaimer text
		txtDisclaimer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				L.v("Disclaimer text clicked.. open TOS screen");
			    final Intent startIntent = new Intent(activity, TOSActivity.class);
			    startActivity(startIntent);
			}
		});

		// Set click listener for whole blue button area at bottom of the view pager
		layoutLoginButtons.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				L.v("Blue login button clicked.. open Facebook/LinkedIn");
				// The blue area is always wired: Facebook when it is enabled, LinkedIn otherwise.
				// The Facebook button itself only gets a listener when Facebook is on.
				if (MyConfig.FACEBOOK_ENABLED) {
					doFacebookLogin();					
				} else {
					doLinkedInLogin();					
				}
			}
		});
		
		// Set click listeners for login buttons
		if (MyConfig.FACEBOOK_ENABLED) {
			btnLoginFacebook.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					L.d("Login Facebook button clicked.. start Facebook authentication and wait for notifications");

					// open facebook authentication UI
					doFacebookLogin();
				}				
			});
		}

		btnLoginLinkedIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				L.d("Login LinkedIn button clicked.. open LinkedIn authentication screen & close this");
				doLinkedInLogin();
			}
		});

		// Underline the forgot password text; failure is tolerated
		try {
			btnForgotPassword.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		} catch (Exception e) {
			L.d("Exception in trying to set text as underlined; That is ok, old Android version? E=" + e.getMessage());
		}
		btnForgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				L.d("Forgot LinkedIn Password button clicked.. open URL with default web browser..");
				
				// Google Analytics tracking of user touch
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
					Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
					tracker.send(MapBuilder.createEvent("UX", "touch", "ForgotLinkedInPasswordButton", 1L).build());								
				}
				
				String url = "https://www.linkedin.com/uas/request-password-reset?trk=uas-resetpass";
				Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent); // open the default browser app	
			}
		});
		
		// Google Analytics screen view
		if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
			Tracker tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
			tracker.send(MapBuilder.createAppView().set("&cd", "IntroductionScreen").build());
		}
	}

	private void doFacebookLogin() {
		L.v("called..");
		
		// Update user data & save to local storage
		AppUtils.getInstance().appHelpScreenShown_FirstTimeWizard = true;
		AppUtils.getInstance().saveToLocalStorage();

		// Google Analytics tracking of user touch
		if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
			Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
			tracker.send(MapBuilder.createEvent("UX", "touch", "LoginWithFacebookButton", 1L).build());			
		}

		if (MyConfig.FACEBOOK_ENABLED) {
			// Listen again (once) for the login events; a failed attempt stopped listening
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
			registerNotifications();

			// Facebook functions - make sure we don't have old data in use
			MyFacebook.getInstance().isProfileDownloaded = false;
			// The downloaded flag is cleared before authentication starts so a profile from an
			// earlier attempt is not taken as this one.
			MyFacebook.getInstance().authenticateWithFacebook(activity);
			
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setTitle("Please wait");

			this.alertLoadingText = "Please wait while we log you in with Facebook and synchronize your Ahead profile data.\nThis will take a moment.\n\n";
			// Back cannot close this dialog. Only login success, a profile failure or a closed
			// Facebook session dismisses it.
			alertDialogBuilder.setMessage(this.alertLoadingText).setCancelable(false);
			this.alertLoading = alertDialogBuilder.create();
			this.alertLoading.show();
		}		
	}

	private void doLinkedInLogin() {
		L.v("called..");
		
		// Update user data & save to local storage
		AppUtils.getInstance().appHelpScreenShown_FirstTimeWizard = true;
		AppUtils.getInstance().saveToLocalStorage();

		// Google Analytics tracking of user touch
		if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
			Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
			tracker.send(MapBuilder.createEvent("UX", "touch", "LoginWithLinkedInButton", 1L).build());			
		}

	    final Intent startIntent = new Intent(activity, LinkedinAuthenticationActivity.class);
	    startIntent.putExtra("startAction", 1);
	    startActivity(startIntent);
	    finish(); // close this introscreen activity - we won't be back here..
		activity.finish();		
	}
	
	
	@Override
    protected void onPause() {
    	L.v("called..");

		// Notify AppUtils that app is not visible anymore
		AppUtils.getInstance().appPaused();

		super.onPause();
		if (MyConfig.FACEBOOK_ENABLED) {
			uiHelper.onPause();
		}
    }	
	
	@Override
    protected void onResume() {
    	L.v("called..");

		// Notify AppUtils that app is active and visible
		AppUtils.getInstance().appResumed();
    	
	    super.onResume();

		if (MyConfig.FACEBOOK_ENABLED) {
			uiHelper.onResume();
		}
    }
	
	@Override
	protected void onDestroy() {
    	L.v("called..");
    	
		super.onDestroy();
		
		if (MyConfig.FACEBOOK_ENABLED) {
			// Lifecycle management of Facebook
			uiHelper.onDestroy();
		}
		
		// Unregister broadcast notifications receiver - this object not in use anymore
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (MyConfig.FACEBOOK_ENABLED) {
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}		
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (MyConfig.FACEBOOK_ENABLED) {
			uiHelper.onSaveInstanceState(outState);
		}
	}
	
	
	// ===============================================================================================
	// Facebook 
	// ===============================================================================================
	
    private UiLifecycleHelper uiHelper;
    /**
     * Every session state change is handed to MyFacebook; its results return to this screen as
     * local broadcasts.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            MyFacebook.getInstance().onSessionStateChange(session, state, exception);
        }
    };
    
    
	// ===============================================================================================
	// Broadcast notifications
	// ===============================================================================================

	// Local broadcast notifications from other classes :)
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message = intent.getStringExtra("message");		
			L.d("Receiver: message=" + message + "; action=" + action);

			// The receiver is registered only with the action filters in registerNotifications, so
			// action matches one of those names.
			if (action.contentEquals("kBackendUserLoggedIn")) {
				// User is logged in
				L.i("User logged in.");
				// alertLoading is only created by doFacebookLogin, so progress lines are appended
				// only once the Facebook wait dialog exists; the LinkedIn path never shows it.
				if (IntroductionScreensActivity.this.alertLoading != null) {
					IntroductionScreensActivity.this.alertLoadingText = IntroductionScreensActivity.this.alertLoadingText + "- Logged in\n";
					IntroductionScreensActivity.this.alertLoading.setMessage(IntroductionScreensActivity.this.alertLoadingText);
				}
				doHandleLoginSuccess();
				
			} else if (action.contentEquals("kBackendUserLoggedInToChat")) {
				// User is logged into chat
				L.i("User logged into chat.");
				
			} else if (action.contentEquals("kBackendUserNotLoggedIn")) {
				// User is not logged in
				L.w("User not logged in.");

			} else if (action.contentEquals("kBackendNoUser")) {
				// No user
				L.i("No user.");				
				
			} else if (action.contentEquals("kFacebookApiGetProfileBasicSuccess")) {
				// Facebook API call to get basic profile info got success
				L.d("Facebook API get basic profile success! Do nothing yet..");
				MyFacebook.getInstance().isProviderInUse = true;
				// The provider is only noted in memory here; a later failure resets it and
				// isProviderInUse together.
				MyBackend.getInstance().providerName = "kProviderFacebook"; // don't save yet
				if (IntroductionScreensActivity.this.alertLoading != null) {
					IntroductionScreensActivity.this.alertLoadingText = IntroductionScreensActivity.this.alertLoadingText + "- Profile syncronized\n";
					IntroductionScreensActivity.this.alertLoading.setMessage(IntroductionScreensActivity.this.alertLoadingText);
				}
				
			} else if (action.contentEquals("kFacebookApiGetProfileBasicSuccessPicture")) {
				// Facebook API call to get profile picture success
				L.d("Facebook API get profile picture success!");
				if (IntroductionScreensActivity.this.alertLoading != null) {
					IntroductionScreensActivity.this.alertLoadingText = IntroductionScreensActivity.this.alertLoadingText + "- Profile picture syncronized\n";
					IntroductionScreensActivity.this.alertLoading.setMessage(IntroductionScreensActivity.this.alertLoadingText);
				}
				// Registration of the new backend user starts from the picture event, not the
				// basic profile event. A failed creation is answered further down by logging in as
				// an existing user.
				MyBackend.getInstance().createNewUserWithCurrentUserData(); // register a new user with the current user data
				
				// Google Analytics - Downloaded profile data from Facebook success
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
					Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
					tracker.send(MapBuilder.createEvent("APP", "action", "FacebookProfileDownloaded", 1L).build());
				}

			} else if (action.contentEquals("kFacebookApiGetProfileBasicFail")) {
				// Facebook API call to get basic profile failed
				L.d("Facebook API get profile failed.");
				MyFacebook.getInstance().isProviderInUse = false;
				MyBackend.getInstance().providerName = "";
				
				// After a profile failure this activity receives no further broadcasts of any
				// kind, including kGenCloseIntroductionScreen, until the next Facebook login.
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
					
					// Dismiss loading dialog
					if (IntroductionScreensActivity.this.alertLoading != null) {
						IntroductionScreensActivity.this.alertLoading.dismiss();	// close dialog
					}

					// Show error message to user
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setTitle("Facebook Login");
					alertDialogBuilder.setMessage("Oops.. Could not complete login to Facebook.\nPlease try again!\nIf the problem persists, please contact support@company.example for further help").setCancelable(false);
		
				    final AlertDialog alertDlg = alertDialogBuilder.create();
				    alertDlg.show();
					
					// Dismiss error message also automatically after some seconds
					final Handler handler = new Handler();
					final Runnable runnable = new Runnable() {
					    public void run() {
					        // The dismissal runs after a delay and the activity may already be
					        // gone, so any exception is only logged.
					        try {
					            if (alertDlg != null) {
					            	alertDlg.dismiss(); // close dialog
					            }
					        } catch (Exception e) {
					        	L.w("Exception! E=" + e.getMessage());
					        }
					    }
					};
					handler.postDelayed(runnable, 6000);

					// Google Analytics - Downloaded Facebook profile failed
					if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
						Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
						tracker.send(MapBuilder.createEvent("APP", "action", "FacebookProfileDownload_Error", 1L).build());
					}

			} else if (action.contentEquals("kFacebookSessionOpened")) {
				// Facebook session opened success
				if (IntroductionScreensActivity.this.alertLoading != null) {
					IntroductionScreensActivity.this.alertLoadingText = IntroductionScreensActivity.this.alertLoadingText + "- Facebook session opened\n";
					IntroductionScreensActivity.this.alertLoading.setMessage(IntroductionScreensActivity.this.alertLoadingText);
				}
				
				if (IntroductionScreensActivity.this.alertLoading != null) {
					// This replaces the shown text with a fixed line, but alertLoadingText keeps
					// growing, so the next progress event writes the whole list back into the
					// dialog.
					IntroductionScreensActivity.this.alertLoading.setMessage("Facebook session opened..");
				}				
				
			} else if (action.contentEquals("kFacebookSessionClosed")) {
				// Facebook session closed
				if (IntroductionScreensActivity.this.alertLoading != null) {
					IntroductionScreensActivity.this.alertLoadingText = IntroductionScreensActivity.this.alertLoadingText + "- Facebook session closed\n";
					IntroductionScreensActivity.this.alertLoading.setMessage(IntroductionScreensActivity.this.alertLoadingText);
				}
				if (IntroductionScreensActivity.this.alertLoading != null) {
					IntroductionScreensActivity.this.alertLoading.dismiss();	// close dialog
				}
				
			} else if (action.contentEquals("kBackendNewUserCreatedSuccess")) {
				// New user creation success
				L.i("New user creation success..");
				if (IntroductionScreensActivity.this.alertLoading != null) {
					IntroductionScreensActivity.this.alertLoadingText = IntroductionScreensActivity.this.alertLoadingText + "- Ahead profile created\n";
					IntroductionScreensActivity.this.alertLoading.setMessage(IntroductionScreensActivity.this.alertLoadingText);
				}
				
				// Google Analytics integration
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
					Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
					tracker.send(MapBuilder.createEvent("APP", "action", "BackendNewUserCreatedComplete", 1L).build());
				}
	
			} else if (action.contentEquals("kBackendNewUserCreatedFail")) {
				// New user creation failed
				if (IntroductionScreensActivity.this.alertLoading != null) {
					IntroductionScreensActivity.this.alertLoadingText = IntroductionScreensActivity.this.alertLoadingText + "- Login existing profile\n";
					IntroductionScreensActivity.this.alertLoading.setMessage(IntroductionScreensActivity.this.alertLoadingText);
				}
				L.w("New user creation failed");

				// user already exists
				MyBackend.getInstance().loginWithCurrentUserData("UserLoginExisting");				
				
			} else if (action.contentEquals("kGenCloseIntroductionScreen")) {
				// This intro/login screen activity can be closed now
				String loginData = intent.getStringExtra("loginData");

				// Check if we are NOT already logged in
				if (!MyBackend.getInstance().isLoggedIn) {
					// Not logged in yet - start login to server now
					L.d("Logging in; close introduction screen; loginData=" + loginData);
					if (loginData != null) {
						if (loginData.contentEquals("UserNew")) {
							MyBackend.getInstance().loginWithCurrentUserData("UserRegistrationLogin");
						} else if (loginData.contentEquals("UserExisting")) {
							MyBackend.getInstance().loginWithCurrentUserData("UserLoginExisting");
						} else {
							// unknown login data; try login..
							MyBackend.getInstance().loginWithCurrentUserData("UserLogin");
						}						
					} else {
						// error .. should never be here; try login..
						MyBackend.getInstance().loginWithCurrentUserData("UserLogin");
					}			
				} else {
					// Already logged in - do not do anything
					L.d("User already logged in.. WTF?; loginData=" + loginData);
				}
				
			} else {
				L.w("BroadcastNotification: UNKNOWN! Do nothing.. action=" + action);
			}
		}
	};

	private void registerNotifications() {
		L.v("called..");

		if (MyConfig.FACEBOOK_ENABLED) {
			// These events are only listened for when Facebook is on; with it off, this activity
			// reacts only to kGenCloseIntroductionScreen.
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendUserLoggedIn"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendUserLoggedInToChat"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendUserNotLoggedIn"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendNoUser"));

			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kFacebookApiGetProfileBasicSuccess"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kFacebookApiGetProfileBasicSuccessPicture"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kFacebookApiGetProfileBasicFail"));
			
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kFacebookSessionOpened"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kFacebookSessionClosed"));

			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendNewUserCreatedSuccess"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendNewUserCreatedFail"));
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kGenCloseIntroductionScreen"));
	}	

	// Take user to his first search (profiled based search)
	private void doHandleLoginSuccess() {
		L.v("called..");

		// The receiver is dropped before moving on so later login events cannot run this twice;
		// onDestroy unregisters again, which LocalBroadcastManager ignores for a receiver it no
		// longer holds.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);	// don't need these anymore since we're starting main activity
		
		if (alertLoading != null) {
			alertLoading.dismiss();									// close dialog
		}
		
		// Set before saving so that the authenticated state is part of what is persisted.
		MyBackend.getInstance().isProviderAuthenticated = true;		// all set, backend has authenticated to provider
		MyBackend.getInstance().saveToLocalStorage();
		
		// User now successfully logged in, start checking for new recommendations
		if (!MyBackend.getInstance().isDownloadTaskRunning) {
			MyBackend.getInstance().downloadNextRecommendationsTask();			// start download thread for recommendations
		}

		// Take user to main app
		Intent startIntent = new Intent(activity.getApplicationContext(), MainSearchingActivity.class);
		startActivity(startIntent);
		activity.finish();
	}	

	private class ImagePagerAdapter extends PagerAdapter {

		private int[] mImages = new int[] { R.drawable.introscreen1,
				R.drawable.introscreen2, R.drawable.introscreen3,
				R.drawable.introscreen4 };

		@Override
		public int getCount() {
			// The page indicator takes its dot count from this length.
			return mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new ImageView and bitmap are made each time the pager creates a page; destroyItem
			// only removes the view.
			ImageView imageView = new ImageView(activity);
			int padding = 0;
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// Width 480 and height 800 are passed in that order, matching reqWidth and reqHeight.
			Bitmap bitmap = decodeSampledBitmapFromResource(getResources(),
					mImages[position], 480, 800);
			imageView.setImageBitmap(bitmap);

			container.addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			L.v("Destroy item.. position=" + position);
			View view = (View) object;
			container.removeView(view);
		}

		private Bitmap decodeSampledBitmapFromResource(Resources res,
				int resId, int reqWidth, int reqHeight) {

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);

			// Calculate inSampleSize from the measured outWidth and outHeight
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);

			// Decode bitmap
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeResource(res, resId, options);
		}

		/**
		 * Example: a 1080x1920 image with a 480x800 request gives widthRatio round(2.25) = 2 and
		 * heightRatio round(2.4) = 2, so the sample size is 2. Images within both limits keep 1.
		 */
		private int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {
			// Raw height and width
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				// Calculate ratios of height and width to requested height and
				// width
				final int heightRatio = Math.round((float) height
						/ (float) reqHeight);
				final int widthRatio = Math.round((float) width
						/ (float) reqWidth);

				// Choose the smallest ratio as inSampleSize value, this will
				// guarantee
				// a final image with both dimensions larger than or equal to
				// the
				// requested height and width.
				if (heightRatio < widthRatio) {
					inSampleSize = heightRatio;
				} else {
					inSampleSize = widthRatio;
				}
			}

			L.v("inSampleSize=" + inSampleSize);
			return inSampleSize;
		}
	}
}
