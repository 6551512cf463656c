/*
 * Static helpers: a null-or-empty string test, parsing of timestamps in one fixed millisecond
 * pattern, and a check for an active network connection.
 */
package com.avos.avospush.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
  private static final String LOGTAG = "AVOSPUSH";
  /**
   * The trailing Z is a quoted literal, so it is matched but not read as a zone; parsing uses the
   * device's default time zone.
   */
  private static final String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; 
  public static boolean isStringNullOrEmpty(String s){
    return s == null || s.isEmpty();
  }

  public static Date dateFromString(String content) {
    SimpleDateFormat format = new SimpleDateFormat(dateFormat);
    Date createdAt = null;
    try {
      // Any parse failure, including null input, leaves the result null.
      createdAt = format.parse(content);
    } catch (Exception e) {
    } 
    return createdAt;
  } 
  
  public static boolean isConnected(Context context) {
    try{
      ConnectivityManager conMgr = (ConnectivityManager)
      context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
      if (activeNetwork != null && activeNetwork.isConnected()) {
        return true;
      }
    }catch(SecurityException e){
      Log.e(LOGTAG,"Please add ACCESS_NETWORK_STATE permission in your manifest" + e.getMessage());
      // Without permission to read network state, the check assumes a connection instead of
      // reporting none.
      return true;
    }catch(Exception e){
      Log.e(LOGTAG,"Exception: " + e.getMessage());
    }
    return false;
  }  
}
