package it.b77.pianomasterfree;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's analytics trackers, one per target, each made once.
 */
public class AnalyticsTrackers {

	public enum Target {
		APP
	}

	private static final String TRACKING_ID = "YOUR_GA_TRACKING_ID";

	private static AnalyticsTrackers sInstance;

	private final Context mContext;
	private final Map<Target, Tracker> mTrackers = new EnumMap<>(Target.class);

	private AnalyticsTrackers(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized AnalyticsTrackers getInstance(Context context) {
		if (sInstance == null)
			sInstance = new AnalyticsTrackers(context);
		return sInstance;
	}

	public synchronized Tracker get(Target target) {
		Tracker tracker = mTrackers.get(target);
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(mContext).newTracker(TRACKING_ID);
			mTrackers.put(target, tracker);
		}
		return tracker;
	}
}
