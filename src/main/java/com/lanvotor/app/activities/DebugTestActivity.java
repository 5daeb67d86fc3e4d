package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.objects.Connection;
import com.lanvotor.app.objects.Education;
import com.lanvotor.app.objects.Position;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.users.model.QBUser;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Debug screen: each button triggers one backend, chat, notification or screen path by hand. The
 * user-id field loads a single user into the recommendations list.
 */
public class DebugTestActivity extends ActionBarActivity
{
	/**
	 * Holds this instance so the anonymous listeners and QuickBlox callbacks can reach it. It is
	 * final and set to this, so it is never null.
	 */
	private final Activity activity = this;

	private EditText editUserId;
	private Button btnFetchUser;
	private Button btn1;
	private Button btn2;
	private Button btn3;
	private Button btn4;
	private Button btn5;
	private Button btn6;
	private Button btn7;
	private Button btn8a;
	private Button btn8b;
	private Button btn8c;
	private Button btn9;
	private Button btn10;
	private Button btn11;
	private Button btn12;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// startAction 1 selects the slide-in-from-right transition. Any other value, including a
		// missing extra (default 0), keeps the default animation.
		int startAction = getIntent().getIntExtra("startAction", 0);
		if (startAction == 1)
			overridePendingTransition(R.anim.slidein_from_right, R.anim.slideout_to_left);
		
		
		setContentView(R.layout.activity_debugtest);
		
		// Customize action bar:
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);				// Show home-button
		actionBar.setLogo(R.drawable.apptitle);					// Logo image, i.e. Ahead
		actionBar.setTitle("Debug Screen");
		
		
		editUserId = (EditText)findViewById(R.id.debug_editUserId);
		
		btnFetchUser = (Button)findViewById(R.id.debug_buttonFetchId);
		btn1 = (Button)findViewById(R.id.debug_btn1);
		btn2 = (Button)findViewById(R.id.debug_btn2);
		btn3 = (Button)findViewById(R.id.debug_btn3);
		btn4 = (Button)findViewById(R.id.debug_btn4);
		btn5 = (Button)findViewById(R.id.debug_btn5);
		btn6 = (Button)findViewById(R.id.debug_btn6);
		btn7 = (Button)findViewById(R.id.debug_btn7);
		btn8a = (Button)findViewById(R.id.debug_btn8a);
		btn8b = (Button)findViewById(R.id.debug_btn8b);
		btn8c = (Button)findViewById(R.id.debug_btn8c);
		btn9 = (Button)findViewById(R.id.debug_btn9);
		btn10 = (Button)findViewById(R.id.debug_btn10);
		btn11 = (Button)findViewById(R.id.debug_btn11);
		btn12 = (Button)findViewById(R.id.debug_btn12);
		
		addListenersOnButtons();
		
		if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
		{
			Tracker tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
			// Reported under the screen name "TestScreen", not the action bar title.
			tracker.send(MapBuilder.createAppView().set("&cd", "TestScreen").build());
		}

	}
	
	@Override
	protected void onPause()
	{
		L.v("called..");
		AppUtils.getInstance().appPaused();
		super.onPause();
	}

	
	
	@Override
	protected void onResume()
	{
		L.v("called..");
		AppUtils.getInstance().appResumed();
		super.onResume();
	}

	
	
/**
 * Wires every button. Each listener does its work directly on click, and none of them disables its
 * button while running.
 */
