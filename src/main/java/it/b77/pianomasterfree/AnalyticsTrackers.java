/*
 * Hands out one Tracker for the whole process. getInstance makes the singleton on first call, and
 * get builds the Tracker on first request. Both are synchronized, so concurrent first calls still
 * create only one of each.
 */
package it.b77.pianomasterfree;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's analytics tracker, made once; APP is its only target.
 */
public class AnalyticsTrackers {

	public enum Target {
		APP
	}

	private static final String TRACKING_ID = "YOUR_GA_TRACKING_ID";

	private static AnalyticsTrackers sInstance;

	private final Context mContext;
	private Tracker mTracker;

	private AnalyticsTrackers(Context context) {
		// Keeps the application context rather than the caller's, so the long-lived singleton
		// holds no Activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized AnalyticsTrackers getInstance(Context context) {
		if (sInstance == null)
			sInstance = new AnalyticsTrackers(context);
		return sInstance;
	}

	/**
	 * The target is not read, so every Target gets the same Tracker.
	 */
	public synchronized Tracker get(Target target) {
		if (mTracker == null)
			mTracker = GoogleAnalytics.getInstance(mContext).newTracker(TRACKING_ID);
		return mTracker;
	}
}
