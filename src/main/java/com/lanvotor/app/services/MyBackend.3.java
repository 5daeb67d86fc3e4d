package com.lanvotor.app.services;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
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
import com.quickblox.module.users.model.QBUser;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Downloads a recommended user's data as three chained custom-object queries: UserProfile, then
 * Position, then Education. Results are stored in matches.arrayRecommendations, and progress is
 * reported through local broadcasts.
 */
public class MyBackend implements QBCallback  {
	/**
	 * This must be set before any callback here runs, because the broadcasts and the debug toast
	 * use it.
	 */
	private static Context appContext; 
	
	/**
	 * This one counter is shared by every user and by all three stages (profile, position,
	 * education). This method resets it to 0 only when a stage fails with the counter already at
	 * 3. Successful downloads leave it as it is.
	 */
	static int siRetryCountGetRecommendationData = 0;
	 
	/**
	 * Its connections are compared with each recommendation's list to find connections in common.
	 */
	public UserProfile currentUser= new UserProfile();
	public Matches matches = new Matches();
	 
	/**
	 * Adds or updates one recommendation for qbUser and stores the caller's distance on it. Failed
	 * stages wait and call this method again, up to the shared retry limit.
	 */
	public void helperGetRecommendationDataWithQbUser(final QBUser qbUser, final int iDistanceToUser) {
		L.v("called.. qbUser.ID="+qbUser.getId());
		
		final Integer intUserId = qbUser.getId();
		// The id is marked before the request is sent. It is removed when the profile callback
		// ends, whether the request succeeded or failed.
		matches.arrayIDsUnderDownloading.add(intUserId);
		
		
		// request user profiles
		List<Object> outputFields = new ArrayList<Object> (); 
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
		
		QBCustomObjectRequestBuilder requestBuilder_userprofile = new QBCustomObjectRequestBuilder();
		// Only profiles whose user_id equals this QuickBlox user's id are requested.
		requestBuilder_userprofile.eq("user_id",qbUser.getId());
		requestBuilder_userprofile.output(outputFields);

		QBCustomObjects.getObjects("UserProfile", requestBuilder_userprofile, new QBCallbackImpl() {
			
             
            @Override
            public void onComplete(Result result) {
            	QBCustomObjectLimitedResult coresult;
                if (result.isSuccess()) {
                	coresult = (QBCustomObjectLimitedResult) result;
                    ArrayList<QBCustomObject> cos = coresult.getCustomObjects(); 
                    L.d("Received UserProfiles: "+ cos.toString() + "; count="+cos.size());                     
                    QBCustomObject co;
                    
                    for (int i=0; i<cos.size(); i++) {
                    	co = cos.get(i);
                    	// Only the first returned profile is used. Any further ones fall through
                    	// to the warning below.
                    	if (i==0) {
                        	HashMap<String,Object> fields = co.getFields();
                        	L.v("UserProfile #"+i+": firstName="+fields.get("firstName")+", lastName="+fields.get("lastName")+", headline="+fields.get("headline")
                        			+", languages="+fields.get("languages")+", linkedinID="+fields.get("linkedinID"));
                        	
                        	UserProfile newprofile = new UserProfile();
                        	newprofile.qbUser = qbUser;
                        	
                        	// All basic fields share one try. A value of the wrong type stops the
                        	// remaining assignments, including distanceToUser, but the profile is
                        	// still used.
                        	try {
	                        	newprofile.firstName = (String) fields.get("firstName");
	                        	newprofile.lastName = (String) fields.get("lastName");
	                        	if (fields.get("maidenName") != null) {
		                        	newprofile.maidenName = (String) fields.get("maidenName");
	                        	}
	                        	newprofile.headline = (String) fields.get("headline");
	                        	if (fields.get("tagline")!=null) {
	                        		newprofile.tagline = (String) fields.get("tagline");
	                        	} else {
	                        		// Without a tagline, the headline is used in its place.
	                        		newprofile.tagline = newprofile.headline;
	                        	}
	                        	newprofile.locationPlace = (String) fields.get("locationPlace");
	                        	newprofile.locationCountry = (String) fields.get("locationCountry");
	                        	newprofile.industry = (String) fields.get("industry");
	                        	if (fields.get("summary")!=null) {
	                        		newprofile.summary = (String) fields.get("summary");
	                        	}
	                        	if (fields.get("pictureUrl")!=null) {
		                        	newprofile.pictureUrl = (String) fields.get("pictureUrl");
	                        	}
	                        	
	                        	// The distance comes from the caller, not from the stored profile.
	                        	newprofile.distanceToUser = iDistanceToUser;
                        	} catch (Exception ex) {
                        		L.w("Could not parse user profile basic data; E="+ex.getMessage());
                        		ex.printStackTrace();
                        	}
                        	
                        	try {
	                        	// The cast is unchecked. A list of non-strings passes here and
	                        	// fails only where its elements are later read as String.
	                        	ArrayList<String> tempLangs = (ArrayList<String>) fields.get("languages");
	                        	if (tempLangs!=null) {
	                        		newprofile.languages = tempLangs;
	                        	}
                        	} catch (Exception ex) {
                        		L.d("Could not parse languages; E="+ex.getMessage());
                        		ex.printStackTrace();
                        	}
                        	
                        	// skills
                        	try {
	                        	ArrayList<String> tempSkills = (ArrayList<String>) fields.get("skills");
	                        	if (tempSkills!=null) {
		                        	newprofile.skills = tempSkills;
	                        	}
                        	} catch (Exception ex) {
                        		L.v("Could not parse skills; E="+ex.getMessage());
                        		ex.printStackTrace();
                        	}
                        	
                        	
                        	// connections in common
                        	try {
	                        	// The common connections are the current user's Connection objects
	                        	// whose linkedinID appears in the recommended user's list. For
	                        	// example, if the recommended user has [A, B, C] and the current
	                        	// user has B and C, two connections are added. A repeated id in
	                        	// the recommended list adds the same connection twice.
	                        	ArrayList<String> tempConnections = (ArrayList<String>) fields.get("connections");
	                        	if (tempConnections!=null) {
	                        		
	                        		L.v("Current user has "+currentUser.connections.size()+" connections; recommendation has "+tempConnections.size()+" connections.");
	                        		
	                        		if (tempConnections.size()>0) {
	                        			String tempRecoConnId;
	                        			String tempUserConnId;
	                        			Connection tempUserConnection;
	                        			// find other user id's which are in current user connections
	                        			for (int j=0; j<tempConnections.size(); j++) {
	                        				tempRecoConnId = tempConnections.get(j);
	                        				
	                        				// find this connection id inside current user connections
	                        				for (int k=0; k<currentUser.connections.size(); k++) {
	                        					tempUserConnection = currentUser.connections.get(k);
	                        					tempUserConnId = tempUserConnection.linkedinID;
	                        					if (tempRecoConnId.contentEquals(tempUserConnId)) {
	                        						// add to array
	                        						L.d("Found connection in common: "+tempUserConnection.linkedinID);
	                        						newprofile.connections.add(tempUserConnection);
	                        						// Stop at the first match so each recommended id
	                        						// adds at most one connection.
	                        						break;
	                        					}
	                        				}
	                        			}
	                        		}
	                        	}
	                        	
	                        	if (newprofile.connections.size()>0) {
	                        		L.i("Found "+newprofile.connections.size()+" connections in common.");
	                        	} else {
	                        		L.i("No connections in common.");
	                        	}
                        	} catch (Exception ex) {
                        		L.d("Could not parse connections; E="+ex.getMessage());
                        		ex.printStackTrace();
                        	}
                        	
                    		newprofile.linkedinID = (String) fields.get("linkedinID");
                        	if (fields.get("publicProfileUrl") != null) {
                        		newprofile.publicProfileUrl = (String) fields.get("publicProfileUrl");
                        	}
                        	// number of connections
                        	try {
		                        if (fields.get("numOfConnections")!=null) {
		                        	// The counts are stored as strings. If numOfConnections fails
		                        	// to parse, numOfRecommenders is skipped as well, and both
		                        	// keep their earlier values.
		                        	newprofile.numOfConnections = Integer.parseInt((String) fields.get("numOfConnections")); 
		                        }
		                        if (fields.get("numOfRecommenders")!=null) {
		                        	newprofile.numOfRecommenders = Integer.parseInt((String) fields.get("numOfRecommenders")); 
		                        }
                        	} catch (Exception ex) {
                        		L.d("Could not parse number of connections/recommenders; E="+ex.getMessage());
                        	}

	                    	if (fields.get("projectUrl")!=null) {
	                    		newprofile.projectUrl = (String) fields.get("projectUrl");
	                    	}
	                    	if (fields.get("projectTagline")!=null) {
	                    		newprofile.projectTagline = (String) fields.get("projectTagline");
	                    	}
	                    	
	                    	
	                    	// verify data 
	                    	boolean bIsDiscarded = false;
	                    	if ((newprofile.firstName.length()==0) && (newprofile.qbUser==null)) {
	                    			L.d("Discarded user due to bad user profile data!");
	                    			bIsDiscarded = true;
	                    	}

                	        // Discarded profiles still go on to the picture load and the Position
                	        // request below. Those stages only update entries found in
                	        // arrayRecommendations by id, so their results are dropped for
                	        // discarded users.
                	        if(bIsDiscarded == false){
	                    		// generate tagline from data
	                    		if (newprofile.tagline.isEmpty()) {
	                    			newprofile.generateTaglineFromData();
	                    		}
	                    		
	                    		// go to list of recommendations for current user and replace existing object with latest data
	                    		boolean bIsExisting = false;
	                    		UserProfile reco;
	                    		
	                    		// An existing entry is replaced in place, so its position in the
	                    		// list is kept. Ids are compared as int values.
	                    		for (int r=0; r<matches.arrayRecommendations.size(); r++) {
	                    			reco = matches.arrayRecommendations.get(r);
	                    			if (reco.qbUser.getId().intValue() == intUserId.intValue()) {
	                    				matches.arrayRecommendations.set(r,  newprofile);
	                    				bIsExisting = true;
	                    				break;
	                    			}
	                    		}
	                    			
	                    		// if not found in array, append object to array
	                    		if (!bIsExisting) {
                                    // A pending match is never put at index 0, so the current
                                    // first item stays first. For example, with 5 items and iPlace
                                    // 2, the new profile becomes the third item. With 2 items and
                                    // iPlace 3, it is appended at the end.
                                    if(matches.isPendingMatch(intUserId)){
                                        /**
                                         * The recommendation is a pending match,
                                         * so it is put in a random place from 1 to 3
                                         */
                                        Random random = new Random();
                                        // This gives 1, 2 or 3.
                                        int iPlace = random.nextInt(3) + 1;
                                        if(matches.arrayRecommendations.size()>iPlace){
                                            L.d("Added new recommendation to array in position " + iPlace);
                                            matches.arrayRecommendations.add(iPlace, newprofile);
                                        }else{
                                            L.d("Added new recommendation to array as a 1st item");
                                            matches.arrayRecommendations.add(newprofile);
                                        }
                                    }else{
                                        matches.arrayRecommendations.add(newprofile);
                                    }
	                    		}
	                        }else{
	                        	// add ID to array of discarded user IDs
	                        	matches.arrayDiscardedQbUserIds.add(intUserId);
	                        }
	                	        
	                	        
                        // start loading user picture from URL
	                    	final UserProfile recoProfile = newprofile;
	                    	if ((recoProfile.pictureUrl.length() > 0) && (recoProfile.pictureUrl.contains("loading-picture")==false)) {
	                	        ImageLoader.getInstance().loadImage(recoProfile.pictureUrl, new ImageLoadingListener() {
	                	      	  	@Override
	                	    	  	public void onLoadingStarted(String imageUri, View view) {
	                	      	  		L.d("Recommendation image loading started; imageUri="+imageUri);
	                	    	  	}
	                	      	  	
	                	      	  	@Override
	                	      	  	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                	      	  		L.d("Recommendation image loading failed; imageUri="+imageUri);
	                	      	  		// Clearing the URL makes the length check above skip this
	                	      	  		// profile on any later pass.
	                	      	  		recoProfile.pictureUrl = ""; 
	                	      	  	}
	                	      	  	
	                	      	  	@Override
	        	    	  			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	                	      	  		L.d("Recommendation image loaded; Store bitmap!"); 
	        	    	  				// The bitmap may arrive after the BASIC and FULL
	        	    	  				// broadcasts, so receivers cannot expect pictureData to be
	        	    	  				// set yet.
	        	    	  				recoProfile.pictureData = loadedImage;      	  		
	        	    	  			}
	                	      	  	
	                	      	  	@Override
	                	    	  	public void onLoadingCancelled(String imageUri, View view) {
	                	      	  		L.d("Recommendation image loading cancelled; imageUri="+imageUri);
	                	    	  	}
	                	        });
	                    	}
	                    	 
	                    	
	                    	// *************************************************************
                    		// Fetch positions of recommended user

	                    	QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder(); 
	                    	// This is queued even for discarded profiles, keyed on the same user
	                    	// id.
	                    	requestBuilder.eq("user_id",qbUser.getId());
		                	
		                	QBCustomObjects.getObjects("Position", requestBuilder, new QBCallbackImpl() {
		                        @Override
		                        public void onComplete(Result result) {
		                        	QBCustomObjectLimitedResult coresult;
		                            if (result.isSuccess()) {
		                            	coresult = (QBCustomObjectLimitedResult) result;
		                                ArrayList<QBCustomObject> cos = coresult.getCustomObjects(); 
		                                L.d("Received Positions: "+ cos.toString() + "; count="+cos.size());                     
		                                QBCustomObject co;
		                                
		                                // The Education request is started only inside this
		                                // non-empty branch, so a user with no Position objects
		                                // never gets educations fetched and no FULL broadcast is
		                                // sent for them.
		                                if (cos.size() > 0) {

		                                	ArrayList<Position> newPositions = new ArrayList<Position>();
		                                	
		                                	for (int i=0; i<cos.size(); i++) {
		                                        co = cos.get(i);
		                                    	HashMap<String,Object> fields = co.getFields();
		                                	
		                                	
			                                    try {
													L.v("Position #"+i+": title="+fields.get("title")+", companyName="+fields.get("companyName")
				                                    	+", startMonth="+fields.get("startMonth")+", startYear="+fields.get("startYear")+", endMonth="+fields.get("endMonth")+", endYear="+fields.get("endYear")
				                                    	+", summary="+fields.get("summary")); 
							                    	
							                    	Position newposition = new Position();
							                    	newposition.title = (String) fields.get("title"); 
							                    	newposition.companyName = (String) fields.get("companyName");
							                    	newposition.startMonth = (String) fields.get("startMonth");
							                    	newposition.startYear = (String) fields.get("startYear");
							                    	newposition.endMonth = (String) fields.get("endMonth");
							                    	newposition.endYear = (String) fields.get("endYear");
							                    	if (fields.get("summary") != null) {
							                    		// The field may come back as a String or as a list.
							                    		// For a list, only the first element is kept,
							                    		// wrapped in brackets. For example, ["Led team",
							                    		// "Hired"] becomes "[Led team]".
							                    		if (fields.get("summary").getClass() == String.class) {
								                    		newposition.summary = (String) fields.get("summary");
							                    		} else {
											                // parse as string array
								                        	try {
									                    		ArrayList<String> tempList = (ArrayList<String>) fields.get("summary");
								                    			if (tempList != null) {
								                    				if (tempList.size()>0) {
									                    				newposition.summary = "["+ (String) tempList.get(0) +"]";
								                    				}
								                    			}
							                				} catch (Exception ex) {
							                					L.w("Exception in parsing Position.summaryfield; E="+ex.getMessage());
							                					ex.printStackTrace();
							                				}
								                        	
							                    		}
							                    	}
							                    	
													newPositions.add(newposition);
			                                    } catch (Exception ex) {
					                        		L.w("Exception in parsing Position objects; E="+ex.getMessage());
				        							ex.printStackTrace();
				        						}
		                                	}
		                                	
		                                	// sort objects by start date and store them to the recommended user
		                    				try {
			                                	// Newest first by start year and month. For example,
			                                	// startYear "2012" with startMonth "3" becomes
			                                	// "2012-3-01", which is 1 March 2012. A missing or
			                                	// non-numeric part makes valueOf throw, and that
			                                	// pair compares as equal (0).
			                                	Collections.sort(newPositions, new Comparator<Position>() {
						                            @Override
						                            public int compare(Position o1, Position o2) {
						                            	int i=0;
						                            	
						                            	if ((o1!=null) && (o2!=null))  {
						                            		
						                            		try {
						                                		Date o1Date = Date.valueOf(o1.startYear+"-"+o1.startMonth+"-01");
						                                		Date o2Date = Date.valueOf(o2.startYear+"-"+o2.startMonth+"-01"); 
						                                		
						                    					// o2 is compared with o1, which gives descending
						                    					// order.
						                    					i = o2Date.compareTo(o1Date);
						                    				} catch (Exception ex) {
						                    					L.d("Failed to parse dates..");
						                    				}
						                            	}
						                            	return i;
						                            }
					                        	});

						                    	UserProfile reco;
		
			                    	    		// find the recommendation of this user
					                    		for (int r=0; r<matches.arrayRecommendations.size(); r++) {
				                    				reco = matches.arrayRecommendations.get(r);
				                    				
				                                    if (reco.qbUser.getId().intValue() == intUserId.intValue()) {
					                    				// Positions are attached only to an entry already in
					                    				// arrayRecommendations with the same id. If none is
					                    				// found, they are dropped.
					                    				reco.positions = newPositions;
				                    					matches.arrayRecommendations.set(r,  reco);
				                    					break;
					                    			}
				                    			}
				                    		} catch (Exception ex) {
				                    			L.w("Failed to update existing recommendation data..");
				                    		}
		                                
					                	
						                	// *************************************************************
			                        		// Fetch educations of recommended user

			                                QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder(); 
						                	requestBuilder.eq("user_id",qbUser.getId());
						                	
						                	QBCustomObjects.getObjects("Education", requestBuilder, new QBCallbackImpl() {
						                        @Override
						                        public void onComplete(Result result) {
						                        	QBCustomObjectLimitedResult coresult;
						                            if (result.isSuccess()) {
						                            	coresult = (QBCustomObjectLimitedResult) result;
						                                ArrayList<QBCustomObject> cos = coresult.getCustomObjects(); 
						                                L.d("Received Educations: "+ cos.toString() + "; count="+cos.size()); 
						                                
						                                QBCustomObject co;
						                                
						                                if (cos.size() > 0) {
						                                	ArrayList<Education> newEducations = new ArrayList<Education>();

						                                    for (int i=0; i<cos.size(); i++) {
							                                    co = cos.get(i);
							                                	HashMap<String,Object> fields = co.getFields();
							                                	
								                                L.v("Education #"+i+": schoolName="+fields.get("schoolName")+", fieldOfStudy="+fields.get("fieldOfStudy")
								                                	+", startYear="+fields.get("startYear")+", endYear="+fields.get("endYear")+", degree="+fields.get("degree")+", activities="+fields.get("activities")
								                                	+", notes="+fields.get("notes"));
										                    	
										                    	Education neweducation = new Education();
										                    	neweducation.schoolName = (String) fields.get("schoolName"); 
										                    	neweducation.fieldOfStudy = (String) fields.get("fieldOfStudy");
										                    	neweducation.startYear = (String) fields.get("startYear");
										                    	neweducation.endYear = (String) fields.get("endYear");
										                    	neweducation.degree = (String) fields.get("degree");
										                    	neweducation.activities = (String) fields.get("activities");
										                    	if (fields.get("notes") != null) {
										                    		// Same rule as the position summary: a list keeps
										                    		// only its first element, in brackets.
										                    		if (fields.get("notes").getClass() == String.class) {
											                    		neweducation.notes = (String) fields.get("notes");
										                    		} else {
															                // parse as string array
												                        	try {
													                    		ArrayList<String> tempNotes = (ArrayList<String>) fields.get("notes");
												                    			if (tempNotes != null) {
												                    				if (tempNotes.size()>0) {
													                    				neweducation.notes = "["+ (String) tempNotes.get(0) + "]";
												                    				}
												                    			}
											                				} catch (Exception ex) {
											                					L.d("Exception in parsing Educations.notes field; E="+ex.getMessage());
											                					ex.printStackTrace();
											                				}
										                    		}
								                    			}

						                                		newEducations.add(neweducation);
							                                }
						                                    
						                                    // sort objects by start date and store them to the recommended user
						                                    try {
							                                    Collections.sort(newEducations, new Comparator<Education>() {
										                            @Override
										                            public int compare(Education o1, Education o2) {
										                            	int i=0;
										                            	
										                            	if ((o1!=null) && (o2!=null))  {
										                            		
										                            		try {
										                                		// Educations sort on start year only, as 1 January
										                                		// of that year. For example, "2008" becomes
										                                		// 2008-01-01, newest first.
										                                		Date o1Date = Date.valueOf(o1.startYear+"-01"+"-01");
										                                		Date o2Date = Date.valueOf(o2.startYear+"-01"+"-01"); 
										                                		
										                    					i = o2Date.compareTo(o1Date);
										                    				} catch (Exception ex) {
										                    					L.d("Failed to parse dates..");
										                    				}
										                            	}
										                            	return i;
										                            }
									                        	});

												        		UserProfile reco;
								                    	    		// find the recommendation of this user
														            for (int r=0; r<matches.arrayRecommendations.size(); r++) {
														            	reco = matches.arrayRecommendations.get(r);
							                            				if (reco.qbUser.getId().intValue() == intUserId.intValue()) {
							                            					reco.educations = newEducations;
													                    	// An empty tagline is generated again here, now that
													                    	// educations are set on the entry.
													                    	if (reco.tagline.isEmpty()) {
							                                					reco.generateTaglineFromData(); 
							                                				}
														                    matches.arrayRecommendations.set(r,  reco);
														                    break;
							                    						}
							                    					}
						                                    } catch (Exception ex) {
												        		L.w("Failed to update existing recommendation data..");
						                                	}
						                                	
						                                	
							                    		} else {
							                    			L.i("No educations..");
							                    		}
							                        } else {
				                                		L.e("Errors in fetching educations; Errors: " + result.getErrors().toString());
				                                		
									    	    		// A failed Education query retries the whole method
									    	    		// from the UserProfile stage, not just this query.
									    	    		// The wait is counted toward the limit only when
									    	    		// online. Offline waits of 5 s repeat without
									    	    		// raising the counter.
									    	    		if (siRetryCountGetRecommendationData < 3) {
									    	    			// try again once again
				                                			
											                // wait for N seconds
											        		if (AppUtils.getInstance().isConnectedToNetwork()) {
											        			// delay for N sec
												        		siRetryCountGetRecommendationData++;
																try {
																	// This blocks the thread running this callback for
																	// the whole wait before the recursive call.
																	Thread.sleep(2000);
																} catch (InterruptedException e1) {
																	L.v("Sleep interrupted; E="+e1.getMessage());
																}
											        		} else {
											        			// delay for N sec
																try {
																	Thread.sleep(5000);
																} catch (InterruptedException e1) {
																	L.v("Sleep interrupted; E="+e1.getMessage());
																}
											        		}
				    	    								
					                            			// recursive call
					                            			helperGetRecommendationDataWithQbUser(qbUser, iDistanceToUser);
					                            		} else {
					                            			// reset retry counter
					                            			siRetryCountGetRecommendationData = 0;
						                            	}
				                                		
							                        }
		
													// update state to gui
													Intent intentNotification = new Intent("kBackendDownloadNextRecommendationSuccess"); 
													// This is sent whether the Education query succeeded
													// or failed, including when a retry was just
													// started, so FULL can be broadcast more than once
													// for one user.
													intentNotification.putExtra("message", "Next recommendation FULL data downloaded!"); 
													LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification); 
						                        }
						                    });
		                                } else {
		                                	L.i("No positions..");
					                    }

		                            
		                        } else {
                            		L.e("Errors in fetching positions; Errors: " + result.getErrors().toString());
                            		
		    	    				// A failed Position query restarts the whole method from the
		    	    				// UserProfile stage. Only online waits count toward the limit
		    	    				// of 3.
		    	    				if (siRetryCountGetRecommendationData < 3) {
		    	    					// try again once again
		    	    					if (AppUtils.getInstance().isConnectedToNetwork()) {
		    	    						// delay for N sec
				                        		siRetryCountGetRecommendationData++;
												try {
													Thread.sleep(2000);
												} catch (InterruptedException e1) {
													L.v("Sleep interrupted; E="+e1.getMessage());
												}
				                        	} else {
				                        		// delay for N sec
												try {
													Thread.sleep(5000);
												} catch (InterruptedException e1) {
													L.v("Sleep interrupted; E="+e1.getMessage());
												}
				                        	}

        	    						// recursive call
        	    						helperGetRecommendationDataWithQbUser(qbUser, iDistanceToUser);
                            		} else {
                            			// reset retry counter
                            			siRetryCountGetRecommendationData = 0;
	    	    					}

		                        }
		                        
			                }
			            });
	                    	
                        
                        // UserProfile basic data downloaded
                        if (MyConfig.DEBUG_ENABLED) {
                            Toast.makeText(appContext,     							
                            		"DEBUG: New recommendation: "+newprofile.firstName,
                                    Toast.LENGTH_SHORT).show();
                        }

                        // update state to gui
						Intent intentNotification = new Intent("kBackendDownloadNextRecommendationSuccessBasic"); 
						// BASIC is sent for the first profile even when it was discarded, and
						// before the picture, positions or educations have arrived.
						intentNotification.putExtra("message", "Next recommendation BASIC data downloaded!"); 
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification); 
                        
                    		} else {
                    			// This is reached for the second and later profiles returned for
                    			// the same user id.
                    			L.w("Incorrect amount of user profiles: idx="+i);
                    		}
                    	}

                    	// No profile for this user id means the user is discarded. The id is
                    	// removed from arrayIDsUnderDownloading at the end, as in every branch.
                    	if ((cos.size() == 0)) {
                    		L.w("No UserProfiles received for this user. Discard! intUserId="+String.valueOf(intUserId));
                    		
                    		// put user ID to array of discarded user IDs
                    		matches.arrayDiscardedQbUserIds.add(intUserId);
                    	}
                        
                                  
                } else {
            		L.e("Errors in fetching user profiles; Errors: " + result.getErrors().toString());
            		
    				// After 3 counted retries, the user is broadcast as failed and added to the
    				// discarded ids. An empty but successful result is discarded below without any
    				// broadcast.
    				if (siRetryCountGetRecommendationData < 3) {
    					// try again once again
                		if (AppUtils.getInstance().isConnectedToNetwork()) {
                			// delay for N sec
                    		siRetryCountGetRecommendationData++;
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e1) {
								L.v("Sleep interrupted; E="+e1.getMessage());
							}
                    	} else {
                    		// delay for N sec
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e1) {
								L.v("Sleep interrupted; E="+e1.getMessage());
							}
                    	}

						// recursive call
						helperGetRecommendationDataWithQbUser(qbUser, iDistanceToUser);
	            	} else {
	            		// reset retry counter
	            		siRetryCountGetRecommendationData = 0;

						// update state to gui
						Intent intentNotification = new Intent("kBackendDownloadNextRecommendationFail"); 
						intentNotification.putExtra("message", "Next recommendation download failed!"); 
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentNotification); 
	            		
                		// put user ID to array of discarded user IDs
                		matches.arrayDiscardedQbUserIds.add(intUserId);
	            	}                    	
                }

                // This runs at the end of the profile callback in every branch. That includes
                // after a retry call has already added the same id again, and before the Position
                // and Education requests have answered, so the id only marks the profile stage.
                matches.arrayIDsUnderDownloading.remove(intUserId);
            }

        });
		
		
	}	
	
}
