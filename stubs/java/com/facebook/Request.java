/*
 * Stand-in for the Facebook SDK 3 Request, for tests and for running under Robolectric; it is not
 * the real SDK. The "me" request answers, on the main looper, with the account signed in to the
 * session, or with a null user when the session is not open. Nothing goes to the
 * network.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback){
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback){
		return new Request(session, callback);
	}

	/**
	 * Returns void here, unlike the SDK, which returns a RequestAsyncTask.
	 */
	public void executeAsync(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = (session != null && session.isOpened())? session.getUser(): null;
				if(callback != null)
					callback.onCompleted(user, new Response());
			}
		});
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
