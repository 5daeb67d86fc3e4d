/*
 * Lets the user edit the current user's tagline held in MyBackend, capped at 140 characters, with
 * a label counting the characters left. Text changes and key events both run
 * helperUpdateRemainingChars, which trims overflow and refreshes the label, while hardware Enter
 * or the IME Done/Next actions hide the keyboard. The Save action copies a non-empty, changed
 * tagline into MyBackend.currentUser, flags MyProfileActivity for a refresh, saves locally, pushes
 * the update to the backend and then goes back. A local broadcast receiver registered in onCreate
 * and removed in onDestroy listens for two invitation actions and logs any other action as
 * unknown.
 */
package com.lanvotor.app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.R;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyderen.utils.logger.L;

public class EditTaglineActivity
        extends ActionBarActivity
{
    /**
     * Set to this in onCreate; helperHideSoftKeyboard uses it to get the input method service.
     */
    private Activity activity;
    private EditText editTagline;
    private TextView tvRemainingChars;
    /**
     * Upper limit for the tagline; helperUpdateRemainingChars counts down from it and trims the
     * text back to it.
     */
    private final int fiMaxChars = 140;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this;

        // Playing with transition animation...
        overridePendingTransition(R.anim.slidein_from_right, R.anim.slideout_to_left);

        // Shares the activity_profile_edit layout, which holds the tagline field and the counter
        // label.
        setContentView(R.layout.activity_profile_edit);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.apptitle);
        actionBar.setTitle("Edit Profile");

        tvRemainingChars = (TextView) findViewById(R.id.profile_edit_tvRemainingChars);

        editTagline = (EditText) findViewById(R.id.profile_edit_editTagline);
        // The counter is set at start only when a stored tagline exists. Otherwise it keeps its
        // layout text until the first change.
        if (MyBackend.getInstance().currentUser.tagline.length() > 0) {
            // The text watcher is attached only below, so this setText triggers no update, and the
            // explicit helper call that follows fills the counter.
            editTagline.setText(MyBackend.getInstance().currentUser.tagline);
            helperUpdateRemainingChars();
        }

        // Update the remaining characters counter on each change, typed on any keyboard or pasted
        editTagline.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the helper trims the text, its setText comes back here once more. That pass
                // sees exactly 140 characters, sets 0 and trims nothing, so the recursion stops.
                helperUpdateRemainingChars();
            }
        });

        editTagline.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // onKey sees hardware key events, so the counter is refreshed on those too.
                L.d("onKey() keyCode=" + keyCode + "; event: "+event);
                helperUpdateRemainingChars();
                // Consumes ENTER so the EditText does not handle it itself; every other key passes
                // through.
                return (keyCode == KeyEvent.KEYCODE_ENTER); //  Consider event handled in case ENTER was pressed..
            }
        });

        editTagline.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // Hardware ENTER arrives with a KeyEvent, and only its ACTION_DOWN hides the
                // keyboard. IME Done/Next arrive with a null event and their action id.
                if (keyEvent != null) {
                    int action = keyEvent.getAction();
                    int keycode = keyEvent.getKeyCode();

                    if (action == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_ENTER) {
                        L.v("HW keyboard ENTER");
                        helperHideSoftKeyboard(textView);
                        return true; // consume
                    }
                    else {
                        L.v("action=" + action + "; keycode=" + keycode);
                    }
                }
                else if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    L.v("virtual keyboard DONE and NEXT");
                    helperHideSoftKeyboard(textView);
                    return true;
                }
                else {
                    L.v("actionId=" + actionId);
                }

                return false; // pass on to other listeners
            }
        });

        // The receiver stays registered for the whole life of the activity, not just while it is
        // visible.
        registerNotifications();

        if (MyConfig.GOOGLE_ANALYTICS_ENABLED) {
            Tracker tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
            tracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "EditTaglineScreen").build());
        }
    }

    @Override
    protected void onPause() {
        L.v("called..");
        // Reports pause and resume to AppUtils, just like the other screens.
        AppUtils.getInstance().appPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
        L.v("called..");
        AppUtils.getInstance().appResumed();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate, so released here
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Unregistering before super.onDestroy drops both filters registered in
        // registerNotifications.
        super.onDestroy();
    }

    private void registerNotifications() {
        L.v("called..");
        // The same receiver is registered twice, once for each action; it tells them apart by the
        // intent action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendInvitationOnlyIsInvitedWithCodeSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendInvitationOnlyIsInvitedWithCodeFailed"));
    }

    /**
     * Keeps the tagline unchanged unless the field holds new, non-empty text. Only then does it
     * mark the profile screen dirty and persist.
     */
    private void handleSave() {
        L.v("called..");

        helperHideSoftKeyboard(editTagline); //..hide keyboard if it's still opened..

        boolean bIsChanged = false;
        String newTagline = editTagline.getText().toString();
        // Empty text is never saved, so the tagline cannot be cleared here; text equal to the
        // stored tagline skips all saving.
        if (newTagline.length() > 0 && !newTagline.contentEquals(MyBackend.getInstance().currentUser.tagline)) {
            MyBackend.getInstance().currentUser.tagline = newTagline;
            bIsChanged = true;
        }

        if (bIsChanged) {
            // Mark if for refreshing; save; update backend..
            MyProfileActivity.sbUiIsDirty = true;
            // Saves locally first, then sends the updated user to the backend.
            MyBackend.getInstance().saveToLocalStorage();
            MyBackend.getInstance().updateUserWithCurrentUserData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_edit_menu_activitybar, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home case leaves this false, so the press is reported as not handled by this method.
        boolean menuHandled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home: {   //..when press on the home button (return to previous activity)
                L.v("HOME button pressed! override animation");
                //..for the override the animation (sliding to the side..)
                overridePendingTransition(R.anim.slidein_from_left, R.anim.slideout_to_right);
                break;
            }
            case R.id.actionbar_save: {
                L.v("Menu/Save clicked..");
                // Save data to storage & backend..
                handleSave();
                // Done/return to MyProfile screen
                onBackPressed();
                menuHandled = true;
                break;
            }
            default: {
                menuHandled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return menuHandled;
    }

    @Override
    public void onBackPressed()
    {
        L.v("BACK button pressed; override animation..");
        super.onBackPressed(); //..return to previous activity..
        //..for the override the animation (sliding to the side..)
        overridePendingTransition(R.anim.slidein_from_left, R.anim.slideout_to_right);
    }

    //region BroadcastReceiver mMessageReceiver
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            L.d("Receiver: message=" + message + "; action=" + action);
            // Both registered actions pass with only the log line above; any other action also
            // gets a warning.
            if (!action.contentEquals("kBackendInvitationOnlyIsInvitedWithCodeSuccess")
                    && !action.contentEquals("kBackendInvitationOnlyIsInvitedWithCodeFailed")) {
                L.w("mMessageReceiver: Unknown action! action=" + action);
            }
        }
    };
    //endregion

    private void helperUpdateRemainingChars()
    {
        L.v("called..");
        // Empty text returns without touching the counter label.
        if (editTagline.getText().length() > 0) {
            String szTagline = editTagline.getText().toString();
            // Worked example: 100 characters give 40 left; 150 characters give -10, so the text is
            // cut to its first 140, the cursor moves to the end and the label shows 0.
            int iRemainingChars = fiMaxChars - szTagline.length();
            if (iRemainingChars < 0) {
                // remove extra character(s) (on device rotate or long-pressed paste..)
                szTagline = szTagline.substring(0, fiMaxChars);
                editTagline.setText(szTagline); // replace with trimmed message
                // setText resets the cursor, so it is moved back to the end of the trimmed text.
                editTagline.setSelection(editTagline.getText().length());
                iRemainingChars = 0;
            }
            tvRemainingChars.setText("" + iRemainingChars);
        }
    }

    private void helperHideSoftKeyboard(View view)
    {
        // A null view is skipped; otherwise the view loses focus and the keyboard is hidden for
        // its window token.
        if (view != null) {
            L.v("called..");
            view.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
