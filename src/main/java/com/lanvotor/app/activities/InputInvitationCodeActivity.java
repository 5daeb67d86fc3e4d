package com.lanvotor.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.cyderen.utils.facebook.IloFacebookActivity;
import com.cyderen.utils.logger.L;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 *
 * Before we can login we need an invitation code; we ask the user for it before we show the LinkedIn login.
 *
 * This activity is closed after the code was accepted or the user chose to login with LinkedIn.
 *
 *
 */
public class InputInvitationCodeActivity extends ActionBarActivity
{
    /**
     * References to current activity and its applications context.
     */
    Activity activity;  // is set in onCreate()
    /**
     * This is the activity itself, not the application context, because AlertDialog.Builder needs
     * an activity context for its dialogs to show.
     */
    private Context appContext;

    /**
     * An alert dialog box to display to the user.
     */
    private AlertDialog alertDialog;

    /**
     * References to all the UI elements.
     */
    private EditText editInvitationCode;
    private Button	 buttonCheck;
    private ImageButton buttonFacebook;
    private ImageButton buttonTwitter;
    private ImageButton buttonEmail;
    private ImageButton buttonLoginLinkedIn;
    private TextView    textTOS;

    /**
     * The master method to setup everything.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Remember a reference to the current activity.
        this.appContext = this;
        // Both references point at this activity. They are set before the build-mode check below,
        // which always throws, so creation never gets past this method.
        this.activity = this;

        // This screen can't be used in the current build mode.
        throw new AssertionError("Need to be run in IVY_DISCO mode!");
    }

    /**
     * The user puts us to sleep.
     *
     * Inform AppUtils about this.
     *
     */
    @Override
    protected void onPause()
    {
        L.v("called..");

        // Inform our Application service that we are pausing.
        AppUtils.getInstance().appPaused();

        // Let the superclass do the rest.
        super.onPause();
    }

    /**
     * Called when our Activity is resumed.
     */
    @Override
    protected void onResume()
    {
        // AppUtils hears about the resume before the framework's own resume work. The receiver is
        // registered here on every resume and released only in onDestroy.
        L.v("called..");

        // tell AppUtils that the application is resumed.
        AppUtils.getInstance().appResumed();

        // Finish standard operations in resuming.
        super.onResume();

        // Listen for backend notifications again.
        registerNotifications();
    }

    /**
     * Activity is shutting down, free the handles consumed by this activity.
     */
    @Override
    protected void onDestroy()
    {
        // unregisterReceiver drops every filter registered for mMessageReceiver, so both result
        // actions stop with this one call.
        L.v("called..");

        // Release our entry to the notification system.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // Go on shutting down the current activity.
        super.onDestroy();
    }

