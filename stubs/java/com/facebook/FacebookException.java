/*
 * Stand-in for the Facebook SDK 3 FacebookException, for tests and for running under Robolectric;
 * it is not the real SDK.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message){
		super(message);
	}
}
