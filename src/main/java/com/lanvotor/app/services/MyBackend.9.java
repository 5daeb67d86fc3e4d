package com.lanvotor.app.services;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import com.lanvotor.app.objects.ApprovedGroup;
import com.lanvotor.app.objects.Matches;
import com.lanvotor.app.objects.UserProfile;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.cyderen.utils.logger.L;
import com.quickblox.core.QBCallback;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.users.model.QBUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MyBackend implements QBCallback
{
    // Properties

    private int iLocationSearchLatestSeenAheadID = 0;
    public int timestampLastCompletedLocationSearch = 1122216300;

    public UserProfile currentUser = new UserProfile();

    public Matches matches = new Matches();

    public boolean isOnline = false;

    public ArrayList<ApprovedGroup> approvedGroups = new ArrayList<ApprovedGroup>();

    public String providerName = "";
    public boolean isProviderAuthenticated = false;

    private static Context appContext;

    private class Exclude implements ExclusionStrategy
    {

        @Override
        public boolean shouldSkipClass(Class<?> arg0)
        {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes field)
        {
            //skip all fields, which have no SerializedName annotation:
            SerializedName ns = field.getAnnotation(SerializedName.class);
            return (ns == null);
        }
    }

    private class ExcludeQbUser implements ExclusionStrategy
    {

        @Override
        public boolean shouldSkipClass(Class<?> arg0)
        {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes field)
        {
            // Only the field named "sdf" is skipped; every other QBUser field is written and read.
            return (field.getName().equals("sdf"));
        }
    }

    public void loadFromLocalStorage()
    {
        L.v("called..");

        Runnable bgThreadRunnable = new Runnable() { public void run() {
            synchronized (this)
            {
                try {
                SharedPreferences mPrefs = appContext.getSharedPreferences("com.lanvotor.app.backend", Context.MODE_PRIVATE);

                // Load user data
                String dataCurrentUser = mPrefs.getString("currentUser", "");
                // An empty string means nothing was saved yet; currentUser then stays as it was.
                if (dataCurrentUser.length() > 0) {
                    L.v("GSON UserProfile: " + dataCurrentUser);
                    
                    Exclude ex = new Exclude();
                    Gson gson = new GsonBuilder().addDeserializationExclusionStrategy(ex).addSerializationExclusionStrategy(ex).create();

                    UserProfile user = gson.fromJson(dataCurrentUser, UserProfile.class);
                    
                    // Session user data is stored separately from the UserProfile class
                    String dataQbUser = mPrefs.getString("qbUser", "");
                    
                    // The QBUser is read with its own Gson, because the annotation-only strategy
                    // above would not apply to its fields.
                    if (dataQbUser.length() > 0)
                    {
                        L.v("GSON dataQbUser: " + dataQbUser);
                                                
                        ExcludeQbUser exQb = new ExcludeQbUser();
                        gson = new GsonBuilder().addDeserializationExclusionStrategy(exQb).addSerializationExclusionStrategy(exQb).create();
                        
                        QBUser qbUser = gson.fromJson(dataQbUser, QBUser.class);
                        
                        // On a null result the user keeps whatever qbUser the parsed UserProfile
                        // carried. The log line below dereferences it, and any exception there is
                        // caught by the outer handler.
                        if (qbUser != null) {
                            
                            user.qbUser = qbUser;
                        }
                        else {
                            L.w("Errors in loading QB USER from local storage!");
                        }
                    }

                    L.v("parsed userprofile: firstName=" + user.firstName + "; linkedinID=" + user.linkedinID + "; qbUser.ID=" + user.qbUser.getId() + "; qbUser.email=" + user.qbUser.getEmail() + "; qbUser.login=" + user.qbUser.getLogin());
                    // The stored login is always replaced by linkedinID on load, so a login saved
                    // with the QBUser does not survive a reload.
                    user.qbUser.setLogin(user.linkedinID);
                    // Assigned only after parsing and logging succeed, so any exception above
                    // leaves the previous currentUser untouched.
                    currentUser = user;
                }
                }
                catch (Exception e) {
                    L.w("Exception in loading LinkedIn data from local storage; Exception=" + e.getMessage());
                    e.printStackTrace();
                }
                
                try {
                    // Load user picture from a separate file in external storage
                    String filename = "picture_"+currentUser.qbUser.getId() + ".png";
                    L.v("Load user profile picture.. filename="+filename);
                    
                    File file = new File(Environment.getExternalStorageDirectory() + File.separator + filename);
                    FileInputStream in = new FileInputStream(file);
                    
                    
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    // Integer division by 1024 gives whole kB, e.g. 262144 bytes logs "256kB".
                    L.v("Loaded picture.. size="+bmp.getByteCount()/1024+"kB");

                    if (bmp != null) {
                        currentUser.pictureData = bmp;
                    }
                }
                catch (Exception e) {
                    L.d("Exception in loading bitmap from local storage; Exception=" + e.getMessage());
                    e.printStackTrace();
                }

                // Load match data
                matches.loadMatchesFromLocalStorage(appContext);

                // Load actions
                currentUser.userActions.loadDataFromLocalStorage(appContext);

                // Load provider data
                try {
                    // This is the same preferences file, read again here so that provider data
                    // still loads when the user block above threw.
                    SharedPreferences mPrefs1 = appContext.getSharedPreferences("com.lanvotor.app.backend", Context.MODE_PRIVATE);

                    // The defaults false, "", 0 and the timestamp initializer apply when the keys
                    // were never committed.
                    isProviderAuthenticated = mPrefs1.getBoolean("isProviderAuthenticated", false);
                    providerName = mPrefs1.getString("providerName", "");
                    
                    iLocationSearchLatestSeenAheadID = mPrefs1.getInt("iLocationSearchLatestSeenAheadID", 0);
                    timestampLastCompletedLocationSearch = mPrefs1.getInt("timestampLastCompletedLocationSearch", 1122216300);
                    
           }
                catch (Exception e) {
                    L.w("Exception in loading provider data; E=" + e.getMessage());
                }
            }
        }};

        // run() is called directly, so the whole load executes synchronously on the caller's
        // thread.
        bgThreadRunnable.run();
    }

    public void saveToLocalStorage()
    {
        L.v("called..");

        Runnable bgThreadRunnable = new Runnable() { public void run() {
            synchronized (this)
            {
                SharedPreferences mPrefs = appContext.getSharedPreferences("com.lanvotor.app.backend", Context.MODE_PRIVATE);
                // This single editor is shared by every block below. Each commit writes all values
                // put so far, so a later commit also persists earlier puts.
                SharedPreferences.Editor editor = mPrefs.edit();
                
                try {
                    // Update user data

                    Exclude ex = new Exclude();
                    Gson gson = new GsonBuilder().addDeserializationExclusionStrategy(ex).addSerializationExclusionStrategy(ex).create();

                    String dataCurrentUser = gson.toJson(currentUser);
                    L.v("GSON dataCurrentUser: " + dataCurrentUser);
                    editor.putString("currentUser", dataCurrentUser);

                    // Session user data is stored separately from the UserProfile class
                    
                    ExcludeQbUser exQb = new ExcludeQbUser();
                    gson = new GsonBuilder().addDeserializationExclusionStrategy(exQb).addSerializationExclusionStrategy(exQb).create();

                    String dataQbUser = gson.toJson(currentUser.qbUser);
                    L.v("GSON dataQbUser: " + dataQbUser);
                    editor.putString("qbUser", dataQbUser);
                    
                    // User and QB user JSON are committed here, before the picture step, so they
                    // persist even if picture saving fails.
                    editor.commit();                    
                    
                }
                catch (Exception e) {
                    L.w("Exception in saving MyBackend data to local storage; Exception=" + e.getMessage());
                    e.printStackTrace();
                }
                
                // A picture is written only when a bitmap exists and has bytes.
                if ((currentUser.pictureData != null) && (currentUser.pictureData.getByteCount() > 0)) {
                    
                    try {
                        // Save user picture as a separate file in external storage
                        if (currentUser.qbUser.getId() != null)
                        {
                            String filename = "profile.png";
                            L.v("Saving profile picture.. filename="+filename);
                            
                            File file = new File(Environment.getExternalStorageDirectory() + File.separator + filename);
                            // createNewFile returns false when the file already exists, so the old
                            // file is deleted and creation retried. This way the picture replaces
                            // rather than appends.
                            boolean bFileCreatedOk = file.createNewFile();
                            
                            if (!bFileCreatedOk) {
                                // try to delete first old file
                                if (file.delete())
                                    L.d("Old file removed successfully!");
                                else
                                    L.w("Old file remove failed!");
                                                                 
                                bFileCreatedOk = file.createNewFile();
                            }
                           
                            if (bFileCreatedOk)
                            {
                                FileOutputStream out = new FileOutputStream(file);
                                // PNG is lossless, so Android ignores the quality value 90.
                                currentUser.pictureData.compress(Bitmap.CompressFormat.PNG, 90, out);
                                
                                try {
                                    out.flush();
                                    out.close();
                                }
                                catch (Exception e1)
                                {
                                    L.w("Exception in fileoutput flush + close; Exception=" + e1.getMessage());
                                    e1.printStackTrace();
                                }
                            
                            }
                            else {
                                L.e("Problem in saving user picture file!");
                            }
                        }
                        else {
                            L.d("ID is null; do not save picture!");
                        }
                    }
                    catch (Exception e) {
                        L.w("Exception in saving bitmap to local storage; Exception=" + e.getMessage());
                        e.printStackTrace();
                    }  
                }

                // Update match data
                matches.saveMatchesToLocalStorage(appContext);

                // Update actions
                currentUser.userActions.saveDataToLocalStorage(appContext);

                try {
                    editor.putBoolean("isProviderAuthenticated", isProviderAuthenticated);
                    editor.putString("providerName", providerName);
                    
                    editor.putInt("iLocationSearchLatestSeenAheadID", iLocationSearchLatestSeenAheadID);
                    editor.putInt("timestampLastCompletedLocationSearch", timestampLastCompletedLocationSearch);
                    
                    editor.commit();
                }
                catch (Exception e) {
                    L.w("Exception in saving provider data; E=" + e.getMessage());
                }
                
                try {
                    // This is a plain Gson without exclusion strategies, so every ApprovedGroup
                    // field is serialized.
                    Gson gson = new Gson();
                    String arrayString = gson.toJson(approvedGroups);
                    L.v("GSON approvedGroups: " + arrayString);
                    
                    editor.putString("approvedGroups", arrayString);
                    editor.commit();
                }
                catch (Exception e) {
                    L.w("Exception in saving approvedGroups; E=" + e.getMessage());
                }
            }
        }};

        bgThreadRunnable.run();
    }

    /**
     * One receiver handles all nine actions; it must tell them apart by the Intent action.
     */
    private void registerBroadcastListeners()
    {
            LocalBroadcastManager.getInstance(appContext).registerReceiver(backendBroadcastReceiver, new IntentFilter("internalBackendTask"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(backendBroadcastReceiver, new IntentFilter("kBackendRecommendationsBufferFull"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(backendBroadcastReceiver, new IntentFilter("kBackendNoMoreRecommendations"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(backendBroadcastReceiver, new IntentFilter("kBackendDownloadNextRecommendationSuccess"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(backendBroadcastReceiver, new IntentFilter("kLinkedInApiGetProfileBasicSuccess"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(backendBroadcastReceiver, new IntentFilter("kLinkedInApiGetProfileBasicSuccessPicture"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(backendBroadcastReceiver, new IntentFilter("kLinkedInApiGetProfileConnectionsSuccess"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(backendBroadcastReceiver, new IntentFilter("kFacebookApiGetProfileBasicSuccess"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(backendBroadcastReceiver, new IntentFilter("kFacebookApiGetProfileBasicSuccessPicture"));           
    }
    
    /**
     * Receives the outcome of QBAuth.createSession. Success sets isOnline and broadcasts
     * kBackendSessionEstablished, then logs in or broadcasts kBackendNoUser, then fetches settings
     * and approved groups. Failure broadcasts kBackendSessionNotEstablished and schedules a retry.
     */
    @Override
    public void onComplete(com.quickblox.core.result.Result result)
    {
        L.v("QBCallback result/statusCode=" + result.getStatusCode());

        if (result.isSuccess())
        {
            // success, login to app

            isOnline = true;

            Intent intentNotification = new Intent("kBackendSessionEstablished");
            intentNotification.putExtra("message", "Session established");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

            // If a provider has been authenticated earlier, then login
            if (MyBackend.getInstance().isProviderAuthenticated)
            {
                loginWithCurrentUserData("UserLogin");
            } else
            {
                Intent intentNotification2 = new Intent("kBackendNoUser");
                intentNotification2.putExtra("message", "No user");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification2);
            }

            // Get application settings
            getAppSettingsFromCloud(0);

            // Download approved groups
            getApprovedGroupsFromCloud(0);

        } else
        {
            // errors

            Intent intentNotification = new Intent("kBackendSessionNotEstablished");
            intentNotification.putExtra("message", "Session NOT established");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

            L.e("Errors when logging in. Errors: " + result.getErrors());
            
           L.i("isConnectedToNetwork=" + AppUtils.getInstance().isConnectedToNetwork());
            
            
            // Do automatic retry after small sleep time

            final int iAutomaticLoginRetriesToFail = 4;
            
            // If not connected yet, then sleep
            for (int iWaitCounter=0;!AppUtils.getInstance().isConnectedToNetwork() && iWaitCounter<iAutomaticLoginRetriesToFail;++iWaitCounter) {
                try {
                    Thread.sleep(2000);
                }
                catch (Exception e) {
                    L.w("Exception in sleep; E="+e.getMessage());                    
                }
            }

            // new Handler() binds to the calling thread's Looper, so this callback must arrive on
            // a thread that has one. Otherwise the constructor throws and no retry is scheduled.
            final Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    L.d("Do automatic retry of session creation after 2 secs..");
                    // The singleton is passed as the callback, so a failed retry comes back into
                    // onComplete and schedules another retry. Retries repeat for as long as
                    // session creation keeps failing.
                    QBAuth.createSession(MyBackend.getInstance());                   
                }
            }, 2000);             
                        
        }
    }

}
