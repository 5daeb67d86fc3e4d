/*
 * Connects a Facebook login to the app's shared user record. It opens a Facebook session, and when
 * the session reports OPEN and no profile is stored yet, it fetches /me and copies the fields into
 * MyBackend.getInstance().currentUser. It then writes a generated summary and starts separate
 * Graph requests for the profile picture, the cover photo and the friends list. Outcomes are
 * announced through LocalBroadcastManager intents that carry a "message" extra. The two flags
 * isProfileDownloaded and isProviderInUse are shared by every step and kept in a private
 * SharedPreferences file. init(context) has to run before anything that reads storage or sends a
 * broadcast, since both use the static appContext.
 */
package com.lanvotor.app.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvotor.app.objects.Connection;
import com.lanvotor.app.objects.DateOfBirth;
import com.lanvotor.app.objects.Education;
import com.lanvotor.app.objects.Position;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.cyderen.utils.logger.L;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide object obtained through getInstance(). Network replies arrive through callbacks
 * that write the same fields callers read, so the public flags can change between two calls.
 */
public class MyFacebook {

    // Shared Preferences specific constants
    private static final String SHARED_PREFERENCES_PATH = "com.lanvotor.app.facebook";

    // Singleton pattern constants..
    private static volatile MyFacebook instance = null;
    /**
     * Static so that init(context) can set it before the instance exists. Every SharedPreferences
     * access and every LocalBroadcastManager call goes through this context, so while it is null
     * those calls throw NullPointerException.
     */
    private static Context appContext = null;
    /**
     * Flipped to false by the first instance creation. getInstance() only builds an instance while
     * this is still true, so at most one MyFacebook is ever constructed through it.
     */
    private static boolean sbIsFirstRun = true;

    // class variables and objects
    public boolean isProfileDownloaded;
    /**
     * isProfileDownloaded, declared just above, is set true before the /me request goes out and so
     * also acts as an in-flight guard. isProviderInUse becomes true once a session reports OPEN.
     * Both live in memory and reach storage only through saveSettingsToLocalStorage().
     */
    public boolean isProviderInUse;

    // Facebook - specific constants and variables
    private UiLifecycleHelper fbUiHelper;
    /**
     * The single callback passed to Session.openActiveSession. Each state change the SDK reports
     * for that session is routed to onSessionStateChange().
     */
    private Session.StatusCallback fbSessionStatuscallback = new
        Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    // Constructor; Protected so that instances are obtained through getInstance()
    protected MyFacebook() {
    }

    // Singleton pattern access method
    public static MyFacebook getInstance() {
        // If instance is empty & it's the first run, create it
        if (instance == null) {
            // Double-checked locking; only the first run creates the instance
            synchronized (MyFacebook.class) {
                // Second null test inside the lock, so two threads that both saw null on the first
                // test cannot each construct an instance. The sbIsFirstRun test also stops any
                // later construction, even if instance were null again.
                if (instance == null && sbIsFirstRun == true) {
                    sbIsFirstRun = false;
                    instance = new MyFacebook();
                }
            }

        // If application context is NULL, crash it
        }else if (appContext == null) {
            // This check runs only on calls that find an instance already built. The call that
            // creates the instance returns without testing appContext.
            L.e("******************************************************************************");
            L.e("ERROR! MyFacebook has not been initialized properly before calling this method!");
            L.e("This will cause application to crash! ABORT!");
            L.e("Please call MyFacebook.init(context);");
            L.e("******************************************************************************");
            throw new IllegalArgumentException("MyFacebook not initialized correctly!");
        }
        return instance;
    }

    // MUST BE CALLED BEFORE getInstance()!
    public static void init(Context appContext)
    {
        // Stores the context for all later storage and broadcast calls. Calling it again replaces
        // the context without touching the instance.
        MyFacebook.appContext = appContext;
    }

    // -----------------------------------------------------------------------------------------
    // Initialization methods START
    // -----------------------------------------------------------------------------------------
    public void initializeService() {
        L.v("called..");
        // Reads the two persisted flags into the fields. If onSessionStateChange() runs before
        // this, both flags still hold the Java default false, and a fresh /me download is started.
        this.loadSettingsFromLocalStorage();
    }

    public void shutdownService() {
        L.v("called..");
        // Writes the current flags back, so a profile marked downloaded this run is not fetched
        // again on the next start.
        this.saveSettingsToLocalStorage();
    }

