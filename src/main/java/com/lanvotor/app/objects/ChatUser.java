/*
 * Holds a chat partner's profile and chat summary; its starting values of current-time dates and
 * empty message text make the matches list show a match date.
 */
package com.lanvotor.app.objects;

import java.util.Date;

public class ChatUser {
	public UserProfile userProfile;
	public boolean isOnline;
	public Date lastMessageTimestamp;
	public String lastMessageText;
	public int numOfUnreadMessages;	
	public Date dateMatched;
	
	public ChatUser() {
		userProfile = new UserProfile();
		isOnline = false;
		lastMessageTimestamp = new Date();
		lastMessageText = "";
		numOfUnreadMessages = 0;
		dateMatched = new Date();
	}
} // End class
