// Stand-in for the cloud SDK's entry point: initialize logs the app id and keeps the
// application context, which AVInstallation uses for its preferences.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

public class AVOSCloud {
    private static final String TAG = AVOSCloud.class.getSimpleName();

    static Context applicationContext;

    public static void initialize(Context context, String applicationId, String clientKey) {
        applicationContext = context.getApplicationContext();
        Log.d(TAG, "initialize applicationId=" + applicationId);
    }
}
