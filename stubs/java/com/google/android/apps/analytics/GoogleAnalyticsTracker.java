/*
 * Stand-in for the Google Analytics for Android SDK tracker, which no package registry serves.
 * It keeps what it is given in memory and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pending = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * The context is ignored; the real tracker used it to store hits on the device until dispatch.
	 */
	public synchronized void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public synchronized void trackPageView(String page) {
		pending.add(accountId + " page " + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		pending.add(accountId + " event " + category + "/" + action + "/" + label + "/" + value);
	}

	/** Nothing is sent: the queued hits are dropped. */
	public synchronized boolean dispatch() {
		pending.clear();
		return true;
	}

	public synchronized void stop() {
		accountId = null;
	}
}
