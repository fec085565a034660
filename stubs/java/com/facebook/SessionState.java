/*
 * Stand-in for the Facebook SDK 3 SessionState, for tests and for running under Robolectric; it is
 * not the real SDK.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED
}
