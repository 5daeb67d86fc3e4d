package com.lanvotor.app.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.objects.UserProfile;
import com.cyderen.utils.logger.L;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps the QuickBlox custom-object calls for invitation codes and approved email addresses. No
 * method returns a result. Each one reports through a local broadcast: the intent action says
 * success or failure, and the "message" extra names the operation. Every network step is
 * asynchronous, so the outcome always arrives after the method has returned.
 */
public class MyBackend implements QBCallback {

	/**
	 * Every broadcast and toast in this class goes through this context. It must be set before any
	 * method here runs or a server callback fires.
	 */
	private static Context appContext;
	/**
	 * The update methods read currentUser.qbUser inside their server callbacks, so it must be
	 * non-null by the time those callbacks run, not only when the call is made.
	 */
	public UserProfile currentUser = new UserProfile();

	/**
	 * Deletes every InvitationCode object whose stored code equals the normalised form of
	 * invitationCode. It sends exactly one success or failure broadcast, except when the matched
	 * objects have no ids.
	 */
	public void cancelInvitationCode(final String invitationCode) {
		L.v("called..");
		
		// invitationCode must be non-null, or isEmpty throws. An empty code sends a failure
		// broadcast and makes no request.
		if (invitationCode.isEmpty() == true) {
			
			L.v("Error! Invitation code is empty!");
			Intent intentNotification = new Intent("kBackendInvitationOnlyCancelCodeFailed");
			intentNotification.putExtra("message", "cancelInvitationCode");
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
			return;
		}
		
		String encodedInvitationCode = "";
		
		// The stored codes are kept URL-encoded, so the lookup encodes the same way. For example,
		// "Ab C" becomes "Ab+C".
		try {
			encodedInvitationCode = URLEncoder.encode(invitationCode, "UTF-8");
		} 
		catch (UnsupportedEncodingException ex) {
			L.v("Exception in URL encoding; E=" + ex.getMessage());
			ex.printStackTrace();
		}
		
		// If encoding produced nothing, the raw code is used instead. UTF-8 is always available on
		// Java platforms, so in practice this fallback only matters when the input itself encodes
		// to empty.
		if (encodedInvitationCode.isEmpty() == true) {
			encodedInvitationCode = invitationCode;
		}
		
		// Lowercasing happens after encoding, so percent escapes are lowercased too. For example,
		// "ä" becomes "%C3%A4" and then "%c3%a4". Stored codes must use this same order of steps
		// to match.
		encodedInvitationCode = encodedInvitationCode.toLowerCase();
		
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        // This is an exact match on the normalised string, and every object that matches is
        // returned, not just one.
        requestBuilder.eq("invitationCode", encodedInvitationCode);
        
        QBCustomObjects.getObjects("InvitationCode", requestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                if (result.isSuccess()) {

                    QBCustomObjectLimitedResult coResult = (QBCustomObjectLimitedResult)result;
                    ArrayList<QBCustomObject> cos = coResult.getCustomObjects();
                    L.d("InvitationCode fetch successful; count=" + cos.size());
                    
                    if (cos.size() > 0) {
                        
                    	// deleteObjects takes a list of ids, so all matches are removed in one
                    	// request, and one callback reports the outcome.
                    	StringifyArrayList<String> objIds = new StringifyArrayList<String>();

                    	for (int i = 0; i < cos.size(); i++) {
                        	QBCustomObject co = cos.get(i);
                            objIds.add(co.getCustomObjectId());
                        }	
                        
                        if (objIds.size() > 0) {
                            L.d("Deleting objects; count=" + objIds.size());
                            
                            QBCustomObjects.deleteObjects("InvitationCode", objIds, new QBCallbackImpl() {
                                @Override
                                public void onComplete(Result result) {
                                    // The success broadcast is sent only after the server confirms
                                    // the delete. Listeners can therefore treat the code as gone
                                    // once they receive it.
                                    if (result.isSuccess()) {
                                    
                                    	// successfully invitation code removed
                                    	Intent intentNotification = new Intent("kBackendInvitationOnlyCancelCodeSuccess");
                                    	intentNotification.putExtra("message", "cancelInvitationCode");
                                    	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                                    	
                                    	if(MyConfig.DEBUG_ENABLED){
                                    		Toast.makeText(appContext, "DEBUG: invitation code (" + invitationCode +") cancelled", Toast.LENGTH_SHORT).show();	
                                    	}
                                    }
                                    else {
                                        L.e("Errors in creating object: Errors=" + result.getErrors().toString());

                                        // failed to remove invitation code
                                        Intent intentNotification = new Intent("kBackendInvitationOnlyCancelCodeFailed");
                                        intentNotification.putExtra("message", "cancelInvitationCode");
                                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                                    }
                                }
                            });
                        }
                    }
                    else {
                    	L.i("No InvitationCode objects found; failed!");

                    	// failed to remove invitation code
                    	Intent intentNotification = new Intent("kBackendInvitationOnlyCancelCodeFailed");
                    	intentNotification.putExtra("message", "cancelInvitationCode");
                    	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                    }
                }
                else {
                    L.e("Errors in fetching invitation code objects; Errors=" + result.getErrors().toString());

                    // failed to remove invitation code
                    Intent intentNotification = new Intent("kBackendInvitationOnlyCancelCodeFailed");
                	intentNotification.putExtra("message", "cancelInvitationCode");
                	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                }
            }
        });
    }

	/**
	 * Records the current user against the invitation code: it adds the user's id to userIds and
	 * counts one more use. Only the first matching object is changed. A failed fetch is retried
	 * after one second.
	 */
	public void updateInvitationCodeWithCurrentUserData(final String invitationCode) {
		L.v("called..");
		
		// A null code throws here. An empty code sends a failure broadcast and makes no request.
		if(invitationCode.isEmpty()==true){
			
			L.w("Error! Invitation code is empty!");
	    	
	    	Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserFailed");
        	intentNotification.putExtra("message", "updateInvitationCodeWithCurrentUserData");
        	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
			return;
		}
		
		String encodedInvitationCode = "";
		
		try {
			// The code is normalised the same way as in cancelInvitationCode: URL-encode, fall
			// back to the raw code, then lowercase. Both methods must stay in step to find the
			// same objects.
			encodedInvitationCode = URLEncoder.encode(invitationCode, "UTF-8");
		} 
		catch (UnsupportedEncodingException ex) {
			L.v("Exception in URL encoding; E=" + ex.getMessage());
			ex.printStackTrace();
		}
		
		if (encodedInvitationCode.isEmpty() == true) {
			encodedInvitationCode = invitationCode;
		}
		
		encodedInvitationCode = encodedInvitationCode.toLowerCase();
		
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        requestBuilder.eq("invitationCode", encodedInvitationCode);
        
        QBCustomObjects.getObjects("InvitationCode", requestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                if (result.isSuccess()) {

                    QBCustomObjectLimitedResult coResult = (QBCustomObjectLimitedResult)result;
                    ArrayList<QBCustomObject> cos = coResult.getCustomObjects();
                    L.d("InvitationCode fetch successful; count=" + cos.size());
                  
                    if (cos.size() > 0) {
                    	for (int i = 0; i < cos.size(); i++) {
                        	QBCustomObject co = cos.get(i);
                        	// Only the first match gets the update.
                        	if (i == 0) {
                        		
                        		HashMap<String, Object> cofields = co.getFields();
                        		HashMap<String, Object> newfields = new HashMap<String, Object>();
                        		// add_to_set adds the id to the userIds array unless it is already
                        		// there. A user who redeems the same code twice therefore stays
                        		// listed once.
                        		newfields.put("add_to_set[userIds]", currentUser.qbUser.getId());
                        		
                        		// When the counter field does not exist yet, it is created with
                        		// the value 1. Otherwise the server applies the increment itself,
                        		// instead of this code writing back a count it read earlier.
                        		if(cofields.get("usedInvitations")==null){
                        			
                        			newfields.put("usedInvitations", 1);	
                        		}
                        		else{
                        			newfields.put("inc[usedInvitations]", 1);	
                        		}
                        		
                                // The update object carries only the id and the fields to change,
                                // built fresh rather than reusing co. That way the fields fetched
                                // from the server are not sent back.
                                QBCustomObject qbCustomObject = new QBCustomObject();
                                qbCustomObject.setClassName("InvitationCode");
                                qbCustomObject.setCustomObjectId(co.getCustomObjectId());
                                qbCustomObject.setFields(newfields);

                                QBCustomObjects.updateObject(qbCustomObject,
                                        new QBCallbackImpl() {
                                            @Override
                                            public void onComplete(Result result) {
                                                if (result.isSuccess()) {
                                                	
                                                	// successfully invitation code updated
                                                	Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserSuccess");
                                                	intentNotification.putExtra("message", "updateInvitationCodeWithCurrentUserData");
                                                	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                                                	
                                                	if(MyConfig.DEBUG_ENABLED){
                                                		Toast.makeText(appContext, "DEBUG: invitation code (" + invitationCode +") updated with current user data", Toast.LENGTH_SHORT).show();	
                                                	}
                                                }
                                                else {
                                                    L.w("Errors in updating object: Errors=" + result.getErrors().toString());
                                                    
                                                    // failed to update invitation code
                                                	Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserFailed");
                                                	intentNotification.putExtra("message", "updateInvitationCodeWithCurrentUserData");
                                                	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                                                }
                                            }
                                        });
                        	}
                        	else{
                        		
                        		// failed to update invitation code
                        		Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserFailed");
                            	intentNotification.putExtra("message", "updateInvitationCodeWithCurrentUserData");
                            	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                        	}
                    	}
                    }
                    else{
                    	
                   	    // failed to update invitation code
                		Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserFailed");
                        intentNotification.putExtra("message", "updateInvitationCodeWithCurrentUserData");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                   	
                        if(MyConfig.DEBUG_ENABLED){
                    		Toast.makeText(appContext, "DEBUG: invitation code (" + invitationCode +") is valid", Toast.LENGTH_SHORT).show();	
                    	}
                    }
                }
                else {
                    // On a failed fetch, the method waits one second and then issues the whole
                    // request again. The wait blocks whichever thread delivers this callback.
                    L.e("Could not fetch InvitationCode objects; Wait 1 sec and retry.. Errors=" + result.getErrors().toString());

                    if(MyConfig.DEBUG_ENABLED){
                		Toast.makeText(appContext, "DEBUG: invitation code (" + invitationCode +") fetch failed; retry!", Toast.LENGTH_SHORT).show();	
                	}
                    
                    try {
                        Thread.sleep(1 * 1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each failure starts a new fetch with the same code, so this repeats for as
                    // long as fetches keep failing.
                    updateInvitationCodeWithCurrentUserData(invitationCode);
                }
            }
        });
    }

	/**
	 * Checks whether the lowercased address is on the approved list and not yet claimed by a user.
	 * On success, it stores the group and the address in AppUtils before broadcasting. A failed
	 * fetch is retried after one second.
	 */
	public void checkIsInvitedWithApprovedEmailAddress(final String emailAddressInput, final int retryCount)
	{
		// The query uses the lowercased address with no URL encoding, so stored addresses must be
		// kept in lowercase. A null input throws here.
		final String approvedEmailAddress = emailAddressInput.toLowerCase();
		
		String encodedEmailAddress = "";
		if (encodedEmailAddress.isEmpty() == true) {
			encodedEmailAddress = approvedEmailAddress;
		}
		
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        requestBuilder.eq("emailAddress", encodedEmailAddress);
        
        QBCustomObjects.getObjects("ApprovedEmailAddresses", requestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                if (result.isSuccess()) {

                    QBCustomObjectLimitedResult coResult = (QBCustomObjectLimitedResult)result;
                    ArrayList<QBCustomObject> cos = coResult.getCustomObjects();
                    L.d("ApprovedEmailAddresses fetch successful; count=" + cos.size());
                    
                    if (cos.size() > 0) {

                    	for (int i = 0; i < cos.size(); i++) {
                        	QBCustomObject co = cos.get(i);
                            // Only the first match is evaluated, and its result is the one
                            // broadcast.
                            if (i == 0) {
                            
                            	HashMap<String, Object> fields = co.getFields();
                            	
                                // An acceptedUserId above 0 means the address is already claimed.
                                // An absent value, zero, a negative number, a non-String value or
                                // unparsable text all leave id at -1, which counts as unclaimed.
                                int id = -1;
                                if (fields.get("acceptedUserId") != null) {
                                    try {
                                        id = Integer.parseInt((String)fields.get("acceptedUserId"));
                                    }
                                    catch (Exception e) {
                                    	L.d("Exception in parsing acceptedUserId; E=" + e.getMessage());
                                    	e.printStackTrace();
                                    }
                                }

                                // An address that is already claimed counts as a failed check.
                                if (id > 0) {
                                    
                                	// failed to check invitation
                                	Intent intentNotification = new Intent("kBackendInvitationOnlyIsInvitedWithCodeFailed");
                                	intentNotification.putExtra("message", "checkIsInvitedWithApprovedEmailAddress");
                                	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

                                }
                                else{
                                    
                                	// groupId is read as a String. AppUtils keeps its previous
                                	// group value whenever the field is absent.
                                	String szGroupId = (String)fields.get("groupId");
                                	
                                	if (szGroupId != null) {
                                        // Both AppUtils values are set before the success
                                        // broadcast, so receivers can read them when they handle
                                        // it.
                                        AppUtils.getInstance().app_acceptedGroupId = szGroupId;
                                    }
                                	
                                	AppUtils.getInstance().app_acceptedMemberEmailAddress = approvedEmailAddress;
                                	
                                	// successfully checked invitation
                                	Intent intentNotification = new Intent("kBackendInvitationOnlyIsInvitedWithCodeSuccess");
                                	intentNotification.putExtra("message", "checkIsInvitedWithApprovedEmailAddress");
                                	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                                    
                                	if(MyConfig.DEBUG_ENABLED){
                                		Toast.makeText(appContext, "DEBUG: approved email address (" + approvedEmailAddress +") found!", Toast.LENGTH_SHORT).show();	
                                	}
                                }
                            }
                            else
                            {
                                // The first match has already sent its broadcast. Returning here
                                // ends the loop with no further broadcast.
                                L.w("WTF? More than one objects with the same invitation codes! Do nothing..");
                                return;
                            }
                        }
                    }
                    else
                    {
                        L.i("No ApprovedEmailAddresses objects found; failed!");

                    	// failed to check invitation
                    	Intent intentNotification = new Intent("kBackendInvitationOnlyIsInvitedWithCodeFailed");
                    	intentNotification.putExtra("message", "checkIsInvitedWithApprovedEmailAddress");
                    	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                    	
                    	if(MyConfig.DEBUG_ENABLED){
                    		Toast.makeText(appContext, "DEBUG: approved email address (" + approvedEmailAddress +") not found!", Toast.LENGTH_SHORT).show();	
                    	}
                    }
                }
                else
                {
                    // On a failed fetch, the method waits one second and retries with the same
                    // arguments, blocking the callback thread for that second.
                    L.e("Could not fetch InvitationCode objects; Wait 1 sec and retry.. Errors=" + result.getErrors().toString());
                	
                    if(MyConfig.DEBUG_ENABLED){
                		Toast.makeText(appContext, "DEBUG: approved email address (" + approvedEmailAddress +") fetch failed; retry!", Toast.LENGTH_SHORT).show();	
                	}
                    
                    try {
                        Thread.sleep(1 * 1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    checkIsInvitedWithApprovedEmailAddress(emailAddressInput, retryCount);
                }
            }
        });
	}

	/**
	 * Claims the approved address for the current user by writing the user's id into
	 * acceptedUserId. It fails if the address is missing or already claimed.
	 */
	public void updateApprovedEmailAddressWithCurrentUserData(final String emailAddressInput, final int retryCount) {
		L.v("called..");
		
		final String approvedEmailAddress = emailAddressInput.toLowerCase();
		
		// The check runs after lowercasing, so a null input throws on toLowerCase before reaching
		// it.
		if(approvedEmailAddress.isEmpty()==true){
			
			L.w("Error! Email address is empty!");

        	// failed to update email address
	    	Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserFailed");
        	intentNotification.putExtra("message", "updateInvitationCodeWithCurrentUserData");
        	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
			return;
		}
		
		String encodedEmailAddress = "";
		if (encodedEmailAddress.isEmpty() == true) {
			encodedEmailAddress = approvedEmailAddress;
		}
		
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        requestBuilder.eq("emailAddress", encodedEmailAddress);
        
        QBCustomObjects.getObjects("ApprovedEmailAddresses", requestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                if (result.isSuccess()) {

                    QBCustomObjectLimitedResult coResult = (QBCustomObjectLimitedResult)result;
                    ArrayList<QBCustomObject> cos = coResult.getCustomObjects();
                    L.d("ApprovedEmailAddresses fetch successful; count=" + cos.size());
                  
                    if (cos.size() > 0) {
                    	for (int i = 0; i < cos.size(); i++) {
                        	QBCustomObject co = cos.get(i);
                        	if (i == 0) {

                                HashMap<String, Object> fields = co.getFields();
                                
                                int id = -1;
                                // The rule is the same as in
                                // checkIsInvitedWithApprovedEmailAddress: only an id above 0
                                // counts as claimed.
                                if (fields.get("acceptedUserId") != null) {
                                    try {
                                        id = Integer.parseInt((String)fields.get("acceptedUserId"));
                                    }
                                    catch (Exception e) {
                                    	L.d("Exception in parsing acceptedUserId; E=" + e.getMessage());
                                    	e.printStackTrace();
                                    }
                                }
                                
                                if (id > 0) {
                                    
                                	// failed to update email address
                                	Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserFailed");
                                	// Email updates use the same broadcast actions as
                                	// invitation-code updates. Listeners tell the two apart by the
                                	// "message" extra.
                                	intentNotification.putExtra("message", "updateApprovedEmailAddressWithCurrentUserData");
                                	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                                }
                                else
                                {
                                    // Only acceptedUserId is written. Once it is set to a positive
                                    // id, later calls for this address fail.
                                    HashMap<String, Object> acceptFields = new HashMap<String, Object>();
                                    acceptFields.put("acceptedUserId", currentUser.qbUser.getId());

                                    QBCustomObject qbCustomObject = new QBCustomObject();
                                    qbCustomObject.setClassName("ApprovedEmailAddresses");
                                    qbCustomObject.setCustomObjectId(co.getCustomObjectId());
                                    qbCustomObject.setFields(acceptFields);

                                    QBCustomObjects.updateObject(qbCustomObject, new QBCallbackImpl() {
                                        @Override
                                        public void onComplete(Result result) {
                                            if (result.isSuccess()) {
                                            	
                                            	// successfully email address updated
                                            	Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserSuccess");
                                            	intentNotification.putExtra("message", "updateApprovedEmailAddressWithCurrentUserData");
                                            	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                                            	
                                            	if(MyConfig.DEBUG_ENABLED){
                                            		Toast.makeText(appContext, "DEBUG: Email address (" + approvedEmailAddress +") updated with current user data", Toast.LENGTH_SHORT).show();	
                                            	}
                                            }
                                            else
                                            {
                                                L.w("Errors in updating object: Errors=" + result.getErrors().toString());
                                                
                                            	// failed to update email address
                                            	Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserFailed");
                                            	intentNotification.putExtra("message", "updateApprovedEmailAddressWithCurrentUserData");
                                            	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                                            }
                                        }
                                    });
                                }
                        	}
                        	else
                            {
                        		
                        		// failed to update email address
                        		Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserFailed");
                            	intentNotification.putExtra("message", "updateApprovedEmailAddressWithCurrentUserData");
                            	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                        	}
                    	}
                    }
                    else
                    {
                        // failed to update email address
                    	Intent intentNotification = new Intent("kBackendInvitationOnlyUpdateCodeWithUserFailed");
                        intentNotification.putExtra("message", "updateApprovedEmailAddressWithCurrentUserData");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
                   	
                        if(MyConfig.DEBUG_ENABLED){
                    		Toast.makeText(appContext, "DEBUG: Email address (" + approvedEmailAddress +") not found!", Toast.LENGTH_SHORT).show();	
                    	}
                    }
                }
                else
                {
                    // On a failed fetch, the method waits one second and reissues the same
                    // request.
                    L.e("Could not fetch InvitationCode objects; Wait 1 sec and retry.. Errors=" + result.getErrors().toString());

                    if(MyConfig.DEBUG_ENABLED){
                		Toast.makeText(appContext, "DEBUG: Email address (" + approvedEmailAddress +") fetch failed; retry!", Toast.LENGTH_SHORT).show();	
                	}
                    
                    try {
                        Thread.sleep(1 * 1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    updateApprovedEmailAddressWithCurrentUserData(emailAddressInput, retryCount);
                }
            }
        });
    }
	
}
