/*
 * Stand-in for the Facebook SDK 3 WebDialog feed dialog, for tests and for running under
 * Robolectric; it is not the real SDK. show() displays nothing: on the main looper it adds the
 * post to the session's posts and completes with its "post_id", or with a FacebookException when
 * the session is not open. Nothing goes to the network.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	private WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener){
		super(context);
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
	}

	@Override
	public void show(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				post();
			}
		});
	}

	private void post(){
		Bundle values = null;
		FacebookException error = null;
		if(session != null && session.isOpened()){
			// Ids here are per-session counters, "1" for the first post, not ids from Facebook.
			String postId = Integer.toString(session.posts.size() + 1);
			Bundle posted = new Bundle(parameters);
			posted.putString("post_id", postId);
			session.posts.add(posted);
			values = new Bundle();
			values.putString("post_id", postId);
		}else{
			error = new FacebookException("No hay sesión abierta");
		}
		if(listener != null)
			listener.onComplete(values, error);
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {

		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters){
			this.context = context;
			this.session = session;
			this.parameters = (parameters != null)? parameters: new Bundle();
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener){
			this.listener = listener;
			return this;
		}

		public WebDialog build(){
			return new WebDialog(context, session, parameters, listener);
		}
	}
}
