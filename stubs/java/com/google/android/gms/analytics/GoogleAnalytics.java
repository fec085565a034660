/*
 * Stand-in for Google Analytics (Google Play services), for tests and for running under
 * Robolectric; it is not the real library. Its trackers keep every hit in memory, in the public
 * list "hits", one instance per application; nothing goes to the network.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Context context;

	/** Every hit sent by the trackers of this instance, in order. */
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private GoogleAnalytics(Context context){
		this.context = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context){
		Context app = (context.getApplicationContext() != null)? context.getApplicationContext(): context;
		// A new application context replaces the instance and empties hits; the library keeps its
		// first instance.
		if(instance == null || instance.context != app)
			instance = new GoogleAnalytics(app);
		return instance;
	}

	/** The tracker configuration resource is not read: the stand-in has nothing to configure. */
	public Tracker newTracker(int configResId){
		return new Tracker(hits);
	}

	/** Activity reports are not kept; only hits sent through a Tracker are. */
	public void reportActivityStart(Activity activity){
	}

	public void reportActivityStop(Activity activity){
	}
}