public void addListenersOnButtons()
{
	final Activity thisActivity = this;
	
	btnFetchUser.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. FETCH USER");
		String szUserId = editUserId.getText().toString();
		// If parsing fails, the id stays -1. That -1 is then shown in the dialog title and used as
		// the user_id filter.
		Integer intUserId = new Integer(-1);
		
		try
		{
			intUserId = Integer.parseInt(szUserId);
		}
		catch (Exception e)
		{
			L.w("Error in parsing user ID; E=" + e.getMessage());
		}
		
		
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);					
		alertDialogBuilder.setTitle("Fetching user: " + intUserId);
		alertDialogBuilder
			.setMessage("Please wait.. Fetching user profile data and storing as first item in the " +
							"recommendations buffer..")
			.setCancelable(false);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
		
		// The fetch runs asynchronously, so this returns at once. The dialog cannot be cancelled,
		// and the screen closes only from the fetch callbacks.
		helperGetRecommendationDataWithQbUser_NotUpdated(intUserId);
			
		
		
		
	} });

	// Test LinkedIn authentication screen:
	btn1.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. LINKEDIN AUTHENTICATION");
		Intent myIntent = new Intent(thisActivity, LinkedinAuthenticationActivity.class);
		DebugTestActivity.this.startActivity(myIntent);
	} });
	
	// Test MyBackend.saveToLocalStorage:
	btn2.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. SAVE BACKEND DATA");
		MyBackend.getInstance().saveToLocalStorage();
	} });
	
	// Test MyBackend.loadFromLocalStorage:
	btn3.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. LOAD BACKEND DATA");
		MyBackend.getInstance().loadFromLocalStorage();
	} });
	
	// Test MyBackend.getUniqueAheadId: UPDATE
	btn4.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. UPDATE UNIQUE ID");
		MyBackend.getInstance().getUniqueAheadId(true);
	} });
	
	// Test MyBackend.getUniqueAheadId: FETCH ONLY
	btn5.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. GET UNIQUE ID");
		MyBackend.getInstance().getUniqueAheadId(false);
	} });
	
	// Test a local notification:
	btn6.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. TEST NOTIFICATION");
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(thisActivity)
	        .setSmallIcon(R.drawable.appicon)
	        .setContentTitle("Ahead Notification")
	        .setContentText("Test message from Ahead!")
			.setAutoCancel(true);
		
		// Construct the intent for the activity to start on notification click:
		Intent resultIntent = new Intent(thisActivity, MainSearchingActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
		// replaces its extras instead of creating a new one.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(thisActivity, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		
		// A fixed id makes repeated taps replace the same notification instead of stacking new
		// ones. setAutoCancel removes it when tapped.
		int mNotificationId = 1;
		NotificationManager mNotifyMgr = 
		        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(mNotificationId, mBuilder.build());		
		
		
	} });
	
	// Clear user actions, matches and chat users:
	btn7.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. CLEAR USER ACTIONS");
		// Each store is cleared and then saved at once, so local storage matches the emptied
		// in-memory data. Without the saves, the next load would bring the old data back.
		MyBackend.getInstance().currentUser.userActions.clearAllData();
		MyBackend.getInstance().currentUser.userActions.saveDataToLocalStorage(thisActivity.getApplicationContext());
		MyBackend.getInstance().matches.arrayRecommendations.clear();
		MyBackend.getInstance().matches.arrayPendingMatches.clear();
		MyBackend.getInstance().matches.arrayPendingRequests.clear();
		MyBackend.getInstance().matches.saveMatchesToLocalStorage(thisActivity);
		MyChat.getInstance().arrayChatUsers.clear();
		MyChat.getInstance().saveToLocalStorage();
	} });
	
	// Test MyChat send match request:
	btn8a.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. AheadTest: Match Request");
		
		// Find the user to use as the target user:
		int iTargetId;
		// Two fixed ids swap roles: if the current user has the first, the target is the second;
		// otherwise the first is the target. btn8b and btn8c use the same pairing.
		if (MyBackend.getInstance().currentUser.qbUser.getId() == 800565)
			iTargetId = 877078;
		else
			iTargetId = 800565;

		MyChat.getInstance().sendMatchRequest(iTargetId);
	} });
	
	// Test MyChat match acceptance:
	btn8b.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. AheadTest: Confirm Match");
		
		// Find the user to use as the target user:
		int iTargetId;
		if (MyBackend.getInstance().currentUser.qbUser.getId() == 800565)
			iTargetId = 877078;
		else
			iTargetId = 800565;

		MyChat.getInstance().confirmMatchRequest(iTargetId);
	} });
	
	// Test MyChat match removal:
	btn8c.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. AheadTest: Block Request");
		
		// Find the user to use as the target user:
		int iTargetId;
		if (MyBackend.getInstance().currentUser.qbUser.getId() == 800565)
			iTargetId = 877078;
		else
			iTargetId = 800565;

		MyChat.getInstance().blockMatch(iTargetId);
	} });
	
	// Tester button for the screen activation (and animation):
	btn9.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
			L.v("Button clicked.. IT IS MATCH screen");
			Intent myIntent = new Intent(thisActivity, ItIsMatchActivity.class);
			DebugTestActivity.this.startActivity(myIntent);
	} });
	
	// Push-button to send a test push notification from a current user to himself:
	btn10.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. SEND PUSH to myself");
		// The target is the current user's own id, so the push is sent back to this device's user.
		MyChat.getInstance().sendPushNotification(MyBackend.getInstance().currentUser.qbUser.getId(), "Test push notification from me to me.. :)");
	} });
	
	
	// Remove all contacts (button for debugging):
	btn11.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. REMOVE ALL CONTACTS");
		Iterator<Integer> iterator;
		// Calls blockMatch for every id in pending matches, then pending requests, then
		// recommendations. Both stores are saved only after all three loops.
		for (iterator = MyBackend.getInstance().matches.arrayPendingMatches.iterator(); iterator.hasNext();)
		{
			Integer intId = iterator.next();
			L.v("Rejecting user: " + intId);
			MyChat.getInstance().blockMatch(intId);
		}
		
		for (iterator = MyBackend.getInstance().matches.arrayPendingRequests.iterator(); iterator.hasNext();)
		{
			Integer intId = iterator.next();
			L.v("Rejecting user: " + intId);
			MyChat.getInstance().blockMatch(intId);
		}

		for (Iterator<UserProfile> iterator2 = MyBackend.getInstance().matches.arrayRecommendations.iterator(); iterator2.hasNext();)
		{
			UserProfile user = iterator2.next();
			L.v("Rejecting user: " + user.qbUser.getId());
			MyChat.getInstance().blockMatch(user.qbUser.getId());
		}
		
		L.v("Rejections done..");
		// Saves both stores, since the blockMatch calls above may change the match arrays.
		MyBackend.getInstance().saveToLocalStorage();
		MyBackend.getInstance().matches.saveMatchesToLocalStorage(thisActivity);
		
		
	} });
	
	// Show introduction screens:
	btn12.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
		L.v("Button clicked.. SHOW INTRO SCREENS");
		Intent myIntent = new Intent(thisActivity, IntroductionScreensActivity.class);
		DebugTestActivity.this.startActivity(myIntent);				
	} });
}








