/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, for tests and for running under
 * Robolectric; it is not the real library. The services count as present on every device, since
 * the stand-in analytics below needs nothing from the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context){
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode){
		// Always a plain message with OK here; the library's dialog offers to resolve the error.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services no disponible (código " + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
