// Stand-in for the cloud SDK's analytics: sessions, page views, events and errors are logged.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

/**
 * Every call here only writes to logcat, while the cloud SDK's analytics records sessions, events
 * and crash reports and uploads them.
 */
public class AVAnalytics {
    private static final String TAG = AVAnalytics.class.getSimpleName();

    public static void enableCrashReport(Context context, boolean enable) {
        Log.d(TAG, "enableCrashReport " + enable);
    }

    public static void start(Context context) {
        Log.d(TAG, "start " + context.getPackageName());
    }

    public static void reportError(Context context, Throwable error) {
        Log.e(TAG, "reportError", error);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onFragmentStart(String pageName) {
        Log.d(TAG, "onFragmentStart " + pageName);
    }

    public static void onFragmentEnd(String pageName) {
        Log.d(TAG, "onFragmentEnd " + pageName);
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent " + eventId + " label=" + label);
    }

    public static void onEvent(Context context, String eventId, String label, int count) {
        Log.d(TAG, "onEvent " + eventId + " label=" + label + " count=" + count);
    }
}
