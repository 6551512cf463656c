/*
 * Keeps one XMPP push connection per process open and turns incoming chat messages into Android
 * notifications or broadcasts. initConnection builds a connection to the host chosen by
 * AVPushRouter, connects, logs in, and then attaches the connection listener and the chat-message
 * listener. Every failure path goes through tryReconnect, which tears the connection down and
 * schedules reconnectHandler on a single-threaded scheduler with a growing delay; that handler
 * calls initConnection again. Incoming packets reach NotificationListener, which reads JSON fields
 * from the message body, drops expired messages, and either broadcasts the message under its
 * "action" or posts a notification that opens the registered callback activity.
 */
package com.avos.avospush.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.avos.avospush.notification.NotificationCompat;
import com.avos.smack.AndroidConnectionConfiguration;
import com.avos.smack.ConnectionConfiguration;
import com.avos.smack.ConnectionListener;
import com.avos.smack.PacketListener;
import com.avos.smack.SmackConfiguration;
import com.avos.smack.XMPPConnection;
import com.avos.smack.XMPPException;
import com.avos.smack.filter.MessageTypeFilter;
import com.avos.smack.filter.PacketFilter;
import com.avos.smack.packet.Message;
import com.avos.smack.packet.Packet;
import com.avos.smack.ping.PingFailedListener;
import com.avos.smack.ping.PingManager;
import com.avos.smack.util.dns.HostAddress;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AVPushConnectionManager {
  /**
   * Passed to SmackConfiguration as the default ping interval before any connection is built, so
   * every PingManager created later picks it up.
   */
  public static final int PING_INTERVAL = 900;
  /**
   * Milliseconds to wait in Thread.join for the background disconnect before cleanupConnection
   * gives up waiting.
   */
  public static final int DISCON_TIMEOUT = 10000;
  public static final String PUSH_INTENT_KEY = "com.avoscloud.push";
  private final static String LOGTAG = AVPushConnectionManager.class.getName();
  /**
   * Shared by all instances; it supplies the notification ids in sendNotification.
   */
  private static final Random random = new Random();
  private String pushServiceName;
  private String pushResource;
  private String pushUsername;
  private String pushPassword;
  /**
   * Runs on reconnectService when a scheduled retry fires; it goes back through initConnection,
   * which does nothing if a live connection already exists.
   */
  private Runnable reconnectHandler = new Runnable() {
    @Override
    public void run() {
      Log.d(LOGTAG, "Reconnect to xmpp server");
      initConnection();
    }
  };

  private Context context;
  /**
   * Created once by getInstance; arguments passed to later getInstance calls are ignored.
   */
  private static AVPushConnectionManager sPushConnectionManager = null;
  private ConnectionListener connectionListener;
  private String applicationId;
  /**
   * Counts consecutive failures for the backoff in tryReconnect; setupConnectionListener resets it
   * after a successful login.
   */
  private int currentRetryCount = 0;
  private XMPPConnection xmppConnection = null;
  private PacketListener packetListener = null;
  private PingManager pingManager = null;
  private AVPushServiceAppManager avPushServiceAppManager;
  private ScheduledFuture<?> reConnectTask;
  private ScheduledExecutorService reconnectService;
  private AVPushRouter router;

  private AVPushConnectionManager(Context context, AVPushServiceAppManager pushServiceAppManager,
                                  String applicationId, String username) {
    if (context == null) {
      Log.e(LOGTAG, "Please call AVOSCloud.initialize first");
    }
    this.pushServiceName = "localhost";
    this.pushResource = "AV-PAAS";
    this.pushUsername = username;
    // The login password is the same string as the username.
    this.pushPassword = username;
    this.context = context;
    this.applicationId = applicationId;
    this.avPushServiceAppManager = pushServiceAppManager;
    // The router picks the push host, and resetPushServer is called on it after connect errors.
    this.router = new AVPushRouter(pushUsername, context);
    packetListener = new NotificationListener(context);
    // A single thread, so at most one reconnect attempt runs at a time.
    this.reconnectService = Executors.newSingleThreadScheduledExecutor();
    SmackConfiguration.setDefaultPingInterval(PING_INTERVAL);
  }

  /**
   * Synchronized so concurrent first calls cannot build two managers.
   */
  public static synchronized AVPushConnectionManager getInstance(Context ctx,
                                                                 AVPushServiceAppManager pushServiceAppManager,
                                                                 String applicationId, String userName) {
    if (sPushConnectionManager == null) {
      sPushConnectionManager = new AVPushConnectionManager(ctx, pushServiceAppManager,
          applicationId, userName);
    }
    return sPushConnectionManager;
  }

  /**
   * Returns true without side effects when the current connection is still connected. Otherwise it
   * returns false on failure; by then a retry may already be scheduled.
   */
  public synchronized boolean initConnection() {
    boolean success = true;
    try {
      if (xmppConnection != null && xmppConnection.isConnected()) {
        // Do nothing, connection exists
      } else {
        // Detaches listeners from any stale connection before it is replaced, so its callbacks
        // cannot trigger further reconnects.
        cleanupConnection();
        xmppConnection = createNewConnection();
        if (!connect()) {
          Log.e(LOGTAG, "Failed to connect to push server");
          success = false;
        } else {
          setupConnectionListener();
          Log.d(LOGTAG, "success to connect and auth");
        }
      }
    } catch (XMPPException e) {
      Log.e(LOGTAG, "error when create connection", e);
      // An XMPPException here comes from createNewConnection, so the router is told to reset its
      // server before the retry is scheduled.
      router.resetPushServer();
      tryReconnect();
      success = false;
    }
    return success;
  }

  /**
   * Cancels any pending retry first; otherwise reconnectHandler could reopen the connection after
   * it is torn down.
   */
  public void stop() {
    tryStopReconnectTask();
    cleanupConnection();
    xmppConnection = null;
  }

  private void setupConnectionListener() {
    // Only connectionClosedOnError reconnects. A normal close, such as a disconnect from
    // cleanupConnection, just logs. The three automatic-reconnection callbacks only log because
    // automatic reconnection is turned off in createNewConnection.
    connectionListener = new ConnectionListener() {
      @Override
      public void connectionClosed() {
        Log.d(LOGTAG, "connection closed");
      }

      @Override
      public void connectionClosedOnError(Exception e) {
        Log.d(LOGTAG, "xmpp disconnected due to error: " + e.getMessage());
        tryReconnect();
      }

      @Override
      public void reconnectingIn(int seconds) {
        Log.d(LOGTAG, "try to reconnect automatically , should not be here");
      }

      @Override
      public void reconnectionSuccessful() {
        Log.d(LOGTAG, "try to reconnect automatically , should not be here");
      }

      @Override
      public void reconnectionFailed(Exception e) {
        Log.d(LOGTAG, "try to reconnect automatically , should not be here");
      }
    };
    xmppConnection.addConnectionListener(connectionListener);
    // Only messages of type chat reach NotificationListener.
    PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
    xmppConnection.addPacketListener(packetListener, filter);
    // Resetting here makes the next failure start again at the shortest delay.
    currentRetryCount = 0;
  }

  /**
   * Not synchronized; it is called from initConnection, connect, the connection listener and the
   * ping-failure listener.
   */
  private void tryReconnect() {
    cleanupConnection();

    /* linear backoff, capped at five minutes */
    currentRetryCount++;
    int reconDelay;
    // Worked delays: retry 1 waits 5000 ms, retry 3 waits 15000 ms, retry 19 waits 95000 ms, and
    // retry 20 and later wait 300000 ms.
    if (currentRetryCount < 20) {
      reconDelay = 5000 * currentRetryCount;
    } else {
      reconDelay = 5 * 60 * 1000;
    }
    // Cancels any earlier scheduled retry so only the newest one stays pending.
    tryStopReconnectTask();
    reConnectTask = reconnectService.schedule(reconnectHandler, reconDelay,
        TimeUnit.MILLISECONDS);
  }

  private void tryStopReconnectTask() {
    if (reConnectTask != null) {
      reConnectTask.cancel(true);
      reConnectTask = null;
    }
  }

  /**
   * Listeners are removed before disconnecting, so the close event does not reach
   * connectionClosedOnError and cause a reconnect.
   */
  private synchronized void cleanupConnection() {
    // Remove all traces of the previous connection
    if (xmppConnection != null) {
      xmppConnection.removePacketListener(packetListener);
      if (connectionListener != null) {
        xmppConnection.removeConnectionListener(connectionListener);
      }
      if (xmppConnection.isConnected()) {
        // The disconnect runs on its own thread so the caller waits at most DISCON_TIMEOUT even if
        // disconnect blocks.
        final Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              xmppConnection.disconnect();
            } catch (Exception e) {
              // ignore
            }
          }
        }, "xmpp-disconnector");

        // As a daemon, a stuck disconnector thread does not keep the process alive.
        t.setDaemon(true);
        t.start();

        try {
          Log.d(LOGTAG, "try to disconnect");
          // Returns either when the thread finishes or when the timeout passes; both cases log the
          // same message.
          t.join(DISCON_TIMEOUT);
          Log.d(LOGTAG, "success to disconnect");
        } catch (InterruptedException e1) {
          Log.d(LOGTAG, "failed to disconnect");
          xmppConnection = null;
          pingManager = null;
        }
      }
      connectionListener = null;
    }
  }

  private XMPPConnection createNewConnection() throws XMPPException {
    // Asks the router for the host and port to use on this attempt.
    HostAddress pushHost = router.updatePushServer();
    Log.i(LOGTAG, "Trying to connect:" + pushHost.getFQDN() + ":" + pushHost.getPort());
    ConnectionConfiguration config = new AndroidConnectionConfiguration(pushHost.getFQDN(),
        pushHost.getPort(), pushServiceName);
    // From API 14 the platform CA store is used directly, so no path or password is set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // 4.0 above which can use by default
      config.setTruststoreType("AndroidCAStore");
      config.setTruststorePassword(null);
      config.setTruststorePath(null);
    } else {
      config.setTruststoreType("BKS");
      // Before API 14, a BKS trust store is used: the path comes from javax.net.ssl.trustStore if
      // set, or from cacerts.bks under java.home's etc/security directory.
      String path = System.getProperty("javax.net.ssl.trustStore");
      if (path == null)
        path = System.getProperty("java.home") + File.separator + "etc" + File.separator
            + "security" + File.separator + "cacerts.bks";
      config.setTruststorePath(path);
    }
    // Required security mode makes TLS mandatory for the connection.
    config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
    // Smack's own reconnection is disabled; reconnects happen only through tryReconnect.
    config.setReconnectionAllowed(false);
    XMPPConnection connection = new XMPPConnection(config);
    return connection;
  }

  // Connects the current connection to the XMPP server and logs in
  private boolean connect() {
    // Returns true once connected and authenticated, and false after scheduling a retry or giving
    // up.
    try {
      xmppConnection.connect();
    } catch (XMPPException e1) {
      router.resetPushServer();
      tryReconnect();
      // Nulling the connection makes the next initConnection build a fresh one.
      xmppConnection = null;
      return false;
    }

    /* XMPP is connected, now authenticate ... */
    if (xmppConnection.isAuthenticated()) {
      Log.d(LOGTAG, "authenticated already");
    } else {
      pingManager = PingManager.getInstanceFor(xmppConnection);
      // Registered before login. A failed ping only schedules a reconnect while Utils.isConnected
      // reports network connectivity.
      pingManager.registerPingFailedListener(new PingFailedListener() {
        @Override
        public void pingFailed() {
          Log.d(LOGTAG, "Ping failed, need to reconnect");
          if (Utils.isConnected(context)) {
            tryReconnect();
          }
        }
      });
      try {
        xmppConnection.login(pushUsername, pushPassword, pushResource);
      } catch (XMPPException e1) {
        // Tears down the half-open connection before deciding whether to retry.
        cleanupConnection();
        // SASL authentication failures are not retried
        if (e1.getMessage().indexOf("SASL authentication") == -1) {
          tryReconnect();
        } else {
          // For SASL failures nothing is scheduled, so another connection is only attempted when
          // initConnection is called again.
          xmppConnection = null;
        }
        return false;
      }
      Log.d(LOGTAG, "success to login");
    }
    return true;
  }

  /**
   * Inner class, so it reads avPushServiceAppManager and the manager's applicationId directly.
   */
  private class NotificationListener implements PacketListener {

    private Context ctx;

    public NotificationListener(Context context) {
      this.ctx = context;
    }

    /**
     * Looks for a top-level "alert" first, then data.message. For {"data":{"message":"hi"}} it
     * returns "hi"; with neither present it returns null.
     */
    private String getText(String msg) {
      String alert = this.getJSONValue(msg, "alert");
      if (alert == null || alert.trim().length() <= 0) {
        Map<String, Object> map = JSON.parseObject(msg, HashMap.class);
        if (map != null && !map.isEmpty()) {
          Map<String, Object> data = (Map<String, Object>) map.get("data");
          if (data != null && !data.isEmpty()) {
            Object ob = data.get("message");
            if (ob != null) {
              alert = ob.toString();
            } else {
              alert = null;
            }
          } else {
            alert = null;
          }
        } else {
          alert = null;
        }
      }
      return alert;
    }

    /**
     * Falls back to "Notification" if the package cannot be found.
     */
    private String getApplicationName() {
      final PackageManager pm = ctx.getPackageManager();
      ApplicationInfo ai;
      try {
        ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
      } catch (final PackageManager.NameNotFoundException e) {
        ai = null;
      }
      final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai)
          : "Notification");
      return applicationName;
    }

    private String getTitle(String msg) {
      return getValue(msg, "title");
    }

    private String getSound(String msg) {
      // getValue falls back to the application name, which names no sound resource
      String sound = getValue(msg, "sound");
      // Example: for {"sound":"pkg/raw/ding"} this returns that string; with no sound anywhere,
      // getValue returns the app name and this returns null.
      return sound.equals(getApplicationName()) ? null : sound;
    }

    /**
     * Same lookup order as getText (top-level key, then data.key), but when both are missing it
     * returns the application name instead of null.
     */
    private String getValue(String msg, String key) {
      String value = this.getJSONValue(msg, key);
      if (value == null || value.trim().length() <= 0) {
        Map<String, Object> map = JSON.parseObject(msg, HashMap.class);
        if (map != null && !map.isEmpty()) {
          Map<String, Object> data = (Map<String, Object>) map.get("data");
          if (data != null && !data.isEmpty()) {
            Object ob = data.get(key);
            if (ob != null) {
              value = ob.toString();
            } else {
              value = getApplicationName();
            }
          } else {
            value = getApplicationName();
          }
        } else {
          value = getApplicationName();
        }
      }
      return value;
    }

    /**
     * Throws IllegalArgumentException when no default callback is registered for the id;
     * processPacket catches that and removes the callback.
     */
    private void sendNotification(String applicationId, String msg) throws IllegalArgumentException {
      String callBackClazzStr = avPushServiceAppManager.getDefaultPushCallback(applicationId);

      if (callBackClazzStr == null || callBackClazzStr.isEmpty()) {
        throw new IllegalArgumentException(
            "Do default callback found, did you forget to invoke setDefaultPushCallback?");
      }

      // callback is defined with full class name
      if (callBackClazzStr.lastIndexOf(".") != -1) {
        // The extra marks the launch as coming from a push, under the same key as the broadcast.
        Intent resultIntent = new Intent();

        resultIntent.putExtra(PUSH_INTENT_KEY, 1);

        // The callback class is resolved inside this context's package.
        ComponentName cn = new ComponentName(ctx, callBackClazzStr);
        resultIntent.setComponent(cn);

        // Uses request code 0 and no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, resultIntent, 0);
        String sound = getSound(msg);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
            .setSmallIcon(avPushServiceAppManager.getNotificationIcon())
            .setContentTitle(getTitle(msg)).setAutoCancel(true).setContentIntent(contentIntent)
            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
            .setContentText(getText(msg));

        NotificationManager manager = (NotificationManager) ctx
            .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // A custom sound, when present, overrides the default sound once the notification is
        // built.
        if (sound != null && sound.trim().length() > 0) {
          notification.sound = Uri.parse("android.resource://" + sound);
        }
        // Uses a random id so that new notifications do not normally replace earlier ones.
        manager.notify(random.nextInt(), notification);
      } else {
        Log.e(LOGTAG, "Class name is invalid, which must contain '.': " + callBackClazzStr);
      }
    }

    /**
     * The channel and the raw JSON body go out under both the avoscloud and the parse extra keys,
     * so receivers of either naming see them.
     */
    private void sendBroadcast(String applicationId, String msg, String action) {
      Intent updateIntent = new Intent();
      updateIntent.setAction(action);
      Log.d(LOGTAG, "action: " + updateIntent.getAction());
      updateIntent.putExtra(PUSH_INTENT_KEY, 1);
      updateIntent.putExtra("com.avos.avoscloud.Channel", applicationId);
      updateIntent.putExtra("com.parse.Channel", applicationId);
      updateIntent.putExtra("com.avos.avoscloud.Data", msg);
      updateIntent.putExtra("com.parse.Data", msg);
      ctx.sendBroadcast(updateIntent);
      Log.d(LOGTAG, "sent broadcast");
    }

    /**
     * The message's "_channel" is tried as the application id.
     */
    private String getChannel(String msg) {
      return this.getJSONValue(msg, "_channel");
    }

    private String getAction(String msg) {
      return this.getJSONValue(msg, "action");
    }

    /**
     * Parses the whole body on every call, and only reads top-level keys; non-string values are
     * returned through toString.
     */
    private String getJSONValue(String msg, String key) {
      Map<String, Object> map = JSON.parseObject(msg, HashMap.class);
      String value = null;
      if (map != null && !map.isEmpty()) {
        Object ob = map.get(key);
        if (ob != null) {
          value = ob.toString();
        }
      }
      return value;
    }

    /**
     * Returns null when the body has no "_expiration_time", because getString then throws and
     * dateTime stays empty.
     */
    private Date getExpiration(String msg) {
      Date expiration = null;
      String dateTime = "";
      try {
        JSONObject json = new JSONObject(msg);
        dateTime = json.getString("_expiration_time");
      } catch (JSONException exp) {
        exp.printStackTrace();
      }
      if (!Utils.isStringNullOrEmpty(dateTime)) {
        expiration = Utils.dateFromString(dateTime);
      }
      return expiration;
    }

    /**
     * Runs for each chat message delivered to the connection.
     */
    @Override
    public void processPacket(Packet packet) {
      String msg = ((Message) packet).getBody();
      // Keeps the part of the sender before "@"; for "abc@host/res" that is "abc".
      String from = packet.getFrom().split("@")[0];
      Log.d(LOGTAG, "msg: " + msg + ", from " + from);
      try {
        String applicationId = getChannel(msg);
        // Falls back to the manager's own application id when the message names no channel or
        // names one without a registered callback.
        if (applicationId == null
            || !avPushServiceAppManager.containsDefaultPushCallback(applicationId)) {
          applicationId = AVPushConnectionManager.this.applicationId;
        }
        Date expiration = getExpiration(msg);
        // Messages whose expiration time has already passed are logged and dropped.
        if (expiration != null && expiration.before(new Date())) {
          Log.d(LOGTAG, "message expired: " + msg);
        } else {
          String action = getAction(msg);
          // A message with an "action" is sent as a broadcast with that action; one without
          // becomes a notification.
          if (action != null) {
            sendBroadcast(applicationId, msg, action);
          } else {
            sendNotification(applicationId, msg);
          }
        }
      } catch (IllegalArgumentException e) {
        Log.d(LOGTAG, "Maybe the app has been uninstalled already: " + from);
        // Removes the callback keyed by the sender part, not by the application id used for
        // delivery.
        avPushServiceAppManager.removeDefaultPushCallback(from);
      } catch (Exception e) {
        Log.e(LOGTAG, "error when send notification", e);
      }
    }
  }

}
