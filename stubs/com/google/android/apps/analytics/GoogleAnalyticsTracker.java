// Stand-in for the Google Analytics tracker SDK, which no registry serves: it logs each event and keeps it until dispatch().
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker mInstance = new GoogleAnalyticsTracker();
	private final List<String> mEvents = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance()
	{
		return mInstance;
	}

	public void startNewSession(String accountId, Context context)
	{
		Log.i("GoogleAnalytics", "session for " + accountId + " in " + context.getPackageName());
	}

	public synchronized void trackEvent(String category, String action, String label, int value)
	{
		String event = category + " / " + action + " / " + label + " / " + value;
		Log.i("GoogleAnalytics", "event " + event);
		mEvents.add(event);
	}

	public synchronized void dispatch()
	{
		Log.i("GoogleAnalytics", "dispatching " + mEvents.size() + " events");
		mEvents.clear();
	}
}
