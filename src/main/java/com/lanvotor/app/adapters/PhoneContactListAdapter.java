/*
 * Builds one row per contact held in MyEmailService's tempPhoneContacts list, showing a display
 * name and a delete button. Tapping delete removes that contact from the shared list by index and
 * sends a local broadcast so a receiver can refresh the UI. The string array given to the
 * constructor only sets up the base adapter.
 */
package com.lanvotor.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotor.app.R;
import com.lanvotor.app.objects.Contact;
import com.lanvotor.app.services.MyEmailService;
import com.nostra13.universalimageloader.utils.L;

public class PhoneContactListAdapter extends ArrayAdapter<String> {
  private final Context context;

  public PhoneContactListAdapter(Context context, String[] values) {
    super(context, R.layout.list_item_phonecontact, values);
    this.context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = inflater.inflate(R.layout.list_item_phonecontact, parent, false);
    TextView textName = (TextView) rowView.findViewById(R.id.contactName);
    ImageView imageDelete = (ImageView) rowView.findViewById(R.id.contactDelete);

    
    // If the lookup fails, this empty Contact is used instead, giving a name of one space between
    // two empty strings, and the row still renders.
    Contact contact = new Contact();
    try {
		contact = MyEmailService.getInstance().tempPhoneContacts.get(position);
	}
	catch (Exception e) {
		L.d("Exception! E=" + e.getMessage());
	}
	String szName = contact.firstName + " " + contact.lastName;
	
	// With both names empty, the first email address is shown instead, if there is one.
	if (contact.firstName.isEmpty() && contact.lastName.isEmpty() && !contact.emailAddresses.isEmpty()) {
		szName = contact.emailAddresses.get(0);
	}
	textName.setText(szName);
    imageDelete.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	     // Remove contact from list
	    	L.d("Remove button clicked; remove position " + position);
			// An int argument selects remove by index, so the contact at this row's position is
			// dropped and every later contact shifts down by one.
			MyEmailService.getInstance().tempPhoneContacts.remove(position);
			// Update contact list
            Intent intentNotification = new Intent("kGenUpdateUI");
            intentNotification.putExtra("message", "Update UI");
            intentNotification.putExtra("position", ""+position);
            // The action string and extras must match whatever receiver listens for this UI
            // update; the position travels as a string, not an int.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentNotification);
	    }
	  });
    return rowView;
  }
  
  public int getCount() {
	    return MyEmailService.getInstance().tempPhoneContacts.size();
  }

} // End class
