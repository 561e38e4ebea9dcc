/*
 * Stand-in for the Localytics Android SDK session, which no package registry serves.
 * It keeps the tagged events in memory and uploads nothing.
 */
package com.Localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalyticsSession {
	private final String appKey;
	private final List<String> events = new ArrayList<String>();
	private boolean open;

	public LocalyticsSession(Context context, String appKey) {
		this.appKey = appKey;
	}

	public void open() {
		open = true;
	}

	public void tagEvent(String event) {
		if (open)
			events.add(appKey + " " + event);
	}

	public void close() {
		open = false;
	}

	/** Nothing is sent: the tagged events are dropped. */
	public void upload() {
		events.clear();
	}
}
