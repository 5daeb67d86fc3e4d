package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;

public class FirstProfileSelectionActivity extends ActionBarActivity {

	private Activity activity=null;
	private Button buttonEnter=null;
	private Switch switchTalent=null;
	private Switch switchEntrepreneur=null;
	private EditText editProjectUrl=null;
	private TextView textInvalidProjectUrl=null;
	/**
	 * Profile tags read from the current user in onCreate; in the shown code they only decide the
	 * initial switch states.
	 */
	private int iOldProfileFlags=0;
	
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListenerTalent=null;
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListenerEntrepreneur=null;
	private View.OnKeyListener myOnKeyListenerEditProjectUrl=null;
	private android.view.View.OnClickListener myOnClickListenerButtonEnter=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity=this;
		setContentView(R.layout.activity_firstprofileselection);

		ActionBar actionBar = getSupportActionBar();
		actionBar.hide(); 
		
		// get switches and elements	
		switchTalent = (Switch) findViewById(R.id.firstprofileselection_switchTalent); 
		switchEntrepreneur = (Switch) findViewById(R.id.firstprofileselection_switchEntrepreneur); 
		editProjectUrl = (EditText) findViewById(R.id.firstprofileselection_editProjectUrl); 
		textInvalidProjectUrl = (TextView) findViewById(R.id.firstprofileselection_textInvalidProjectUrl); 
		buttonEnter = (Button) findViewById(R.id.firstprofileselection_buttonEnter); 

		
		// set the global variable from current profile settings
		iOldProfileFlags = MyBackend.getInstance().currentUser.getProfileTags();
		// BOTH turns both switches on, ENTREPRENEUR turns on only that switch, and any other value
		// (TALENT or anything unexpected) falls to talent only, so exactly one or both switches
		// start checked.
		if (iOldProfileFlags == UserProfile.BOTH) {
			switchTalent.setChecked(true);
			switchEntrepreneur.setChecked(true);
		} else if (iOldProfileFlags == UserProfile.ENTREPRENEUR) {
			switchTalent.setChecked(false);
			switchEntrepreneur.setChecked(true);
		} else {
			switchTalent.setChecked(true);
			switchEntrepreneur.setChecked(false);
		}

		// set current project URL (if available) or leave as set in layout XML
		String tempProjectUrl =   MyBackend.getInstance().currentUser.projectUrl;
		// projectUrl must not be null here, since calling isEmpty on null throws; an empty string
		// keeps the layout's default text.
		if(!tempProjectUrl.isEmpty()) {
			editProjectUrl.setText(tempProjectUrl);
		}

		// handle current "enabled" state
		handleOnCheckedChangeListenerTalent(switchTalent.isChecked());
		handleOnCheckedChangeListenerEntrepreneur(switchEntrepreneur.isChecked());
		
