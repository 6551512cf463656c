// Stand-in for the cloud SDK's log helper: LogUtil.log.d writes to android.util.Log.
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {
    public static final Logger log = new Logger();

    public static class Logger {
        public void d(String tag, String text) {
            Log.d(tag, text);
        }
    }
}
