package com.lanvotor.app.services;

import android.graphics.Bitmap;
import android.os.Environment;
import com.lanvotor.app.objects.Connection;
import com.lanvotor.app.objects.Education;
import com.lanvotor.app.objects.Matches;
import com.lanvotor.app.objects.Position;
import com.lanvotor.app.objects.UserProfile;
import com.cyderen.utils.logger.L;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.content.QBContent;
import com.quickblox.module.content.result.QBFileUploadTaskResult;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.custom.result.QBCustomObjectResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the signed-in user and the match lists, and wraps the QuickBlox calls that keep them in
 * sync with the cloud. Every cloud call here is asynchronous, so each method returns before its
 * uploads, deletes or updates finish, and results arrive only in the callbacks.
 */
public class MyBackend implements QBCallback {
    public UserProfile currentUser = new UserProfile();
    public Matches matches = new Matches();

    /**
     * Check with full recommendations list, matches list etc. if we have already downloaded data
     * from this user by his QB id.
     * @param qbid QB ID of the user we get data from
     * @return A boolean, true if we have this already, false if it's a new ID
     */
    public boolean helperDownloadFilterQbUserId(int qbid) {
        // Checks run in a fixed order and stop at the first hit: current user, recommendations,
        // wanna-be matches, candidates, discarded IDs, acted users (with the pending-request
        // exemption), then chat users.
        boolean bFilterOut = false;
        try {
            if (!bFilterOut) {
                if (currentUser.qbUser.getId() == qbid) {
                    L.v("Is current user: qbid=" + qbid);
                    bFilterOut = true;
                }
            }
            if (!bFilterOut) {
                for (UserProfile reco : matches.arrayRecommendations) {
                    int compare = reco.qbUser.getId();
                    if (compare == qbid) {
                        L.v("Is in recommendations array: qbid=" + qbid);
                        bFilterOut = true;
                        break;
                    }
                }
            }
            if (!bFilterOut) {
                for (UserProfile reco : matches.arrayWannaBeMatches) {
                    int compare = reco.qbUser.getId();
                    if (compare == qbid) {
                        L.v("Is in wanna-be matches array: qbid=" + qbid);
                        bFilterOut = true;
                        break;
                    }
                }
            }
            if (!bFilterOut) {
                for (UserProfile reco : matches.arrayCandidates) {
                    int compare = reco.qbUser.getId();
                    if (compare == qbid) {
                        L.v("Is in candidates array: qbid=" + qbid);
                        bFilterOut = true;
                        break;
                    }
                }
            }
            if (!bFilterOut) {
                for (int compare : matches.arrayDiscardedQbUserIds) {
                    if (compare == qbid) {
                        L.v("Is in discarded users array: qbid=" + qbid);
                        bFilterOut = true;
                        break;
                    }
                }
            }
            // A user already acted on is filtered out unless the ID is also a pending request.
            // That exemption only cancels this check: the earlier checks have already returned
            // true, and the chat-user check below can still filter the ID.
            if (!bFilterOut) {
                // This line is reached only when every earlier check missed, so isActed decides
                // the result unless the pending-request loop below clears it.
                bFilterOut = currentUser.userActions.isActed(qbid);
                L.v("Is already acted (voted / match): qbid=" + qbid);
                for (Integer compare : matches.arrayPendingRequests) {
                    // compare is an Integer and qbid an int, so this compares by value after
                    // unboxing, not by reference.
                    if (compare == qbid) {
                        L.v("BUT we ignore this because ID is a pending request: qbid=" + qbid);
                        bFilterOut = false;
                        break;
                    }
                }
            }
            if (!bFilterOut) {
                // MyChat is a singleton here. A non-null chat user for this ID means the user is
                // already in the matches or chat list.
                if (MyChat.getInstance().getChatUser(qbid) != null) {
                    L.v("Is in matches list / chat users list: qbid=" + qbid);
                    bFilterOut = true;
                }
            }
        } catch (Exception e) {
            L.w("Exception in filtering user before downloading.. E=" + e.getMessage());
            e.printStackTrace();
        }
        return bFilterOut;
    }

