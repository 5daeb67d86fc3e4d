package com.lanvotor.app.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.objects.Contact;
import com.lanvotor.app.objects.UserProfile;
import com.cyderen.utils.logger.L;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class MyBackend implements QBCallback {
	private static Context appContext;
	public UserProfile currentUser = new UserProfile();


	public void uploadContact(Contact contact)
	{
		L.v("called.. TODO");

		// - isInvitationSent // The system had sent invitation to the Contact
		// - invitedBy // The Ahead users who has invited this Contact in the past
		// - aheadID // The corresponding Ahead user of this Contact	

		for (int i = 0; i < contact.emailAddresses.size(); i++) {
			final String email = contact.emailAddresses.get(i);
		
			QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
			// The emailAddress is URL encoded; so we have to encode it before we search
			String strEncodedEmail = "";
			try {
				strEncodedEmail = URLEncoder.encode(email,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				L.v("Exception in URL encoding email address; E=" + e.getMessage());
				e.printStackTrace();
			}
			if (strEncodedEmail.isEmpty()) strEncodedEmail = email;
			requestBuilder.eq("emailAddress", strEncodedEmail);

			QBCustomObjects.getObjects("Contact", requestBuilder, new QBCallbackImpl() {
				@Override
				public void onComplete(com.quickblox.core.result.Result result) {
					if (result.isSuccess()) {
						QBCustomObjectLimitedResult coResult = (QBCustomObjectLimitedResult) result;
						ArrayList<QBCustomObject> cos = coResult.getCustomObjects();
						L.d("Contact fetch successful; count=" + cos.size());
                        

						if (cos.size() > 0) {
                            // DANGER: the same email address could be found several times!
							
							for (int i = 0; i < cos.size(); i++) {
									QBCustomObject co = cos.get(i);
									if (i == 0) {
										// Update the first

										HashMap<String, Object> objMapFields = co.getFields();


										try {
											HashMap<String, Object> hashMapInvitedBy = objMapFields;
											StringifyArrayList<Integer> lstUserIds = new StringifyArrayList<Integer>();
											Object objData = hashMapInvitedBy.get("invitedBy");
											if (objData instanceof ArrayList<?>) {
												ArrayList<?> lstCloudDataArray = (ArrayList<?>) objData;

												for (Object objDataItem : lstCloudDataArray) {
													if (objDataItem instanceof String) {
														// Convert the String userID to Integer object
														lstUserIds.add(Integer.parseInt((String) objDataItem));
													} else if (objDataItem instanceof Integer) {
														// Still some users may contain that data type
														lstUserIds.add((Integer) objDataItem);
													} else {
														L.w("Unknown object type returned from backend! object=" + objDataItem);
													}
												}
											}

											// Add the current user ID
											if (lstUserIds != null) {
												lstUserIds.add(MyBackend.getInstance().currentUser.qbUser.getId());
											}

											HashMap<String, Object> hashMapFields = new HashMap<String, Object>();
											hashMapFields.put("invitedBy", lstUserIds);

											QBCustomObject qbCustomObject = new QBCustomObject();
											qbCustomObject.setClassName("Contact");
											qbCustomObject.setCustomObjectId(co.getCustomObjectId());
											qbCustomObject.setFields(hashMapFields);
											QBCustomObjects.updateObject(qbCustomObject, new QBCallbackImpl() {
												@Override
												public void onComplete(com.quickblox.core.result.Result result) {
													if (result.isSuccess()) {
														L.d("Contact object updated successfully; email=" + email);

													} else {
														L.w("Errors in updating Contact object: Errors=" + result.getErrors().toString());
													}
												}
											});
											
										} catch (Exception e1) {
											L.w("Could not parse invitedBy field; E=" + e1.getMessage());
											e1.printStackTrace();
										}
										
									} else {
										// Delete all other records
										QBCustomObjects.deleteObject("Contact", co.getCustomObjectId(), new QBCallbackImpl() {
											@Override
											public void onComplete(com.quickblox.core.result.Result result) {
												if (result.isSuccess()) {
													L.d("Extra Contact object deleted successfully!");
												} else {
													L.w("Extra Contact object delete failed!");
												}
											}											
										});
									}
							}														
							
						} else {

							// - emailAddress // (of the Contact)
							// - firstName
							// - lastName
							// - isInvitationSent // The system had sent invitation to the Contact
							// - invitedBy // The Ahead users who has invited this Contact in the past
							// - aheadID // The corresponding Ahead user of this Contact

							// Create the contact
							HashMap<String, Object> hashMapFields = new HashMap<String, Object>();
							hashMapFields.put("emailAddress", email);
							hashMapFields.put("firstName", contact.firstName);
							hashMapFields.put("lastName", contact.lastName);
							hashMapFields.put("aheadID", contact.aheadID);
							hashMapFields.put("isInvitationSent", contact.isInvitationSent);

							StringifyArrayList<Integer> arrayInvitedBy = new StringifyArrayList<Integer>();
							arrayInvitedBy.add( MyBackend.getInstance().currentUser.qbUser.getId() );
							hashMapFields.put("invitedBy", arrayInvitedBy);

							QBCustomObject qbCustomObject = new QBCustomObject();
							qbCustomObject.setClassName("Contact");
							qbCustomObject.setFields(hashMapFields);

							QBCustomObjects.createObject(qbCustomObject, new QBCallbackImpl() {
								@Override
								public void onComplete(com.quickblox.core.result.Result result) {
									if (result.isSuccess()) {
										L.d("Contact object created successfully; email=" + email);

									} else {
										L.w("Errors in creating Contact object: Errors=" + result.getErrors().toString());
									}
								}
							});
							
						}

					} else {
						L.w("Could not fetch Contact objects; Do nothing.. Errors=" + result.getErrors().toString());
					}
				}
			});

		} //for		
			
	}
	

	
	public void checkContactExistsAndUpdateAheadIdWithCurrentUserData() {
		
		L.v("AA called..");
		
		// Check whether the currently registered Ahead user is existing in the contact book of other users
		// (like a "reverse" link to himself)
		// and update it with the aheadID
		// So far we have emailAddress as key field.

		final String email = currentUser.qbUser.getEmail();
		if (!email.isEmpty()) {
		
			QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
			// The emailAddress is URL encoded; so we have to encode it before we search
			String strEncodedEmail = "";
			try {
				strEncodedEmail = URLEncoder.encode(email,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				L.v("Exception in URL encoding email address; E=" + e.getMessage());
				e.printStackTrace();
			}
			if (strEncodedEmail.isEmpty()) strEncodedEmail = email;
			requestBuilder.eq("emailAddress", strEncodedEmail);

			QBCustomObjects.getObjects("Contact", requestBuilder, new QBCallbackImpl() {
				@Override
				public void onComplete(com.quickblox.core.result.Result result) {
					if (result.isSuccess()) {
						QBCustomObjectLimitedResult coResult = (QBCustomObjectLimitedResult) result;
						ArrayList<QBCustomObject> cos = coResult.getCustomObjects();
						L.d("Contact fetch successful; count=" + cos.size());
                        

						if (cos.size() > 0) {
                            // DANGER: the same email address could be found several times!
							
							for (int i = 0; i < cos.size(); i++) {
									QBCustomObject co = cos.get(i);
									if (i == 0) {
										// Update the first
										
										// - aheadID // The corresponding Ahead user of this Contact
										
										HashMap<String, Object> objMapFields = co.getFields();
										int intStoredAheadId = -1;
										if (objMapFields.get("aheadID") != null) {
											try {
												intStoredAheadId = Integer.parseInt(  (String) objMapFields.get("aheadID") );
											} catch (Exception e1) {
												L.d("Exception in parsing aheadID; E=" + e1.getMessage());
												e1.printStackTrace();
											}
										}
										
										// Only a Contact that has no aheadID yet is updated
										if (intStoredAheadId == 0) {
											// Update record
											HashMap<String, Object> hashMapFields = new HashMap<String, Object>();
											hashMapFields.put("aheadID", currentUser.qbUser.getId());

											QBCustomObject qbCustomObject = new QBCustomObject();
											qbCustomObject.setClassName("Contact");
											qbCustomObject.setCustomObjectId(co.getCustomObjectId());
											qbCustomObject.setFields(hashMapFields);
											QBCustomObjects.updateObject(qbCustomObject, new QBCallbackImpl() {
												@Override
												public void onComplete(com.quickblox.core.result.Result result) {
													if (result.isSuccess()) {
														L.d("Contact object updated successfully; email=" + email + "; aheadID=" + currentUser.qbUser.getId());
														
													} else {
														L.w("Errors in updating Contact object: Errors=" + result.getErrors().toString());
													}
												}
											});
											
										}
										
										
									} else {
										// Delete all other records
										QBCustomObjects.deleteObject("Contact", co.getCustomObjectId(), new QBCallbackImpl() {
											@Override
											public void onComplete(com.quickblox.core.result.Result result) {
												if (result.isSuccess()) {
													L.v("Extra Contact object deleted successfully!");
												} else {
													L.e("Extra Contact object delete failed! Errors=" + result.getErrors().toString());
												}
											}											
										});
									}
							}
							
						} else {
							// No objects found; do nothing
							L.i("No Contact object found with email address; do nothing.. email=" + email);
						}

					} else {
						L.w("Could not fetch Contact objects; Do nothing.. Errors=" + result.getErrors().toString());
					}
				}
			});
			

			
		} //if
	}


	
	
	/* ************** Invitation Only Block ***************/

	public void checkIsInvitedWithCode(final String invitationCode) {
		L.v("called.. invitationCode=" + invitationCode);

		// Search for object with this field; if found then set:  AppUtils.getInstance().app_acceptedInvitationCode = invitationCode;
		// Then send notification


		// Special invitation code for testing purposes
		if (invitationCode.contentEquals("DiscoRocks14")) {
			try {
				Thread.sleep(2000); // 2 seconds delay
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Intent intentNotification = new Intent("kBackendInvitationOnlyIsInvitedWithCodeSuccess");
			intentNotification.putExtra("message", "checkIsInvitedWithCode");
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
		
			// Return immediately; do not check further..
			return;
		}
		
		// The invitationCode is URL encoded; so we have to encode it before we search
		String strEncodedInvitationCode = "";
		try {
			strEncodedInvitationCode = URLEncoder.encode(invitationCode,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			L.v("Exception in URL encoding; E=" + e.getMessage());
			e.printStackTrace();
		}

		if (strEncodedInvitationCode.isEmpty()) strEncodedInvitationCode = invitationCode;
		strEncodedInvitationCode = strEncodedInvitationCode.toLowerCase();

		QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
		requestBuilder.eq("invitationCode", strEncodedInvitationCode);

		QBCustomObjects.getObjects("InvitationCode", requestBuilder, new QBCallbackImpl() {
			@Override
			public void onComplete(com.quickblox.core.result.Result result) {
				if (result.isSuccess()) {
					QBCustomObjectLimitedResult coResult = (QBCustomObjectLimitedResult) result;
					ArrayList<QBCustomObject> cos = coResult.getCustomObjects();
					L.d("InvitationCode fetch successful; count=" + cos.size());
                        

					if (cos.size() > 0) {
						/* invitationCode	(String)	The very invitation code itself
							groupId	(String)	If this invitation code is used in a group check-in scenario, then here we store that group ID
							maxInvitations	(int)	How many times this invitation code can be reused
							usedInvitations	(int)	How many times the code has already been used
							userIds	(Array[int])	The aheadID of the users who have used this code */
						
						for (int i = 0; i < cos.size(); i++) {
								QBCustomObject co = cos.get(i);
								if (i == 0) {
									
									HashMap<String, Object> objMapFields = co.getFields();
									Object objMaxInvitations 	= objMapFields.get("maxInvitations");
									Object objUsedInvitations 	= objMapFields.get("usedInvitations");
									Object objGroupId		 	= objMapFields.get("groupId");
									Object objUserIds 			= objMapFields.get("userIds");
									
									Integer intMaxInvitations 	= -1;
									Integer intUsedInvitations 	= -1;
									String szGroupId 			= "";
									ArrayList<Integer> arrayUserIds = new ArrayList<Integer>();

									// Parse the returned result
									if (objMaxInvitations instanceof Integer) {
										intMaxInvitations = (Integer)objMaxInvitations;
									} else if (objMaxInvitations instanceof String) {
										intMaxInvitations = Integer.parseInt( (String)objMaxInvitations );
									}
									if (objUsedInvitations instanceof Integer) {
										intUsedInvitations = (Integer)objUsedInvitations;
									} else if (objUsedInvitations instanceof String) {
										intUsedInvitations = Integer.parseInt( (String)objUsedInvitations );
									}								
									
									if (objGroupId instanceof String) {
										szGroupId = (String)objGroupId;
									}

									if (objUserIds instanceof ArrayList) {
										arrayUserIds = (ArrayList<Integer>)objUserIds;
									}

									// Now do the smart part
									boolean bIsSuccess = false;
									// Without maxInvitations the code is valid only if no user has taken it yet
									if (objMaxInvitations == null) {
										if (arrayUserIds.size() == 0) {
											// OK
											bIsSuccess = true;
											AppUtils.getInstance().app_acceptedInvitationCode = invitationCode;
											if (szGroupId.length() > 0) {
												AppUtils.getInstance().app_acceptedGroupId = szGroupId;
											}
										} else {
											bIsSuccess = false;
											L.w("WARNING! The code has already been taken by user; arrayUserIds=" + arrayUserIds.toString());
										}
										
									} else {
										// The code has not been used yet
										if (objUsedInvitations == null) {
											bIsSuccess = true;
											AppUtils.getInstance().app_acceptedInvitationCode = invitationCode;
											if (szGroupId.length() > 0) {
												AppUtils.getInstance().app_acceptedGroupId = szGroupId;
											}
											
										} else {
											// Otherwise check the numbers; a zero maxInvitations means unlimited use
											// Success: M=100, U=10    M=0, U=20    M=0, U=0     Failure: M=20, U=20    M=10, U=100
											if ((intMaxInvitations > intUsedInvitations) || (intMaxInvitations==0)) {
												bIsSuccess = true;
												AppUtils.getInstance().app_acceptedInvitationCode = invitationCode;
												if (szGroupId.length() > 0) {
													AppUtils.getInstance().app_acceptedGroupId = szGroupId;
												}

											} else {
												bIsSuccess = false;
												L.w("WARNING! The code has already been used max number of times; intUsedInvitations=" + intUsedInvitations + " vs. intMaxInvitations=" + intMaxInvitations);
												
											}
											
										}
									}
									


									// Send notification of the result
									if (bIsSuccess) {
										Intent intentNotification = new Intent("kBackendInvitationOnlyIsInvitedWithCodeSuccess");
										intentNotification.putExtra("message", "checkIsInvitedWithCode");
										LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

										if (MyConfig.DEBUG_ENABLED) {
											Toast.makeText(appContext, "DEBUG: invitation code (" + invitationCode + ") is valid", Toast.LENGTH_SHORT).show();
										}
										
									} else {
										Intent intentNotification = new Intent("kBackendInvitationOnlyIsInvitedWithCodeFailed");
										intentNotification.putExtra("message", "checkIsInvitedWithCode");
										LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
										
									}
									
									

								} else {
									// More than one result?!?
									L.w("WTF? More than one objects with the same invitation codes!");
									break;
								}
						}														
                        

					} else {
						// No object found
						L.i("No InvitationCode objects found; failed!");

						// Send notification
						Intent intentNotification = new Intent("kBackendInvitationOnlyIsInvitedWithCodeFailed");
						intentNotification.putExtra("message", "checkIsInvitedWithCode");
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

						if (MyConfig.DEBUG_ENABLED) {
							Toast.makeText(appContext, "DEBUG: invitation code (" + invitationCode + ") is not found!", Toast.LENGTH_SHORT).show();
						}
						
					}

				} else {
					L.e("Could not fetch InvitationCode objects; Wait 1 sec and retry.. Errors=" + result.getErrors().toString());

					if (MyConfig.DEBUG_ENABLED) {
						Toast.makeText(appContext, "DEBUG: invitation code (" + invitationCode + ") fetch failed; retry!", Toast.LENGTH_SHORT).show();
					}
					
					// Retry after a while 
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Retry
					checkIsInvitedWithCode(invitationCode);
				}
			}
		});
		
		
	}

	
	public String generateInvitationCode() {
		String letters = "abcdefghijklmnopqrstuvwxyz";
		String numbers = "0123456789";

		// How many letters is your cap ?
		int iHowManyLetters = 5;
		// How many numbers is about right ?
		int iHowManyNumbers = 2;

		// create a cryptographically strong random number generator
		Random r = new SecureRandom();

		String szNewInvitationCode = "";

		// random letters first, then random digits
		final int fooLength = letters.length();
		for (int c = 0; c < iHowManyLetters; c++) {
			final char chRandom = letters.charAt(r.nextInt(fooLength));
			szNewInvitationCode += chRandom;
		}

		final int fooLengthNumbers = numbers.length();
		for (int c = 0; c < iHowManyNumbers; c++) {
			final char chRandom = numbers.charAt(r.nextInt(fooLengthNumbers));
			szNewInvitationCode += chRandom;
		}

		if (MyConfig.DEBUG_ENABLED) {
			Toast.makeText(appContext, "DEBUG: generated new invitation code: " + szNewInvitationCode, Toast.LENGTH_SHORT).show();
		}
		
		L.d("szNewInvitationCode=" + szNewInvitationCode);
		return szNewInvitationCode;
	}

	
	public void storeNewInvitationCode(final String invitationCode) {
		// If error, then send:  kBackendInvitationOnlyStoreNewCodeFailed
		// If success, then send: kBackendInvitationOnlyStoreNewCodeSuccess
		
		L.v("called..");
		
		if (invitationCode.isEmpty()) {
			L.w("Error! Invitation code is empty!");
			Intent intentNotification = new Intent("kBackendInvitationOnlyStoreNewCodeFailed");
			intentNotification.putExtra("message", "storeNewInvitationCode");
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);
			
		} else {

			String strEncodedInvitationCode = "";
			try {
				strEncodedInvitationCode = URLEncoder.encode(invitationCode,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				L.v("Exception in URL encoding; E=" + e.getMessage());
				e.printStackTrace();
			}
			
			if (strEncodedInvitationCode.isEmpty()) strEncodedInvitationCode = invitationCode;
			strEncodedInvitationCode = strEncodedInvitationCode.toLowerCase();
			
			HashMap<String, Object> hashMapFields = new HashMap<String, Object>();
			hashMapFields.put("invitationCode", strEncodedInvitationCode);

			// For group check-in also store the group ID
			if ( (getInstance().currentUser.userActions.checkInGroup != null) && (getInstance().currentUser.userActions.checkInGroup.length() > 0) ) {
				// The groupId is stored URL encoded
				String strEncodedGroupId = "";
				try {
					strEncodedGroupId = URLEncoder.encode(getInstance().currentUser.userActions.checkInGroup,"UTF-8");
					hashMapFields.put("groupId", strEncodedGroupId);
				} catch (UnsupportedEncodingException e) {
					L.v("Exception in URL encoding of groupId; E=" + e.getMessage());
					e.printStackTrace();
				}
				
			}
			

			QBCustomObject qbCustomObject = new QBCustomObject();
			qbCustomObject.setClassName("InvitationCode");
			qbCustomObject.setFields(hashMapFields);

			QBCustomObjects.createObject(qbCustomObject, new QBCallbackImpl() {
				@Override
				public void onComplete(com.quickblox.core.result.Result result) {
					if (result.isSuccess()) {
						Intent intentNotification = new Intent("kBackendInvitationOnlyStoreNewCodeSuccess");
						intentNotification.putExtra("message", "storeNewInvitationCode");
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

						if (MyConfig.DEBUG_ENABLED) {
							Toast.makeText(appContext, "DEBUG: invitation code (" + invitationCode + ") stored", Toast.LENGTH_SHORT).show();
						}
						

					} else {
						L.e("Errors in creating object: Errors=" + result.getErrors().toString());

						Intent intentNotification = new Intent("kBackendInvitationOnlyStoreNewCodeFailed");
						intentNotification.putExtra("message", "storeNewInvitationCode");
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification);

					}
				}
			});


		}
		
	}

	/* ************** Invitation Only Block ***************/

}
