// Stand-in for the cloud SDK's older analytics entry: fragment page starts and ends are logged.
package com.avos.avoscloud;

import android.util.Log;

public class ParseAnalytics {
    private static final String TAG = ParseAnalytics.class.getSimpleName();

    public static void onFragmentStart(String pageName) {
        Log.d(TAG, "onFragmentStart " + pageName);
    }

    public static void onFragmentEnd(String pageName) {
        Log.d(TAG, "onFragmentEnd " + pageName);
    }
}