    public void loadSettingsFromLocalStorage() {
        L.v("called..");

        // Load and save use the same file name and MODE_PRIVATE. The key strings
        // "isProfileDownloaded" and "isProviderInUse" must match between the two methods, or the
        // values read back as the false default.
        SharedPreferences mPrefs = appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
        try {
            // A missing key yields false. A stored value of another type makes getBoolean throw
            // ClassCastException, which is caught below and leaves any field not yet assigned
            // unchanged.
            isProfileDownloaded = mPrefs.getBoolean("isProfileDownloaded", false);
            isProviderInUse = mPrefs.getBoolean("isProviderInUse", false);
        }
        catch(Exception e) {
            L.w("Exception in loading service data from local storage (BOOLEANS); Exception=" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void saveSettingsToLocalStorage() {
        L.v("called..");

        SharedPreferences mPrefs = appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        try {
            editor.putBoolean("isProfileDownloaded", isProfileDownloaded);
            editor.putBoolean("isProviderInUse", isProviderInUse);
            // commit() writes synchronously on the calling thread; its boolean success result is
            // not checked.
            editor.commit();
        }catch(Exception e) {
            L.w("Exception in saving service data tolocal storage; Exception=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Resets only the in-memory flags. The preference file keeps its old values until
     * saveSettingsToLocalStorage() runs, so a restart without a save reloads them.
     */
    public void clearAllDataFromLocalStorage()
    {
        L.v("called..");
        isProfileDownloaded = false;
        isProviderInUse = false;
    }
    // -----------------------------------------------------------------------------------------
    // Initialization methods END
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // Service-specific methods START
    // -----------------------------------------------------------------------------------------
    public void authenticateWithFacebook(Activity context) {
        L.v("called..");

        // Read permissions requested at login. The /me fields parsed in helperParseGraphMe and the
        // /me/friends data depend on them; fields the user refuses are absent from the reply and
        // fall back to the defaults handled in the parser.
        List<String> fbPermissions = java.util.Arrays.asList("public_profile", "email",
                "user_friends", "user_birthday",
                "user_about_me", "user_work_history",
                "user_education_history", "user_website",
                "user_hometown", "user_location");

        // With allowLoginUI true, the SDK may show its login screen on the given Activity. The
        // outcome arrives through fbSessionStatuscallback, not as a return value.
        Session.openActiveSession(context, true, fbPermissions, fbSessionStatuscallback);
    }

    public void logoutFromFacebook() {
        L.v("called..");
        Session fbSession = Session.getActiveSession();
        if( fbSession != null ) {
            // Closes the active session and drops its cached token, so a later open cannot reuse
            // it.
            fbSession.closeAndClearTokenInformation();
        }

        // Both flags are cleared only in memory; nothing is written to preferences here.
        isProviderInUse = false;
        isProfileDownloaded = false;
    }

    /**
     * Sends the /me Graph request only while isProfileDownloaded is false. The reply is handled
     * asynchronously in the callback below, which hands a non-null user to helperParseGraphMe.
     */
    public void apiGetProfileBasic() {
        L.v("called..");

        // If is already downloaded, return
        if( isProfileDownloaded == true ) {
            L.d("Profile already downloaded/downloading.. Do nothing!");
        }
        // Else call the API to obtain profile data...
        else {
            // Set before the request goes out, so a second call while the first is still in flight
            // is ignored. The error branch below clears it again, so a later call can retry.
            isProfileDownloaded = true;

            final Session session = Session.getActiveSession();
            // newMeRequest delivers the reply as a GraphUser. The callback compares the captured
            // session with the current active one and ignores replies for a session that has since
            // been replaced.
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // If the response is successful, parse the user details into the current user
                    if (response.getError() != null) {
                        L.w("Errors in FB /me request! response=" + response.toString());
                        // Clearing the flag is what lets onSessionStateChange() or another caller
                        // retry /me after a request error.
                        isProfileDownloaded = false;
                        helperHandleAPICallError(response.getError(), session);
                    } else if (session == Session.getActiveSession()) {
                        // If the session changed or user is null, nothing is parsed and
                        // isProfileDownloaded stays true from above, so no automatic retry
                        // happens.
                        if (user != null) {
                            isProfileDownloaded = true;
                            L.v("Got response from Facebook API: response=" + response.toString());
                            L.v("User received: user=" + user.getId() + " / " + user.getFirstName() + " " + user.getLastName());
                            // helperParseGraphMe itself chains the picture, cover and friends
                            // requests once the profile is stored.
                            helperParseGraphMe(user, response);
                        }
                    }
                }
            });
            // executeAsync returns at once; this method finishes before any reply is handled.
            request.executeAsync();
        }
    }

    /**
     * Fires two independent requests on the same session: me/picture for the profile picture URL,
     * and me with fields=cover for the cover photo. Their callbacks may complete in either order
     * and write separate fields, pictureUrl and coverPhotoUrl.
     */
    private void helperApiGetPictures() {
        L.v("called..");

        // Get actual profile picture (first one)
        final Session session = Session.getActiveSession();

        Bundle params = new Bundle();
        // redirect=false makes the Graph API answer with JSON holding data.url and
        // data.is_silhouette instead of redirecting to the image bytes; helperParseGraphMePicture
        // parses that JSON. type=large selects the larger size.
        params.putString("redirect", "false");
        params.putString("type", "large");
        // Arguments are session, graph path, parameters, HTTP method and callback. A null method
        // makes the SDK use GET.
        Request request = new Request(session,
                "me/picture",
                params,
                null,
                new Request.Callback() {
                    public void onCompleted(Response response) {
                    /* handle the result */
                        if (response.getError() != null) {
                            L.w("Errors in request!");
                            // A request error only reaches helperHandleAPICallError. No failure
                            // broadcast is sent here, unlike a parse failure in
                            // helperParseGraphMePicture.
                            helperHandleAPICallError(response.getError(), session);
                        } else if (session == Session.getActiveSession()) {
                            if (response != null) {
                                L.v("Got response from Facebook API: response=" + response.toString());
                                helperParseGraphMePicture(response);
                            }
                        }
                    }
                }
        );
        // Both requests are dispatched back to back without waiting; neither depends on the
        // other's result.
        request.executeAsync();

        // Get cover picture
        Bundle extraParams = new Bundle();
        // Asks /me for only the cover field. helperParseGraphMeCover expects the reply to hold a
        // cover object with a source member.
        extraParams.putString("fields", "cover");
        Request request2 = new Request(session,
                "me",
                extraParams,
                null,
                new Request.Callback() {
                    public void onCompleted(Response response) {
                    /* handle the result */
                        if (response.getError() != null) {
                            L.w("Errors in request!");
                            // A cover error changes nothing and sends no broadcast.
                            helperHandleAPICallError(response.getError(), session);
                        } else if (session == Session.getActiveSession()) {
                            if (response != null) {
                                L.v("Got response from Facebook API: response=" + response.toString());
                                helperParseGraphMeCover(response);
                            }
                        }
                    }
                }
        );
        request2.executeAsync();
    }

    /**
     * Requests one page of /me/friends. Only that page is parsed; nothing follows paging links.
     */
    private void helperApiGetFriends() {
        L.v("called..");

        // Get friends data
        final Session session = Session.getActiveSession();

        Bundle params = new Bundle();
        // id, name, installed, email, cover and picture are requested, but helperParseGraphFriends
        // reads only first_name, last_name, id and picture.data.url.
        params.putString("fields", "id,name,first_name,last_name,installed,email,cover,picture");
        Request request = new Request(session,
                "/me/friends",
                params,
                null,
                new Request.Callback() {
                    public void onCompleted(Response response) {
                    /* handle the result */
                        if (response.getError() != null) {
                            L.w("Errors in request!");
                            // On error the existing connections list is left untouched.
                            helperHandleAPICallError(response.getError(), session);
                        } else if (session == Session.getActiveSession()) {
                            if (response != null) {
                                L.v("Got response from Facebook API: response=" + response.toString());
                                helperParseGraphFriends(response);
                            }
                        }
                    }
                }
        );
        request.executeAsync();
    }

    /**
     * Passes the error details and the session description to L calls and does nothing else: no
     * retry, no state change, no broadcast. Callers that need to react, such as clearing
     * isProfileDownloaded, do so themselves.
     */
    private void helperHandleAPICallError(FacebookRequestError error, Session session)
    {
        L.v("called..");

        if( error != null ) {
            L.e("Error="+error.toString()+"; message="+error.getErrorMessage()+", type="+error.getErrorType());
        }
        if( session != null ) {
            L.w("Session=" + session.toString());
        }
    }

    /**
     * Copies the GraphUser fields into currentUser in numbered steps, fills fixed defaults for
     * values Facebook does not supply, and builds the summary text. It then saves MyBackend and
     * the flags, broadcasts success and starts the picture and friends requests. A missing id or
     * first name, or any exception not caught by a step's own try, ends in
     * kFacebookApiGetProfileBasicFail without saving.
     */
    private void helperParseGraphMe(GraphUser user, Response response)
    {
        L.v("called..");

        if( user != null && response != null )
        {
            try
            {
                // 00. Set all preprocessing (to default) values
                MyBackend.getInstance().currentUser.headline       = "";
                // headline, locationPlace, industry, summary and languages are emptied first, so
                // values from a previous user cannot survive. Afterwards headline, industry and
                // languages are refilled only by steps 09 and 14, and locationPlace only from
                // hometown or its default.
                MyBackend.getInstance().currentUser.locationPlace  = "";
                MyBackend.getInstance().currentUser.industry       = "";
                MyBackend.getInstance().currentUser.summary        = "";
                MyBackend.getInstance().currentUser.languages.clear();

                // 01. ID
                String fbid = user.getId();
                // Without an id no qbUser login can be formed, so parsing stops below with a
                // failure broadcast.
                L.v("fbid=" + fbid + " (app-specific facebookID)");
                if( fbid != null ) {
                    MyBackend.getInstance().currentUser.facebookID = fbid;

                    // Create QB user login (here we have no email to do username and password creation)
                    MyBackend.getInstance().currentUser.qbUser.setLogin(fbid);
                    // The Facebook id becomes the qbUser login, so the same Facebook account
                    // always maps to the same login.
                    MyBackend.getInstance().currentUser.qbUser.setPassword("QB_USER_PASSWORD_PLACEHOLDER");
                }
                else {
                    L.v("ERROR in parsing!");

                    // Send broadcast notification
                    Intent intentNotification = new Intent("kFacebookApiGetProfileBasicFail");
                    intentNotification.putExtra("message", "Facebook profile data exception");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                    // Returning skips all later steps, including the save and the picture and
                    // friends requests. Fields reset in step 00 remain reset in memory.
                    return;
                }

                // 02. First name & last name
                String firstName = user.getFirstName();
                L.v("firstName="+firstName);
                // A missing first name is fatal, like a missing id, because it feeds the qbUser
                // full name and the summary. The last name below is optional.
                if( firstName != null ) {
                    MyBackend.getInstance().currentUser.firstName = firstName;
                }
                else {
                    L.v("AA ERROR in parsing!");

                    // Send broadcast notification
                    Intent intentNotification = new Intent("kFacebookApiGetProfileBasicFail");
                    intentNotification.putExtra("message", "Facebook profile data exception");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                    return;
                }

                String lastName = user.getLastName();
                L.v("lastName="+lastName);
                if( lastName != null ) {
                    MyBackend.getInstance().currentUser.lastName = lastName;
                }
                else {
                    L.v("AA INFO: no value!");
                }

                // Set quickblox user full name
                MyBackend.getInstance().currentUser.qbUser.setFullName(firstName);

                // 03. Maiden name (?)
                String maidenName = "";
                // Optional properties are read with getProperty(...).toString(). If the read
                // throws, the catch keeps the empty default, so an empty string stands for both
                // absent and unreadable.
                try {
                    maidenName = user.getProperty("maiden_name").toString();
                }catch(Exception e) {
                    L.d("Exception in parsing maiden_name; E="+e.getMessage());
                }
                L.v("maidenName="+maidenName);
                // Written only when non-empty; otherwise the currentUser field keeps whatever it
                // held before. The same rule applies to link, email, gender and website below.
                if( !maidenName.isEmpty() ) {
                    MyBackend.getInstance().currentUser.maidenName = maidenName;
                }
                else {
                    L.v("AA INFO: no value!");
                }

                // 04. Public profile Url (here this is actually more like Facebook URL...)
                String publicProfileUrl = user.getLink();
                // getLink is stored unchanged as publicProfileUrl when present.
                L.v("publicProfileUrl=\n"+publicProfileUrl);
                if( publicProfileUrl != null ) {
                    MyBackend.getInstance().currentUser.publicProfileUrl = publicProfileUrl;
                }
                else {
                    L.v("AA INFO: no value!");
                }

                // 05. Email address
                String emailAddress = "";
                try {
                    emailAddress = user.getProperty("email").toString();
                }catch(Exception e) {
                    L.d("Exception in parsing email; E="+e.getMessage());
                }
                L.v("emailAddress="+emailAddress);
                // The email goes only onto qbUser; currentUser gets no separate email field here.
                if( !emailAddress.isEmpty() ) {
                    MyBackend.getInstance().currentUser.qbUser.setEmail(emailAddress);
                }
                else {
                    L.v("AA INFO: no value!");
                }

                // 06. Hometown / Location place
                try {
                    // hometown and location come back as JSON object text, and only their name
                    // member is used. Both share one try, so a missing or malformed hometown also
                    // skips the location lines, while a failure in location keeps the hometown
                    // already stored. Location's name is parsed but not stored.
                    String hometown = user.getProperty("hometown").toString();
                    JSONObject jsonHometown = new JSONObject(hometown);
                    L.v("hometown=" + jsonHometown.getString("name"));
                    if( !hometown.isEmpty() ) {
                        MyBackend.getInstance().currentUser.locationPlace = jsonHometown.getString("name");
                    }
                    else {
                        L.v("AA INFO: no value!");
                    }

                    String location = user.getProperty("location").toString();
                    JSONObject jsonLocation = new JSONObject(location);
                    L.v("location=" + jsonLocation.getString("name"));
                } catch (Exception e) {
                    L.d("Exception in parsing hometown; E=" + e.getMessage());
                }

                // 07. Location country
                String locale = "";
                try {
                    locale = user.getProperty("locale").toString();
                }catch(Exception e) {
                    L.d("Exception in parsing locale; E="+e.getMessage());
                }
                L.v("locale="+locale);
                if( !locale.isEmpty() ) {
                    // The locale is split on the underscore. "en_US" gives two parts, and the
                    // second, lowercased to "us", becomes locationCountry; any other shape, such
                    // as a value without an underscore, is stored as it is.
                    List<String> localeComponents = Arrays.asList(locale.split("_"));
                    if( localeComponents.size() == 2 ) {
                        String szLanguage = localeComponents.get(0);
                        String szCountry = localeComponents.get(1);
                        MyBackend.getInstance().currentUser.locationCountry = szCountry.toLowerCase();
                    }else {
                        MyBackend.getInstance().currentUser.locationCountry = locale;
                    }
                }
                else {
                    L.v("AA INFO: no value!");
                }

                // 08. Positions (work history)
                // Go through each of the positions
                String work = "";
                try {
                    work = user.getProperty("work").toString();
                }catch(Exception e) {
                    L.w("Exception in parsing work; E="+e.getMessage());
                }
                L.v("work="+work);
                // An empty work string, from an absent or unreadable property, skips the positions
                // step entirely.
                if( !work.isEmpty() )
                {
                    // The work text must be a JSON array. If it is not, the JSONException is
                    // caught only by the outer catch and turns the whole profile into a failure
                    // broadcast.
                    JSONArray jsonWork = new JSONArray(work);

                    ArrayList<Position> array = new ArrayList<Position>();
                    L.v("positions/_total=" + jsonWork.length());

                    if (jsonWork.length() > 0) {
                        for (int i = 0; i < jsonWork.length(); i++) {
                            JSONObject object;
                            String companyName = "";
                            String title = "";
                            String summary = "";
                            String startDate = "";
                            String endDate = "";

                            // Get the basic position object from the response
                            try {
                                // Each field has its own try, so a missing employer, position or
                                // date leaves just that field empty. Only a failure to get the
                                // entry itself ends the loop.
                                object = jsonWork.getJSONObject(i);

                                try {
                                    companyName = object.getJSONObject("employer").getString("name");
                                } catch (JSONException e) {
                                    L.w("Exception in parsing position/companyName; E=" + e.getMessage());
                                }

                                try {
                                    title = object.getJSONObject("position").getString("name");
                                } catch (JSONException e) {
                                    L.w("Exception in parsing position/title; E=" + e.getMessage());
                                }

                                try {
                                    startDate = object.getString("start_date");
                                } catch (JSONException e) {
                                    L.w("Exception in parsing position/startDate; E=" + e.getMessage());
                                }

                                try {
                                    endDate = object.getString("end_date");
                                } catch (JSONException e) {
                                    L.w("Exception in parsing position/endDate; E=" + e.getMessage());
                                }

                                // No summary...!!!

                            } catch (Exception e) {
                                L.w("Exception in parsing position JSON data; E=" + e.getMessage());
                                // break rather than continue: entries after the first unreadable
                                // one are dropped, and the positions built so far are kept.
                                break;
                            }

                            // Create the position object container
                            Position pos = new Position();
                            L.v("positions/companyName=" + companyName);
                            if (companyName != null) pos.companyName = companyName;
                            else pos.companyName = "";

                            L.v("positions/title=" + title);
                            if (title != null) pos.title = title;
                            else pos.title = "";

                            // Dates are in the form year-month-day
                            L.v("positions/startDate=" + startDate);
                            // A value shaped YYYY-MM-DD splits into three parts: startYear comes
                            // from part 0 and startMonth from part 1, and the day is dropped. An
                            // empty or year-only value does not give three parts, so both become
                            // "0".
                            if (startDate != null) {
                                List<String> dateComponents = Arrays.asList(startDate.split("-"));
                                if (dateComponents.size() == 3) {
                                    String szMonth = dateComponents.get(1);
                                    String szYear = dateComponents.get(0);

                                    pos.startMonth = szMonth;
                                    pos.startYear = szYear;
                                } else {
                                    pos.startMonth = "0";
                                    pos.startYear = "0";
                                }
                            } else {
                                pos.startMonth = "0";
                                pos.startYear = "0";
                            }

                            L.v("positions/endDate=" + endDate);
                            // Same rule for the end date. An entry without end_date keeps endDate
                            // empty, so endMonth and endYear become "0".
                            if (endDate != null) {
                                List<String> dateComponents = Arrays.asList(endDate.split("-"));
                                if (dateComponents.size() == 3) {
                                    String szMonth = dateComponents.get(1);
                                    String szYear = dateComponents.get(0);

                                    pos.endMonth = szMonth;
                                    pos.endYear = szYear;
                                } else {
                                    pos.endMonth = "0";
                                    pos.endYear = "0";
                                }
                            } else {
                                pos.endMonth = "0";
                                pos.endYear = "0";
                            }

                            L.v("positions/summary=" + summary);
                            if (summary != null)
                                pos.summary = summary;
                            else pos.summary = "";

                            // Add the new position to the array
                            array.add(pos);
                        }

                        // The stored list is replaced only when at least one position was parsed.
                        // A missing or empty work array leaves whatever positions currentUser
                        // already held, and step 14 then reads that list.
                        if (array.size() > 0) {
                            MyBackend.getInstance().currentUser.positions = array;
                        }
                    }
                }

                // 09. Languages
                String languages = "";
                try {
                    languages = user.getProperty("languages").toString();
                }catch(Exception e) {
                    L.d("Exception in parsing languages; E="+e.getMessage());
                }
                L.v("languages="+languages);
                if( !languages.isEmpty() ) {
                    // The whole languages property text is added as a single list entry; it is not
                    // split into individual languages.
                    MyBackend.getInstance().currentUser.languages.add(languages);
                }
                else {
                    L.v("INFO: no value!");
                }

                // 10. Education items
                String education = "";
                try{
                    education = user.getProperty("education").toString();
                }catch(Exception e){
                    L.w("Exception in parsing education; E="+e.getMessage());
                }
                L.v("education="+education);
                if( !education.isEmpty() )
                {
                    // Same failure rule as work: non-array text reaches the outer catch and fails
                    // the whole profile.
                    JSONArray jsonEducation = new JSONArray(education);

                    ArrayList<Education> array = new ArrayList<Education>();
                    L.v("educations/_total=" + jsonEducation.length());

                    if (jsonEducation.length() > 0) {
                        for (int i = 0; i < jsonEducation.length(); i++) {
                            JSONObject object;
                            String schoolName = "";
                            String fieldOfStudy = "";
                            String degree = "";
                            String graduationYear = "";
                            String activities = "";
                            String notes = "";

                            // Get the basic education object from the response
                            try {
                                object = jsonEducation.getJSONObject(i);

                                try {
                                    schoolName = object.getJSONObject("school").getString("name");
                                } catch (JSONException e) {
                                    L.w("Exception in parsing education/schoolName; E=" + e.getMessage());
                                }

                                try{
                                    // Several concentration names are joined with ", ", so entries
                                    // named A and B give fieldOfStudy "A, B". A missing
                                    // concentration array leaves fieldOfStudy empty.
                                    JSONArray arrayConcentration = object.getJSONArray("concentration");
                                    if( arrayConcentration.length() > 0 )
                                    {
                                        for( int c=0; c<arrayConcentration.length(); c++ )
                                        {
                                            JSONObject concentration = arrayConcentration.getJSONObject(c);
                                            L.v("concentration #"+c+"="+concentration.toString());

                                            if( c > 0 ) {
                                                fieldOfStudy += ", ";
                                            }
                                            fieldOfStudy += concentration.getString("name");
                                        }
                                    }

                                }catch(JSONException e) {
                                    L.w("Exception in parsing education/fieldOfStudy; E="+e.getMessage());
                                }

                                try{
                                    degree = object.getString("type");
                                }catch(JSONException e) {
                                    L.w("Exception in parsing education/degree; E="+e.getMessage());
                                }

                                try{
                                    // The year's name becomes endYear, and startYear is always set
                                    // empty, so later code treats endYear as the graduation year.
                                    graduationYear = object.getJSONObject("year").getString("name");
                                }catch(JSONException e) {
                                    L.w("Exception in parsing education/graduationYear; E="+e.getMessage());
                                }

                                // No activities or notes...!
                            } catch (Exception e) {
                                L.w("Exception in parsing education JSON data; E=" + e.getMessage());
                                // As with positions, an unreadable entry ends the loop and keeps
                                // the earlier ones.
                                break;
                            }

                            // Create the education object container
                            Education edu = new Education();
                            L.v("education/schoolName=" + schoolName);
                            if (schoolName != null) edu.schoolName = schoolName;
                            else edu.schoolName = "";

                            L.v("education/fieldOfStudy=" + fieldOfStudy);
                            if (fieldOfStudy != null) edu.fieldOfStudy = fieldOfStudy;
                            else edu.fieldOfStudy = "";

                            L.v("education/degree=" + degree);
                            if (degree != null) edu.degree = degree;
                            else edu.degree = "";

                            L.v("education/graduationYear=" + graduationYear);
                            if (graduationYear != null) {
                                edu.startYear = "";
                                edu.endYear = graduationYear;
                            } else {
                                edu.startYear = "";
                                edu.endYear = "";
                            }

                            L.v("education/activities=" + activities);
                            if (activities != null)
                                edu.activities = activities;
                            else edu.activities = "";

                            L.v("education/notes=" + notes);
                            if (notes != null)
                                edu.notes = notes;
                            else edu.notes = "";

                            // Add the new education to the array
                            array.add(edu);
                        }

                        if (array.size() > 0) {
                            // Replaced only when non-empty, so an earlier educations list survives
                            // an empty reply and is still used for the summary.
                            MyBackend.getInstance().currentUser.educations = array;
                        }
                    }
                }

                // 11. Date of birth / Age (month/day/year)
                String dateOfBirth = user.getBirthday();
                // getBirthday text is month/day/year, so a full MM/DD/YYYY value yields month from
                // part 0, day from part 1 and year from part 2. A value with a different number of
                // parts, such as month and day only, leaves currentUser.dob unchanged.
                L.v("dateOfBirth="+dateOfBirth);
                if( dateOfBirth != null )
                {
                    List<String> dobComponents = Arrays.asList(dateOfBirth.split("/"));
                    if( dobComponents.size() == 3 )
                    {
                        String szDay = dobComponents.get(1);
                        String szMonth = dobComponents.get(0);
                        String szYear = dobComponents.get(2);

                        DateOfBirth dob = new DateOfBirth();
                        // Each part is parsed on its own. A non-numeric part keeps that field at
                        // whatever a new DateOfBirth holds, while the other parts are still set.
                        try {
                            dob.day = Integer.parseInt(szDay);
                        }catch(Exception e) {
                            L.d("Exception in parsing DOB/day; E="+e.getMessage());
                        }
                        try {
                            dob.month = Integer.parseInt(szMonth);
                        }catch(Exception e) {
                            L.d("Exception in parsing DOB/month; E="+e.getMessage());
                        }
                        try {
                            dob.year = Integer.parseInt(szYear);
                        }catch(Exception e) {
                            L.d("Exception in parsing DOB/year; E="+e.getMessage());
                        }

                        // Now save the parsed & processed DOB
                        MyBackend.getInstance().currentUser.dob = dob;
                    }
                }
                else {
                    // A missing birthday is stored as day, month and year 0. Step 15 treats a year
                    // that is not positive as "no age".
                    L.v("INFO: no dob! Use 00/00/00");
                    DateOfBirth dob = new DateOfBirth();
                    dob.day   = 0;
                    dob.month = 0;
                    dob.year  = 0;
                    MyBackend.getInstance().currentUser.dob = dob;
                }

                // 12. Gender
                String gender = "";
                try {
                    gender = user.getProperty("gender").toString();
                }catch(Exception e) {
                    L.d("Exception in parsing gender; E="+e.getMessage());
                }
                L.v("gender="+gender);
                if( !gender.isEmpty() ) {
                    MyBackend.getInstance().currentUser.gender = gender;
                }
                else {
                    L.v("INFO: no value!");
                }

                // 13. Website (truncated to 49 characters)
                String website = "";
                try {
                    website = user.getProperty("website").toString();
                }catch(Exception e) {
                    L.d("Exception in parsing website; E="+e.getMessage());
                }
                L.v("website="+website);
                if( !website.isEmpty() ) {
                    // The website is cut to at most 49 characters: a 60-character URL keeps its
                    // first 49, and a 30-character one is kept whole.
                    MyBackend.getInstance().currentUser.qbUser.setWebsite(website.substring(0, Math.min(website.length(), 49)));
                }
                else {
                    L.v("AA INFO: no value!");
                }

                L.v("AA Facebook profile basic data imported successfully!");

                // 14. Values not available from Facebook,
                // or might require a bit of extra "tooling" to be created
                if( MyBackend.getInstance().currentUser.headline.isEmpty() && MyBackend.getInstance().currentUser.positions.size() > 0 ) {
                    // headline was emptied in step 00 and nothing sets it in between, so this runs
                    // whenever positions is non-empty. Entry 0, the first item of the work array
                    // or of an older list, forms "title at companyName".
                    Position latestPosition = MyBackend.getInstance().currentUser.positions.get(0);
                    MyBackend.getInstance().currentUser.headline = latestPosition.title + " at " + latestPosition.companyName;
                    L.v("Populated/headline: " + MyBackend.getInstance().currentUser.headline);
                }
                if( MyBackend.getInstance().currentUser.locationPlace.isEmpty() ) {
                    // Fixed texts fill what Facebook did not provide. locationPlace falls back to
                    // "No location available"; industry always becomes "Other", because step 00
                    // emptied it; languages gets "No languages data" when step 09 added nothing.
                    MyBackend.getInstance().currentUser.locationPlace = "No location available";
                    L.v("Populated/locationPlace: " + MyBackend.getInstance().currentUser.locationPlace);
                }
                if( MyBackend.getInstance().currentUser.industry.isEmpty() ) {
                    MyBackend.getInstance().currentUser.industry = "Other";
                    L.v("Populated/industry: " + MyBackend.getInstance().currentUser.industry);
                }
                if( MyBackend.getInstance().currentUser.languages.size() == 0 ) {
                    MyBackend.getInstance().currentUser.languages.add("No languages data");
                    L.v("Populated/languages: " + MyBackend.getInstance().currentUser.languages.toString());
                }

                // 15. Summary
                String bio = "";
                try {
                    // bio is read but not stored; the summary below is generated rather than taken
                    // from it.
                    bio = user.getProperty("bio").toString();
                }catch(Exception e) {
                    L.d("Exception in parsing bio; E="+e.getMessage());
                }
                L.v("bio="+bio);

                String szAge = "";
                // Age is computed only when dob.year is positive, so a zero or unparsed year gives
                // no age text.
                if( MyBackend.getInstance().currentUser.dob.year > 0 ) {
                    Date currentDate = new Date();
                    try{
                        // Only the year is passed, with month 1 and day 1. An exception for a
                        // negative age is caught below and leaves szAge empty, and an age of 0
                        // adds nothing either. With an age of 30 the piece reads ", 30 years
                        // old,".
                        int iAge = helperParseGraphMe_getAge(MyBackend.getInstance().currentUser.dob.year, 1, 1);
                        if( iAge > 0 ) {
                            szAge = ", " + iAge + " years old,";
                        }
                    }catch(Exception e) {
                        L.d("Could not parse age; E="+e.getMessage());
                    }
                }

                String szFirstname = MyBackend.getInstance().currentUser.firstName;
                String szHomeLocation = MyBackend.getInstance().currentUser.locationPlace;
                String szEducationMajor = "";
                String szEducationSchoolName = "";
                // The education with the largest numeric endYear supplies major and school, and
                // ties keep the earlier entry. A missing or non-numeric year counts as 0, and
                // because the comparison is strict and starts from 0 such an entry is never
                // chosen. So when no education has a year, szEducationMajor stays empty.
                if( MyBackend.getInstance().currentUser.educations.size() > 0 ) {
                    // Use the education with the latest graduation year
                    int iPreviousYear = 0;
                    for( Education edu : MyBackend.getInstance().currentUser.educations ) {
                        L.v("Education item="+edu.toString());
                        int iYear = 0;
                        try{
                            iYear = Integer.parseInt(edu.endYear);
                        }catch(Exception e) {
                            L.v("Could not parse graduation year; E="+e.getMessage());
                        }

                        if( iPreviousYear < iYear ) {
                            iPreviousYear = iYear;
                            szEducationMajor = edu.fieldOfStudy;
                            szEducationSchoolName = edu.schoolName;
                        }
                    }
                }
                String szHeadline = MyBackend.getInstance().currentUser.headline;

                String szSummary = "I am " + szFirstname + szAge + " from " + szHomeLocation + ". ";
                if( szEducationMajor.isEmpty() == false ) {
                    szSummary += "I studied " + szEducationMajor + " at " + szEducationSchoolName + " and am ";
                }else {
                    szSummary += "I am ";
                }
                szSummary += szHeadline + ".";
                szSummary += "\n\n" + "I am using AheadApp to do professional networking and to meet with new people near me.";

                MyBackend.getInstance().currentUser.summary = szSummary;
                L.v("Populated/summary: " + MyBackend.getInstance().currentUser.summary);

                // Lastly save and send broadcast!
                MyBackend.getInstance().saveToLocalStorage();
                // Success is broadcast only after both MyBackend and the flags are saved. The
                // picture, cover and friends requests start after that, so their results arrive
                // after receivers have already seen kFacebookApiGetProfileBasicSuccess.
                isProfileDownloaded = true;
                saveSettingsToLocalStorage();

                // Send broadcast notification
                Intent intentNotification = new Intent("kFacebookApiGetProfileBasicSuccess");
                intentNotification.putExtra("message", "Facebook profile data downloaded");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

                // Get also pictures
                helperApiGetPictures();

                // Get also connections
                helperApiGetFriends();

            }
            catch(Exception e) {
                // This catch covers every step above, including both JSONArray constructions and
                // the MyBackend calls. It broadcasts failure but leaves isProfileDownloaded as the
                // /me callback set it, true.
                L.v("Exception in parsing core data; E="+e.getMessage());

                // Send broadcast notification
                Intent intentNotification = new Intent("kFacebookApiGetProfileBasicFail");
                intentNotification.putExtra("message", "Facebook profile data exception");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
            }
        }
        else {
            // Reached when user or response is null: same failure broadcast, no state change.
            L.v("No basic profile data received!");

            // Send broadcast notification
            Intent intentNotification = new Intent("kFacebookApiGetProfileBasicFail");
            intentNotification.putExtra("message", "Facebook profile data exception");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
        }
    }

    /**
     * Returns the whole years between the given date and today. Today's year, month and day are
     * read before cal.set() overwrites the calendar, so this order matters. Both sides use
     * Calendar's zero-based month index, so the caller's month 1 is compared as the second month.
     * Example: a birth year 30 below the current year gives 30, or 29 when today's month index is
     * 0; the day test cannot subtract, since day 1 is the smallest. A future year gives a negative
     * value and throws IllegalArgumentException.
     */
    private int helperParseGraphMe_getAge (int year, int month, int day) {
        GregorianCalendar    cal = new GregorianCalendar();
        int                    y, m, d, a;
        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(year, month, day);
        a = y - cal.get(Calendar.YEAR);
        if ((m < cal.get(Calendar.MONTH))
                || ((m == cal.get(Calendar.MONTH)) && (d < cal.get(Calendar.DAY_OF_MONTH)))) {
            --a;
        }
        if(a < 0)
            throw new IllegalArgumentException("Age < 0");
        return a;
    }

    // Process me/picture data
    private void helperParseGraphMePicture(Response response)
    {
        // Reads the raw JSON of the me/picture reply: data.url becomes pictureUrl, and a
        // background thread downloads the bitmap. A missing data object or url member, or a null
        // response, broadcasts kFacebookApiGetProfileBasicFail; an empty url string does nothing.
        L.v("called..");

        if( response != null ) {
            try {
                String raw = response.getRawResponse().toString();
                L.v("raw=" + raw);

                JSONObject json = new JSONObject(raw);
                JSONObject data = json.getJSONObject("data");
                // getString throws if is_silhouette is absent, which sends the whole picture reply
                // to the failure branch even when url is present.
                L.v("is_silhouette="+data.getString("is_silhouette"));
                String url = data.getString("url");
                L.v("url="+url);

                if( !url.isEmpty() ) {
                    // Set Url of the picture
                    MyBackend.getInstance().currentUser.pictureUrl = url;

                    // Start job to load the actual picture
                    Thread threadGetProfilePicture = new Thread() {
                        // loadImageSync blocks, so it runs on its own Thread. The bitmap is
                        // written to currentUser.pictureData from that thread, and success or
                        // failure stays inside the thread with no broadcast.
                        public void run()
                        {
                            boolean bIsSuccess = true;

                            try {
                                // Try load from url
                                L.v("Try to load picture from url: " + url);
                                Bitmap bmp = ImageLoader.getInstance().loadImageSync(url);
                                if (bmp != null) {
                                    MyBackend.getInstance().currentUser.pictureData = bmp;
                                    L.v("Saved picture for current user; picture size=" + (bmp.getByteCount() / 1024) + " kB; size=" + bmp.getWidth() + "x" + bmp.getHeight());
                                } else {
                                    L.d("Bitmap data is NULL!");
                                    bIsSuccess = false;
                                }
                            }catch (Exception e) {
                                L.d("Exception when loading user profile picture; e=" + e.getMessage());
                                e.printStackTrace();
                                bIsSuccess = false;
                            }

                            if( bIsSuccess == true ) {
                                L.v("Basic profile picture downloaded!");
                            }
                            else {
                                L.v("Basic profile picture download failed!");
                            }
                        }
                    };
                    threadGetProfilePicture.start();

                    // Sent right after the thread starts, so receivers can run before pictureData
                    // is set; at this point only pictureUrl is certain to be filled.
                    Intent intentNotification = new Intent("kFacebookApiGetProfileBasicSuccessPicture");
                    intentNotification.putExtra("message", "Facebook profile picture data received!");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                }
            }catch(Exception e) {
                L.w("Exception in parsing FB picture json object; E="+e.getMessage());

                // Send broadcast notification
                Intent intentNotification = new Intent("kFacebookApiGetProfileBasicFail");
                intentNotification.putExtra("message", "Facebook profile picture data received!");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
            }
        }
        else {

            // Send broadcast notification
            Intent intentNotification = new Intent("kFacebookApiGetProfileBasicFail");
            intentNotification.putExtra("message", "Facebook profile picture data received!");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
        }
    }

    // Process me/cover data
    private void helperParseGraphMeCover(Response response)
    {
        // Copies cover.source into coverPhotoUrl. Any parse failure or a null response is dropped
        // without a broadcast, leaving the previous coverPhotoUrl.
        L.v("called..");

        if( response != null ) {
            try {
                String raw = response.getRawResponse().toString();
                L.v("raw=" + raw);

                JSONObject json = new JSONObject(raw);
                JSONObject cover = json.getJSONObject("cover");
                String coverPhotoUrl = cover.getString("source");
                L.v("coverPhotoUrl="+coverPhotoUrl);

                if( !coverPhotoUrl.isEmpty() ) {
                    // Set Url of the picture
                    MyBackend.getInstance().currentUser.coverPhotoUrl = coverPhotoUrl;
                }
            }catch(Exception e) {
                L.w("Exception in parsing FB cover json object; E="+e.getMessage());

                // Do not send error notification; Nothing worth reporting here
            }
        }
        else {
            L.v("Response is null! Do nothing..");

            // Do not send error notification; Nothing worth reporting here
        }
    }


    // Handle parsing of connections
    private void helperParseGraphFriends(Response response)
    {
        // Rebuilds currentUser.connections from the data array of /me/friends. The list is cleared
        // only when at least one friend is present, so an empty reply keeps the earlier
        // connections. A JSONException part way through leaves the list holding the friends added
        // before it.
        L.v("called..");

        ArrayList<Connection> arrayConnections = new ArrayList<Connection>();
        L.v("raw=" + response.getRawResponse());

        try {
            JSONObject json = new JSONObject(response.getRawResponse().toString());
            JSONArray jsonArrayUsers = json.getJSONArray("data");
            if( jsonArrayUsers.length() > 0 ) {
                MyBackend.getInstance().currentUser.connections.clear();
                for (int i = 0; i < jsonArrayUsers.length(); i++) {
                    JSONObject object = jsonArrayUsers.getJSONObject(i);
                    L.v("Facebook friend: " + object.toString());

                    // Each field is read in its own try and assigned only when non-empty, so a
                    // missing one leaves that Connection field at its initial value.
                    Connection conn = new Connection();

                    // First name
                    String first_name = "";
                    try {
                        first_name = object.getString("first_name");
                    }catch(Exception e) {
                        L.d("Exception in parsing first_name; E="+e.getMessage());
                    }
                    L.v("first_name="+first_name);
                    if( !first_name.isEmpty() ) {
                        conn.firstName = first_name;
                    }
                    // Last name
                    String last_name = "";
                    try {
                        last_name = object.getString("last_name");
                    }catch(Exception e) {
                        L.d("Exception in parsing last_name; E="+e.getMessage());
                    }
                    L.v("last_name="+last_name);
                    if( !last_name.isEmpty() ) {
                        conn.lastName = last_name;
                    }
                    // ID
                    String szid = "";
                    try {
                        szid = object.getString("id");
                    }catch(Exception e) {
                        L.d("Exception in parsing id; E="+e.getMessage());
                    }
                    L.v("id="+szid);
                    if( !szid.isEmpty() ) {
                        // The friend's Facebook id is stored in the linkedinID field of
                        // Connection.
                        conn.linkedinID = szid;
                    }
                    // Picture Url
                    String pictureUrl = "";
                    try {
                        // picture.data.url is the nested path of the picture field in the friends
                        // reply; any missing level leaves pictureUrl empty.
                        pictureUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");
                    }catch(Exception e) {
                        L.d("Exception in parsing pictureUrl; E="+e.getMessage());
                    }
                    L.v("pictureUrl="+pictureUrl);
                    if( !pictureUrl.isEmpty() ) {
                        conn.pictureUrl = pictureUrl;
                    }

                    // Save to global store
                    MyBackend.getInstance().currentUser.connections.add(conn);
                }
            }else{
                L.d("No friends to parse; Do nothing..");
            }
        }
        // No JSON to parse; Do nothing
        catch (JSONException e) {
            L.w("Exception in parsing /me/friends JSON data; E="+e.getMessage());
        }
    }

    public void apiGetProfileConnections() {
        L.v("called..");

    }

    public void apiGetProfileConnectionPictureURL(ArrayList arrayFacebookIDs ) {
        L.v("called..");

    }

    /**
     * Entry point for every session state change; the callback is ignored when AppUtils reports
     * the app is not running. OPEN sets isProviderInUse and either starts the /me download, or, if
     * the profile is already downloaded and qbUser has a non-empty login and a positive id,
     * broadcasts kGenCloseIntroductionScreen. CLOSED broadcasts kFacebookSessionClosed. Any other
     * state does nothing.
     */
    public void onSessionStateChange(Session session, SessionState state, Exception exception)
    {
        // If application is not running (eg is in process of shutting down),
        // do not process this callback
        if( AppUtils.getInstance().isAppRunning() == true ) {
            // Session opened
            if (state.isOpened()) {
                L.v("Facebook session state changed to OPEN");

                // Set the Facebook is in use..
                isProviderInUse = true;

                // If have not downloaded profile
                if( isProfileDownloaded == false ) {

                    // Get Facebook profile
                    L.v("Get Facebook profile data");
                    // apiGetProfileBasic re-checks the flag, so a second OPEN before the reply
                    // arrives is ignored there.
                    apiGetProfileBasic();
                }
                // If have already downloaded profile
                else{
                    String szLogin = "";
                    Integer intId = 0;
                    try {
                        // A missing qbUser, or a failure while reading it, leaves szLogin "" and
                        // intId 0. A null login or id is also rejected by the test below, so no
                        // broadcast is sent in those cases.
                        if (MyBackend.getInstance().currentUser.qbUser != null) {
                            szLogin = MyBackend.getInstance().currentUser.qbUser.getLogin();
                            intId = MyBackend.getInstance().currentUser.qbUser.getId();
                        }
                    }catch(Exception e) {
                        L.w("Could not get login or user-id; E=" + e.getMessage());
                        e.printStackTrace();
                    }

                    // If login has been created, then close the introduction screen...
                    if( szLogin != null && intId != null && szLogin.isEmpty() == false && intId > 0 ) {

                        // Send broadcast notification
                        Intent intentNotification = new Intent("kGenCloseIntroductionScreen");
                        intentNotification.putExtra("message", "Facebook session open; Profile API already downloaded..");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                    }

                }
            }
            // Session closed
            else if (state.isClosed()) {
                // The flags are not cleared here; only logoutFromFacebook() and
                // clearAllDataFromLocalStorage() reset them.
                L.v("Facebook session state changed to CLOSED");

                // Send broadcast notification
                Intent intentNotification = new Intent("kFacebookSessionClosed");
                intentNotification.putExtra("message", "Facebook session closed");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
            }
        }
        // Application closing down; Do nothing; We are not interested of this
    }

    // -----------------------------------------------------------------------------------------
    // Service-specific methods END
    // -----------------------------------------------------------------------------------------
}
