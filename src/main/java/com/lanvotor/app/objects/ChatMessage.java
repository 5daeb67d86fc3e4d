/*
 * Holds one chat message's text, optional sender, time, direction and integer id, all fixed at
 * construction. The confirmed flag is the exception: it starts false and changes only through
 * setConfirmed.
 */
package com.lanvotor.app.objects;

import java.util.Date;

public class ChatMessage {

    private String text;
    private String sender;
    private Date time;
    private boolean incoming;
    private boolean isConfirmed;
    private int myID;
     

    public ChatMessage(String text, Date time, boolean incoming, int myid) {
        // Delegates with a null sender, so getSender returns null for messages built this way.
        this(text, null, time, incoming, myid);        
    }

    public ChatMessage(String text, String sender, Date time, boolean incoming, int myid) {
        this.text = text;
        this.sender = sender;
        this.time = time;
        this.incoming = incoming;
        this.myID = myid;
    }
 
    public boolean isIncoming() {
        return incoming;
    }

    public String getText() {
        return text;
    }

    public Date getTime() {
        return time;
    }

    public String getSender() {
        return sender;
    }
    
    public int getMyID() {
    	return myID;
    }
    
    public boolean isConfirmed() {
		return isConfirmed;
	}
	public void setConfirmed(boolean confirmed) {
		this.isConfirmed = confirmed;
	}
}
