/*
 * Opens the terms-of-service screen when the owner's TOS label is clicked.
 */
package com.lanvotor.app.activities;

import android.content.Intent;
import android.view.View;

import com.cyderen.utils.logger.L;

class TosLabelClickListener implements View.OnClickListener
{
    final InputInvitationCodeActivity owner;

    TosLabelClickListener(InputInvitationCodeActivity owner)
    {
        this.owner = owner;
    }

	@Override
	public void onClick(View view)
	{
        L.v("TOS text label clicked.. open TOS screen");
        // owner.activity is only assigned in the owner's onCreate, so this must not run before
        // that.
        Intent intent = new Intent(owner.activity, TOSActivity.class);
        owner.startActivity(intent);
    }
}
