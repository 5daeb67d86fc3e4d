package com.lanvotor.app.objects;

import java.util.ArrayList;

/**
 * Lists and names start empty, never null, and aheadID starts at 0.
 */
public class Contact {
	/*
	 * This contains Users associated email addresses, firstname, lastname and AheadID.
	 */

	public ArrayList<String> emailAddresses;
  public String firstName;
  public String lastName;  
  public ArrayList<Integer> invitedBy;  
	public int aheadID; // AheadID
	public boolean isInvitationSent;
	
	public Contact() {
		emailAddresses = new ArrayList<String>();
		firstName = "";
		lastName = "";
		invitedBy = new ArrayList<Integer>();		
		aheadID = 0;
		isInvitationSent = false;
	}

}