		//
		// create listeners
		//
		myOnCheckedChangeListenerTalent = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				handleOnCheckedChangeListenerTalent(isChecked);
			}

		};
		// From here on, the setChecked calls inside the handlers also fire these listeners, so a
		// handler can run twice for one change; the handlers only set state, so the repeat has no
		// further effect.
		switchTalent.setOnCheckedChangeListener(myOnCheckedChangeListenerTalent);

		myOnCheckedChangeListenerEntrepreneur = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				handleOnCheckedChangeListenerEntrepreneur(isChecked);
			}

		};
		switchEntrepreneur.setOnCheckedChangeListener(myOnCheckedChangeListenerEntrepreneur);
		
		
		// set listener for editProjectUrl
		myOnKeyListenerEditProjectUrl = new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				
				// Log
				L.v("called.. keyCode="+keyCode+", keyEvent="+keyEvent.toString());
				boolean bReturn=false;
				// get editProjectUrl content
				String projectUrl = editProjectUrl.getText().toString(); 
				// handle text change to always start with http://
				if (projectUrl.length()>=3) {
					if(!projectUrl.contains("htt")) {
						projectUrl = "http://"+projectUrl;
						editProjectUrl.setText(projectUrl);
						editProjectUrl.setSelection(editProjectUrl.getText().length());
					}
				}
				
				// check if text entered is a valid URL with HTTP
				if(handleCheckIsProjectUrlValid(projectUrl)) {
					// Runs on every key event the field reports, key down and key up alike, so the
					// warning and the Enter button follow the text as it is typed.
					textInvalidProjectUrl.setVisibility(View.INVISIBLE);
					buttonEnter.setEnabled(true);
					buttonEnter.setBackgroundResource(com.lanvotor.app.R.drawable.buttonblue); 
				} else {
					textInvalidProjectUrl.setVisibility(View.VISIBLE);
					buttonEnter.setEnabled(false);
					buttonEnter.setBackgroundResource(com.lanvotor.app.R.drawable.buttongray); 
				}
				
				// check if ENTER (done) key was pressed 
				if (keyCode == KeyEvent.KEYCODE_ENTER || (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
					// Returning true consumes the Enter key so it does not reach the field, after
					// the keyboard is hidden.
					helperHideSoftKeyboard(editProjectUrl);
					bReturn=true;
				}
				return bReturn;
			}
		};
		editProjectUrl.setOnKeyListener(myOnKeyListenerEditProjectUrl);
		
		// set onClick listener for button ENTER
		myOnClickListenerButtonEnter = new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.v("called..");
				handleEnterButton();
			}
		};
		buttonEnter.setOnClickListener(myOnClickListenerButtonEnter);
		
		//
		// show initial alert box
		//
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		// set title
		alertDialogBuilder.setTitle("Select profile");
		// set dialog message
		alertDialogBuilder
		.setMessage("Please select your profile type.\n" +
				"\n" +
				"For Entrepreneur, you need to also enter your project/company website.\n" +
				"\n" +
				"You can change this later from Settings.\n\n")
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					// The OK button only logs; the dialog closes by the default button behaviour.
					public void onClick(DialogInterface dialog,int id) {
						L.v("OK clicked..");
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		

		//GOOGLE ANALYTICS TRACKING
		if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
			// Get tracker and send screenview ("&cd" is the screen name field)
			Tracker myTracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
			// Sent only when analytics is enabled, under a fixed screen name.
			myTracker.send(MapBuilder
					.createAppView()
					.set("&cd", "FirstSelectProfileScreen")
					.build());
		}
	}

	@Override
	protected void onPause() { 		
		L.v("called..");
		// Notifies AppUtils before super.onPause, in the same order as onResume.
		AppUtils.getInstance().appPaused();
		super.onPause();
	}

	@Override
	protected void onResume() {
		L.v("called..");
		// Mirrors onPause: AppUtils is told before the superclass call.
		AppUtils.getInstance().appResumed();
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		// Handle item selection
		switch (item.getItemId()) {
		// Returning true marks the home press as handled, so the action bar up button does nothing
		// on this screen.
		case android.R.id.home:
			L.v("Back pressed; do nothing..");
			bReturn = true;
			break;
		default:
			bReturn = super.onOptionsItemSelected(item);
		}
		return bReturn;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is deliberately not called, so the back key cannot leave the screen.
		L.v("Back pressed; do nothing..");
		// Do not do anything!
	}
	/**
	 * Turning talent off while entrepreneur is also off switches entrepreneur back on and runs its
	 * handler, so at least one profile stays selected; turning talent on needs no action.
	 */
	private void handleOnCheckedChangeListenerTalent(boolean isChecked) {
		L.v("called.. isChecked="+isChecked);
		if (isChecked==false && !switchEntrepreneur.isChecked()) {
			// if the other switch is off, turn that on..
			switchEntrepreneur.setChecked(true);
			// ... and call the other handler
			handleOnCheckedChangeListenerEntrepreneur(true);
		}
	}
	/**
	 * Checked shows the URL field; unchecked hides the field and its warning, enables Enter
	 * because no URL is needed, and turns talent on if it is off, so both switches are never off
	 * together.
	 */
	private void handleOnCheckedChangeListenerEntrepreneur(boolean isChecked) {
		L.v("called.. isChecked="+isChecked);
		if (isChecked==true) {
			// unhide project url 
			editProjectUrl.setVisibility(View.VISIBLE);
		} else {
			editProjectUrl.setVisibility(View.INVISIBLE);
			textInvalidProjectUrl.setVisibility(View.INVISIBLE);
			
			// for any PROFILE TYPE other than ENTREPRENEUR, allow to click enter "anytime"
			buttonEnter.setEnabled(true);


			// if talent switch if OFF, turn it ON
			if (!switchTalent.isChecked()) {
				switchTalent.setChecked(true);
				handleOnCheckedChangeListenerTalent(true);
			}

		}
	}

	private boolean handleCheckIsProjectUrlValid(String url) {
		boolean bReturn;
		// check if text entered is a valid URL with HTTP
		boolean bIsValidUrl = URLUtil.isValidUrl(url);
		boolean bPatternMatchesWebUrl = android.util.Patterns.WEB_URL.matcher(url).matches();

		if (bIsValidUrl && bPatternMatchesWebUrl) {
			L.d("URL is valid; bIsValidUrl="+bIsValidUrl + "; bPatternMatchesWebUrl="+bPatternMatchesWebUrl);
			bReturn=true;
		} else {
			L.v("URL is invalid; bIsValidUrl="+bIsValidUrl + "; bPatternMatchesWebUrl="+bPatternMatchesWebUrl);
			bReturn=false;
		}	
		return bReturn;

	}
	
	/**
	 * The help-screen flag is saved first, so it persists even when an entrepreneur URL problem
	 * makes this method return early. Tags are set on the in-memory user before the URL checks,
	 * but the backend tag update, local save and finish run only once those checks pass.
	 */
	private void handleEnterButton(){
		L.v("called..");
		// set persistent value for HelpScreen shown
		AppUtils.getInstance().appHelpScreenShown_FirstProfileSelection = true;
		AppUtils.getInstance().saveToLocalStorage();	

		// get current status
		String projectUrl = editProjectUrl.getText().toString();
		boolean bIsTalent = switchTalent.isChecked();
		boolean bIsEntrepreneur = switchEntrepreneur.isChecked();
		L.v("User is Talent?: "+ (bIsTalent?"YES":"NO"));
		L.d("User is Entrepreneur?: "+ (bIsEntrepreneur?"YES":"NO"));
		// The final branch, with neither switch checked, should not occur because the switch
		// handlers keep one on; it falls back to TALENT.
		if (bIsTalent && bIsEntrepreneur ) {
			MyBackend.getInstance().currentUser.setProfileTags(UserProfile.BOTH);
		} else if (bIsTalent && !bIsEntrepreneur ) {
			MyBackend.getInstance().currentUser.setProfileTags(UserProfile.TALENT);
		} else if (bIsEntrepreneur && !bIsTalent ) {
			MyBackend.getInstance().currentUser.setProfileTags(UserProfile.ENTREPRENEUR);
		} else {
			//neither are true, so this is an exception case...
			MyBackend.getInstance().currentUser.setProfileTags(UserProfile.TALENT);
		}

		// for ENTREPRENEURS, handle projectUrl
		if (bIsEntrepreneur) {
			// An empty URL returns without any message, leaving the activity open.
			if(projectUrl.isEmpty()) {
				L.w("Error! Project URL is empty! This should not happen..");
				return;
			} else if(!handleCheckIsProjectUrlValid(projectUrl)){
				// An invalid URL shows a dialog, clears the field and returns, so the user must
				// type a new address before Enter can succeed.
				L.w("Error! Project URL is INVALID! This should not happen");
				// show alert box...
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				// set title
				alertDialogBuilder.setTitle("Invalid Project URL");
				// set dialog message
				alertDialogBuilder
				.setMessage("Please enter a valid project/website address, e.g. http://www.google.com\n\n")
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						L.v("OK clicked..");
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				
				// clear edit field
				editProjectUrl.setText("");
				return;
			}

			
			//
			// update project URL
			//
				if (!projectUrl.contentEquals(MyBackend.getInstance().currentUser.projectUrl)) {
					// contentEquals compares the characters, so the user record is pushed only
					// when the URL actually changed; an unchanged URL skips
					// updateUserWithCurrentUserData.
					MyBackend.getInstance().currentUser.projectUrl = projectUrl;
					MyBackend.getInstance().updateUserWithCurrentUserData();
				} else {
					L.d("No need to update projectURL data == same as previous.. OK, do nothing!");
				}
		}

		// update tags from current user object to backend
		MyBackend.getInstance().updateUserObjectTagsWithCurrentUserData();
	
		// store to local storage
		MyBackend.getInstance().saveToLocalStorage();

		//finish myself
		activity.finish();
		
	}

	/**
	 * A null view is ignored. Otherwise focus is cleared first and the keyboard is hidden through
	 * the view's window token with no flags.
	 */
	private void helperHideSoftKeyboard(View view) {
		if( view != null ){
			L.v("called..");
			view.clearFocus();
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE); 
			inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(), 0); 
		}
	}
}
