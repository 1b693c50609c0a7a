// Stand-in for Firebase Analytics: writes events to logcat; nothing leaves the machine.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    public static class Param {
        public static final String LEVEL_NAME = "level_name";
        public static final String SCORE = "score";
    }

    public static class Event {
        public static final String POST_SCORE = "post_score";
    }
}
