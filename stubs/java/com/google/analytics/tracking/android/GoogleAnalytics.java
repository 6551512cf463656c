// Stand-in for the analytics tracker library's entry point: one instance per process, which hands
// out trackers that log their hits.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final String TAG = GoogleAnalytics.class.getSimpleName();

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        Log.d(TAG, "setDebug " + debug);
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
