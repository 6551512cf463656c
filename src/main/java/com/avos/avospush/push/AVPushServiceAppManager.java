/*
 * Keeps a map from channel to default push callback class name, plus a notification icon id, and
 * mirrors both into one private SharedPreferences file so they survive restarts. The constructor
 * takes the application icon as the default, then reloads the saved file. In that file the icon
 * entry overrides the default and every other entry becomes a channel mapping. Each setter updates
 * memory first and then writes only the changed key; reads are served from memory alone.
 */
package com.avos.avospush.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Store data user input "Notification Icon", "Default Notification Activity Context"
 */
public class AVPushServiceAppManager {
  private static final String LOGTAG = AVPushServiceAppManager.class.getName();
  private static final String AV_PUSH_SERVICE_APP_DATA = "AV_PUSH_SERVICE_APP_DATA";
  private static final String ICON_KEY = "_notification_icon";

  /**
   * A concurrent map lets lookups and updates come from different threads without outside locking.
   */
  private ConcurrentHashMap<String, String> defaultPushCallback =
      new ConcurrentHashMap<String, String>();
  private Context context;
  private int notificationIcon;

  public AVPushServiceAppManager(Context ctx) {
    if (ctx == null) {
      Log.e(LOGTAG, "Please call AVOSCloud.initialize first");
    } else {
      this.context = ctx;
      this.notificationIcon = ctx.getApplicationInfo().icon;
      readDataFromCache();
      Log.d(LOGTAG, "Init AppManager Done, read data from cache: " + defaultPushCallback.size());
    }
  }

  /**
   * Restore data from local disk Only call it on construction
   */
  private void readDataFromCache() {
    // Icon and channel mappings share this file, so a channel whose name equals the icon key would
    // be read back as the icon, not as a channel.
    SharedPreferences appdata = context.getSharedPreferences(AV_PUSH_SERVICE_APP_DATA, Context.MODE_PRIVATE);

    Map<String, ?> allkeys = appdata.getAll();
    Iterator<?> it = allkeys.entrySet().iterator();
    while (it.hasNext()) {
      // The unchecked cast holds because this class only ever stores string values in the file.
      @SuppressWarnings("unchecked")
      Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
      String channel = pairs.getKey();
      if (channel.equals(ICON_KEY)) {
        try {
          // The icon is stored as decimal text; if it fails to parse, the application icon set in
          // the constructor stays in effect.
          this.notificationIcon = Integer.valueOf((String) pairs.getValue());
        } catch (Exception e) {
          // ignore Exception here
        }
      } else {
        String defaultCls = pairs.getValue();
        this.defaultPushCallback.put(channel, defaultCls);
      }
    }
  }

  private void addDataToCache(String keyzone, int privacy, String key, String value) {
    SharedPreferences appdata = context.getSharedPreferences(keyzone, privacy);
    SharedPreferences.Editor editor = appdata.edit();
    editor.putString(key, value);
    // commit writes synchronously on the calling thread, and its success result is not checked.
    editor.commit();
  }

  private void removeDataFromCache(String keyzone, int privacy, String key) {
    SharedPreferences appdata = context.getSharedPreferences(keyzone, privacy);
    SharedPreferences.Editor editor = appdata.edit();
    editor.remove(key);
    editor.commit();
  }


  public int getNotificationIcon() {
    return this.notificationIcon;
  }

  public void setNotificationIcon(int notificationIcon) {
    this.notificationIcon = notificationIcon;
    addDataToCache(AV_PUSH_SERVICE_APP_DATA, Context.MODE_PRIVATE, ICON_KEY, String.valueOf(notificationIcon));
    return;
  }

  public void addDefaultPushCallback(String channel, String cls) {
    defaultPushCallback.put(channel, cls);
    // A later call for the same channel replaces both the map entry and the stored value.
    addDataToCache(AV_PUSH_SERVICE_APP_DATA, Context.MODE_PRIVATE, channel, cls);
  }

  public void removeDefaultPushCallback(String channel) {
    this.defaultPushCallback.remove(channel);
    // Removing an unknown channel changes nothing in memory but still issues a remove for that key
    // on disk.
    removeDataFromCache(AV_PUSH_SERVICE_APP_DATA, Context.MODE_PRIVATE, channel);
  }

  public boolean containsDefaultPushCallback(String channel) {
    return defaultPushCallback.containsKey(channel);
  }

  public String getDefaultPushCallback(String channel) {
    return defaultPushCallback.get(channel);
  }

  public int size() {
    return defaultPushCallback.size();
  }
}
