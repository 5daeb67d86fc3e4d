// Stand-in for Play services' com.google.android.gms.common.GooglePlayServicesUtil: this device has Play services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** Codes 1-3: Play services missing, out of date or disabled; the user can fix these. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode >= 1 && errorCode <= 3;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (!isUserRecoverableError(errorCode)) return null;
		return new AlertDialog.Builder(activity).setMessage("Google Play services are not available (" + errorCode + ")").create();
	}
}
