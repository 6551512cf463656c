/*
 * Builds a Google Analytics tracker for the given context, turning on debug mode and setting the
 * shared dispatch period each time it is called.
 */
package com.avos.minute.util;

import android.content.Context;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class AnalyticTrackerUtil {
	
	public static Tracker getTracker(Context context){
		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		ga.setDebug(true);
		
		// Applies to the process-wide service manager, so every tracker's hits are batched on this
		// period, in seconds.
		GAServiceManager.getInstance().setDispatchPeriod(60);
		
		Tracker tracker = ga.getTracker("UA-00000000-0");
		
		return tracker;
	}

}
