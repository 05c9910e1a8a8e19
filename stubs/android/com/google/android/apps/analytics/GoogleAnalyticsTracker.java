package com.google.android.apps.analytics;

// Stand-in for the analytics service's tracker: it sends nothing, it keeps the page views in memory.

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private String accountId;
	private final List<String> pageViews = new ArrayList<>();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	// dispatchPeriod: seconds between sends; nothing is sent here.
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
	}

	public void trackPageView(String page) {
		if (accountId == null) throw new RuntimeException("Tracker has no session: call startNewSession first");
		pageViews.add(page);
	}
}