@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	switch (item.getItemId())
	{
		case android.R.id.home:
			L.v("Back button pressed!");
			// The action bar home (up) button just closes this screen.
			finish();
			
			return true;
	
		default:
			return super.onOptionsItemSelected(item);
	}
}








// Helper that fetches all data (educations, positions, profiles) and updates existing recommendation data with given QB user ID:
public void helperGetRecommendationDataWithQbUser_NotUpdated(final Integer intUserId)
{
	// Fetches the UserProfile, then Positions, then Educations for one QuickBlox user id, each
	// request started inside the previous callback. The results are merged into the entry at the
	// front of the recommendations list.
	L.v("called.. qbUserId=" + intUserId);
	
	// These names are sent as the request's output fields. Each must match a key read from
	// getFields() in the callback.
	final String[] arrayUserProfileFields = { "firstName", "lastName", "headline", "tagline", "locationPlace", "industry", "summary", "pictureUrl", "languages",
			"connections", "linkedinID", "publicProfileUrl", "projectUrl", "projectTagline", "maidenName", "locationCountry", "skills",
			"numOfConnections", "numOfRecommenders" };
	final List<Object> outputFields = new ArrayList<Object>();
	for (int i = 0; i < arrayUserProfileFields.length; i++)
		outputFields.add(arrayUserProfileFields[i]);
	
	// Get UserProfiles from QuickBlox:
	QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
	requestBuilder.eq("user_id", intUserId);
	requestBuilder.output(outputFields);
	QBCustomObjects.getObjects("UserProfile", requestBuilder, new QBCallbackImpl() {
		@Override
		public void onComplete(Result result)
		{
			if (!result.isSuccess())
			{
				// Handle errors here:
				L.e("Errors in fetching user profiles; Errors: " + result.getErrors().toString());
				
				// Also clear the "fetch user" pop up:
				if (activity != null)
				{
					Toast.makeText(activity.getApplicationContext(), "DEBUG: Fetch user failed for id: " + String.valueOf(intUserId), Toast.LENGTH_SHORT).show();
					// Finishing the activity is the only thing that ends this screen with its
					// non-cancelable wait dialog.
					activity.finish();
				}
				
				return;
			}
			
			// Fetch OK => check how many objects were retrieved:
			QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;
			ArrayList<QBCustomObject> cos = coresult.getCustomObjects();
			
			L.d("Received UserProfiles: " + cos.toString() + "; count=" + cos.size());
			int idx;
			for (idx = 0; idx < cos.size(); idx++)
			{
				QBCustomObject co = cos.get(idx);
				// Only the first returned UserProfile is used. Any further objects are just logged
				// as an incorrect count.
				if (idx == 0)
				{
					HashMap<String, Object> fields = co.getFields();
					L.v("UserProfile #" + idx + ": firstName=" + fields.get("firstName") +
							", lastName=" + fields.get("lastName") +
							", headline=" + fields.get("headline") +
							", languages=" + fields.get("languages") +
							", linkedinID=" + fields.get("linkedinID"));
					
					// Parse and set received user object:
					UserProfile newprofile = new UserProfile();
					QBUser qbuser = new QBUser();
					qbuser.setId(intUserId);
					qbuser.setFullName((String)fields.get("firstName"));
					newprofile.qbUser = qbuser;
					
					
					try
					{
						newprofile.firstName = (String)fields.get("firstName");
						newprofile.lastName = (String)fields.get("lastName");
						
						if (fields.get("maidenName") != null)
							newprofile.maidenName = (String)fields.get("maidenName");
						
						if (fields.get("headline") != null)
							newprofile.headline = (String)fields.get("headline");
						
						// A missing tagline falls back to the headline. The check further down
						// calls generateTaglineFromData only if that fallback is still empty.
						if (fields.get("tagline") != null)
							newprofile.tagline = (String)fields.get("tagline");
						else
							newprofile.tagline = newprofile.headline;
						newprofile.locationPlace = (String)fields.get("locationPlace");
						newprofile.locationCountry = (String)fields.get("locationCountry");
						newprofile.industry = (String)fields.get("industry");
						
						if (fields.get("summary") != null)
							newprofile.summary = (String)fields.get("summary");
						
						if (fields.get("pictureUrl") != null)
							newprofile.pictureUrl = (String)fields.get("pictureUrl");
						// A fetched profile has no computed distance, so 0 is stored.
						newprofile.distanceToUser = 0;
					}
					catch (Exception e)
					{
						L.w("Could not parse user profile basic data; E=" + e.getMessage());
						e.printStackTrace();
					}
					
					
					// Handle languages and skills (need to cast them from QuickBlox; no object support for arrays..!)
					try
					{
						// The runtime cast checks only that the value is an ArrayList, not the
						// element type. A value of another container type throws and is caught,
						// leaving languages as it was.
						ArrayList<String> tempLangs = (ArrayList<String>)fields.get("languages");
						if (tempLangs != null)
							newprofile.languages = tempLangs;
					}
					catch (Exception e)
					{
						L.d("Could not parse languages; E=" + e.getMessage());
						e.printStackTrace();
					}
					try
					{
						ArrayList<String> tempSkills = (ArrayList<String>)fields.get("skills");
						if (tempSkills != null)
							newprofile.skills = tempSkills;
					}
					catch (Exception e)
					{
						L.v("Could not parse skills; E=" + e.getMessage());
						e.printStackTrace();
					}
					
					
					// Handle connections by checking how many connections are in common between the current user and recommendation:
					try
					{
						ArrayList<String> tempConnections = (ArrayList<String>)fields.get("connections");
						if (tempConnections != null)
						{
							L.v("Current user has " + MyBackend.getInstance().currentUser.connections.size() + " connections; recommendation has " +
										tempConnections.size() + " connections.");
							if (tempConnections.size() > 0)
							{
								for (int i = 0; i < tempConnections.size(); i++)
								{
									// Get recommendation connection ID and compare it to the current user's connections
									// in order to find a one in common:
									String tempRecoConnId = tempConnections.get(i);
									for (int i2 = 0; i2 < MyBackend.getInstance().currentUser.connections.size(); i2++)
									{
										Connection tempUserConnection = MyBackend.getInstance().currentUser.connections.get(i2);
										// For each recommendation connection, the first user
										// connection with an equal linkedinID is added and the
										// search stops. Each remote id therefore adds at most one
										// entry: remote ["a","b"] against user [a, c] yields one
										// common connection.
										if (tempRecoConnId.contentEquals(tempUserConnection.linkedinID))
										{
											// Add the common connection of the current user to profile object's common connections:
											L.d("Found connection in common: " + tempUserConnection.linkedinID);
											newprofile.connections.add(tempUserConnection);
											
											break;
										}
									}
								}
							}	
						}
						if (newprofile.connections.size() > 0)
							L.i("Found " + newprofile.connections.size() + " connections in common.");
						else
							L.i("No connections in common.");
					}
					catch (Exception e)
					{
						L.d("Could not parse connections; E=" + e.getMessage());
						e.printStackTrace();
					}
					
					
					
					// Assigned without a null check, unlike the optional fields around it, so an
					// absent value becomes null.
					newprofile.linkedinID = (String)fields.get("linkedinID");
					if (fields.get("publicProfileUrl") != null)
						newprofile.publicProfileUrl = (String)fields.get("publicProfileUrl");
					
					try {
						if (fields.get("numOfConnections") != null)
							newprofile.numOfConnections = Integer.parseInt((String)fields.get("numOfConnections"));
						if (fields.get("numOfRecommenders") != null)
							newprofile.numOfRecommenders = Integer.parseInt((String)fields.get("numOfRecommenders"));
					} catch (Exception e) {
						L.d("Could not parse number of connections/recommenders; E=" + e.getMessage());
					}
					
					
					if (fields.get("projectUrl") != null)
						newprofile.projectUrl = (String)fields.get("projectUrl");
					if (fields.get("projectTagline") != null)
						newprofile.projectTagline = (String)fields.get("projectTagline");
					
					
					// Check profile data for errors => don't add the profile if there is an error:
					boolean bIsDiscarded = false;
					if (newprofile.firstName == null || newprofile.firstName.length() == 0 || newprofile.qbUser == null)
					{
						L.d("Discarded user due to bad user profile data!");
						bIsDiscarded = true;
					}
					
					if (bIsDiscarded == false)
					{
						// See if recommendations provide a tagline => check for placeholders:
						if (newprofile.tagline.isEmpty())
							newprofile.generateTaglineFromData();
						
						// OK => add the user profile to recommendations (static list!)
						MyBackend.getInstance().matches.arrayRecommendations.add(0, newprofile);
						// Flags ShowRecommendationsActivity that the recommendations list has
						// changed.
						ShowRecommendationsActivity.bUiIsDirty = true;
					}
										
					
					
					
					// Store the new profile for the image download listener:
					final UserProfile recoProfile = newprofile;
					
					
					// Fetch user's picture with direct link:
					if (recoProfile.pictureUrl.length() > 0 && recoProfile.pictureUrl.contains("loading-picture") == false)
					{
						// Asynchronously start downloading the recommendation image:
						ImageLoader.getInstance().loadImage(recoProfile.pictureUrl, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view)
							{
								L.d("Recommendation image loading started; imageUri=" + imageUri);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason)
							{
								L.d("Recommendation image loading failed; imageUri=" + imageUri);
								// An empty pictureUrl is what the check above treats as having no
								// picture, so after a failure no later download is attempted from
								// this value.
								recoProfile.pictureUrl = "";
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
							{
								L.d("Recommendation image loaded; Store bitmap!");
								// Runs whenever the loader completes. The bitmap is stored on the
								// same profile object that was put in the recommendations list.
								recoProfile.pictureData = loadedImage;
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view)
							{
								L.d("Recommendation image loading cancelled; imageUri=" + imageUri);
							}
						});
					}
					
					
					
					// At this point UserProfile has been fetched and recreated; now do the same for a corresponding Position:
					QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
					// Every nested request filters on the same intUserId, so all three object
					// types belong to one user.
					requestBuilder.eq("user_id", intUserId);		// User id must match the fetched user
					QBCustomObjects.getObjects("Position", requestBuilder, new QBCallbackImpl() {
						@Override
						public void onComplete(Result result) {
							if (!result.isSuccess())
							{
								// Handle errors here:
								L.e("Errors in fetching positions; Errors: " + result.getErrors().toString());
								
								// Also clear the "fetch user" pop up, as a failed Education fetch does:
								if (activity != null)
								{
									Toast.makeText(activity.getApplicationContext(), "DEBUG: Fetch user completed!", Toast.LENGTH_SHORT).show();
									activity.finish();
								}
								return;
							}
							
							// Fetch OK => check how many objects were retrieved:
							QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;
							ArrayList<QBCustomObject> cos = coresult.getCustomObjects();
							L.d("Received Positions: " + cos.toString() + "; count=" + cos.size());
							// No positions still goes on to the Education fetch, which ends the screen.
							if (cos.size() == 0)
								L.i("No positions..");
								// Gather all positions; note: they are not necessarily in the right order!
								ArrayList<Position> newPositions = new ArrayList<Position>();
								
								int idx = 0;
								for (idx = 0; idx < cos.size(); idx++)
								{
									QBCustomObject co = cos.get(idx);
									HashMap<String, Object> fields = co.getFields();
									try
									{
										L.v("Position #" + idx + ": title=" + fields.get("title") +
												", companyName=" + fields.get("companyName") +
												", startMonth=" + fields.get("startMonth") +
												", startYear=" + fields.get("startYear") +
												", endMonth=" + fields.get("endMonth") +
												", endYear=" + fields.get("endYear") +
												", summary=" + fields.get("summary"));
										
										// Parse and set received position object:
										Position newposition = new Position();
										newposition.title = (String)fields.get("title");
										newposition.companyName = (String)fields.get("companyName");
										newposition.startMonth = (String)fields.get("startMonth");
										newposition.startYear = (String)fields.get("startYear");
										newposition.endMonth = (String)fields.get("endMonth");
										newposition.endYear = (String)fields.get("endYear");
										
										// Handle summary field; it may be stored either as a plain String or as a list:
										if (fields.get("summary") != null)
										{
											// The summary may arrive as a plain String or as a
											// list. A list keeps only its first element, in
											// brackets: ["Led team", "Hired"] becomes "[Led
											// team]". An empty list leaves the summary unset.
											if (fields.get("summary").getClass() == String.class)
												newposition.summary = (String)fields.get("summary");
											else
											{
												try
												{
													ArrayList<String> tempList = (ArrayList<String>)fields.get("summary");
													if (tempList != null && tempList.size() > 0)
														newposition.summary = "[" + tempList.get(0) + "]";					// Attempt to cast summary as a list..
												}
												catch (Exception e)
												{
													L.w("Exception in parsing Position.summaryfield; E=" + e.getMessage());
													e.printStackTrace();
												}
											}
										}
										
										
										newPositions.add(newposition);
									}
									catch (Exception e)
									{
										L.w("Exception in parsing Position objects; E=" + e.getMessage());
										e.printStackTrace();
									}
								}
								
								
								// Sort and move the positions to the final array and e. g. the end date of current position is N/A, we assume it to be the latest position;
								// => need to sort by the start date..
								try
								{
									// Sorts newest first by start month: o2.compareTo(o1) puts a
									// 2015-06 start ahead of a 2012-03 start. If either date fails
									// to parse (for example a null year gives "null-6-01"), the
									// pair compares as 0 and keeps its relative order.
									Collections.sort(newPositions, new Comparator<Position>()
									{
										public int compare(Position o1, Position o2)
										{
											int i = 0;
											if (o1 != null && o2 != null)
											{
												try
												{
													java.sql.Date o1Date = java.sql.Date.valueOf(o1.startYear + "-" + o1.startMonth + "-01");
													java.sql.Date o2Date = java.sql.Date.valueOf(o2.startYear + "-" + o2.startMonth + "-01");
													i = o2Date.compareTo(o1Date);
												}
												catch (Exception e)
												{
													L.d("Failed to parse dates..");
												}
											}
											return i;
										}
									});
									
									
									// Finally update the recommendation object so that it has the positions; add a simple integer check
									// to find the regarding recommendation:
									for (int i = 0; i < MyBackend.getInstance().matches.arrayRecommendations.size(); i++)
									{
										UserProfile reco = MyBackend.getInstance().matches.arrayRecommendations.get(i);
										// The match is by user id, not by holding the profile
										// object, because this callback runs later, after the list
										// may have changed. Since the profile was inserted at
										// index 0, the newest entry for this id is the one found
										// first.
										if (reco.qbUser.getId().intValue() == intUserId.intValue())
										{
											// Found recommendation => fill in positions:
											reco.positions = newPositions;
											MyBackend.getInstance().matches.arrayRecommendations.set(i, reco);
											break;
										}
									}
								}
								catch (Exception e)
								{
									L.w("Failed to update existing recommendation data..");
								}
								
								
								
								
								
								// *** Fetch educations as the last item: to see that recommendation fetch is complete.
								QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
								requestBuilder.eq("user_id", intUserId);		// User id must match the fetched user
								// The Education fetch runs whether or not any Position came back.
								// Every path through its callback finishes the activity.
								QBCustomObjects.getObjects("Education", requestBuilder, new QBCallbackImpl() {
									@Override
									public void onComplete(Result result) {
										if (!result.isSuccess())
										{
											// Handle errors here:
											L.e("Errors in fetching educations; Errors: " + result.getErrors().toString());
											
											// Also clear the "fetch user" pop up:
											if (activity != null)
											{
												// A failed Education fetch still shows the
												// completion toast and closes the screen. The
												// profile and positions stored earlier stay in the
												// recommendations list.
												Toast.makeText(activity.getApplicationContext(), "DEBUG: Fetch user completed!", Toast.LENGTH_SHORT).show();
												activity.finish();
											}
											return;
										}
										
										// Fetch OK => check how many objects were retrieved:
										QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;
										ArrayList<QBCustomObject> cos = coresult.getCustomObjects();
										L.d("Received Educations: " + cos.toString() + "; count=" + cos.size());
									
										if (cos.size() > 0)
										{
											// List of all education up to now:
											ArrayList<Education> newEducations = new ArrayList<Education>();
											
											// Add and create the data objects:
											int idx = 0;
											for (idx = 0; idx < cos.size(); idx++)
											{
												QBCustomObject co = cos.get(idx);
												HashMap<String, Object> fields = co.getFields();
												L.v("Education #" + idx + ": schoolName=" + fields.get("schoolName") +
														", fieldOfStudy=" + fields.get("fieldOfStudy") +
														", startYear=" + fields.get("startYear") +
														", endYear=" + fields.get("endYear") +
														", degree=" + fields.get("degree") +
														", activities=" + fields.get("activities") +
														", notes=" + fields.get("notes"));
												
												// Parse and set received education object:
												Education neweducation = new Education();
												neweducation.schoolName = (String)fields.get("schoolName");
												neweducation.fieldOfStudy = (String)fields.get("fieldOfStudy");
												neweducation.startYear = (String)fields.get("startYear");
												neweducation.endYear = (String)fields.get("endYear");
												neweducation.degree = (String)fields.get("degree");
												neweducation.activities = (String)fields.get("activities");
												
												// Handle notes field; it may be stored either as a plain String or as a list:
												if (fields.get("notes") != null)
												{
													// Notes follow the same String-or-list rule as
													// Position.summary: only the first list element is
													// kept, wrapped in brackets.
													if (fields.get("notes").getClass() == String.class)
														neweducation.notes = (String)fields.get("notes");
													else
													{
														try
														{
															ArrayList<String> tempNotes = (ArrayList<String>)fields.get("notes");
															if (tempNotes != null && tempNotes.size() > 0)
																neweducation.notes = "[" + tempNotes.get(0) + "]";
														}
														catch (Exception e)
														{
															L.d("Exception in parsing Educations.notes field; E=" + e.getMessage());
															e.printStackTrace();
														}
													}
												}
												
												newEducations.add(neweducation);
											}
											
											
											// Sort the educations by descending start date:
											try
											{
												Collections.sort(newEducations, new Comparator<Education>() {
													public int compare(Education o1, Education o2)
													{
														int i = 0;
														if (o1 != null && o2 != null)
														{
															try
															{
																// Educations compare by start year only, pinned to
																// January 1st, so two entries from the same year
																// compare equal. An unparsable year also yields 0.
																java.sql.Date o1Date = java.sql.Date.valueOf(o1.startYear + "-01-01");
																java.sql.Date o2Date = java.sql.Date.valueOf(o2.startYear + "-01-01");
																i = o2Date.compareTo(o1Date);
															}
															catch (Exception e)
															{
																L.d("Failed to parse dates..");
															}
														}
														return i;
													}
												});
												
												
												// Finally update the recommendation object so that it has the educations; as this is the end of all fetches, we can assume that
												// the regarding UserProfile data has been fetched and Recommendation should exist.. However, add a simple integer check:
												for (int i = 0; i < MyBackend.getInstance().matches.arrayRecommendations.size(); i++)
												{
													UserProfile reco = MyBackend.getInstance().matches.arrayRecommendations.get(i);
													// Same id lookup as for positions. Only the first
													// matching entry gets the educations, then the loop
													// stops.
													if (reco.qbUser.getId().intValue() == intUserId.intValue())
													{
														// Found recommendation => fill in educations:
														reco.educations = newEducations;
														
														// See if recommendations provide a tagline => check for placeholders:
														if (reco.tagline.isEmpty())
															reco.generateTaglineFromData();
														
														MyBackend.getInstance().matches.arrayRecommendations.set(i, reco);
														break;
													}
												}
											}
											catch (Exception e)
											{
												L.w("Failed to update existing recommendation data..");
											}
											
										}
										else
										{
											L.i("No educations..");
										}
										

										// Also clear the "fetch user" pop up:
										if (activity != null)
										{
											Toast.makeText(activity.getApplicationContext(), "DEBUG: Fetch user completed!", Toast.LENGTH_SHORT).show();
											activity.finish();
										}
										
										
									}});
								
								
								
								
								
						}});
					
					
					// Show the fetched user's name in debug mode:
					if (MyConfig.DEBUG_ENABLED)
						Toast.makeText(getApplicationContext(), "DEBUG: Fetch user: " + newprofile.firstName, Toast.LENGTH_SHORT).show();

					
					
				}
				else
				{
					L.w("Incorrect amount of user profiles: idx=" + idx);
				}
			}
			
			
			// An empty result is handled here after the loop. It shows the failure toast and
			// closes the screen, just like a failed request.
			if (cos.size() == 0)
			{
				L.w("No UserProfiles received for this user. intUserId=" + String.valueOf(intUserId));
				
				// Also clear the "fetch user" pop up:
				if (activity != null)
				{
					Toast.makeText(activity.getApplicationContext(), "DEBUG: Fetch user failed for id: " + String.valueOf(intUserId), Toast.LENGTH_SHORT).show();
					activity.finish();
				}
				
			}
			
		}
	});
}


}
