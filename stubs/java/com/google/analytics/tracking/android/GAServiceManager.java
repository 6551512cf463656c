// Stand-in for the analytics tracker library's dispatcher: the dispatch period is logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
    private static final String TAG = GAServiceManager.class.getSimpleName();

    private static final GAServiceManager instance = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setDispatchPeriod(int dispatchPeriodInSeconds) {
        Log.d(TAG, "setDispatchPeriod " + dispatchPeriodInSeconds);
    }
}