    /**
     * Check all data of current recommendations. If a user does not have any education
     * or position data, we re-download this from server.
     */
    public void checkRecommendationsDataValidityAndReDownloadIfNeeded() {
        L.v("called.. recommendations count=" + matches.arrayRecommendations.size());
        if (matches.arrayRecommendations.size() > 0) {
            // Null entries are skipped. A recommendation is fetched again when either its
            // positions or its educations list is empty, not only when both are.
            for (int i = 0; i < matches.arrayRecommendations.size(); i++) {
                UserProfile reco = matches.arrayRecommendations.get(i);
                if (reco != null) {
                    boolean bReDownloadNeeded = false;
                    if (reco.positions.size() == 0) {
                        L.v("No positions data for existing recommendation..");
                        bReDownloadNeeded = true;
                    }
                    if (reco.educations.size() == 0) {
                        L.v("No educations data for existing recommendation..");
                        bReDownloadNeeded = true;
                    }
                    if (bReDownloadNeeded) {
                        L.i("Re-download recommendation: " + reco.firstName + " " + reco.lastName + " (" + reco.linkedinID + " / " + reco.qbUser.getId() + ")");
                        // The stored distance is passed on so it is kept with the fetched data.
                        helperGetRecommendationDataWithQbUser(reco.qbUser, reco.distanceToUser);
                    }
                }
            }
        }
    }

    /**
     * Placeholder; only logs the call.
     */
    public void clearNextRecommendationsBuffer() {
        L.v("called..");
    }

    /**
     * Placeholder; only logs the call.
     */
    public void downloadGroups() {
        L.v("called..");
    }

    /**
     * Placeholder; only logs the call.
     */
    public void syncGroupsWithCurrentUserData() {
        L.v("called..");
    }

