package com.lanvotor.app.services;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.objects.Connection;
import com.lanvotor.app.objects.Education;
import com.lanvotor.app.objects.Matches;
import com.lanvotor.app.objects.Position;
import com.lanvotor.app.objects.UserProfile;
import com.cyderen.utils.logger.L;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MyBackend implements QBCallback {

	private static Context appContext;

	public UserProfile currentUser = new UserProfile();
	public Matches matches = new Matches();

	public void getMatchesFromCloudWithCurrentUserData(boolean bForceReload) {
		L.v("called.. userActions.arrayMatches.size="
				+ currentUser.userActions.arrayMatches.size() + "; bForceReload="
				+ bForceReload);
		
		// Clearing the chat users makes every id below look new, so all matches are downloaded
		// again; without a forced reload, ids already in the chat list are skipped.
		if (bForceReload) MyChat.getInstance().arrayChatUsers.clear();

		
		/**
		 * First - Fetch user objects
		 */
		
		if (currentUser.userActions.arrayMatches.size() > 0) {
			// Each new id starts its own chain of four asynchronous requests (user, UserProfile,
			// Position, Education), and the chains for different ids may finish in any order.
			for (Integer intUserId : currentUser.userActions.arrayMatches) {
				
				// IF USER IS NEW
				if(MyChat.getInstance().getChatUser(intUserId)==null) {
					
					L.d("Downloading existing match data for user id: " + intUserId);
					QBUsers.getUser(intUserId, new QBCallbackImpl() {
						@Override
						public void onComplete(Result result) {
							if (result.isSuccess()) {
								QBUserResult qbUserResult = (QBUserResult) result;
							    L.d("User object: ", qbUserResult.getUser().toString());
							    
							    
							    // Get the QB User
							    final QBUser qbUser = qbUserResult.getUser();
							    
							    /**
							     * Second - Fetch user profiles
							     * Display error notice or add data to current recommendation
							     */
							    
								// Only load the fields that are needed, not everything at once.
							    List<Object> outputFields = new ArrayList<Object>();
							    outputFields.add("firstName");
							    outputFields.add("lastName");
							    outputFields.add("headline");
							    outputFields.add("tagline");
							    outputFields.add("locationPlace");
							    outputFields.add("industry");
							    outputFields.add("summary");
							    outputFields.add("pictureUrl");
							    outputFields.add("languages");
							    outputFields.add("connections");
							    outputFields.add("linkedinID");
							    outputFields.add("publicProfileUrl");
							    outputFields.add("projectUrl");
							    outputFields.add("projectTagline");
							    
							    QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
							    
							    // Profile, position and education requests are all filtered by the
							    // match's user id, so each chain reads only that user's objects.
							    requestBuilder.eq("user_id", intUserId);
							    requestBuilder.output(outputFields);

								QBCustomObjects.getObjects("UserProfile", requestBuilder,
									new QBCallbackImpl() {
										@Override
										public void onComplete(Result result) {
											if (result.isSuccess()) {
												QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult) result;
												ArrayList<QBCustomObject> cos = coresult.getCustomObjects();
												L.d("Received UserProfiles: " + cos.toString() + "; count=" + cos.size());
												
												for (int i=0; i<cos.size(); i++) {
													
													QBCustomObject co = cos.get(i);
													
													// Only one instance of data is wanted.
													if (i == 0) {
														HashMap<String, Object> fields = co.getFields();
														
														/**
														 * Store the found user profile object to memory
														 */
														
														// Create the new object for user data
														final UserProfile newprofile = new UserProfile();
														newprofile.qbUser = qbUser;
														
														newprofile.firstName = (String) fields.get("firstName");
														newprofile.lastName = (String) fields.get("lastName");
														newprofile.headline = (String) fields.get("headline");
														if(fields.get("tagline")!=null) {
															newprofile.tagline = (String) fields.get("tagline");
														} else {
															// With no tagline stored, the headline is used
															// instead, and the tagline is generated from the
															// data only if the result is empty.
															newprofile.tagline = newprofile.headline;
														}
														newprofile.locationPlace = (String) fields.get("locationPlace");
														newprofile.locationCountry = (String) fields.get("locationCountry");
														newprofile.industry = (String) fields.get("industry");
														
														if (fields.get("summary") != null) newprofile.summary = (String) fields.get("summary");
														if (fields.get("pictureUrl") != null) newprofile.pictureUrl = (String) fields.get("pictureUrl");
														
														
														// Distance is always 0 for matches loaded here.
														newprofile.distanceToUser = 0;


														// LANGUAGES
														try {
															// If the stored value is not a list, the cast throws
															// and is logged, and the profile keeps its default
															// languages.
															ArrayList<String> tempLangs = (ArrayList<String>) fields.get("languages");
															if (tempLangs != null) {
																newprofile.languages = tempLangs;
															}
														} catch (Exception e) {
															L.d("Could not parse languages; E=" + e.getMessage());
															e.printStackTrace();
														}

														// CONNECTIONS
														try {
															/*
															 * Get the connections of both match and current user.
															 */
															ArrayList<String> tempConnections = (ArrayList<String>) fields.get("connections");
															// For each match connection id, the first
															// current-user connection with the same linkedinID
															// is added. A repeated id in the match list adds the
															// same Connection twice. A null id throws, ending
															// the scan but keeping the connections found so far.
															if (tempConnections != null) {
																L.v("Current user has " + currentUser.connections.size() + " connections; match has " + tempConnections.size() + " connections.");
																
																// Find the connections in common
																if (tempConnections.size() > 0) {
																	for (int k=0; k<tempConnections.size(); k++) {
																		String tempRecoConnId = tempConnections.get(k);
																		
																		// Nested scan: a match with 3 connection ids and a
																		// current user with 100 connections costs up to 300
																		// comparisons.
																		for (int j=0; j<currentUser.connections.size(); j++) {
																			Connection tempUserConnection = currentUser.connections.get(j);
																			if (tempRecoConnId.contentEquals(tempUserConnection.linkedinID)) {
																				L.d("Found connection in common: " + tempUserConnection.linkedinID);
																				newprofile.connections.add(tempUserConnection);
																				break;
																			}
																		}
																	}
																}
															}

															if (newprofile.connections.size() > 0) L.i("Found " + newprofile.connections.size() + " connections in common."); else L.i("No connections in common.");
														} catch (Exception e) {
															L.d("Could not parse connections; E=" + e.getMessage());
															e.printStackTrace();
														}

														
														newprofile.linkedinID = (String) fields.get("linkedinID");
														if (fields.get("publicProfileUrl") != null) newprofile.publicProfileUrl = (String) fields.get("publicProfileUrl");
														
														if (fields.get("projectUrl") != null) newprofile.projectUrl = (String) fields.get("projectUrl");
														if (fields.get("projectTagline") != null) newprofile.projectTagline = (String) fields.get("projectTagline");
														
														// This runs before positions and educations arrive,
														// so it sees only the profile fields; it is tried
														// again after educations are stored.
														if (newprofile.tagline.isEmpty()) newprofile.generateTaglineFromData();
														
														// Pre-download the Profile picture
														final UserProfile recoProfile = newprofile;
														// Empty URLs and placeholder URLs containing
														// "loading-picture" are not downloaded.
														if(recoProfile.pictureUrl.length()>0 && recoProfile.pictureUrl.contains("loading-picture")==false) {
															// The download runs apart from the position and
															// education requests, so the bitmap may be stored
															// after the profile is already in the chat list.
															ImageLoader.getInstance().loadImage(recoProfile.pictureUrl, new ImageLoadingListener() {
															    @Override
															    public void onLoadingStarted(String imageUri, View view) {
															        L.d("Recommendation image loading started; imageUri=" + imageUri);
															    }
		
															    @Override
															    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
															        L.d("Recommendation image loading failed; imageUri=" + imageUri);
															        // An empty URL makes the check above skip this
															        // picture from then on.
															        recoProfile.pictureUrl = ""; // Clear up the url so that this one is not trying to be loaded
															    }
		
															    @Override
															    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
															    	L.d("Recommendation image loaded; Store bitmap!");
															    	recoProfile.pictureData = loadedImage;
															    }
		
															    @Override
															    public void onLoadingCancelled(String imageUri, View view) {
															    	L.d("Recommendation image loading cancelled; imageUri=" + imageUri);
															    }
															});
														}

														/**
														 * Third - fetch positions data
														 */
														
														QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
													    requestBuilder.eq("user_id", intUserId);

													    QBCustomObjects.getObjects("Position", requestBuilder, new QBCallbackImpl() {
															@Override
															public void onComplete(Result result) {
																if (result.isSuccess()) {
																	QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult) result;
																	ArrayList<QBCustomObject> cos = coresult.getCustomObjects();
					
																	L.d("Received Positions: " + cos.toString() + "; count=" + cos.size());
					
																	/*
																	 * If there are job positions
																	 * 
																	 */
																	if (cos.size() == 0) {
																		L.d("No positions..");
																	} else {
																		
																		/*
																		 * Go through the list of job positions.
																		 */
																		ArrayList<Position> newPositions = new ArrayList<Position>();
																		for (int i=0; i<cos.size(); i++) {
																			
																			// A failure in one entry drops only that position;
																			// the others are still collected.
																			try {
																				
																				QBCustomObject co = cos.get(i);
																				
																				HashMap<String, Object> fields = co.getFields();
																				L.v("Position #" + i + ": "
																						+ "title=" + fields.get("title") + ", "
																						+ "companyName=" + fields.get("companyName") + ", "
																						+ "startMonth=" + fields.get("startMonth") + ", "
																						+ "startYear=" + fields.get("startYear") + ", "
																						+ "endMonth=" + fields.get("endMonth") + ", "
																						+ "endYear=" + fields.get("endYear") + ", "
																						+ "summary=" + fields.get("summary") + ""
																						);
																				
																				Position newposition = new Position();
																				newposition.title = (String) fields.get("title");
																				newposition.companyName = (String) fields.get("companyName");
																				newposition.startMonth = (String) fields.get("startMonth");
																				newposition.startYear = (String) fields.get("startYear");
																				newposition.endMonth = (String) fields.get("endMonth");
																				newposition.endYear = (String) fields.get("endYear");
																				// "summary" may arrive as a list instead of a string; only its first entry is used then.
																				if (fields.get("summary") != null) {
																					// This is an exact class check. Any non-String value
																					// goes to the list branch, where a non-list value
																					// throws and is logged, leaving summary unset.
																					if (fields.get("summary").getClass() == String.class) {
																						newposition.summary = (String) fields.get("summary");
																					} else {
																						try {
																							ArrayList<String> tempList = (ArrayList<String>) fields.get("summary");
																							// Only the first entry is kept, in brackets: ["Led
																							// team", "Hired staff"] gives "[Led team]".
																							if (tempList != null && tempList.size()>0)	newposition.summary = "[" + (String)tempList.get(0) + "]";
																						} catch (Exception e) {
																							L.d("Exception in parsing Position.summaryfield; E=" + e.getMessage());
																						    e.printStackTrace();
																						}
																					}
																				}
																				
																				newPositions.add(newposition);

																			} catch (Exception e) {
																				L.w("Exception in parsing user positions; E=" + e.getMessage());
																			    e.printStackTrace();
																			}
																			
																		}

																		// SORT the listing of positions by startDate
																		try {
																			// Newest first. The key is built as year-month-01,
																			// e.g. startYear "2012" and startMonth "3" give
																			// 2012-3-01. If either date fails to parse, the pair
																			// compares as equal.
																			Collections.sort(newPositions, new Comparator<Position>() {
																			    @Override
																			    public int compare(Position o1, Position o2) {
																			        if (o1 != null && o2 != null) {
																			        	try {
																			        		Date o1Date = java.sql.Date.valueOf(o1.startYear + "-" + o1.startMonth + "-01");
																			        		Date o2Date = java.sql.Date.valueOf(o2.startYear + "-" + o2.startMonth + "-01");
																			        		return o2Date.compareTo(o1Date);
																			        	} catch (Exception e) {
																			        		L.d("Failed to parse dates..");
																			        	}
																			        }
																			        return 0;
																			    }
																			});
																			
																			// Using the sorted array
																			recoProfile.positions = newPositions;
																		} catch (Exception e) {
																			L.w("Failed to update existing recommendation data..");
																		}
												
																	
																		/**
																		 * Final - fetch the education data
																		 */
																	
																		QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
																	    requestBuilder.eq("user_id", intUserId);

																	    // When this request completes, the match is added to
																	    // the chat list whether or not it succeeded, so a
																	    // failed education fetch still yields a chat user
																	    // without educations.
																	    QBCustomObjects.getObjects("Education", requestBuilder, new QBCallbackImpl() {
																			@Override
																			public void onComplete(Result result) {
																				if (result.isSuccess()) {
																					QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult) result;
																					ArrayList<QBCustomObject> cos = coresult.getCustomObjects();
												
																					L.d("Received Educations: " + cos.toString() + "; count=" + cos.size());
												
																					/*
																					 * If there are educations
																					 * 
																					 */
																					if (cos.size() == 0) {
																						L.d("No educations..");
																					} else {
																					
																						/*
																						 * Go through the list of education entries.
																						 */
																						ArrayList<Education> newEducations = new ArrayList<Education>();
																						for (int i=0; i<cos.size(); i++) {
																						
																							QBCustomObject co = cos.get(i);
																						
																							HashMap<String, Object> fields = co.getFields();
																							L.v("Education #" + i + ": "
																									+ "schoolName=" + fields.get("schoolName") + ", "
																									+ "fieldOfStudy=" + fields.get("fieldOfStudy") + ", "
																									+ "startYear=" + fields.get("startYear") + ", "
																									+ "endYear=" + fields.get("endYear") + ", "
																									+ "degree=" + fields.get("degree") + ", "
																									+ "activities=" + fields.get("activities") + ", "
																									+ "notes=" + fields.get("notes") + ""
																									);
																						
																							Education neweducation = new Education();
																							neweducation.schoolName = (String) fields.get("schoolName");
																							neweducation.fieldOfStudy = (String) fields.get("fieldOfStudy");
																							neweducation.startYear = (String) fields.get("startYear");
																							neweducation.endYear = (String) fields.get("endYear");
																							neweducation.degree = (String) fields.get("degree");
																							neweducation.activities = (String) fields.get("activities");
																						
																							// "notes" may arrive as a list instead of a string; only its first entry is used then.
																							if (fields.get("notes") != null) {
																								if (fields.get("notes").getClass() == String.class) {
																									neweducation.notes = (String) fields.get("notes");
																								} else {
																									try {
																										ArrayList<String> tempNotes = (ArrayList<String>) fields.get("notes");
																										// Same rule as for position summaries: ["Dean's
																										// list", "Chess"] gives "[Dean's list]".
																										if (tempNotes != null && tempNotes.size()>0)	neweducation.notes = "[" + (String)tempNotes.get(0) + "]";
																									} catch (Exception e) {
																										L.d("Exception in parsing Educations.notes field; E=" + e.getMessage());
																									    e.printStackTrace();
																									}
																								}
																							}
																						
																							newEducations.add(neweducation);
																						}
												
																						// SORT the listing of educations by startDate
																						try {
																							// Newest first, by startYear only, e.g. "2008"
																							// becomes 2008-01-01; entries whose year does not
																							// parse compare as equal to everything.
																							Collections.sort(newEducations, new Comparator<Education>() {
																							    @Override
																							    public int compare(Education o1, Education o2) {
																							        if (o1 != null && o2 != null) {
																							        	try {
																							        		Date o1Date = java.sql.Date.valueOf(o1.startYear + "-01-01");
																							        		Date o2Date = java.sql.Date.valueOf(o2.startYear + "-01-01");
																							        		return o2Date.compareTo(o1Date);
																							        	} catch (Exception e) {
																							        		L.d("Failed to parse dates..");
																							        	}
																							        }
																							        return 0;
																							    }
																							});
																						
																							// Using the sorted array
																							recoProfile.educations = newEducations;

																							/*
																							 * Generate tagline from all data, if other didn't exist.
																							 */
																							if (recoProfile.tagline.isEmpty()) recoProfile.generateTaglineFromData();

																						} catch (Exception e) {
																							L.w("Failed to update existing recommendation data..");
																						}
																					
																					}
																				
																				} else {
																					// Display errors from cloud
													                            	L.e("Errors in fetching educations; Errors: " + result.getErrors().toString());
													                            }
																			
																				// Insert into the chat list
																				MyChat.getInstance().addNewChatUser(recoProfile, false);
																			
																				// TESTING - Show the recommendation name
																				if (MyConfig.DEBUG_ENABLED) Toast.makeText(appContext,  "DEBUG: Old match loaded: " + recoProfile.firstName, Toast.LENGTH_SHORT).show();
																			}
																		
																		});
																		
																	}
					
																} else {
																	// Display errors from cloud
									                            	L.e("Errors in fetching positions; Errors: " + result.getErrors().toString());
									                            }
					
															} 
														
														});


													} else {
														L.w("Incorrect amount of user profiles: idx=" + i);
													}
												}
												
												// With zero profiles nothing further is requested,
												// so this match never reaches the chat list in this
												// call.
												if (cos.size() == 0) {
													L.w("No UserProfiles received for this match. Abort! intUserId=" + intUserId);
												}
												
								            } else {
								            	// Display errors from cloud
								            	L.e("Errors in fetching user profile; Errors: " + result.getErrors().toString());
								            }
										}
									});

							} else {
								// Display some errors
								L.e("Error in fetching user object; Errors=" + result.getErrors().toString());
							}
						}
					});

				} else {
					L.d("Match already exists in the matches/chat users list; Do nothing! id=" + intUserId);
				}


			}
			
		} else {
			L.i("No matches to download from the cloud!");
		}

	}

	public void removeUserData() {
		L.v("called..");

	}

	public void deleteUserAccount() {
		L.v("called..");

	}

	public void removeUserObject() {
		L.v("called..");

	}


	/**
	 * This replaces the profile with a blank one that holds only the given user, dropping the
	 * previous user's actions, connections and other fields.
	 */
	public void setCurrentUserWithQbUser(QBUser qbUser) {
		L.v("called..");
		
		if (currentUser!=null) currentUser = null;
		currentUser = new UserProfile();
		
		currentUser.qbUser = qbUser;
	}

	public void clearUserActionsForCurrentUser() {
		L.v("called..");

	}

	public void clearAllLocalData() {
		L.v("called..");
		
		// Fresh objects replace both the current user and the matches; callbacks still running
		// read currentUser at call time and will see the new, empty profile.
		currentUser = new UserProfile();
		matches = new Matches();
	}

	public void checkinToGroup(String groupid) {
		L.v("called..");
		
	}

}
