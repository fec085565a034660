/*
 * Stand-in for the Facebook SDK 3 Response, for tests and for running under Robolectric; it is not
 * the real SDK. The app only passes it along, so it carries nothing.
 */
package com.facebook;

public class Response {

	Response(){
	}
}
