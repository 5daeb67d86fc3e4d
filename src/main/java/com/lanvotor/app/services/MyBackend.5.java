package com.lanvotor.app.services;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.objects.UserActions;
import com.lanvotor.app.objects.UserProfile;
import com.cyderen.utils.logger.L;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.custom.result.QBCustomObjectResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the signed-in user's data in currentUser and syncs it with the UserProfile, UserActions
 * and Statistics custom-object classes, each matched by user_id. Every backend call is
 * asynchronous, so the public methods return before any work is done and results only show up in
 * the callbacks.
 */
public class MyBackend implements QBCallback {
	
	public UserProfile currentUser = new UserProfile();    // initialize empty user-profile

    // function to create statistics object if empty
    private void helperCheckStatisticsExistsAndCreateIfNot() {
    	L.v("called..");
    	
    	// check if statistics-object does not exists, create new
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        requestBuilder.eq("user_id", getInstance().currentUser.qbUser.getId());
        QBCustomObjects.getObjects("Statistics", requestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                // success 
                if(result.isSuccess()){
                	QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;                        	
                	ArrayList<QBCustomObject>cos = coresult.getCustomObjects();
                	L.d("Received Statistics: " + cos.toString() + "; count=" + cos.size());

                	// already existing statistics object?
                	if (cos.size()==0) {
                    	
                    	// NOT existing: so, we have to create new:
                		QBCustomObject co = new QBCustomObject();
                        co.setClassName("Statistics");
                        
                        HashMap<String, Object> fields = new HashMap<String, Object>();
                        // Counters start at "0" so that later inc[...] updates have a number to
                        // add to.
                        fields.put("totalViews", "0");
                        fields.put("totalVotedYes", "0");
                        fields.put("totalMatches", "0");
                        co.setFields(fields);
                        
                        // user_id is not put into the fields; the lookup above relies on the
                        // user_id the backend stores for the user who creates the record.
                        QBCustomObjects.createObject(co, new QBCallbackImpl() {
                            @Override
                            public void onComplete(Result result) {
                                if(result.isSuccess()){
                                	QBCustomObjectResult updateResult = (QBCustomObjectResult)result;                        	
                                	QBCustomObject qbCustomObject = updateResult.getCustomObject();
                                	L.d("Statistics object created successfully; record-id: " + qbCustomObject.getCustomObjectId());
                                }
                                else {
                                    L.e("Error in creating statistics object; Errors=" + result.getErrors().toString());
                                }
                            }
                        });
                	}
                	else {
                    	// already existing
                		L.w("Statistics object exists; OK, do nothing...");
                    }

                }
                else {
                	L.e("No Statistics; Do nothing!");
                }
            }
        });	
    }
	
	// function to update user infos
	public void updateUserWithCurrentUserData() {
    	L.v("called..");
    	
    	// The callbacks are anonymous classes where this means the callback, so the outer instance
    	// is kept in ptr.
    	final MyBackend ptr = this;
    	
    	// check if user-profile-object already exists, delete & update,
    	// or create new one.
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        requestBuilder.eq("user_id", currentUser.qbUser.getId());
        QBCustomObjects.getObjects("UserProfile", requestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                // success 
                if(result.isSuccess()){
                	QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;                        	
                	ArrayList<QBCustomObject>cos = coresult.getCustomObjects();
                	L.d("Received UserProfiles: " + cos.toString() + "; count=" + cos.size());

                    // delete after fetch - then create new
                	StringifyArrayList<String> objIDs = new StringifyArrayList<String>();
                    for (QBCustomObject co : cos) {
                        objIDs.add(co.getCustomObjectId());
                    }
                    
                    // exists?
                    if (objIDs.size()>0) {                            	
                        // Every profile found is deleted and then a fresh one is written from
                        // currentUser, rather than patching the existing record.
                        QBCustomObjects.deleteObjects("UserProfile", objIDs, new QBCallbackImpl() {
                            @Override
                            public void onComplete(Result result) {
                                if(result.isSuccess()){
                                    L.d("Old UserProfile(s) deleted successfully!");
                                }
                                else {
                                    L.e("Old UserProfile(s) delete failed! Errors=" + result.getErrors().toString());	
                                }
                                
                                // create/update profile
                                ptr.helperUpdateUserProfileWithCurrentUserData("");
                            }
                        });        
                    }
                    else {
                    	// create/update profile
                        ptr.helperUpdateUserProfileWithCurrentUserData("");
                    }                        
                }
                else {
                	// On a failed fetch a profile is still created, so records the fetch did not
                	// see stay in place.
                	L.e("No UserProfile; Create new one for this user now!");

                    // create/update profile
                    ptr.helperUpdateUserProfileWithCurrentUserData("");
                }
            }
        });
    }
	
	// function to update user tags
	public void updateUserObjectTagsWithCurrentUserData() {
    	L.v("called..");
    	
    	// our user exists?
    	if (currentUser.qbUser.getId()==0) {
    		L.e("Error! No user! Abort..");
    		return;
    	}

    	// do we have tags?
    	if (currentUser.qbUser.getTags().size()==0) {
    		L.e("Error! No tags! Abort..");
    		return;
    	}

    	// submit tags to quickblox now
        QBUser user = new QBUser();
        user.setId(currentUser.qbUser.getId());
        user.setTags(currentUser.qbUser.getTags());
        QBUsers.updateUser(user, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                if (result.isSuccess()) {
                	L.d("User object updated successfully with tags");
                } else {
                    L.e("Error in updating user object; Errors=" + result.getErrors().toString());
                }
            }
        });
    }
	
	// function to update user infos if not exist
	private void updateUserProfileWithCurrentUserDataIfNotExist() {
    	L.v("called..");
    	
    	final MyBackend ptr = this;
    	
    	// check if user-profile-object already exists, remove extra ones,
    	// or create new one.
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        requestBuilder.eq("user_id", currentUser.qbUser.getId());
        QBCustomObjects.getObjects("UserProfile", requestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                // success 
                if(result.isSuccess()){
                	QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;                        	
                	ArrayList<QBCustomObject>cos = coresult.getCustomObjects();
                	L.d("Received UserProfiles: " + cos.toString() + "; count=" + cos.size());

                	// check if user-profile exists, if not, create new one
                    if (cos.size()==0) {
                    	L.i("No UserProfile objects; Create new one for this user now!");
                    	
                    	// create/update profile
                        ptr.helperUpdateUserProfileWithCurrentUserData("");
                        
                        // create/update statistics entry if not existing
                        ptr.helperCheckStatisticsExistsAndCreateIfNot();
                    }
                    else 
                    if (cos.size()>1) {
                        // delete all but keep first only to be sure that there is only ONE userprofile object for any given user:
                    	StringifyArrayList<String> objIDs = new StringifyArrayList<String>();
                        // Starting at 1 keeps whichever profile the backend returned first; all
                        // later ones are deleted.
                        for (int i = 1; i < cos.size(); i++) {        // start from index 1 (not 0)
                            QBCustomObject co = cos.get(i);
                            objIDs.add(co.getCustomObjectId());
                        }
                        // exists?
                        if (objIDs.size()>0) {                            	
                            QBCustomObjects.deleteObjects("UserProfile", objIDs, new QBCallbackImpl() {
                                @Override
                                public void onComplete(Result result) {
                                    if(result.isSuccess()){
                                        L.d("Extra UserProfile(s) deleted successfully!");
                                    }
                                    else {
                                        L.e("Extra UserProfile(s) delete failed! Errors=" + result.getErrors().toString());	
                                    }
                                }
                            });        
                        }
                    }
                    else {
                        L.d("UserProfile exists; We are happy :)");
                    }
                }
                else {
                	L.w("Failed to fetch UserProfile object; Create new one for this user now! Errors=" + result.getErrors().toString());

                    // create/update profile
                    ptr.helperUpdateUserProfileWithCurrentUserData("");

                    // create/update statistics entry if not existing
                    ptr.helperCheckStatisticsExistsAndCreateIfNot();
                }
            }
        });
    }
    
    // function to update user's profile picture (not URL)
	public void updateUserProfilePictureWithCurrentUserData() {
    	L.v("called..");
    	
    	final MyBackend ptr = this;
    	
    	// do we have a picture at all?
    	if (currentUser.pictureUrl.length()==0) {
    		L.w("No picture URL for user; Abort!");
    		return;
    	}
    	
    	// download user's profile picture and update picture data -- if not available yet
    	if (currentUser.pictureData==null) {
    		// call universalimageloader to download user's profile picture
    		ImageLoader.getInstance().loadImage(currentUser.pictureUrl, new ImageLoadingListener() {
    			
    			@Override
    			public void onLoadingStarted(String imageUri, View view) {
    			}
    			
    			@Override
    			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    				L.e("Downloading of user picture failed! Abort!");
    			}
    			
    			@Override
    			public void onLoadingComplete(String imageUri, View view,
    					Bitmap loadedImage) {
    				L.d("Downloading of user picture completed! Continue...");
    		    	// The downloaded bitmap is cached, so later calls skip the download and go
    		    	// straight to the upload. After a failed or cancelled download pictureData
    		    	// stays null, so the next call downloads again.
    		    	currentUser.pictureData = loadedImage;
    		    	ptr.helperUploadUserProfilePictureWithCurrentBitmapData();
    			}
    			
    			@Override
    			public void onLoadingCancelled(String imageUri, View view) {
    				L.w("Downloading of user picture cancelled! Abort!");
    			}
    		});    				
    	}
    	else {
    		ptr.helperUploadUserProfilePictureWithCurrentBitmapData();
    	}    	    	
    }
	
	// function to update user's connections
	public void updateUserConnectionsWithCurrentUserData() {
    	L.v("called..");
    }
	
	// function to update the user's actions
	public void  helperUpdateUserActions() {
    	L.v("called..");
    	
    	// collect user-actions fields
    	HashMap<String, Object> fields = new HashMap<String, Object>();
        StringifyArrayList<Integer> listYesVotes = new StringifyArrayList<Integer>();
        if (currentUser.userActions.arrayYesVotes.size()>0) {
        	listYesVotes.addAll(currentUser.userActions.arrayYesVotes);
        }
        else {
        	// An empty vote list is sent as a single 0 entry, not as an empty list. On reload that
        	// 0 comes back as an entry, so a list saved empty is restored with one element.
        	listYesVotes.add(0);        		
        }
        fields.put("listYesVotes", listYesVotes);

        StringifyArrayList<Integer> listNoVotes = new StringifyArrayList<Integer>();
        if (currentUser.userActions.arrayNoVotes.size()>0) {
        	listNoVotes.addAll(currentUser.userActions.arrayNoVotes);
        }
        else {
        	listNoVotes.add(0);        		
        }
        fields.put("listNoVotes", listNoVotes);

        StringifyArrayList<Integer> listMatches = new StringifyArrayList<Integer>();
        if (currentUser.userActions.arrayMatches.size()>0) {
        	listMatches.addAll(currentUser.userActions.arrayMatches);
        }
        else {
        	listMatches.add(0);        		
        }
        fields.put("listMatches", listMatches);

        fields.put("invitationCode", currentUser.userActions.invitationCode);
        fields.put("checkInGroup", currentUser.userActions.checkInGroup);
        fields.put("appStartCounter", currentUser.userActions.iApplicationStartCounter);
        fields.put("chatMessagesSentCounter", currentUser.userActions.iChatMessagesSentCounter);

        StringifyArrayList<String> groups = new StringifyArrayList<String>();
        if (currentUser.userActions.groups.size()>0) {
        	groups.addAll(currentUser.userActions.groups);
            // Unlike the vote lists, groups is only sent when non-empty. When the field is absent,
            // the loader restores an empty list.
            fields.put("groups", groups);
        }        
        
        // send requested user-actions to backend cloud
        QBCustomObject qbCustomObject = new QBCustomObject();
        qbCustomObject.setClassName("UserActions");
        qbCustomObject.setFields(fields);
        
        // This always creates a new record. Only updateUserActionsWithCurrentUserData deletes the
        // old ones first, so calling this directly adds another UserActions record, and the loader
        // reads only the first one returned.
        QBCustomObjects.createObject(qbCustomObject, new QBCallbackImpl() {

            @Override
            public void onComplete(Result result) {
                if(result.isSuccess()){
                	QBCustomObjectResult qbCustomObjectResult = (QBCustomObjectResult)result;
                	QBCustomObject qbCustomObject = qbCustomObjectResult.getCustomObject();
                    L.d("UserActions object created/updated successfully: " + qbCustomObject.toString());
                    
                    // store record-id of user-actions-object
                    currentUser.qbUserActionsID = qbCustomObject.getCustomObjectId();
                }
                else {
                    L.e("Errors in creating UserActions object! Errors=" + result.getErrors().toString());
                }
            }
        });
    }
	
	// function - delete old user-actions & create new on backend
	public void updateUserActionsWithCurrentUserData() {
    	L.v("called..");
    	
    	final MyBackend ptr = this;
    	
    	// check if user-actions-object already exists, delete & update,
        // or create new one.
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        requestBuilder.eq("user_id", currentUser.qbUser.getId());
        QBCustomObjects.getObjects("UserActions", requestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                // success 
                if(result.isSuccess()){
                	QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;                        	
                	ArrayList<QBCustomObject>cos = coresult.getCustomObjects();
                	L.d("Received UserActions: " + cos.toString() + "; count=" + cos.size());

                    // delete after fetch - then create new
                	StringifyArrayList<String> objIDs = new StringifyArrayList<String>();
                    for (QBCustomObject co : cos) {
                        objIDs.add(co.getCustomObjectId());
                    }
                    
                    // exists?
                    if (objIDs.size()>0) {                            	
                        QBCustomObjects.deleteObjects("UserActions", objIDs, new QBCallbackImpl() {
                            @Override
                            public void onComplete(Result result) {
                                if(result.isSuccess()){
                                    L.d("Old UserActions(s) deleted successfully!");
                                }
                                else {
                                    L.e("Old UserActions(s) delete failed! Errors=" + result.getErrors().toString());	
                                }
                                
                                // create/update user-actions
                                ptr.helperUpdateUserActions();
                            }
                        });        
                    }
                    else {
                    	// create/update user-actions
                    	ptr.helperUpdateUserActions();
                    }                        
                }
                else {
                	// A failed fetch is treated like "no record" and a new one is created without
                	// deleting anything.
                	L.i("No UserActions; Create new one for this user now!");

                	// create/update user-actions
                	ptr.helperUpdateUserActions();                    
                }
            }
        });        
    }
	
	// function to update user's votes with data
	public void updateUserActionsVotesWithData(UserProfile userprofile) {
    	L.v("called..");
    }

	
	// function to increment statistics fields by specific value
	public void incrementProfileStatistics(final int whichItem, UserProfile userProfile) {       
    	L.v("called..");
    	
		// In debug builds this returns before any network call, so no statistics are ever counted
		// there.
		if (MyConfig.DEBUG_ENABLED) {
			L.d("DEBUG_ENABLED: do not send stats..");
			return;
		}
       
		String fieldName = "";		
        switch (whichItem){
        	case 1:     
        		// The inc[...] form asks the backend to add the sent value to the stored field
        		// instead of replacing it. With the "1" sent below, totalViews 4 becomes 5.
        		fieldName = "inc[totalViews]";
                break;   
                
        	case 2:           
        		fieldName = "inc[totalVotedYes]";
                break;   
           
        	case 3:     
        		fieldName = "inc[totalMatches]";
                break;   
        	default:
        		fieldName = "";		
        		break;
        }
        
        // The anonymous callback below can only capture final locals, hence this final copy of
        // fieldName.
        final String fszField = fieldName;
               
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        // Looks up the Statistics record of the given profile's user, which need not be
        // currentUser, so one user's actions can raise another user's counters.
        requestBuilder.eq("user_id", userProfile.qbUser.getId());
        QBCustomObjects.getObjects("Statistics", requestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                // success 
                if(result.isSuccess()){
                	QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;                        	
                	ArrayList<QBCustomObject>cos = coresult.getCustomObjects();
                	L.d("Received Statistics: " + cos.toString() + "; count=" + cos.size());

                    // exists?
                    if (cos.size()>0) {                            	
                    	
                    	// debug..
                	    if (cos.size()>1) {
                	       // With several Statistics records only the first returned one is
                	       // incremented; the rest are left as they are.
                	       L.d("User as more than 1 Statistics object!");
                	    }
                	    
                        // update statistics-object
                        QBCustomObject customObject = cos.get(0);
                        // A new object carrying only class name and record id, so the update sends
                        // just the increment field and none of the fetched values.
                        QBCustomObject co = new QBCustomObject();
                        co.setClassName(customObject.getClassName());
                        co.setCustomObjectId(customObject.getCustomObjectId());

                        HashMap<String, Object> fields = new HashMap<String, Object>();
                        fields.put(fszField, "1");
                        co.setFields(fields);
                        
                        QBCustomObjects.updateObject(co, new QBCallbackImpl() {
                            @Override
                            public void onComplete(Result result) {
                                if(result.isSuccess()){
                                	QBCustomObjectResult updateResult = (QBCustomObjectResult)result;                        	
                                	QBCustomObject qbCustomObject = updateResult.getCustomObject();
                                	L.d("Statistics object updated successfully; updated record: " + qbCustomObject.toString());
                                }
                                else {
                                    L.e("Error in updating statistics object; Errors="+result.getErrors().toString());
                                }
                            }
                        });
                    }
                    else {
                    	L.w("No statistics objects! Do nothing...");
                    }                        
                }
                else {
                	L.e("No Statistics; Do not update statistics object! Errors=" + result.getErrors().toString());
                }
            }
        });       
    }

	// helper function - load user's UserActions object from cloud
	// and restore user's counters, votes, matches, groups & invitationcode locally.
	public void getCurrentUserActionsAndMatchesFromCloud() {    	
    	L.v("called..");
    	
    	final MyBackend ptr = this;
    	
    	// determine what fields we like to get..
    	List<Object> outputFields = new ArrayList<Object>();
    	outputFields.add("appStartCounter");
    	outputFields.add("chatMessagesSentCounter");
    	outputFields.add("listYesVotes");
    	outputFields.add("listNoVotes");
    	outputFields.add("listMatches");
    	outputFields.add("invitationCode");
    	outputFields.add("checkInGroup");
    	outputFields.add("groups");
        
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        requestBuilder.eq("user_id", currentUser.qbUser.getId());
        // Only the listed fields come back; anything not in outputFields is absent from
        // getFields().
        requestBuilder.output(outputFields);	// limit output to specific fields
        QBCustomObjects.getObjects("UserActions", requestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {                
                // success 
                if(result.isSuccess()){
                	QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;                        	
                	ArrayList<QBCustomObject>cos = coresult.getCustomObjects();
                	L.d("Received UserActions: " + cos.toString() + "; count=" + cos.size());

                	for (int i=0;i<cos.size();i++){
                		QBCustomObject co = cos.get(i);     
                		
                		// only process first item
                		if (i==0) {
                			HashMap<String, Object> fields = co.getFields();
                			L.v("UserActions #" + i + ": " +
                					"appStartCounter=" + fields.get("appStartCounter") + ", " +
                					"chatMessagesSentCounter=" + fields.get("chatMessagesSentCounter") + ", " +
                					"listYesVotes=" + fields.get("listYesVotes") + ", " +
                					"listNoVotes=" + fields.get("listNoVotes") + ", " +
                					"listMatches=" + fields.get("listMatches") + ", " +
                					"groups=" + fields.get("groups") + ""
                			);
                		
    	                	// found our cloud data: import to local storage
                			UserActions newActions = new UserActions();
                			
                			// handle invitation-code: local value wins over cloud value
	                		if (!MyBackend.getInstance().currentUser.userActions.invitationCode.isEmpty()) {
	                			newActions.invitationCode = MyBackend.getInstance().currentUser.userActions.invitationCode;
	                		}
	                		else
	                		if (fields.get("invitationCode")!=null) {
                				newActions.invitationCode = (String)(fields.get("invitationCode"));
                			}
                			
                			// handle check-in-group: local value wins over cloud value
	                		if (!MyBackend.getInstance().currentUser.userActions.checkInGroup.isEmpty()) {
	                			newActions.checkInGroup = MyBackend.getInstance().currentUser.userActions.checkInGroup;
	                		}
	                		else
	                		if (fields.get("checkInGroup")!=null) {
                				newActions.checkInGroup = (String)(fields.get("checkInGroup"));
                			}
                			
                			// handle start- & chat-message-counts
                    		if (fields.get("appStartCounter")!=null) {
                    			// Counters arrive as numeric strings and are parsed, e.g. "12"
                    			// gives 12. A missing field keeps the default from new
                    			// UserActions().
                    			newActions.iApplicationStartCounter = Integer.parseInt((String)(fields.get("appStartCounter")));
                    		}
                    		if (fields.get("chatMessagesSentCounter")!=null) {
                    			newActions.iChatMessagesSentCounter = Integer.parseInt((String)(fields.get("chatMessagesSentCounter")));
                    		}
                			
                			// process the array data
                			ArrayList<Integer>tempList = null;
                			// Each list is parsed in its own try, so a bad entry in one list
                			// leaves the other lists restored. On an exception that list keeps its
                			// UserActions default instead of a partly filled list.
                			try {
                				tempList = new ArrayList<Integer>();
                    			Object objData = fields.get("listYesVotes");
                    			// Entries may come back as strings or as integers, and both are
                    			// accepted. A field that is missing or not a list gives an empty
                    			// list, which replaces the default.
                    			if (objData instanceof ArrayList) {
                    				ArrayList<?> cloudDataList = (ArrayList<?>)objData;
                    				
                        			for (Object object : cloudDataList) {
                        				// A non-numeric string makes parseInt throw, which ends
                        				// parsing for this list only.
                        				if (object instanceof String) {        					
                        					tempList.add(Integer.parseInt((String)object));            					
                        				}
                        				else
                        				if (object instanceof Integer) {        					
                        					tempList.add((Integer)object);            					
                        				}
                        				else {
                        					// log it..
                        					L.d("Unknown object type returned from backend! object=" + object);
                        				}
                        			}
                        		}
                    			if (tempList!=null) {
                    				newActions.arrayYesVotes = tempList;
                    			}
                			} 
                			catch (Exception e) {
                				L.w("Could not parse listYesVotes; E=" + e.getMessage());
                				e.printStackTrace();
                			}

                			try {
                				tempList = new ArrayList<Integer>();
                    			Object objData = fields.get("listNoVotes");
                    			if (objData instanceof ArrayList) {
                    				ArrayList<?> cloudDataList = (ArrayList<?>)objData;
                    				
                        			for (Object object : cloudDataList) {
                        				if (object instanceof String) {        					
                        					tempList.add(Integer.parseInt((String)object));            					
                        				}
                        				else
                        				if (object instanceof Integer) {        					
                        					tempList.add((Integer)object);            					
                        				}
                        				else {
                        					// log it..
                        					L.d("Unknown object type returned from backend! object=" + object);
                        				}
                        			}
                        		}
                    			if (tempList!=null) {
                    				newActions.arrayNoVotes = tempList;
                    			}
                			} 
                			catch (Exception e) {
                				L.w("Could not parse listNoVotes; E=" + e.getMessage());
                				e.printStackTrace();
                			}

                			try {
                				tempList = new ArrayList<Integer>();
                    			Object objData = fields.get("listMatches");
                    			if (objData instanceof ArrayList) {
                    				ArrayList<?> cloudDataList = (ArrayList<?>)objData;
                    				
                        			for (Object object : cloudDataList) {
                        				if (object instanceof String) {        					
                        					tempList.add(Integer.parseInt((String)object));            					
                        				}
                        				else
                        				if (object instanceof Integer) {        					
                        					tempList.add((Integer)object);            					
                        				}
                        				else {
                        					// log it..
                        					L.d("Unknown object type returned from backend! object=" + object);
                        				}
                        			}
                        		}
                    			if (tempList!=null) {
                    				newActions.arrayMatches = tempList;
                    			}
                			} 
                			catch (Exception e) {
                				L.w("Could not parse listMatches; E=" + e.getMessage());
                				e.printStackTrace();
                			}
                			
                			try {
                				ArrayList<String>tempList1 = new ArrayList<String>();
                    			Object objData = fields.get("groups");
                    			if (objData instanceof ArrayList) {
                    				ArrayList<?> cloudDataList = (ArrayList<?>)objData;
                    				
                        			// Group entries must be strings; other types are logged and
                        			// skipped.
                        			for (Object object : cloudDataList) {
                        				if (object instanceof String) {        					
                        					tempList1.add((String)object);            					
                        				}
                        				else {
                        					// log it..
                        					L.d("Unknown object type returned from backend! object=" + object);
                        				}
                        			}
                        		}
                    			if (tempList1!=null) {
                    				newActions.groups = tempList1;
                    			}
                			} 
                			catch (Exception e) {
                				L.w("Could not parse groups; E=" + e.getMessage());
                				e.printStackTrace();
                			}
                			
                			// save to memory-object
    	            		ptr.currentUser.userActions = newActions;
    	            		
    	            		// check matches in cloud & restore them locally
                			if (ptr.currentUser.userActions.arrayMatches.size()>0) {
        	            		L.d("Downloading old matches from the cloud; count=" + ptr.currentUser.userActions.arrayMatches.size());	            		
        	            		ptr.getMatchesFromCloudWithCurrentUserData(true);
    	            		}
                		}
                	}
                }
                else {
                	L.w("Could not fetch UserActions for existing user; restarting in 2 secs! Errors=" + result.getErrors().toString());
                	
                	// restart getting UserActions in 2 secs
                    Handler handler = new Handler();	// Call on current Ui thread
          		    Runnable runnable = new Runnable() {

          		     @Override
          		     public void run() {
          		    	L.d("Retry getting UserActions for existing user");
          		    	ptr.getCurrentUserActionsAndMatchesFromCloud();          		       
          		     }
          		    };
          		    // Retries after 2000 ms. There is no limit, so retries keep coming every 2
          		    // seconds for as long as the fetch fails.
          		    handler.postDelayed(runnable, 2000);
                }
            }
        });       
    }
}
