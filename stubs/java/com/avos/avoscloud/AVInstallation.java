// Stand-in for the cloud SDK's installation record: an installation id generated once and kept in
// SharedPreferences of the context given to AVOSCloud.initialize.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AVInstallation {
    private static final String PREFERENCES_NAME = "avoscloud_installation";
    private static final String KEY_INSTALLATION_ID = "installation_id";

    private static AVInstallation currentInstallation;

    private final String installationId;

    private AVInstallation(String installationId) {
        this.installationId = installationId;
    }

    /**
     * Here the id lives only in local preferences and is never registered with the cloud, as
     * saving an installation does in the SDK.
     */
    public static synchronized AVInstallation getCurrentInstallation() {
        if (currentInstallation == null) {
            SharedPreferences pref = AVOSCloud.applicationContext.getSharedPreferences(
                    PREFERENCES_NAME, Context.MODE_PRIVATE);
            String id = pref.getString(KEY_INSTALLATION_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                pref.edit().putString(KEY_INSTALLATION_ID, id).commit();
            }
            currentInstallation = new AVInstallation(id);
        }
        return currentInstallation;
    }

    public String getInstallationId() {
        return installationId;
    }
}
