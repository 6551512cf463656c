// Stand-in for the analytics tracker library's tracker: views and events are logged.
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Hits are only logged here, while the library sends them to Analytics.
 */
public class Tracker {
    private static final String TAG = Tracker.class.getSimpleName();

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendView(String appScreen) {
        Log.d(TAG, trackingId + " view " + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d(TAG, trackingId + " event " + category + "/" + action + "/" + label + "/" + value);
    }
}