    /**
     * Upload the current picture data in currentUser.pictureData to cloud. If a picture file
     * is already stored on cloud, that file is updated instead.
     */
    public void helperUploadUserProfilePictureWithCurrentBitmapData() {
        L.v("called..");
        // With no bitmap the method only logs and sends nothing.
        if (currentUser.pictureData == null) {
            L.w("Error! No bitmap data to upload with current user!");
        }
        else {
            boolean bFileCreatedOk = false;
            // write to local storage
            String filename = "profile.png";
            // The path is fixed, so concurrent calls would share and overwrite the same file.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + filename);
            try {
                // createNewFile returns false when the file already exists. The old copy is
                // deleted and the file created again, so each upload writes a fresh file at the
                // same fixed path.
                bFileCreatedOk = file.createNewFile();
                if (bFileCreatedOk == false) {
                    if (file.delete()) {
                        L.d("Old file removed successfully!");
                    }
                    else {
                        L.w("Old file remove failed!");
                    }
                    bFileCreatedOk = file.createNewFile();
                }
                if (bFileCreatedOk) {
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 90 has no effect on the output.
                    currentUser.pictureData.compress(Bitmap.CompressFormat.PNG, 90, out);
                    try {
                        out.flush();
                        out.close();
                    } catch (Exception e2) {
                        L.w("Exception in fileoutput flush + close; Exception=" + e2.getMessage());
                        e2.printStackTrace();
                        // A failed flush or close counts as a failed write, and nothing is
                        // uploaded.
                        bFileCreatedOk = false;
                    }
                }
                else {
                    L.w("Problems in updating picture file!");
                }
            }
            catch (Exception e) {
                L.w("Exception in saving bitmap to local storage; Exception=" + e.getMessage());
                e.printStackTrace();
                bFileCreatedOk = false;
            }
            if (bFileCreatedOk) {
                Integer intFileId = currentUser.qbUser.getFileId();
                // A missing or non-positive file ID means no stored blob, so a new file is
                // uploaded. Any positive ID is updated in place.
                if (intFileId == null || intFileId.intValue() <= 0) {
                    // we have no old blobID (intFileId) stored, so let's upload this as a new file
                    QBContent.uploadFileTask(file, true, new QBCallbackImpl() {
                        @Override
                        public void onComplete(Result result) {
                            if (result.isSuccess()) {
                                QBFileUploadTaskResult fileUploadTaskResultResult = (QBFileUploadTaskResult) result;
                                final Integer intNewFileId = fileUploadTaskResultResult.getFile().getId();
                                L.i("Picture file updated successful! blobID=" + intNewFileId);
                                L.d("Picture public URL is: " + fileUploadTaskResultResult.getFile().getPublicUrl());
                                // The new file ID is stored locally before the account update
                                // below is confirmed. saveToLocalStorage runs right after that
                                // update is sent, not after it completes.
                                currentUser.qbUser.setFileId(intNewFileId);
                                currentUser.pictureUrl = fileUploadTaskResultResult.getFile().getPublicUrl();
                                // sync over cloud
                                QBUser user = new QBUser();
                                user.setId(currentUser.qbUser.getId());
                                user.setFileId(intNewFileId);
                                // Only the ID and the new file ID are set, so only those fields
                                // are sent in this update. A failure is only logged, and the local
                                // file ID stays changed.
                                QBUsers.updateUser(user, new QBCallbackImpl() {
                                    @Override
                                    public void onComplete(Result result) {
                                        if (result.isSuccess()) {
                                            L.d("User object updated successfully with new blobID; intNewFileId=" + String.valueOf(intNewFileId));
                                        }
                                        else {
                                            L.e("Error in updating user object; Errors=" + result.getErrors().toString());
                                        }
                                    }
                                });
                                saveToLocalStorage();
                            }
                            else {
                                L.e("Error in updating picture file; Errors=" + result.getErrors().toString());
                            }
                        }
                    });
                }
                else {
                    // update existing file with QB
                    QBContent.updateFileTask(file, intFileId.intValue(), new QBCallbackImpl() {
                        @Override
                        public void onComplete(Result result) {
                            if (result.isSuccess()) {
                                QBFileUploadTaskResult fileUploadTaskResultResult = (QBFileUploadTaskResult) result;
                                final Integer intNewFileId = fileUploadTaskResultResult.getFile().getId();
                                L.i("Picture file updated successfully! blobID=" + intNewFileId);
                                L.d("Picture public URL is: " + fileUploadTaskResultResult.getFile().getPublicUrl());
                                currentUser.pictureUrl = fileUploadTaskResultResult.getFile().getPublicUrl();
                                // The account record is only rewritten when the server returns a
                                // different file ID from the one already held.
                                if (intNewFileId.intValue() != currentUser.qbUser.getFileId().intValue()) {
                                    currentUser.qbUser.setFileId(intNewFileId);
                                    // sync over cloud
                                    QBUser user = new QBUser();
                                    user.setId(currentUser.qbUser.getId());
                                    user.setFileId(intNewFileId);
                                    QBUsers.updateUser(user, new QBCallbackImpl() {
                                        @Override
                                        public void onComplete(Result result) {
                                            if (result.isSuccess()) {
                                                L.d("User object updated successfully with new blobID; intNewFileId=" + String.valueOf(intNewFileId));
                                            }
                                            else {
                                                L.e("Error in updating user object; Errors=" + result.getErrors().toString());
                                            }
                                        }
                                    });
                                }
                                else {
                                    L.v("No need to update fileID in cloud DB");
                                }
                                // Runs whether or not the file ID changed, so the new pictureUrl
                                // is kept either way.
                                saveToLocalStorage();
                            }
                            else {
                                L.e("Error in updating existing picture file; Errors=" + result.getErrors().toString());
                            }
                        }
                    });
                }
            }
            else {
                L.w("Errors in creating file for upload!");
            }
        }
    }

