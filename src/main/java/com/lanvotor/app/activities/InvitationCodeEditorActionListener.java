/*
 * Turns a hardware Enter key press or a soft keyboard Done or Next action in the invitation code
 * field into the same check the Check button runs: hide the keyboard on the field, then call the
 * owner's handleCheckButton(). Returning true consumes the event, and every other key or action
 * returns false so the text view keeps its default handling.
 */
package com.lanvotor.app.activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cyderen.utils.logger.L;

class InvitationCodeEditorActionListener implements TextView.OnEditorActionListener
{
    final InputInvitationCodeActivity owner;

    InvitationCodeEditorActionListener(InputInvitationCodeActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        // Enter key pressed?
        if (keyEvent != null)
        {
            int action = keyEvent.getAction();
            int keycode = keyEvent.getKeyCode();
            // Only the key-down half counts, so one Enter press (down, then up) starts a single
            // check; the up event falls through to the false branch.
            if (action == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_ENTER)
            {
                L.v("handleCheckButton()");
                owner.helperHideSoftKeyboard(textView);
                owner.handleCheckButton();
                return true;
            }
            else
            {
                L.v("action=" + action + "; keycode=" + keycode);
                return false;
            }
        }
        // Done or next action of the soft keyboard?
        else if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
        {
            L.v("handleCheckButton()");
            owner.helperHideSoftKeyboard(textView);
            owner.handleCheckButton();
            return true;
        }
        else
        {
            L.v("actionId=" + actionId);
            return false;
        }
    }
}
