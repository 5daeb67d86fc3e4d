/*
 * Runs LinkedIn sign-in and profile download through one shared instance. authenticateWithLinkedIn
 * fetches a request token and broadcasts the authorization URL. accessTokenFromProvider then
 * trades the callback's verifier for an access token, which is persisted with three flags in
 * SharedPreferences. apiGetProfileBasic and apiGetProfileConnections sign API calls with that
 * token and write the results into MyBackend's current user. Each runs on a new thread and reports
 * through local broadcasts whose action names the outcome; the request token lives only in memory,
 * so both login steps must happen in one process.
 */
package com.lanvotor.app.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvotor.app.objects.Connection;
import com.lanvotor.app.objects.DateOfBirth;
import com.lanvotor.app.objects.Education;
import com.lanvotor.app.objects.Position;
import com.lanvotor.app.objects.UserProfile;
import com.cyderen.utils.logger.L;

import org.json.JSONArray;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.LinkedInApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Wrapper for LinkedIn Login (OAuth 1.0a through scribe) and its v1 profile API. Network work runs
 * on a thread; results go out as local broadcasts posted to the main thread. The system property
 * "linkedin.baseUrl" (e.g. http://127.0.0.1:8080) replaces the scheme and host of every LinkedIn URL.
 */
public class MyLinkedIn {

	/** LINKEDIN SETTINGS **/
	private static final String API_KEY = "YOUR_LINKEDIN_API_KEY";
	private static final String SECRET_KEY = "YOUR_LINKEDIN_SECRET_KEY";
	/**
	 * LinkedIn redirects here after login, and accessTokenFromProvider reads the verifier from
	 * this URL's oauth_verifier parameter.
	 */
	private static final String CALLBACK_URL = "callback://aheadlinkedin";
	/**
	 * The field selectors use hyphenated names, but with format=json the reply uses camelCase keys
	 * such as firstName and numConnections, which are what helperParseProfile reads.
	 */
	private static final String API_PROFILE_URL = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,headline,location:(name,country:(code)),industry,num-connections,num-recommenders,summary,positions,educations,skills,languages,date-of-birth,public-profile-url,picture-url,email-address)?format=json";
	private static final String API_CONNECTIONS_URL = "https://api.linkedin.com/v1/people/~/connections:(id,first-name,last-name,picture-url)?format=json";
	/**
	 * Checked by helperRetry before each retry. A chain started at 0 retries at 0, 1 and 2 and
	 * gives up at 3, so it makes at most four attempts.
	 */
	private static final int LINKEDIN_MAX_RETRY_COUNT = 3;
	/** END OF LINKEDIN SETTINGS// **/
	private static final String SHARED_PREFERENCES_PATH = "com.lanvotor.app.linkedin";

	// Singleton pattern constants..
	private static volatile MyLinkedIn instance = null;
	/**
	 * Set by init; preferences and broadcasts both go through it.
	 */
	private static Context appContext = null;
	private static boolean sbIsFirstRun = true;

	// class variables and objects
	public boolean isAuthenticated;
	public boolean isProviderInUse;
	/**
	 * Becomes true only after a connections download succeeds, and is persisted with the tokens.
	 */
	public boolean isConnectionsDownloaded;

	/**
	 * Kept only in memory. authenticateWithLinkedIn sets it, and accessTokenFromProvider needs it.
	 */
	private Token requestToken = null;
	/**
	 * Restored from preferences at startup. While it is null, API calls fail before any request is
	 * sent.
	 */
	private Token accessToken = null;

	// LinkedIn's endpoints, moved to the host of "linkedin.baseUrl" when it is set
	private static class LinkedInApiWithBaseUrl extends LinkedInApi {
		LinkedInApiWithBaseUrl() {
			// The three scopes are the permissions asked for at login. The overrides below pass
			// scribe's request-token, access-token and authorization URLs through helperUrl.
			super(new HashSet<String>(Arrays.asList("r_fullprofile", "r_emailaddress", "r_network")));
		}
		@Override
		public String getRequestTokenEndpoint() {
			return helperUrl(super.getRequestTokenEndpoint());
		}
		@Override
		public String getAccessTokenEndpoint() {
			return helperUrl(super.getAccessTokenEndpoint());
		}
		@Override
		public String getAuthorizationUrl(Token token) {
			return helperUrl(super.getAuthorizationUrl(token));
		}
	}

	/**
	 * Built once per instance; every token request and signed call goes through it, using the
	 * callback above.
	 */
	private OAuthService oauthService = new ServiceBuilder()
		.provider(new LinkedInApiWithBaseUrl())
		.apiKey(API_KEY)
		.apiSecret(SECRET_KEY)
		.callback(CALLBACK_URL)
		.build();

	// Constructor; Protected so that instances are obtained through getInstance()
	protected MyLinkedIn() {
	}

	// Singleton pattern access method
	public static MyLinkedIn getInstance() {
		// If instance is empty & it's the first run, create it
		if (instance == null) {
			// The first call creates the instance even when init has not run. Later calls throw
			// IllegalArgumentException while appContext is still null.
			synchronized (MyLinkedIn.class) {
				if (instance == null && sbIsFirstRun == true) {
					sbIsFirstRun = false;
					instance = new MyLinkedIn();
				}
			}
		// If application context is NULL, crash it
		} else if (appContext == null) {
			L.e("ERROR! MyLinkedIn has not been initialized properly; call MyLinkedIn.init(context) first!");
			throw new IllegalArgumentException("MyLinkedIn not initialized correctly!");
		}
		return instance;
	}

	// MUST BE CALLED BEFORE getInstance()!
	public static void init(Context appContext) {
		MyLinkedIn.appContext = appContext;
	}

	// -----------------------------------------------------------------------------------------
	// Initialization methods START
	// -----------------------------------------------------------------------------------------
	public void initializeService() {
		L.v("called..");

		// Must run after init. Missing keys give false and no token.
		SharedPreferences mPrefs = appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
		isAuthenticated = mPrefs.getBoolean("isAuthenticated", false);
		isProviderInUse = mPrefs.getBoolean("isProviderInUse", false);
		isConnectionsDownloaded = mPrefs.getBoolean("isConnectionsDownloaded", false);
		String token = mPrefs.getString("accessToken", "");
		// An empty saved token means none was stored, so accessToken stays null. A missing secret
		// defaults to "".
		if (!token.isEmpty()) {
			accessToken = new Token(token, mPrefs.getString("accessTokenSecret", ""));
		}
	}

	public void shutdownLinkedIn() {
		L.v("called..");
		saveSettingsToLocalStorage();
	}

	public void saveSettingsToLocalStorage() {
		L.v("called..");

		SharedPreferences.Editor editor = appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE).edit();
		editor.putBoolean("isAuthenticated", isAuthenticated);
		editor.putBoolean("isProviderInUse", isProviderInUse);
		editor.putBoolean("isConnectionsDownloaded", isConnectionsDownloaded);
		// A null token is stored as empty strings, which initializeService reads back as no token.
		editor.putString("accessToken", accessToken != null ? accessToken.getToken() : "");
		editor.putString("accessTokenSecret", accessToken != null ? accessToken.getSecret() : "");
		// commit is synchronous, and this is also called from the worker threads below.
		editor.commit();
	}

	// Forgets the tokens and flags, so the next login starts from the beginning
	public void clearLinkedInDataFromLocalStorage() {
		L.v("called..");

		requestToken = null;
		accessToken = null;
		isAuthenticated = false;
		isProviderInUse = false;
		isConnectionsDownloaded = false;
		// Empties the whole preferences file as well as the fields, so the next start is also
		// logged out.
		appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE).edit().clear().commit();
	}
	// -----------------------------------------------------------------------------------------
	// Initialization methods END
	// -----------------------------------------------------------------------------------------

	// -----------------------------------------------------------------------------------------
	// Service-specific methods START
	// -----------------------------------------------------------------------------------------

	// Get a request token, then let the login view show LinkedIn's authorization page
	public void authenticateWithLinkedIn(final int retryCount) {
		L.v("called.. retryCount=" + retryCount);

		// Each attempt, including each retry, runs on its own new thread. A failing thread sleeps
		// in helperRetry and then starts the next attempt.
		new Thread() {
			public void run() {
				try {
					// A blocking network call. It replaces any earlier request token, so only the
					// latest authorization URL can be completed.
					requestToken = oauthService.getRequestToken();
					Intent intentNotification = helperIntent("kLinkedInLoginViewAllowUserToLogin", "Request token received");
					// The receiver gets the page to load in the extra "authURL" and the text in
					// "message".
					intentNotification.putExtra("authURL", oauthService.getAuthorizationUrl(requestToken));
					helperSendBroadcast(intentNotification);
				} catch (Exception e) {
					L.w("Exception in getting request token; E=" + e.getMessage());
					if (helperRetry(retryCount)) {
						authenticateWithLinkedIn(retryCount + 1);
					} else {
						helperSendBroadcast(helperIntent("kLinkedInAuthenticationFail", "Request token failed"));
					}
				}
			}
		}.start();
	}

	// Exchange the verifier of the callback URL for the access token
	public void accessTokenFromProvider(final String callbackUrl, final int retryCount) {
		L.v("called.. callbackUrl=" + callbackUrl + "; retryCount=" + retryCount);

		new Thread() {
			public void run() {
				try {
					// getQueryParameter gives null when the URL has no oauth_verifier. Any failure
					// in this block takes the same retry path.
					String verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
					accessToken = oauthService.getAccessToken(requestToken, new Verifier(verifier));
					isAuthenticated = true;
					// The token is persisted before the success broadcast, so receivers already
					// find it saved.
					saveSettingsToLocalStorage();
					helperSendBroadcast(helperIntent("kLinkedInAuthenticationSuccess", "LinkedIn authenticated"));
				} catch (Exception e) {
					L.w("Exception in getting access token; E=" + e.getMessage());
					if (helperRetry(retryCount)) {
						accessTokenFromProvider(callbackUrl, retryCount + 1);
					} else {
						helperSendBroadcast(helperIntent("kLinkedInAuthenticationFail", "Access token failed"));
					}
				}
			}
		}.start();
	}

	// Download the profile into the current user, then its picture
	public void apiGetProfileBasic(final int retryCount) {
		L.v("called.. retryCount=" + retryCount);

		new Thread() {
			public void run() {
				if (accessToken == null) {
					// A missing token is reported as unauthorized, without retrying.
					helperSendBroadcast(helperIntent("kLinkedInApiGetProfileBasicFailUnauthorized", "No access token"));
					return;
				}
				try {
					Response response = helperApiGet(API_PROFILE_URL);
					// A 401 is reported, not retried, with LinkedIn's error message taken from the
					// JSON body. If that body is not JSON, the parse throws into the catch and the
					// call is retried like any other failure.
					if (response.getCode() == 401) {
						L.w("Unauthorized; response=" + response.getBody());
						helperSendBroadcast(helperIntent("kLinkedInApiGetProfileBasicFailUnauthorized", new JSONObject(response.getBody()).optString("message")));
						return;
					}
					// Any other non-2xx reply becomes an exception, so it takes the retry path.
					if (!response.isSuccessful()) {
						throw new Exception("HTTP " + response.getCode());
					}
					// A parse failure also retries, and fields already written to the current user
					// stay written.
					helperParseProfile(new JSONObject(response.getBody()));
				} catch (Exception e) {
					L.w("Exception in getting profile; E=" + e.getMessage());
					if (helperRetry(retryCount)) {
						apiGetProfileBasic(retryCount + 1);
					} else {
						helperSendBroadcast(helperIntent("kLinkedInApiGetProfileBasicFail", "LinkedIn profile data exception"));
					}
					// Once a retry has started, this thread stops, so only the last attempt sends
					// the outcome broadcasts.
					return;
				}
				// Sent before the picture download, so screens can show the profile at once. The
				// picture broadcast follows in every case, with or without picture data.
				helperSendBroadcast(helperIntent("kLinkedInApiGetProfileBasicSuccess", "LinkedIn profile data downloaded"));

				// Picture; a member without one goes on without picture data
				String pictureUrl = MyBackend.getInstance().currentUser.pictureUrl;
				// Empty when the profile had no pictureUrl, because helperUrl leaves "" unchanged.
				if (!pictureUrl.isEmpty()) {
					try {
						InputStream in = new URL(pictureUrl).openStream();
						// decodeStream returns null for data it cannot decode, and that null is
						// stored as is.
						Bitmap bmp = BitmapFactory.decodeStream(in);
						in.close();
						MyBackend.getInstance().currentUser.pictureData = bmp;
					} catch (Exception e) {
						L.w("Exception when loading user profile picture; E=" + e.getMessage());
					}
				}
				helperSendBroadcast(helperIntent("kLinkedInApiGetProfileBasicSuccessPicture", "LinkedIn profile picture received"));
			}
		}.start();
	}

	// Download the member's connections into the current user
	public void apiGetProfileConnections() {
		L.v("called..");

		new Thread() {
			public void run() {
				try {
					// No retries here: any failure, including a missing token, ends in the fail
					// broadcast.
					Response response = helperApiGet(API_CONNECTIONS_URL);
					if (!response.isSuccessful()) {
						throw new Exception("HTTP " + response.getCode());
					}
					JSONArray values = new JSONObject(response.getBody()).optJSONArray("values");
					// A member with no connections may have no "values" array. The list then comes
					// out empty and still replaces the previous one.
					values = values != null ? values : new JSONArray();
					ArrayList<Connection> connections = new ArrayList<Connection>();
					for (int i = 0; i < values.length(); i++) {
						JSONObject object = values.getJSONObject(i);
						Connection conn = new Connection();
						conn.linkedinID = object.optString("id");
						conn.firstName = object.optString("firstName");
						conn.lastName = object.optString("lastName");
						// Connection pictures are redirected by helperUrl too, and an empty URL
						// stays "".
						conn.pictureUrl = helperUrl(object.optString("pictureUrl"));
						connections.add(conn);
					}
					MyBackend.getInstance().currentUser.connections = connections;
					// The flag is set and saved only after the list has been stored.
					isConnectionsDownloaded = true;
					saveSettingsToLocalStorage();
					L.v("Connections downloaded; count=" + connections.size());
					helperSendBroadcast(helperIntent("kLinkedInApiGetProfileConnectionsSuccess", "LinkedIn connections downloaded"));
				} catch (Exception e) {
					L.w("Exception in getting connections; E=" + e.getMessage());
					helperSendBroadcast(helperIntent("kLinkedInApiGetProfileConnectionsFail", "LinkedIn connections failed"));
				}
			}
		}.start();
	}

	private void helperParseProfile(JSONObject json) throws Exception {
		// Fills MyBackend's current user in place, so an exception leaves it partly updated.
		UserProfile user = MyBackend.getInstance().currentUser;

		// The only required field: a missing id throws and fails the whole parse, while every
		// other field falls back to "" or 0.
		user.linkedinID = json.getString("id");
		user.firstName = json.optString("firstName");
		user.lastName = json.optString("lastName");
		user.headline = json.optString("headline");
		user.industry = json.optString("industry");
		user.summary = json.optString("summary");
		user.numOfConnections = json.optInt("numConnections");
		user.numOfRecommenders = json.optInt("numRecommenders");
		user.publicProfileUrl = json.optString("publicProfileUrl");
		user.pictureUrl = helperUrl(json.optString("pictureUrl"));

		JSONObject location = json.optJSONObject("location");
		user.locationPlace = location != null ? location.optString("name") : "";
		// The code comes from location.country.code; if either object is missing, it is "".
		user.locationCountry = location != null && location.optJSONObject("country") != null ? location.optJSONObject("country").optString("code") : "";

		// Positions; dates are {year, month}, a current position has no end date
		ArrayList<Position> positions = new ArrayList<Position>();
		JSONArray values = helperValues(json, "positions");
		for (int i = 0; i < values.length(); i++) {
			JSONObject object = values.getJSONObject(i);
			Position pos = new Position();
			pos.title = object.optString("title");
			pos.summary = object.optString("summary");
			if (object.optJSONObject("company") != null) pos.companyName = object.optJSONObject("company").optString("name");
			// A startDate holding only a year gives that year as text and "0" for the month. A
			// position without an endDate keeps Position's own end values.
			if (object.optJSONObject("startDate") != null) {
				pos.startMonth = object.optJSONObject("startDate").optString("month", "0");
				pos.startYear = object.optJSONObject("startDate").optString("year", "0");
			}
			if (object.optJSONObject("endDate") != null) {
				pos.endMonth = object.optJSONObject("endDate").optString("month", "0");
				pos.endYear = object.optJSONObject("endDate").optString("year", "0");
			}
			positions.add(pos);
		}
		user.positions = positions;

		// Educations
		ArrayList<Education> educations = new ArrayList<Education>();
		values = helperValues(json, "educations");
		for (int i = 0; i < values.length(); i++) {
			JSONObject object = values.getJSONObject(i);
			Education edu = new Education();
			edu.schoolName = object.optString("schoolName");
			edu.fieldOfStudy = object.optString("fieldOfStudy");
			edu.degree = object.optString("degree");
			edu.activities = object.optString("activities");
			edu.notes = object.optString("notes");
			// Only years are kept for education dates.
			if (object.optJSONObject("startDate") != null) edu.startYear = object.optJSONObject("startDate").optString("year", "0");
			if (object.optJSONObject("endDate") != null) edu.endYear = object.optJSONObject("endDate").optString("year", "0");
			educations.add(edu);
		}
		user.educations = educations;

		// Skills and languages
		user.skills = new ArrayList<String>();
		values = helperValues(json, "skills");
		for (int i = 0; i < values.length(); i++) {
			// Each entry must hold a "skill" object, or getJSONObject throws and fails the parse;
			// the languages loop below has the same rule.
			user.skills.add(values.getJSONObject(i).getJSONObject("skill").optString("name"));
		}
		user.languages = new ArrayList<String>();
		values = helperValues(json, "languages");
		for (int i = 0; i < values.length(); i++) {
			user.languages.add(values.getJSONObject(i).getJSONObject("language").optString("name"));
		}

		// Date of birth (0 = unknown)
		DateOfBirth dob = new DateOfBirth();
		JSONObject jsonDob = json.optJSONObject("dateOfBirth");
		if (jsonDob != null) {
			// Missing parts stay 0 through optInt.
			dob.day = jsonDob.optInt("day");
			dob.month = jsonDob.optInt("month");
			dob.year = jsonDob.optInt("year");
		}
		user.dob = dob;

		// QuickBlox user: login is the LinkedIn id
		user.qbUser.setLogin(user.linkedinID);
		user.qbUser.setEmail(json.optString("emailAddress"));
		user.qbUser.setFullName(user.firstName + " " + user.lastName);

		L.v("LinkedIn profile parsed: " + user.linkedinID + " / " + user.firstName + " " + user.lastName);
	}

	// Signed GET of a LinkedIn API URL with the access token
	private Response helperApiGet(String url) throws Exception {
		// Checked before signing, so a missing token fails without sending a request.
		if (accessToken == null) {
			throw new Exception("No access token");
		}
		// The URL goes through helperUrl before signing, and send blocks the calling worker
		// thread.
		OAuthRequest request = new OAuthRequest(Verb.GET, helperUrl(url));
		oauthService.signRequest(accessToken, request);
		return request.send();
	}

	// The "values" of a LinkedIn collection ({_total, values}); empty when it has none
	private JSONArray helperValues(JSONObject json, String name) {
		// For example, {"_total":0} with no values yields an empty array, so the callers' loops
		// simply skip.
		JSONObject collection = json.optJSONObject(name);
		if (collection == null || collection.optJSONArray("values") == null) {
			return new JSONArray();
		}
		return collection.optJSONArray("values");
	}

	// Puts the scheme and host of "linkedin.baseUrl" (when set) in place of the URL's own
	private static String helperUrl(String url) {
		String baseUrl = System.getProperty("linkedin.baseUrl");
		// An unset base URL or an empty URL leaves the URL unchanged, so missing picture URLs stay
		// "".
		if (baseUrl == null || baseUrl.isEmpty() || url.isEmpty()) {
			return url;
		}
		return url.replaceFirst("^[a-zA-Z]+://[^/]+", baseUrl);
	}

	// Sleeps before a retry; false when the retries are used up
	private boolean helperRetry(int retryCount) {
		// At or above the maximum, it gives up at once without sleeping.
		if (retryCount >= LINKEDIN_MAX_RETRY_COUNT) {
			return false;
		}
		try {
			// Sleeps the worker thread, never the main one. An interrupt cuts the wait short, but
			// the retry still happens.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			L.w("Exception in sleep; E=" + e.getMessage());
		}
		return true;
	}

	private Intent helperIntent(String action, String message) {
		// Receivers filter on the action, and the text travels in the extra "message".
		Intent intentNotification = new Intent(action);
		intentNotification.putExtra("message", message);
		return intentNotification;
	}

	// Broadcasts from the main thread, so receivers registered meanwhile (e.g. in onResume) get it
	private void helperSendBroadcast(final Intent intentNotification) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Needs appContext to be set; the receivers then run on the main thread.
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
			}
		});
	}
	// -----------------------------------------------------------------------------------------
	// Service-specific methods END
	// -----------------------------------------------------------------------------------------
}