    /**
     * Message receiver for the Local Broadcast messages from Backend
     *
     * If the invitation code or member email is correct then this will store it and go to the
     * LinkedIn authentication screen
     *
     * If the code or email is NOT valid then an error message is shown...
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        // LocalBroadcastManager delivers on the main thread, so the dialogs are built on the UI
        // thread and the Handlers below post to the main looper.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Extract the data
            String  action  = intent.getAction();
            String  message = intent.getStringExtra("message");
            L.d("Receiver: message=" + message + "; action=" + action);

            // Code or email address is valid?
            if (action.contentEquals("kBackendInvitationOnlyIsInvitedWithCodeSuccess"))
            {
                // The waiting dialog from handleCheckButton, if still shown, is replaced by the
                // success dialog.
                L.i("mMessageReceiver: Invitation code or member email is valid..");
                // Dismiss any display we showed.
                if (alertDialog != null)
                    alertDialog.dismiss();

                // Show a success message to the user: Congratulations! You are on the guest list.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
                // Not cancelable: only the delayed task below or a later result broadcast can
                // dismiss it.
                alertDialogBuilder
                        .setTitle("Success")
                        .setMessage("Congratulations! You are on the Guest List.")
                        .setCancelable(false);
                // create alert dialog
                alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
                // use a handler to delay dismissing it after 2 seconds..
                Handler handler = new Handler();
                // Runs 2000 ms later. It reads the alertDialog field at that time, so it dismisses
                // whichever dialog is current then, not necessarily this one.
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Dismiss the dialog if it is still showing.
                        try
                        {
                            // Any exception from the dialog is logged and swallowed so the
                            // LinkedIn screen below still opens.
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            L.w("Exception! E=" + e.getMessage());
                            e.printStackTrace();
                        }

                        // Open the LinkedIn authentication screen
                        Intent intent = new Intent(activity, LinkedinAuthenticationActivity.class);
                        // Same startAction value as the LinkedIn button sends.
                        intent.putExtra("startAction", 1);
                        startActivity(intent);
                        // Destroy this activity
                        activity.finish();
                    }
                };
                // The input is stored below right away, before this task fires, so the accepted
                // value is saved before the LinkedIn screen starts.
                handler.postDelayed(runnable, 2000);

                // Since the code was valid we can store it and use it for later use such as logout/login..
                String inputText = editInvitationCode.getText().toString();
                // The same email test as handleCheckButton picks the slot. An email and a code
                // land in different fields; the other field keeps its previous value.
                if (AppUtils.getInstance().isEmailAddress(inputText))
                {
                    AppUtils.getInstance().app_acceptedMemberEmailAddress = inputText;
                    L.d("Accepted member email address is " + AppUtils.getInstance().app_acceptedMemberEmailAddress);
                }
                else
                {
                    AppUtils.getInstance().app_acceptedInvitationCode = inputText;
                    L.d("Accepted invitation code is " + AppUtils.getInstance().app_acceptedInvitationCode);
                }
                AppUtils.getInstance().saveToLocalStorage();
            }

            // Invalid code?
            // No user found with the email address?
            else if (action.contentEquals("kBackendInvitationOnlyIsInvitedWithCodeFailed"))
            {
                // The waiting dialog is replaced by a non-cancelable error dialog, dismissed after
                // 5000 ms or by the next result.
                L.i("mMessageReceiver: Error! Invitation code or member email is not valid or is already used!");
                // Dismiss any display we showed previously.
                if (alertDialog != null)
                    alertDialog.dismiss();

                // Show an error message to the user: Error! Invitation code or member email is not valid or is already used!
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
                alertDialogBuilder
                        .setTitle("Invalid")
                        .setMessage("Unfortunately your code or email address is invalid or it has already been used.\n\nPlease enter a valid code or member email and try again!")
                        .setCancelable(false);
                // create alert dialog
                alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
                // use a handler to delay dismissing it after 5 seconds..
                Handler handler = new Handler();
                // Like the success task, this dismisses whatever dialog the field holds when it
                // runs.
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (alertDialog.isShowing())
                            alertDialog.dismiss();
                    }
                };
                // The input is cleared right after scheduling, while the error is still on screen.
                handler.postDelayed(runnable, 5000);

                // Clear the invitation code so they can type again..
                editInvitationCode.setText("");
            }

            // BAD: unknown action
            else
            {
                // Only the two actions in registerNotifications are registered for this receiver,
                // so anything else is just logged.
                L.w("mMessageReceiver: Unknown action! action=" + action);
            }
        }
    };

    /**
     * Register to the local notification center and listen for any messages.
     *
     * These notifications are sent to us by the backend.
     */
    private void registerNotifications()
    {
        L.v("called..");

        // Once only, however often the screen resumes or the check is pressed
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // One IntentFilter per action, both on the same receiver, which branches on the action in
        // onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendInvitationOnlyIsInvitedWithCodeSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kBackendInvitationOnlyIsInvitedWithCodeFailed"));
    }

