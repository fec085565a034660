/*
 * Stand-in for Google Play services' ConnectionResult, for tests and for running under
 * Robolectric; it is not the real library.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
