/*
 * Lets the signed-in user view and change app settings: a search-radius slider mapped onto six
 * fixed mile bands, switches for which profile types to search for and which types the user has, a
 * project URL, and a list of the user's groups with join and remove actions. onCreate copies the
 * current values from the AppUtils and MyBackend singletons into the views, and
 * handleSaveSettingsOnExit compares the views against those singletons and writes back only what
 * differs. Joining a group starts a backend check and waits for one of two local broadcasts, which
 * mMessageReceiver turns into a result dialog and group updates. The receiver is registered when
 * Join is confirmed and released in onDestroy.
 */
package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.objects.ApprovedGroup;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyFacebook;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;
import com.quickblox.internal.core.helper.StringifyArrayList;

/**
 * Settings screen: search radius, which profile types to show, group membership, contact, terms,
 * log out and delete. The radius, the switches and the project URL are saved when leaving by Back or Home.
 */
public class SettingsActivity extends ActionBarActivity {
	/**
	 * Set to this in onCreate. The anonymous listeners and dialog builders use it as their
	 * Context, because inside them `this` is the listener object.
	 */
	private Activity	activity = null;
	
	private Button		btnContactUs;
	private Button		btnTOS;
	private Button		btnLogOut;
	private Button		btnDeleteAccount;
	private SeekBar		seekRadius;
	private TextView	textRadiusDescription;

	private Switch		switchShowTalent;
	private Switch		switchShowEntrepreneur;
	private Switch		switchTalent;
	private Switch		switchEntrepreneur;
	private EditText	editProjectUrl;
	private TextView	textInvalidProjectUrl;

	/**
	 * Snapshot of the stored search-profile value, used only to set the two "show" switches. The
	 * save step compares against AppUtils again rather than against this field.
	 */
	private int			iOldSearchProfileFlags;
	/**
	 * Snapshot of the user's own profile tags, used only to set the talent and entrepreneur
	 * switches.
	 */
	private int			iOldProfileFlags;

	private ScrollView 	scrollviewMyGroups;
	
	/**
	 * Holds the current join-check dialog: first "Checking Invitation", then the success or
	 * failure dialog. The delayed runnables read this field when they fire, so they dismiss
	 * whichever dialog it holds at that moment.
	 */
	private AlertDialog	alertDialog;
	/**
	 * Text typed into the Join dialog. The receiver reads it again to decide between the email
	 * branch and the code branch, using the same test that chose the backend check.
	 */
	private String		joinGroupInput;
	