    /**
     * After the layout is ready we add the listeners to each individual button to their
     * functional methods.
     */
    public void addListenersOnButtons()
    {
        // Check Invitation Code button
        buttonCheck.setOnClickListener(new View.OnClickListener()
        {
            // Every listener plays notification sound 0 before its action. Check submits through
            // handleCheckButton, which ignores empty input.
            @Override
            public void onClick(View v)
            {
                L.v("Button clicked: Check");
                // Play notification sound.
                AppUtils.getInstance().playNotificationSound(0);
                // Handle the click
                handleCheckButton();

                Toast.makeText(activity.getApplicationContext(), "Button clicked: Check", Toast.LENGTH_SHORT).show();
            }
        });

        // Social buttons
        // - Facebook
        buttonFacebook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                L.v("Button clicked: Facebook");
                // Play notification sound.
                AppUtils.getInstance().playNotificationSound(0);

                // Open the Facebook activity
                Intent intent = new Intent(activity, IloFacebookActivity.class);
                startActivity(intent);

                if (MyConfig.DEBUG_ENABLED) Toast.makeText(activity.getApplicationContext(), "DEBUG: Button Facebook", Toast.LENGTH_SHORT).show();
            }
        });

        // - Twitter
        buttonTwitter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                L.v("Button clicked: Twitter");
                // Play notification sound.
                AppUtils.getInstance().playNotificationSound(0);

                // URLEncoder uses form encoding: "Can someone invite me?" becomes
                // "Can+someone+invite+me%3F" and "@" becomes "%40", so text and link stay single
                // query values.
                String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                        helperUrlEncode("Can someone invite me to Campus Social? @CampusSocial"),
                        helperUrlEncode("http://www.app.example/share/can-someone-invite-me-to-campus-social/"));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

                // Narrow down to official Twitter app, if available:
                List<ResolveInfo> matches = getPackageManager().queryIntentActivities( intent, 0);
                // Each match whose package starts with "com.twitter" pins the intent to it. With
                // several, the last one wins; with none, the intent stays open to any viewer, such
                // as a browser.
                for (ResolveInfo info : matches)
                {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter"))
                    {
                        intent.setPackage(info.activityInfo.packageName);
                    }
                }

                startActivity(intent);

                if (MyConfig.DEBUG_ENABLED) Toast.makeText(activity.getApplicationContext(), "DEBUG: Button Twitter", Toast.LENGTH_SHORT).show();
            }
        });


        // - Email
        buttonEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                L.v("Button clicked: Email");
                // Play notification sound.
                AppUtils.getInstance().playNotificationSound(0);

                // Recipient, subject and body are prefilled. The chooser is always shown instead
                // of a default mail app.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ "contact@app.example" });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Invitation Code for Campus Social");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hello my friend,\n\nI would like to join @Campus Social (www.app.example), the invitation only service to meet Fun Young Business Professionals via your Alumni Networks (founded by Columbia and Harvard alumni in Paris)\n\nDo you have an invitation code? Can you add me to the Guest List?\n\nThanks in advance! :)\n");
                startActivity(Intent.createChooser(emailIntent, "Send Email Using:"));

                if (MyConfig.DEBUG_ENABLED) Toast.makeText(activity.getApplicationContext(), "DEBUG: Button Email", Toast.LENGTH_SHORT).show();
            }
        });

        // - LinkedIn
        buttonLoginLinkedIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                L.v("Button clicked: Login with LinkedIn");
                // Play notification sound.
                AppUtils.getInstance().playNotificationSound(0);

                // Skip the invitation code and remember that for later use such as logout/login..
                AppUtils.getInstance().app_acceptedInvitationCode = "skip_invitation_code";
                // "skip_invitation_code" is stored as the accepted code and saved before the
                // LinkedIn screen opens. The member email field is left unchanged.
                AppUtils.getInstance().saveToLocalStorage();
                L.d("Accepted invitation code is " + AppUtils.getInstance().app_acceptedInvitationCode);

                // Open the LinkedIn authentication screen
                Intent intent = new Intent(activity, LinkedinAuthenticationActivity.class);
                intent.putExtra("startAction", 1);
                startActivity(intent);
                // Destroy this activity
                activity.finish();

                if (MyConfig.DEBUG_ENABLED) Toast.makeText(activity.getApplicationContext(), "DEBUG: Button Login with LinkedIn", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * The button was clicked or the input was confirmed; if the input field is not empty then check it at the backend.
     */
    final void handleCheckButton()
    {
        // Verify the current content of the input field.
        String invitationCode = editInvitationCode.getText().toString();

        // Empty invitation code?
        if (invitationCode.isEmpty())
        {
            // Only the exact empty string is skipped, with no dialog and no request. Input is not
            // trimmed.
            L.d("Invitation code is empty; do nothing..");
        }
        // An email address is checked as member email address.
        else if (AppUtils.getInstance().isEmailAddress(invitationCode))
        {
            // Now we can call the Backend to ensure that the code is valid and it can be used.
            registerNotifications();

            // Show an alert to the user: Checking Invitation; therefore we build the message and create it.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
            // The receiver was registered before the request goes out, so the result broadcast is
            // not missed. This dialog is not cancelable; onReceive dismisses it when either result
            // arrives.
            alertDialogBuilder
                    .setTitle("Checking Invitation")
                    .setMessage("Please wait while we check if the invitation is valid.")
                    .setCancelable(false);
            // create alert dialog
            alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();

            // Check the member email at the server
            MyBackend.getInstance().checkIsInvitedWithApprovedEmailAddress(invitationCode, 0);
        }
        // Anything else is treated as invitation code
        else
        {
            // Now we can call the Backend to ensure that the code is valid and it can be used.
            registerNotifications();

            // Show an alert to the user: Checking Invitation; therefore we build the message and create it.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
            // Same waiting dialog and ordering as the email branch; only the backend call differs.
            alertDialogBuilder
                    .setTitle("Checking Invitation")
                    .setMessage("Please wait while we check if the invitation is valid.")
                    .setCancelable(false);
            // create alert dialog
            alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();

            // Check the invitation code at the server
            MyBackend.getInstance().checkIsInvitedWithCode(invitationCode, 0);
        }
    }

    /**
     * Hide the currently shown soft keyboard.
     */
    final void helperHideSoftKeyboard(View view)
    {
        // A null view is ignored. Otherwise focus is cleared first, then the keyboard is hidden
        // using the view's window token.
        if (view != null)
        {
            view.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Use internal to encode strings for social share and so on...
     *
     * We need to encode the text into the correct format.
     *
     * @param   text    Any text to encode for the URL.
     * @return  A correctly encoded URL; else we throw a runtime exception..
     */
    private String helperUrlEncode(String text)
    {
        try
        {
            // Every Java platform must support UTF-8, so the catch is not expected to run. It
            // turns the checked exception into an unchecked one.
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            L.w("UTF-8 should always be supported! E?=" + e.getMessage());
            throw new RuntimeException("URLEncoder.encode() failed for " + text);
        }
    }

}
