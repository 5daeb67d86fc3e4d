/*
 * Builds one list row per chat user, reading each row's data by position from the shared MyChat
 * instance's arrayChatUsers rather than from the string array passed in. getCount reports that
 * list's live size. getView fills a newly inflated row with the following: the user's picture or a
 * placeholder, the first name, a detail line chosen from the last message or the match date, an
 * entrepreneur icon and an unread marker. A failed lookup leaves the row blank.
 */
package com.lanvotor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotor.app.R;
import com.lanvotor.app.objects.ChatUser;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.MyChat;
import com.cyderen.utils.logger.L;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MatchesListAdapter extends ArrayAdapter<String> {
  private final Context context;

  /**
   * The values array only initialises the base adapter; the shown getView and getCount never read
   * it.
   */
  public MatchesListAdapter(Context context, String[] values) {
    super(context, R.layout.list_item_user, values);
    this.context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Each call inflates a new row and ignores convertView, so nothing from a previously shown row
    // carries over.
    View rowView = inflater.inflate(R.layout.list_item_user, parent, false);
    TextView textUserName = (TextView) rowView.findViewById(R.id.userName);
    TextView textUserDetail = (TextView) rowView.findViewById(R.id.userDetail);
    ImageView imageUserPicture = (ImageView) rowView.findViewById(R.id.userPicture);
  	ImageView imageUserEntrepreneurIcon = (ImageView) rowView.findViewById(R.id.userEntrepreneurIcon);
    ImageView imageUserUnreadStatus = (ImageView) rowView.findViewById(R.id.userUnreadStatus);

    
    // With an empty chat-user list, the inflated row is returned with its layout defaults.
    if (MyChat.getInstance().arrayChatUsers.size() > 0) {
	    ChatUser chatuser = null;
	    try {
	    	chatuser = MyChat.getInstance().arrayChatUsers.get(position);
		} catch (Exception e) {
			// A position past the end of the list lands here and leaves chatuser null, so the
			// blank row is returned; this happens, for example, when the list shrinks between
			// getCount and getView.
			L.d("Exception in getting chat users data; E=" + e.getMessage());
			e.printStackTrace();
		}
	    if (chatuser != null) {
		    // Set picture
	        if (chatuser.userProfile.pictureData != null) {
	        	imageUserPicture.setImageBitmap(chatuser.userProfile.pictureData);
	        }
	        else {
	        	imageUserPicture.setImageResource(R.drawable.userprofileplaceholder);
	        }
	        
	        // Set text
	        	textUserName.setText(chatuser.userProfile.firstName);
	        // Set last message
	        if (chatuser.lastMessageTimestamp == null) {
	        	// No last message, show matched date if available
	        	if (chatuser.dateMatched != null) {
	        		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
	        			String timeFormatted = sdf.format(chatuser.dateMatched.getTime());
	        			textUserDetail.setText("Matched on " + timeFormatted);
	        	}
	        	else {
	        		textUserDetail.setText("N/A");
	        	}
	        }
	        else {
	        	// With message text present, the timestamp's age picks the format; with empty
	        	// text, the match date is shown. A default ChatUser has a current timestamp and
	        	// empty text, so it shows "Matched on" with its construction date.
	        	if (chatuser.lastMessageText.length() > 0) {

	        		int i24hours = 86400000; // ms
	        		// Example: with now at 100,000,000 ms and a timestamp of 10,000,000,
	        		// subtracting 86,400,000 from now gives 13,600,000. That is later than the
	        		// timestamp, so the full date form is used. A message exactly 24 hours old is
	        		// not greater and takes the time-of-day form.
	        		if (System.currentTimeMillis() - i24hours > chatuser.lastMessageTimestamp.getTime()) {
	        			// Older than 24 hours
	        			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
	        			String timeFormatted = sdf.format(chatuser.lastMessageTimestamp.getTime());
	        			textUserDetail.setText("(" + timeFormatted + ") " + chatuser.lastMessageText);
	        		}
	        		else {
	            		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
	        			String timeFormatted = sdf.format(chatuser.lastMessageTimestamp.getTime());
	            		textUserDetail.setText("(" + timeFormatted + ") " + chatuser.lastMessageText);
	        		}
	        	}
	        	else {
	        		// Last message text length is zero, show matched date
	        		if (chatuser.dateMatched != null) {
	            		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
	            			String timeFormatted = sdf.format(chatuser.dateMatched.getTime());
	            			textUserDetail.setText("Matched on " + timeFormatted);
	        		}
	            	else {
	            		textUserDetail.setText("No messages yet");
	            	}
	        	}
	        }
	        
	        int userTags = chatuser.userProfile.getProfileTags();
	        
			// Only these two tag values show the icon; INVISIBLE keeps the icon's space in the row
			// so the text does not shift.
			if (userTags == UserProfile.BOTH || userTags == UserProfile.ENTREPRENEUR) {
				imageUserEntrepreneurIcon.setVisibility(View.VISIBLE);
			}
			else {
				imageUserEntrepreneurIcon.setVisibility(View.INVISIBLE);
			}
	    	if (chatuser.numOfUnreadMessages > 0) {
	    		imageUserUnreadStatus.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		imageUserUnreadStatus.setVisibility(View.INVISIBLE);
	    	}
	    }
    } // End if
    return rowView;
  }
  
  /**
   * Overrides the array-based count, so the list length follows MyChat's chat users each time the
   * list asks.
   */
  public int getCount() {
	    return MyChat.getInstance().arrayChatUsers.size();
  }
} // End class
