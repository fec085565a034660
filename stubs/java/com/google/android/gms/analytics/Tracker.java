/*
 * Stand-in for the Google Analytics Tracker (Google Play services), for tests and for running
 * under Robolectric; it is not the real library. send() keeps a copy of each hit in memory, in the
 * list shared with the GoogleAnalytics instance that made the tracker; nothing goes to the network.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** Every hit sent, in order; the same list as GoogleAnalytics.hits. */
	public final List<Map<String, String>> hits;

	Tracker(List<Map<String, String>> hits){
		this.hits = hits;
	}

	/** Hits stay in memory as Strings, so there is nothing to encode. */
	public void setEncoding(String encoding){
	}

	public void send(Map<String, String> params){
		hits.add(new HashMap<String, String>(params));
	}
}
