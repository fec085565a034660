/*
 * Stand-in for the Facebook SDK 3 GraphUser, for tests and for running under Robolectric; it is
 * not the real SDK. It is the account that signs in through the stand-in Session.
 */
package com.facebook.model;

/**
 * A class here; in the SDK, GraphUser is an interface.
 */
public class GraphUser {

	private final String id;
	private final String firstName;

	public GraphUser(String id, String firstName){
		this.id = id;
		this.firstName = firstName;
	}

	public String getId(){
		return id;
	}

	public String getFirstName(){
		return firstName;
	}
}
