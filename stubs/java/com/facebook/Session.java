/*
 * Stand-in for the Facebook SDK 3 Session, for tests and for running under Robolectric; it is not
 * the real SDK. Opening signs in the account in Session.account at once, with a token made here;
 * the status callback is called on the main looper, as a later event. Nothing goes to the network.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {

	/** The account that signs in through this stand-in. */
	public static GraphUser account = new GraphUser("100001", "Prueba");

	/** When set, the user cancels the next interactive login: the session closes with an exception. */
	public static boolean cancelLogin = false;

	private static final long TOKEN_LIFE_MS = 60L * 24 * 60 * 60 * 1000;

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private Date expirationDate;
	private GraphUser user;
	private StatusCallback callback;

	/** Parameters of each feed post made with this session, each with its "post_id". */
	public final List<Bundle> posts = new ArrayList<Bundle>();

	/**
	 * The context is ignored, unlike the SDK, which loads a cached token through it.
	 */
	public Session(Context context){
	}

	public static Session getActiveSession(){
		return activeSession;
	}

	public static void setActiveSession(Session session){
		activeSession = session;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
			StatusCallback callback){
		Session session = new Session(context);
		setActiveSession(session);
		session.open(accessToken.getToken(), accessToken.getExpires(), callback);
		return session;
	}

	public void openForRead(OpenRequest openRequest){
		boolean cancelled = cancelLogin;
		cancelLogin = false;
		// No login screen starts here, and the callback never sees OPENING; a cancel ends in
		// CLOSED, not the SDK's CLOSED_LOGIN_FAILED.
		open(cancelled ? null : UUID.randomUUID().toString(), new Date(System.currentTimeMillis() + TOKEN_LIFE_MS),
				openRequest.callback);
	}

	private void open(final String token, final Date expires, StatusCallback statusCallback){
		callback = statusCallback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(token == null || token.length() == 0){
					state = SessionState.CLOSED;
					notifyCallback(new FacebookException(token == null ? "Inicio de sesión cancelado" : "Token de acceso vacío"));
					return;
				}
				accessToken = token;
				expirationDate = expires;
				user = account;
				state = SessionState.OPENED;
				notifyCallback(null);
			}
		});
	}

	private void notifyCallback(Exception e){
		if(callback != null)
			callback.call(this, state, e);
	}

	public boolean isOpened(){
		return state == SessionState.OPENED;
	}

	public String getAccessToken(){
		return accessToken;
	}

	public Date getExpirationDate(){
		return expirationDate;
	}

	GraphUser getUser(){
		return user;
	}

	/**
	 * Only these fields are cleared; the SDK also clears its stored token cache.
	 */
	public void closeAndClearTokenInformation(){
		state = SessionState.CLOSED;
		accessToken = null;
		expirationDate = null;
		user = null;
		notifyCallback(null);
	}

	/** No login activity is started by this stand-in, so there is no result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
		return false;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity){
		}

		/** Permissions are not checked by this stand-in. */
		public OpenRequest setPermissions(List<String> permissions){
			return this;
		}

		public OpenRequest setCallback(StatusCallback statusCallback){
			callback = statusCallback;
			return this;
		}
	}
}
