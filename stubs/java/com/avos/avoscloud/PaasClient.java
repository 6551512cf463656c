// Stand-in for the cloud SDK's REST client: one shared instance whose region switch is logged.
package com.avos.avoscloud;

import android.util.Log;

public class PaasClient {
    private static final String TAG = PaasClient.class.getSimpleName();

    private static final PaasClient instance = new PaasClient();

    public static PaasClient sharedInstance() {
        return instance;
    }

    public void useAVCloudCN() {
        Log.d(TAG, "useAVCloudCN");
    }
}