	/**
	 * Handles the results of the invitation code / member email check.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// Only the two actions registered in registerNotifications reach this method. Success
		// closes the "Checking" dialog, shows a dialog that closes itself after 2 seconds, records
		// the accepted email or code, adds the group and rebuilds the list. Failure shows a dialog
		// that closes itself after 5 seconds and changes no data.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the notification
			String action = intent.getAction();
			String message = intent.getStringExtra("message");
			
			L.d("Receiver: message=" + message + "; action=" + action);

			if (action.contentEquals("kBackendInvitationOnlyIsInvitedWithCodeSuccess")) {
				L.i("mMessageReceiver: Invitation code or member email is valid..");
				
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				// Not cancelable, so it stays open until the posted runnable dismisses it.
				alertDialog = new AlertDialog.Builder(activity)
		        .setTitle("Success")
		        .setMessage("Congratulations! You are on the Guest List.")
		        .setCancelable(false)
		        .create();
				if (alertDialog != null) {
					alertDialog.show();
				}
				
				// LocalBroadcastManager delivers on the main looper, so this Handler posts to the
				// UI thread, where the dialog can be dismissed.
				Handler handler = new Handler(); 
				Runnable runnable = new Runnable() {
					@Override 
					public void run() { 
						// Any exception thrown while dismissing is logged and swallowed, so the
						// delayed callback never crashes the screen.
						try {
							if (alertDialog.isShowing()) {
							    alertDialog.dismiss();
							}
				        } catch (Exception e) {
				        	L.w("Exception! E=" + e.getMessage());
				        	e.printStackTrace();
				        }
			    } 
				};
				handler.postDelayed(runnable, 2000);	// 2..seconds
				
				// The input is classified with the same isEmailAddress test used when the check
				// started, so the matching backend update is sent. Both branches send the value
				// stored in AppUtils, not joinGroupInput itself.
				if (AppUtils.getInstance().isEmailAddress(joinGroupInput) == true) {
					L.d("Accepted member email address is " + AppUtils.getInstance().app_acceptedMemberEmailAddress);
					// only update approved emails list if member entered his Email instead code
					MyBackend.getInstance().updateApprovedEmailAddressWithCurrentUserData(
							AppUtils.getInstance().app_acceptedMemberEmailAddress,
							0);
				}
				else {
					L.d("Accepted invitation code is " + AppUtils.getInstance().app_acceptedInvitationCode);
					// update user object with invitation code..
					MyBackend.getInstance().updateInvitationCodeWithCurrentUserData(AppUtils.getInstance().app_acceptedInvitationCode, 0);
				}
				
				// save to local storage..
				AppUtils.getInstance().saveToLocalStorage();

				// since this groupID was accepted, add it to the local array of approved groups and "tags" array..
				if (AppUtils.getInstance().app_acceptedGroupId.length() > 0)
				{
					L.d("Accepted group ID is " + AppUtils.getInstance().app_acceptedGroupId);
					// The group id is added to userActions.groups only when that list exists. It
					// is added to the user's tags in upper case either way. Neither list is
					// checked for an existing entry, so accepting a group the user already has
					// adds a second entry.
					if (MyBackend.getInstance().currentUser.userActions.groups != null)
					{
						MyBackend.getInstance().currentUser.userActions.groups.add(AppUtils.getInstance().app_acceptedGroupId);
						
						MyBackend.getInstance().updateUserActionsWithCurrentUserData();
					}
					StringifyArrayList<String> tags = MyBackend.getInstance().currentUser.qbUser.getTags();
					tags.add(AppUtils.getInstance().app_acceptedGroupId.toUpperCase());		
					MyBackend.getInstance().currentUser.qbUser.setTags(tags);
					MyBackend.getInstance().updateUserObjectTagsWithCurrentUserData();
				}
				// Rebuilds the group list so the newly accepted group appears at once.
				helperPopulateApprovedGroupsView();
			}
			else if (action.contentEquals("kBackendInvitationOnlyIsInvitedWithCodeFailed")) {
				// Failure branch: only a dialog is shown, and the group lists stay as they are.
				L.i("mMessageReceiver: Error! Invitation code or member email is not valid or is already used!");

				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				alertDialog = new AlertDialog.Builder(activity)
		        .setTitle("Invalid")
		        .setMessage("Unfortunately your code or email address is invalid or it has already been used.\n\n" +
		        			"Please enter a valid code or member email and try again!")
		        .setCancelable(false)
		        .create();
				if (alertDialog != null) {
					alertDialog.show();
				}
				
				Handler handler = new Handler(); 
				Runnable runnable = new Runnable() {
					@Override 
					public void run() { 
				        if (alertDialog.isShowing()) {
				            alertDialog.dismiss();
				        }
				    } 
				};
				handler.postDelayed(runnable, 5000);	// 5..seconds
			}
			else {
				L.w("mMessageReceiver: Unknown action! action=" + action);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// Slides in from the right; onBackPressed applies the mirrored pair when leaving.
		overridePendingTransition(R.anim.slidein_from_right, R.anim.slideout_to_left);

		setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setLogo(R.drawable.apptitle);
    	actionBar.setTitle("Settings");

		// find/connect views..
    	btnContactUs		= (Button) findViewById(R.id.settings_btnContactUs);
    	btnLogOut			= (Button) findViewById(R.id.settings_btnLogOut);
    	btnTOS				= (Button) findViewById(R.id.settings_btnTOS);
    	btnDeleteAccount	= (Button) findViewById(R.id.settings_btnDeleteAccount);
    	textRadiusDescription = (TextView) findViewById(R.id.settings_textRadiusDescription);
    	seekRadius			= (SeekBar) findViewById(R.id.settings_seekBarRadius);
    	
    	// Maps the stored radius to a slider fraction chosen so that, after ×100 and /10 in
    	// updateLocationTextBasedOnSliderValue, it falls back into the same band. Example: 50
    	// gives 0.5, progress 50, value 5, "This city" (50). A radius between bands rounds up to
    	// the next band: 30 gives 0.5 and is read back as 50. Anything above 5000 gives 1.0,
    	// progress 100, "Global".
    	int iRadius = AppUtils.getInstance().appSettings_SearchRadius;
    	float fSlider = 0.0f;
    	if (iRadius <= 1) {
    		fSlider = 0.0f;		// 1.mile
    	} else if (iRadius <= 10) {
    		fSlider = 0.3f;		// 10.miles
    	} else if (iRadius <= 50) {
    		fSlider = 0.5f;		// 50.miles
    	} else if (iRadius <= 200) {
    		fSlider = 0.7f;		// 200.miles
    	} else if (iRadius <= 5000) {
    		fSlider = 0.9f;		// 5000.miles
    	} else {
        	fSlider = 1.0f;		// INF
    	}
		seekRadius.setProgress(Math.round(fSlider * 100));		// [0.0 - 1.0]=>[0 - 100]
		// Called directly because the slider listener is only attached later, in
		// addListenersOnButtons, so setProgress above does not refresh the text.
		updateLocationTextBasedOnSliderValue();
		
		addListenersOnButtons();
		
    	switchShowTalent			= (Switch) findViewById(R.id.settings_switchShowTalents);
    	switchShowEntrepreneur		= (Switch) findViewById(R.id.settings_switchShowEntrepreneurs);
    	switchTalent 				= (Switch) findViewById(R.id.settings_switchTalent);
    	switchEntrepreneur 			= (Switch) findViewById(R.id.settings_switchEntrepreneur);
    	editProjectUrl 				= (EditText) findViewById(R.id.settings_editProjectUrl);
    	textInvalidProjectUrl		= (TextView) findViewById(R.id.settings_textInvalidProjectUrl);
		
    	iOldSearchProfileFlags = AppUtils.getInstance().appSettings_SearchProfiles;
    	iOldProfileFlags = MyBackend.getInstance().currentUser.getProfileTags();
    	// As FirstProfileSelectionActivity: BOTH or ENTREPRENEUR turn on the entrepreneur switch, any other value talent only.
    	switchTalent.setChecked(iOldProfileFlags != UserProfile.ENTREPRENEUR);
    	switchEntrepreneur.setChecked(iOldProfileFlags == UserProfile.BOTH || iOldProfileFlags == UserProfile.ENTREPRENEUR);
    	editProjectUrl.setText(MyBackend.getInstance().currentUser.projectUrl);

    	// Any stored value other than BOTH or ENTREPRENEUR shows talent only. This keeps at least
    	// one "show" switch on from the start.
    	if (iOldSearchProfileFlags == UserProfile.BOTH) {
    		switchShowTalent.setChecked(true);
    		switchShowEntrepreneur.setChecked(true);
    	} else if (iOldSearchProfileFlags == UserProfile.ENTREPRENEUR) {
    		switchShowTalent.setChecked(false);
    		switchShowEntrepreneur.setChecked(true);
    	} else {
    		switchShowTalent.setChecked(true);
    		switchShowEntrepreneur.setChecked(false);
    	}
		
		// Runs the handlers once before the listeners exist, so the project-URL field's visibility
		// matches the entrepreneur switch. The talent handler is not needed here because the code
		// above always turns on talent, entrepreneur or both.
		handleOnCheckedChangeListenerShowTalent(switchShowTalent.isChecked());
		handleOnCheckedChangeListenerShowEntrepreneur(switchShowEntrepreneur.isChecked());
		handleOnCheckedChangeListenerEntrepreneur(switchEntrepreneur.isChecked());
		// One listener serves all four switches and dispatches by identity. The final else is
		// reached only for switchEntrepreneur.
		CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView == switchShowTalent) handleOnCheckedChangeListenerShowTalent(isChecked);
				else if (buttonView == switchShowEntrepreneur) handleOnCheckedChangeListenerShowEntrepreneur(isChecked);
				else if (buttonView == switchTalent) handleOnCheckedChangeListenerTalent(isChecked);
				else handleOnCheckedChangeListenerEntrepreneur(isChecked);
			}
		};
		switchShowTalent.setOnCheckedChangeListener(switchListener);
		switchShowEntrepreneur.setOnCheckedChangeListener(switchListener);
		switchTalent.setOnCheckedChangeListener(switchListener);
		switchEntrepreneur.setOnCheckedChangeListener(switchListener);
		
		// Reports a screen view under the name "SettingsScreen" when analytics is enabled in
		// MyConfig.
		if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
			Tracker tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
			tracker.send(MapBuilder.createAppView()
		             .set("&cd", "SettingsScreen")
		             .build());
		}
	}

	@Override
	protected void onPause() {
		L.v("called..");

		// Tells AppUtils the screen is pausing before the framework's own pause handling runs;
		// onResume does the same for resuming.
		AppUtils.getInstance().appPaused();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		L.v("called..");
		
		AppUtils.getInstance().appResumed();
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Registered by Join, so released here
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Both filters point at the same receiver object, so one unregister call removes any earlier
	 * registration of either action.
	 */
	private void registerNotifications() {
		L.v("called..");
		// Once only, however often Join is pressed
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		// Register to receive messages.
		// We are registering an observer (mMessageReceiver) to receive Intents with actions...
		LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver),
				new IntentFilter("kBackendInvitationOnlyIsInvitedWithCodeSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver),
				new IntentFilter("kBackendInvitationOnlyIsInvitedWithCodeFailed"));
	}

	/**
	 * The slider listener only refreshes the label while dragging. The radius itself is read from
	 * the slider again in handleSaveSettingsOnExit. Each button delegates its action and then
	 * sends a "UX/touch" analytics event with its own label.
	 */
	public void addListenersOnButtons() {
		seekRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				L.v("SeekBar dragged.. progress=" + progress);

				updateLocationTextBasedOnSliderValue();
			 }
		     });

		btnContactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("Button/ContactUs clicked..");
				handleContactUs();
				
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
					Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
					tracker.send(MapBuilder.createEvent("UX",        	// Category
							"touch",									// Action
							"ContactUsButton",							// Label
							(long)1)									// Value
							.build());
				}
			} });

		btnTOS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("Button/TOS clicked..");
				// Opens the terms screen on top of this one, which stays in the back stack.
				Intent myIntent = new Intent(activity, TOSActivity.class);
				startActivity(myIntent);
				
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
					Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
					tracker.send(MapBuilder.createEvent("UX",
							"touch",
							"TOSButton",
							(long)1)
							.build());
				}
			} });

		btnLogOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("Button/LogOut clicked..");
				handleLogOut();
				
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
					Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
					tracker.send(MapBuilder.createEvent("UX",        	// Category
							"touch",									// Action
							"LogOutButton",								// Label
							(long)1)									// Value
							.build());
				}
			} });

		btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("Button/DeleteAccount clicked..");
				handleDeleteAccount();
				
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
					Tracker tracker = GoogleAnalytics.getInstance(activity).getDefaultTracker();
					tracker.send(MapBuilder.createEvent("UX",        	// Category
							"touch",									// Action
							"DeleteAccountButton",						// Label
							(long)1)									// Value
							.build());
				}
			} });
	}
	
	/// Converts location slider value into corresponding text (from 0..very_close, to 100..INF)
	///
	private int updateLocationTextBasedOnSliderValue() {
		// getProgress()/10 is integer division, so the value is truncated before Math.round sees
		// it: progress 29 gives 2 and 30 gives 3. Progress 0–19 maps to 1 mile, 20–39 to 10, 40–59
		// to 50, 60–79 to 200, 80–99 to 5000, and 100 to 40050. The default branch also catches
		// any value above 10.
		int value = Math.round(seekRadius.getProgress() / 10);
		String szExplanation = null;
		int iRadius = 0;	// in miles..
		
		// value = [0..10] (as provided by 100-steps slider/10)
		switch (value) {
		case 0:
		case 1:
			szExplanation = "Around the corner";
			iRadius = 1;	// 1.mile
			break;
		case 2:
		case 3:
			szExplanation = "People nearby";
			iRadius = 10;	// 10.miles
			break;
		case 4:
		case 5:
			szExplanation = "This city";
			iRadius = 50;	// 50.miles;
			break;
		case 6:
		case 7:
			szExplanation = "City and suburb";
			iRadius = 200;	// 200.miles
			break;
		case 8:
		case 9:
			szExplanation = "Further away";
			iRadius = 5000;	// 5000.miles
			break;
		default:			// case 10
			szExplanation = "Global";
			iRadius = 40050;	// INF
			break;
		}
		// Singular wording for 1 mile. The 40050 band is shown as its label alone, with no mile
		// count.
		if (iRadius == 1) {
			textRadiusDescription.setText(szExplanation + " (1 mile)");
		}
		else if (iRadius == 40050) {
			textRadiusDescription.setText(szExplanation);
		}
		else {
			textRadiusDescription.setText(szExplanation + " (" + iRadius + " miles)");
		}
		// Also updates the label as a side effect. The save step calls this to get the radius for
		// the current slider position.
		return iRadius;
	}

	/**
	 * Only logs. The radius is written in handleSaveSettingsOnExit.
	 */
	private void updateSettingsWithSliderValue() {
		L.v("called..");
	}
	
	/// Repopulate "my groups" view with all approved groups that this users belong to
	///
	private void helperPopulateApprovedGroupsView() {
		// Rebuilds the whole group list each time it is called: it clears the scroll view, adds
		// one row per non-empty group id, adds debug rows when enabled, adds the Join button while
		// there are 100 or fewer groups and joining is enabled, and then attaches the new layout.
		// It runs after a successful join and after a removal. It calls size() on
		// userActions.groups directly, so that list must be non-null here.
		L.v("called..");
		scrollviewMyGroups.removeAllViews();
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT,			// width
				 LinearLayout.LayoutParams.WRAP_CONTENT);			// height
		linearLayout.setLayoutParams(lp);

		if (MyBackend.getInstance().currentUser.userActions.groups.size() > 0)
		{
			for (int i=0; i<MyBackend.getInstance().currentUser.userActions.groups.size(); i++)
			{
				String group = MyBackend.getInstance().currentUser.userActions.groups.get(i);
				// Empty ids get no row.
				if (group.length() > 0)
				{
					// Falls back to the raw id when the id is not among the approved groups.
					String groupName = helperGetGroupNameFromGroupID(group);
	
					LinearLayout ll = new LinearLayout(this);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					
					TextView tv = new TextView(this);
					LinearLayout.LayoutParams lp1 = new 
					LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT,
							1.0f);
					lp1.setMargins(10, 0, 0, 0);
					// Fixed heights and margins are raw pixels, so rows look smaller on denser
					// screens.
					lp1.height = 50;
					lp1.gravity = Gravity.CENTER_VERTICAL;
					tv.setLayoutParams(lp1);
					tv.setText(groupName);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
					tv.setMaxLines(1);
					tv.setEllipsize(TextUtils.TruncateAt.END);
					
					ll.addView(tv);
					
					// the checked-in group cannot be removed
					if (group.equalsIgnoreCase(MyBackend.getInstance().currentUser.userActions.checkInGroup) == false)
					if (MyConfig.JOIN_REMOVE_GROUPS_ENABLED == true)
					{
						Button buttonRemoveGroup = new Button(this);
						LinearLayout.LayoutParams lp2 = new 
						LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
												  LayoutParams.WRAP_CONTENT);
						lp2.setMargins(0, 5, 0, 5);
						lp2.width = 50;
						lp2.height = 50;
						buttonRemoveGroup.setLayoutParams(lp2);
						buttonRemoveGroup.setBackgroundColor(Color.TRANSPARENT);
						buttonRemoveGroup.setBackgroundResource(R.drawable.icondeletecontact);
						// The click handler reads the group id back from this tag.
						buttonRemoveGroup.setTag(group);
						buttonRemoveGroup.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final String groupIdToRemove = (String) v.getTag();
								L.v("clicked RemoveGroup button.. groupIdToRemove=" + groupIdToRemove);
								
								new AlertDialog.Builder(activity)
										.setTitle("Remove a Group")
										.setMessage("Are you sure you want to leave this group and remove it from your groups list?\n\n" +
												helperGetGroupNameFromGroupID(groupIdToRemove))
										.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												if (dialog != null) {
													dialog.dismiss();
												}
												
												// remove the group from current user's group list and update profile..
												for (int i=0; i<MyBackend.getInstance().currentUser.userActions.groups.size(); i++)
												{
													String group = MyBackend.getInstance().currentUser.userActions.groups.get(i);
													if (group.equalsIgnoreCase(groupIdToRemove) == true)
													{
														MyBackend.getInstance().currentUser.userActions.groups.remove(group);
														
														MyBackend.getInstance().updateUserActionsWithCurrentUserData();
														break;
													}
												}
												// Tags were stored in upper case at join time, so
												// the comparison ignores case. The tags are pushed
												// only when a matching tag was removed.
												StringifyArrayList<String> tags = MyBackend.getInstance().currentUser.qbUser.getTags();
												for (int i=0; i<tags.size(); i++) {
													String tag = tags.get(i);
													if (tag.equalsIgnoreCase(groupIdToRemove) == true)
													{
														tags.remove(tag);
														MyBackend.getInstance().currentUser.qbUser.setTags(tags);
														MyBackend.getInstance().updateUserObjectTagsWithCurrentUserData();
														break;
													}
												}
												// Rebuilds the list so the removed group disappears.
												helperPopulateApprovedGroupsView();
											}
										})
										.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										}).show();
							} });
						
						ll.addView(buttonRemoveGroup);
					}
					
					linearLayout.addView(ll);
				}
			}
		}

		// Adds three placeholder rows labelled GROUPID1–3, with no remove buttons, below the real
		// groups.
		if (MyConfig.DEBUG_ENABLED) {
			// Added for debug purposes
			for (int i=0; i<3; i++) {
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				
				TextView tv = new TextView(this);
				LinearLayout.LayoutParams lp1 = new 
				LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT,
						1.0f);
				lp1.setMargins(10, 0, 0, 0);
				lp1.height = 50;
				lp1.gravity = Gravity.CENTER_VERTICAL;
				tv.setLayoutParams(lp1);
				tv.setText("GROUPID" + (i+1));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
				tv.setMaxLines(1);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				ll.addView(tv);
				
				linearLayout.addView(ll);
			}
		}
		
		// With up to 100 groups the Join button is shown; from 101 on it is hidden.
		if ((MyBackend.getInstance().currentUser.userActions.groups.size() <= 100)
				&&
			(MyConfig.JOIN_REMOVE_GROUPS_ENABLED == true))
		{
			Button buttonJoinGroup = new Button(this);
			LinearLayout.LayoutParams lp1 = new 
			LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
									  LayoutParams.WRAP_CONTENT);
			lp1.setMargins(0, 5, 0, 5);
			buttonJoinGroup.setLayoutParams(lp1);
			buttonJoinGroup.setText("Join a group");
			buttonJoinGroup.setBackgroundColor(Color.TRANSPARENT);
			buttonJoinGroup.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			buttonJoinGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					L.v("clicked JoinGroup button..");
					
					final EditText input = new EditText(activity);
		    		input.setInputType(InputType.TYPE_CLASS_TEXT);

					new AlertDialog.Builder(activity)
							.setTitle("Join a Group")
							.setMessage("NOT IMPLEMENTED YET!\n\nPlease enter a group invitation code or member email address to join!")
							.setView(input)
							.setPositiveButton("Join", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								
									// Read after the dialog closes and kept in a field, because
									// the receiver needs it later to pick its update branch.
									joinGroupInput = input.getText().toString();
									L.v("User provided following group invitation code/email address: " + joinGroupInput);
									
									// check if user entered valid invitation code or member email address..
									registerNotifications();
									
									// Stored in the field so the receiver can dismiss it. It is
									// not cancelable, so it stays open until one of the two result
									// broadcasts arrives.
									alertDialog = 
								            new AlertDialog.Builder(activity)
								            .setTitle("Checking Invitation")
								            .setMessage("Please wait while we check if the invitation is valid.")
								            .setCancelable(false)
								            .create();
									if (alertDialog != null) {
										alertDialog.show();
									}
	
								    // Email-looking input is checked against approved member
								    // emails; anything else, including empty input, is checked as
								    // an invitation code.
								    if (AppUtils.getInstance().isEmailAddress(joinGroupInput)) {
								    	MyBackend.getInstance().checkIsInvitedWithApprovedEmailAddress(joinGroupInput, 0);
								    }
								    else {
								    	MyBackend.getInstance().checkIsInvitedWithCode(joinGroupInput, 0);
								    }
								} })
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
				} });
			
			linearLayout.addView(buttonJoinGroup);
		}
		
		scrollviewMyGroups.addView(linearLayout);
		scrollviewMyGroups.invalidate();
	}
	
	/**
	 * Linear scan of MyBackend.approvedGroups, matching ids without regard to case. For example,
	 * "abc" matches a group stored as "ABC".
	 */
	private String helperGetGroupNameFromGroupID(String groupId) {
		for (int i=0; i<MyBackend.getInstance().approvedGroups.size(); i++)
		{
			ApprovedGroup approvedGroup = MyBackend.getInstance().approvedGroups.get(i);
			if (groupId.equalsIgnoreCase(approvedGroup.groupId) == true)
			{
				return approvedGroup.groupName;
			}
		}
		return groupId;	// return the groupId if we have no match with the group name...
	}

	private void handleContactUs() {
		L.v("called..");
		
		// Builds a send intent with a fixed recipient and subject. The body is a placeholder line,
		// blank lines for the user's text, then user and app details from AppUtils. The chooser
		// lets the user pick the sending app.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact from the app");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Your message" + "\n\n\n\n\n\n"
          															+ AppUtils.getInstance().getUserAppDetailsText());

		startActivity(Intent.createChooser(emailIntent, "Send Email Using:"));
	}

	private void handleLogOut() {
		L.v("called..");

		// Not cancelable, so the user must pick Log Out or Cancel.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// set title
		alertDialogBuilder.setTitle("Log Out");
		// set dialog message
		alertDialogBuilder
		.setMessage("You are about to be logged out. To use the application again, you need to re-authorize the application again!\n\n" +
		            "Are you sure you want to continue?")
		.setCancelable(false)
		.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				L.v("LOG OUT");
				
				// The download flag is cleared before logoutCurrentUser runs.
				MyBackend.getInstance().isDownloadTaskRunning = false;
				MyBackend.getInstance().logoutCurrentUser();

				Toast.makeText(activity, "You have been logged out!", Toast.LENGTH_LONG).show();
				// clear Facebook data from local storage..
				if (MyBackend.getInstance().providerName.contentEquals("kProviderFacebook"))
				{
					MyFacebook.getInstance().clearAllDataFromLocalStorage();
				}
				
				// clear previous activities and return to the splash screen..
				Intent myIntent = new Intent(activity, SplashActivity.class);
				// NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
				// from the splash screen cannot return to a logged-out screen.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(myIntent);
				
				// activity is this same instance, so both calls finish this one activity.
				finish();
				activity.finish();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
				L.v("CANCEL");
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Shows a confirmation dialog. Both buttons only close it and log which one was pressed; no
	 * account data is touched here.
	 */
	private void handleDeleteAccount() {
		L.v("called.. TODO");

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// set title
		alertDialogBuilder.setTitle("Confirm Account Deletion");
		// set dialog message
		alertDialogBuilder
		.setMessage("Do you really want to delete our account?")
		.setCancelable(false)
		.setPositiveButton("Delete Account", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				L.v("DELETE ACCOUNT");
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				L.v("CANCEL");
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Shown from the action-bar menu item. The message includes the version string from AppUtils.
	 */
	private void handleAbout() {
		L.v("called..");
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// set title
		alertDialogBuilder.setTitle("About Ahead");
		// set dialog message
		alertDialogBuilder.setMessage("AheadApp:\nWe Match Talents & Entrepreneurs!\n\n" +
									  "This is a PRODUCTION version and subject for changes!\n\n" +
		 							  "Application version:\n" + AppUtils.getInstance().getAppVersionString(false))
		.setCancelable(false)
		.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the standard options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_menu_activitybar, menu);

		return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home saves and then returns false, which leaves the item to the framework's default
     * handling. About is consumed here. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
        		L.v("HOME button pressed!");
        		handleSaveSettingsOnExit();
        		bHandled = false;
                break;
            case R.id.actionbar_showabout:
                L.v("Menu/ShowAbout clicked..");
                handleAbout();
                bHandled = true;
                break;
            default:
        		bHandled = super.onOptionsItemSelected(item);
                break;
        }
        return bHandled;
    }

    @Override
    public void onBackPressed() {
    	L.v("BACK button pressed; override animation..");
    	// The superclass call finishes the activity first, and the transition override must come
    	// after finish to apply. The save still runs afterwards; the views keep their values
    	// because the activity is not yet destroyed.
    	super.onBackPressed();
    	
		overridePendingTransition(R.anim.slidein_from_left, R.anim.slideout_to_right);
		handleSaveSettingsOnExit();
    }

	/**
	 * Keeps at least one own-profile switch on: turning talent off while entrepreneur is off turns
	 * entrepreneur back on. Once listeners are attached, setChecked also fires the listener, so
	 * the entrepreneur handler may run twice; it only sets visibility, so the result is the same.
	 */
	private void handleOnCheckedChangeListenerTalent(boolean isChecked) {
		L.v("called.. isChecked=" + isChecked);
		
		if (isChecked == false)
		{
			if (switchEntrepreneur.isChecked() == false)
			{
				switchEntrepreneur.setChecked(true);
				handleOnCheckedChangeListenerEntrepreneur(true);
			}
		}
	}

	/**
	 * The project-URL field is visible only while entrepreneur is on. Turning entrepreneur off
	 * also hides the invalid-URL text and, if talent is off too, turns talent back on.
	 */
	private void handleOnCheckedChangeListenerEntrepreneur(boolean isChecked) {
		L.v("called.. isChecked=" + isChecked);
				
		if (isChecked == true)
		{
			editProjectUrl.setVisibility(View.VISIBLE);
		}
		else
		{
			editProjectUrl.setVisibility(View.INVISIBLE);
			textInvalidProjectUrl.setVisibility(View.INVISIBLE);

			if (switchTalent.isChecked() == false)
			{
				switchTalent.setChecked(true);
				handleOnCheckedChangeListenerTalent(true);
			}
		}
	}
	
	/**
	 * A URL counts as valid only when both URLUtil.isValidUrl and Patterns.WEB_URL accept it. A
	 * bare host name with no scheme fails URLUtil, so it is rejected.
	 */
	private boolean handleCheckIsProjectUrlValid(String url) {
		boolean bIsValidUrl = URLUtil.isValidUrl(url);
		boolean bPatternMatchesWebUrl = Patterns.WEB_URL.matcher(url).matches();
		
		if ((bIsValidUrl == true) && (bPatternMatchesWebUrl == true))
		{
			L.d("URL is valid; bIsValidUrl=" + bIsValidUrl + "; bPatternMatchesWebUrl=" + bPatternMatchesWebUrl);
			return true;
		}
		else
		{
			L.v("URL is invalid; bIsValidUrl=" + bIsValidUrl + "; bPatternMatchesWebUrl=" + bPatternMatchesWebUrl);
			return false;
		}
	}
	
	/**
	 * Same at-least-one rule for the "show" switches: turning talent off while entrepreneur is off
	 * turns entrepreneur back on.
	 */
	private void handleOnCheckedChangeListenerShowTalent(boolean isChecked) {
		L.v("called.. isChecked=" + isChecked);
		if (isChecked == false)
		{
			if (switchShowEntrepreneur.isChecked() == false)
			{
				switchShowEntrepreneur.setChecked(true);
				handleOnCheckedChangeListenerShowEntrepreneur(true);
			}
		}
	}
	
	/**
	 * Mirror of the rule above, with the roles of the two "show" switches swapped.
	 */
	private void handleOnCheckedChangeListenerShowEntrepreneur(boolean isChecked) {
		L.v("called.. isChecked=" + isChecked);
	
		if (isChecked == false)
		{
			if (switchShowTalent.isChecked() == false)
			{
				switchShowTalent.setChecked(true);
				handleOnCheckedChangeListenerShowTalent(true);
			}
		}
	}

	/**
	 * Compares the slider and switches against the stored values and saves only what differs. The
	 * decision to restart downloads is collected in one flag so a restart happens at most once per
	 * exit.
	 */
	private void handleSaveSettingsOnExit() {
		L.v("called..");
		
		boolean bIsRestartOfRecoDownloadingNeeded = false;
		
		// check if search radius has changed..
		int iCurrentRadius = AppUtils.getInstance().appSettings_SearchRadius;
		// The stored radius is compared with the band the slider shows. Example: a stored 30 was
		// shown as 50, so leaving without touching the slider saves 50 and restarts the download.
		int iNewRadius = updateLocationTextBasedOnSliderValue();
		if (iNewRadius != iCurrentRadius)
		{
			AppUtils.getInstance().appSettings_SearchRadius = iNewRadius;
			
			AppUtils.getInstance().saveToLocalStorage(); 
			
			bIsRestartOfRecoDownloadingNeeded = true;	// since we changed search parameters..
		}
		
		// the same for the profile types shown..
		int iNewSearchProfileFlags = !switchShowEntrepreneur.isChecked() ? UserProfile.TALENT : (switchShowTalent.isChecked() ? UserProfile.BOTH : UserProfile.ENTREPRENEUR);
		if (iNewSearchProfileFlags != AppUtils.getInstance().appSettings_SearchProfiles)
		{
			AppUtils.getInstance().appSettings_SearchProfiles = iNewSearchProfileFlags;
			AppUtils.getInstance().saveToLocalStorage();
			bIsRestartOfRecoDownloadingNeeded = true;
		}
		
		// own profile type and project URL, saved as FirstProfileSelectionActivity saves them..
		String projectUrl = editProjectUrl.getText().toString();
		// The own profile uses the same mapping as the search profile.
		int iNewProfileFlags = !switchEntrepreneur.isChecked() ? UserProfile.TALENT : (switchTalent.isChecked() ? UserProfile.BOTH : UserProfile.ENTREPRENEUR);
		// When entrepreneur is on and the URL is invalid, neither the URL nor the profile flags
		// are saved, and leaving continues without a message.
		if (!switchEntrepreneur.isChecked() || handleCheckIsProjectUrlValid(projectUrl))
		{
			// The URL is pushed only when entrepreneur is on and the text differs from the stored
			// URL.
			if (switchEntrepreneur.isChecked() && !projectUrl.contentEquals(MyBackend.getInstance().currentUser.projectUrl))
			{
				MyBackend.getInstance().currentUser.projectUrl = projectUrl;
				MyBackend.getInstance().updateUserWithCurrentUserData();
			}
			// The new tags are pushed to the backend user object and then written to local
			// storage.
			if (iNewProfileFlags != MyBackend.getInstance().currentUser.getProfileTags())
			{
				MyBackend.getInstance().currentUser.setProfileTags(iNewProfileFlags);
				MyBackend.getInstance().updateUserObjectTagsWithCurrentUserData();
				MyBackend.getInstance().saveToLocalStorage();
			}
		}
		
		// A changed radius or search profile restarts the recommendation download and marks the recommendations
		// screen for a UI refresh on its next resume. Unchanged ones leave both alone.
		if (bIsRestartOfRecoDownloadingNeeded == true)
		{
			MyBackend.getInstance().restartDownloadNextRecommendationsTask();
			
			// We need to update UI on resume..
			ShowRecommendationsActivity.bUiIsDirty = true;
		}		
	}

	/**
	 * Clears the view's focus first, then asks InputMethodManager to hide the keyboard for that
	 * view's window. A null view does nothing.
	 */
	private void helperHideSoftKeyboard(View view) {
		if (view != null)
		{
			L.v("called..");

			view.clearFocus();
			
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