    /**
     * This method will update ONLY UserProfile item and it's dependencies such as Positions and Educations.
     * User's QB Account should be updated with separate call to QBUsers.updateUser() for updating relevant user
     * account information.
     * Old Position & Education objects are deleted, only new versions are kept.
     * @param classid If empty string, will create new object, if else will update existing object with ID=classid
     */
    public void helperUpdateUserProfileWithCurrentUserData(String classid) {
        L.v("called..");
        // With no QB user nothing is sent and the caller gets no signal beyond the log.
        if (currentUser.qbUser == null) {
            L.e("User is NULL; Abort!");
        }
        else {
            // Captured once so every nested callback filters and logs with the same account ID.
            final Integer intUserId = currentUser.qbUser.getId();
            // convert user's fields into saved fields for the quickblox service
            HashMap<String, Object> fields = new HashMap<String, Object>();
            fields.put("linkedinID", currentUser.linkedinID);
            fields.put("firstName", currentUser.firstName);
            fields.put("lastName", currentUser.lastName);
            fields.put("maidenName", currentUser.maidenName);
            fields.put("headline", currentUser.headline);
            fields.put("tagline", currentUser.tagline);
            fields.put("locationPlace", currentUser.locationPlace);
            fields.put("locationCountry", currentUser.locationCountry);
            fields.put("industry", currentUser.industry);
            fields.put("numOfConnections", currentUser.numOfConnections);
            fields.put("summary", currentUser.summary);
            fields.put("positions", "NOT USED");
            fields.put("pictureUrl", currentUser.pictureUrl);
            StringifyArrayList<String> listLangs = new StringifyArrayList<String>();
            // An empty source list is never sent empty; it becomes a one-element list holding "".
            // The skills and connections lists follow the same rule.
            if (currentUser.languages.size() > 0) {
                listLangs.addAll(currentUser.languages);
            }
            else {
                listLangs.add("");
            }
            fields.put("languages", listLangs);
            StringifyArrayList<String> listSkills = new StringifyArrayList<String>();
            if (currentUser.skills.size() > 0) {
                listSkills.addAll(currentUser.skills);
            }
            else {
                listSkills.add("");
            }
            fields.put("skills", listSkills);
            fields.put("certifications", "NOT USED");
            fields.put("educations", "NOT USED");
            fields.put("numOfRecommenders", currentUser.numOfRecommenders);
            fields.put("recommendations", "NOT USED");
            // dob as day/month/year
            if (currentUser.dob != null) {
                // Parts are joined as they are, with no padding: day 5, month 3, year 1990 give
                // "5/3/1990". A null dob is stored as the text "No Data".
                String dobString = currentUser.dob.day + "/" + currentUser.dob.month + "/" + currentUser.dob.year;
                fields.put("dob", dobString);
            }
            else {
                fields.put("dob", "No Data");
            }
            fields.put("honors", "NOT USED");
            StringifyArrayList<String> listIDs = new StringifyArrayList<String>();
            if (currentUser.connections.size() > 0) {
                // Only each connection's linkedinID is stored, in list order.
                for (int c = 0; c < currentUser.connections.size(); c++) {
                    Connection conn = currentUser.connections.get(c);
                    listIDs.add(conn.linkedinID);
                }
            }
            else {
                listIDs.add("");
            }
            fields.put("connections", listIDs);
            fields.put("publicProfileUrl", currentUser.publicProfileUrl);
            fields.put("tagline", currentUser.tagline);
            fields.put("projectUrl", currentUser.projectUrl);
            fields.put("projectTagline", currentUser.projectTagline);
            QBCustomObject qbCustomObject = new QBCustomObject();
            // classid must not be null, or this throws before any cloud call. The same
            // createObject call is used in both cases; the only difference is whether an object ID
            // is set.
            if (classid.length() > 0) {
                // update specified object
                qbCustomObject.setCustomObjectId(classid);
            }
            qbCustomObject.setClassName("UserProfile");
            qbCustomObject.setFields(fields);
            QBCustomObjects.createObject(qbCustomObject, new QBCallbackImpl() {
                @Override
                public void onComplete(Result result) {
                    if (result.isSuccess()) {
                        QBCustomObjectResult qbCustomObjectResult = (QBCustomObjectResult) result;
                        QBCustomObject qbCustomObject = qbCustomObjectResult.getCustomObject();
                        L.d("UserProfile object created/updated successfully: " + qbCustomObject.toString());
                        // Keeps the ID returned by the server, so a later call can pass it as
                        // classid.
                        currentUser.qbUserProfileID = qbCustomObject.getCustomObjectId();


                        // Positions and educations are only replaced when the local list is
                        // non-empty. An empty list leaves any old cloud objects untouched.
                        if (currentUser.positions.size() > 0) {
                            // first delete old Position objects from cloud
                            // find old Position objects from cloud for this user
                            QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
                            // Old objects are found only by their user_id field matching the
                            // account ID captured before the upload began.
                            requestBuilder.eq("user_id", intUserId);
                            QBCustomObjects.getObjects("Position", requestBuilder, new QBCallbackImpl() {
                                @Override
                                public void onComplete(Result result) {
                                    if (result.isSuccess()) {
                                        QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult) result;
                                        ArrayList<QBCustomObject> cos = coresult.getCustomObjects();
                                        L.d("Received Position(s): count=" + cos.size());
                                        StringifyArrayList<String> objIDs = new StringifyArrayList<String>();
                                        for (QBCustomObject co : cos) {
                                            objIDs.add(co.getCustomObjectId());
                                        }
                                        if (objIDs.size() > 0) {
                                            QBCustomObjects.deleteObjects("Position", objIDs, new QBCallbackImpl() {
                                                @Override
                                                public void onComplete(Result result) {
                                                    if (result.isSuccess()) {
                                                        L.d("Old Position(s) deleted successfully!");
                                                    }
                                                    else {
                                                        L.d("Old Position(s) delete failed! Errors=" + result.getErrors().toString());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    else {
                                        L.e("No old Position(s) objects found.");
                                    }

                                    // currentUser.positions is read when the lookup returns, not
                                    // when the method was called, so changes made in between are
                                    // uploaded. New objects are created right after the delete
                                    // request is sent, without waiting for its result, and also
                                    // when the lookup itself fails.
                                    for (int p = 0; p < currentUser.positions.size(); p++) {
                                        Position pos = currentUser.positions.get(p);
                                        L.v("Uploading new Position item to cloud: " + pos.title + " (" + pos.companyName + ")");
                                        // convert user's Position fields into saved fields for QB
                                        HashMap<String, Object> fields = new HashMap<String, Object>();
                                        fields.put("title", pos.title);
                                        fields.put("companyName", pos.companyName);
                                        fields.put("startMonth", pos.startMonth);
                                        fields.put("startYear", pos.startYear);
                                        fields.put("endMonth", pos.endMonth);
                                        fields.put("endYear", pos.endYear);
                                        fields.put("summary", pos.summary);
                                        QBCustomObject qbCustomObject = new QBCustomObject();
                                        qbCustomObject.setClassName("Position");
                                        qbCustomObject.setFields(fields);
                                        QBCustomObjects.createObject(qbCustomObject, new QBCallbackImpl() {
                                            @Override
                                            public void onComplete(Result result) {
                                                if (result.isSuccess()) {
                                                    L.d("New Position object created successfully!");
                                                }
                                                else {
                                                    L.e("New Position object creation failed! Errors=" + result.getErrors().toString());
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        else {
                            L.v("No positions for user: " + currentUser.firstName + " (" + String.valueOf(intUserId) + ")");
                        }


                        if (currentUser.educations.size() > 0) {
                            // first delete old Education objects from cloud
                            // find old Education objects from cloud for this user
                            QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
                            requestBuilder.eq("user_id", intUserId);
                            QBCustomObjects.getObjects("Education", requestBuilder, new QBCallbackImpl() {
                                @Override
                                public void onComplete(Result result) {
                                    if (result.isSuccess()) {
                                        QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult) result;
                                        ArrayList<QBCustomObject> cos = coresult.getCustomObjects();
                                        L.d("Received Education(s): count=" + cos.size());
                                        StringifyArrayList<String> objIDs = new StringifyArrayList<String>();
                                        for (QBCustomObject co : cos) {
                                            objIDs.add(co.getCustomObjectId());
                                        }
                                        if (objIDs.size() > 0) {
                                            QBCustomObjects.deleteObjects("Education", objIDs, new QBCallbackImpl() {
                                                @Override
                                                public void onComplete(Result result) {
                                                    if (result.isSuccess()) {
                                                        L.d("Old Education(s) deleted successfully!");
                                                    }
                                                    else {
                                                        L.e("Old Education(s) delete failed! Errors=" + result.getErrors().toString());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    else {
                                        L.e("No old Education(s) objects found.");
                                    }

                                    // Same flow as for positions: the list is read at callback
                                    // time, and creation neither waits for the delete result nor
                                    // depends on the lookup succeeding.
                                    for (int p = 0; p < currentUser.educations.size(); p++) {
                                        Education edu = currentUser.educations.get(p);
                                        L.v("Uploading new Education item to cloud: " + edu.degree + " (" + edu.schoolName + ")");
                                        // convert user's Education fields into saved fields for QB
                                        HashMap<String, Object> fields = new HashMap<String, Object>();
                                        fields.put("schoolName", edu.schoolName);
                                        fields.put("fieldOfStudy", edu.fieldOfStudy);
                                        fields.put("startYear", edu.startYear);
                                        fields.put("endYear", edu.endYear);
                                        fields.put("degree", edu.degree);
                                        fields.put("activities", edu.activities);
                                        fields.put("notes", edu.notes);
                                        QBCustomObject qbCustomObject = new QBCustomObject();
                                        qbCustomObject.setClassName("Education");
                                        qbCustomObject.setFields(fields);
                                        QBCustomObjects.createObject(qbCustomObject, new QBCallbackImpl() {
                                            @Override
                                            public void onComplete(Result result) {
                                                if (result.isSuccess()) {
                                                    L.d("New Education object created successfully!");
                                                }
                                                else {
                                                    L.e("New Education object creation failed! Errors=" + result.getErrors().toString());
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        else {
                            L.v("No educations for user: " + currentUser.firstName + " (" + String.valueOf(intUserId) + ")");
                        }


                        // create statistics for this user if there is none
                        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
                        requestBuilder.eq("user_id", intUserId);
                        // Runs after every successful profile save, whether or not positions or
                        // educations were uploaded. The counters below are only created when this
                        // lookup reports failure.
                        QBCustomObjects.getObjects("Statistics", requestBuilder, new QBCallbackImpl() {
                            @Override
                            public void onComplete(Result result) {
                                if (result.isSuccess()) {
                                    L.d("Found previous statistics objects; OK, do nothing!");
                                }
                                else {
                                    L.d("No Statistics(s) objects found. Create new now!");
                                    // convert user's Statistics fields into saved fields for QB
                                    HashMap<String, Object> fields = new HashMap<String, Object>();
                                    // Counters are stored as the string "0", not as numbers.
                                    fields.put("totalViews", "0");
                                    fields.put("totalVotesYes", "0");
                                    fields.put("totalMatches", "0");
                                    QBCustomObject qbCustomObject = new QBCustomObject();
                                    qbCustomObject.setClassName("Statistics");
                                    qbCustomObject.setFields(fields);
                                    QBCustomObjects.createObject(qbCustomObject, new QBCallbackImpl() {
                                        @Override
                                        public void onComplete(Result result) {
                                            if (result.isSuccess()) {
                                                L.d("New Statistics object created successfully!");
                                            }
                                            else {
                                                L.e("New Statistics object creation failed! Errors=" + result.getErrors().toString());
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else {
                        L.e("Errors in creating UserProfile object: Errors=" + result.getErrors().toString());
                    }
                }
            });
        }
    }

}
