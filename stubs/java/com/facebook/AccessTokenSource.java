/*
 * Stand-in for the Facebook SDK 3 AccessTokenSource, for tests and for running under Robolectric;
 * it is not the real SDK.
 */
package com.facebook;

public enum AccessTokenSource {
	CLIENT_TOKEN
}
