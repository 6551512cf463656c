/*
 * Holds application-wide state and runs startup: onCreate sets up the HTTP client, image loader,
 * local storage directories, analytics and cloud SDK, restores user settings from one preferences
 * file, and starts background work. A Timer task first runs 30 seconds after start and then every
 * 120 seconds; it downloads any missing cover images and sounds for stored video filters, then
 * posts queued play statistics. The settings setters write through to the same preferences file,
 * so onCreate can read the values back on the next start. The watermark choice is also pushed into
 * PlayshotGlobalSettings. Each refreshCurrentLocation call keeps only the first non-null fix that
 * arrives, then tears the listener down.
 */
package com.avos.minute;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PaasClient;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.data.VideoFilter;
import com.avos.minute.data.VideoSendTask;
import com.avos.minute.handler.VoidHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.tools.VideoFetcher;
import com.avos.minute.tools.WanpaiDBAHelper;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.FirstTimeLoginUtil;
import com.avos.minute.util.NetworkUtil;
import com.avos.minute.util.PlayStatsManager;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;
import com.avos.minute.util.VideoPathUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayshotApplication extends Application implements AMapLocationListener {

    private static final String TAG = PlayshotApplication.class.getSimpleName();
    
    /**
     * Handed to RestClient in onCreate so that requests share one cookie store, which
     * PersistentCookieStore keeps across restarts.
     */
    private PersistentCookieStore cookieStore = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Set from the first line of the client.txt asset in onCreate and sent with the first-install
     * event; it stays empty if the asset cannot be read.
     */
    private String clientCode = "";
    private boolean event = false;

    /**
     * These defaults match the defaults onCreate passes when it reads the saved values, so a fresh
     * install behaves the same before and after the first read.
     */
    private boolean saveToCameraRoll = true;
    private boolean enableVideoEdit = false;
    private boolean enableWatermark = true;
    
    /**
     * Loaded from preferences at startup and only ever raised by setLastestMsgId.
     */
    private int lastestMsgId = 0;
    private int unreadMsgCount = 0;

    /**
     * Runs the periodic filter-download and play-stats task scheduled in onCreate; onDestroy
     * cancels it.
     */
    private Timer timer = new Timer();

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public boolean hasEvent() {
        return event;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }

    public int getLastestMsgId() {
        return lastestMsgId;
    }

    /**
     * onCreate reads these keys and the setters write them; changing a key name makes the next
     * start fall back to the default value.
     */
    private static final String PREFERENCES_NAME = "wanpai_global";
    private static final String KEY_LATEST_MSG = "latest_message";
    private static final String KEY_SAVE_VIDEO = "save_video_toroll";
    private static final String KEY_ENABLE_VIDEOEDIT = "enable_video_edit";
    private static final String KEY_ENABLE_WATERMARK = "enable_watermark";
    
    /**
     * Ignores any id that is not greater than the current one, so an old or repeated id leaves
     * both the unread count and the stored value alone. For example, with the current id at 5, a
     * call with 5 does nothing, while a call with 7 stores 7 and resets the unread count to 0.
     */
    public void setLastestMsgId(int lastestMsgId) {
        if(lastestMsgId > this.lastestMsgId) {
            this.lastestMsgId = lastestMsgId;
            setUnreadMsgCount(0);
            
            SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
            
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt(KEY_LATEST_MSG, lastestMsgId);
            // commit writes the preference synchronously on the calling thread.
            edit.commit();
        }
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        // Locks on the class object, the same lock the location methods hold.
        synchronized(PlayshotApplication.class) {
            this.unreadMsgCount = unreadMsgCount;
        }
    }
    
    public boolean isEnableWatermark() {        
        return enableWatermark;
    }

    /**
     * Mirrors the user's choice into PlayshotGlobalSettings, where the watermark filter string
     * reads it, and stores it for the next start.
     */
    public void setEnableWatermark(boolean enableWatermark) {
        this.enableWatermark = enableWatermark;
        PlayshotGlobalSettings gs = PlayshotGlobalSettings.getInstance();
        gs.setUseWatermarkByUser(enableWatermark);

        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(KEY_ENABLE_WATERMARK, enableWatermark);
        edit.commit();
    }
    
    /**
     * Maps a social type code to a default post id held in PlayshotGlobalSettings. "1", "2" and
     * "7" each select one id; any other code, including null, returns an empty string.
     */
    public String getWeiboPostId(String socialType) {
        String ret = "";
        PlayshotGlobalSettings globalSettings = PlayshotGlobalSettings.getInstance();
        if("1".equals(socialType)) {
            ret = globalSettings.getDefaultSinaPostId();
        } else if("2".equals(socialType)) {
            ret = globalSettings.getDefaultTencentPostId();
        } else if ("7".equals(socialType)) {
            ret = globalSettings.getDefaultRenrenPostId();
        }
        return ret;
    }

    /**
     * Reads the stored user through WPUserKeeper on every call. Counts as authorized only if that
     * user exists and has a non-empty object id.
     */
    public boolean isAuthorized() {
        User user = WPUserKeeper.readUser(this);
        return user != null && !StringUtil.empty(user.getObjectId());
    }

    public User getLoginUser() {
        return WPUserKeeper.readUser(this);
    }

    /**
     * Reads from the local database, not the server; retrieveVideoFilters refreshes that table at
     * startup.
     */
    public List<VideoFilter> getVideoFilters() {
        return WanpaiDBAHelper.getInstance(this).getAllVideoFilters();
    }

    /**
     * Shared between refreshCurrentLocation and onLocationChanged, and both hold the class lock
     * while touching these fields.
     */
    private LocationManagerProxy mAMapLocationManager = null;
    private boolean locationRetrieved = false;
    private AMapLocation currentLocation = null;
    /**
     * Clears the retrieved flag before requesting so that the next fix is accepted. Reuses the
     * manager if one still exists, and passes 10000 and 100 as the minimum time and distance
     * arguments for the "lbs" provider.
     */
    public void refreshCurrentLocation() {
        synchronized(PlayshotApplication.class) {
            locationRetrieved = false;
            if(mAMapLocationManager == null) {
                mAMapLocationManager = LocationManagerProxy.getInstance(this);
            }
            mAMapLocationManager.requestLocationUpdates("lbs", 10000, 100, this);
        }
    }
    
    /**
     * Returns the fix seeded in onCreate from the last known location, or a later fix kept by
     * onLocationChanged; it can be null.
     */
    public AMapLocation getCurrentLocation() {
        return currentLocation;
    }
    
    /**
     * Keeps only the first non-null fix after each refresh; any later callbacks are dropped by the
     * flag. It then removes updates and destroys the manager and nulls it, so the next refresh
     * creates a fresh manager.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        synchronized(PlayshotApplication.class) {
            if(location != null && !locationRetrieved) {
                locationRetrieved = true;
                currentLocation = location;
                
                mAMapLocationManager.removeUpdates(this);
                mAMapLocationManager.destory();
                mAMapLocationManager = null;
            }
        }
    }
    
    /**
     * The platform-location callbacks required by the listener interface are left empty; only the
     * AMapLocation callback does any work.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
    
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Copies the noConnectivity extra of each connectivity broadcast into PlayshotGlobalSettings,
     * where a missing extra counts as connected. The other extras are read only for the debug log.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
            String reason = intent.getStringExtra("reason");
            boolean isFailover = intent.getBooleanExtra("isFailover", false);

            NetworkInfo otherNetworkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");

            PlayshotGlobalSettings gs = PlayshotGlobalSettings.getInstance();
            gs.setNoConnectivity(noConnectivity);
            Log.d(TAG, "noConnectivity=" + noConnectivity + ", reason=" + reason
                    + ", isFailover=" + isFailover + ", networkInfo="
                    + (otherNetworkInfo == null ? "null" : otherNetworkInfo.toString()));
        }
    };

    private void registerReceivers() {
        registerReceiver(mConnReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Runs on the timer thread. Drains the PlayStatsManager queue by posting one request per media
     * id until poll returns null, with responses going to VoidHandler. clear then empties the
     * manager.
     */
    private void sendPlayStats() {
        PlayStatsManager psMan = PlayStatsManager.getInstance();
        String mediaId = psMan.poll();
        while (mediaId != null) {
            RequestParams params = new RequestParams();
            params.put("media_id", mediaId);
            RestClient.post(this, "http://api.example/api/v1/stats/play", params, new VoidHandler());

            mediaId = psMan.poll();
        }
        psMan.clear();
    }

    private void retrieveVideoFilters() {
        // Only a response with code 0 replaces the stored filters.
        RestClient.get("http://api.example/api/v1/items/filters", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                List<VideoFilter> resultList = new LinkedList<VideoFilter>();
                try {
                    int code = response.getInt("code");
                    // Gson needs this TypeToken to know the element type of the generic list; the
                    // JSON array is passed to it in string form.
                    Type tagListType = new TypeToken<LinkedList<VideoFilter>>() {
                    }.getType();
                    if (code == 0) {
                        Gson gson = new Gson();
                        JSONArray result = response.getJSONArray("result");

                        resultList = gson.fromJson(result.toString(), tagListType);

                        WanpaiDBAHelper.getInstance(PlayshotApplication.this).updateVideoFilters(
                                resultList);
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged, and the stored filters stay as they
                    // were.
                    Log.w(TAG, "failed to parse FeaturedTagResponse. cause:" + e.getMessage());
                }
            }

            // A network failure is ignored, so the timer task keeps working from whatever filters
            // the database already holds.
            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
            }
        });
    }

    private Tracker mGaTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtains the database helper up front; the filter fetch, the cleanup thread and the timer
        // task all reach it later through getInstance.
        WanpaiDBAHelper.getInstance(this);
        registerReceivers();
        ShareSDK.initSDK(this);

        // initialize http client
        String currentVersion = Utils.getVerName(this);
        cookieStore = new PersistentCookieStore(PlayshotApplication.this);
        // RestClient has to be initialized here, before retrieveVideoFilters and the timer task
        // send any request.
        RestClient.initialize(cookieStore, currentVersion);

        // Create global configuration and initialize ImageLoader with this configuration
        File cacheDir = Utils.getDiskCacheDir(getApplicationContext(), "images");
        // By default, images fade in over 200 ms, are cached in memory and on disk, and are
        // downsampled by powers of two.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(200))
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        // The memory cache is capped at 2 MB (2*1024*1024 bytes). The disk cache is capped at 10
        // MB in the images cache directory and uses MD5-hashed file names. Two loader threads run
        // one step below normal priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCache(new LRULimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .discCache(
                        new TotalSizeLimitedDiscCache(cacheDir, new Md5FileNameGenerator(),
                                10 * 1024 * 1024))
                .defaultDisplayImageOptions(defaultOptions).threadPoolSize(2)
                .threadPriority(Thread.NORM_PRIORITY - 1).build();

        // ImageLoader has to be initialized before any view loads an image; onLowMemory later
        // clears its memory cache.
        ImageLoader.getInstance().init(config);

        // Private app directories: video is handed to VideoFetcher, and vf receives the filter
        // assets the timer task downloads. localFilter is final so that the anonymous task can
        // capture it.
        File localVideo = getDir("video", Context.MODE_PRIVATE);
        final File localFilter = getDir("vf", Context.MODE_PRIVATE);
        Log.d(TAG, "local video dir=" + localVideo.getAbsolutePath() + ", local filter dir="
                + localFilter.getAbsolutePath());
        VideoFetcher.initialize(localVideo.getAbsolutePath());

        // get video filters
        retrieveVideoFilters();

        final WanpaiDBAHelper helper = WanpaiDBAHelper.getInstance(this);
        // Runs off the main thread because it reads every send task from the database and works on
        // files.
        new Thread() {
            public void run() {
                List<VideoSendTask> tasks = helper.getAllTasks();
                // cleanup dirty files
                VideoPathUtil.cleanupDirtyFiles(tasks);

                VideoPathUtil.cleanupPrevLocalVideos();
            };
        }.start();

        // Restores saved settings with these defaults: save to camera roll on, video edit off,
        // watermark on, message id 0. The watermark choice is then copied into
        // PlayshotGlobalSettings, because setEnableWatermark is not called at startup.
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_APPEND);
        saveToCameraRoll = pref.getBoolean(KEY_SAVE_VIDEO, true);
        enableVideoEdit = pref.getBoolean(KEY_ENABLE_VIDEOEDIT, false);
        enableWatermark = pref.getBoolean(KEY_ENABLE_WATERMARK, true);
        lastestMsgId = pref.getInt(KEY_LATEST_MSG, 0);
        PlayshotGlobalSettings gs = PlayshotGlobalSettings.getInstance();
        gs.setUseWatermarkByUser(enableWatermark);

        PaasClient.sharedInstance().useAVCloudCN(); // 将强制连接国内 LeanCloud
        AVOSCloud.initialize(this,
                "YOUR_APP_ID",
                "YOUR_APP_KEY");

        Log.d(TAG, "Build.Manufacturer:" + Build.MANUFACTURER
                + " Build.Product:" + Build.PRODUCT + " Build.Brand:" + Build.BRAND + " Build.Model:" + Build.MODEL);

        // Runs on the Timer's own thread: it first fills in missing filter assets, then flushes
        // play stats.
        TimerTask mTimerTask = new TimerTask() {

            private static final int COVER_IMAGE = 0;
            private static final int MUSIC_FILE = 1;

            // Picks the URL and local path for either the cover image or the sound of one filter,
            // and returns without doing anything for any other type. It downloads only when no
            // file exists at the path, so a file that is already present is not fetched again.
            private void checkBinaryFile(HttpClient httpClient, VideoFilter vf, int binaryType) {
                String binaryUrl = null;
                String localPath = null;
                if (COVER_IMAGE == binaryType) {
                    binaryUrl = vf.getImage();
                    localPath = VideoPathUtil.getVFLocalImagePath(localFilter.getAbsolutePath(), vf);
                } else if (MUSIC_FILE == binaryType) {
                    binaryUrl = vf.getSound();
                    localPath = VideoPathUtil.getVFLocalSoundPath(localFilter.getAbsolutePath(), vf);
                } else {
                    return;
                }

                File localFile = new File(localPath);
                if (!localFile.exists()) {
                    NetworkUtil.downloadBinaryFile(httpClient, binaryUrl, localFile);
                }
            }

            // Creates the vf directory if it is missing, then checks both assets of every stored
            // filter using one shared HttpClient. With an empty filter list, only the directory
            // check happens.
            public void checkLocalVideoFilter() {
                List<VideoFilter> videoFilters = WanpaiDBAHelper.getInstance(
                        PlayshotApplication.this).getAllVideoFilters();

                String vfDirPath = localFilter.getAbsolutePath();
                File vfDir = new File(vfDirPath);
                if (!vfDir.exists()) {
                    vfDir.mkdir();
                }

                HttpClient httpClient = new DefaultHttpClient();
                for (VideoFilter vf : videoFilters) {
                    checkBinaryFile(httpClient, vf, COVER_IMAGE);
                    checkBinaryFile(httpClient, vf, MUSIC_FILE);
                }
            }

            @Override
            public void run() {
                checkLocalVideoFilter();
                sendPlayStats();
            }
        };
        // The first run is 30 000 ms after start, then one run every 120 000 ms; Timer runs these
        // one at a time on a single thread.
        timer.schedule(mTimerTask, 30 * 1000, 120 * 1000);

        // Seeds currentLocation from the last known location of the best provider chosen with an
        // empty Criteria. The manager stays assigned, so a later refreshCurrentLocation reuses it.
        mAMapLocationManager = LocationManagerProxy.getInstance(this);
        Criteria criteria = new Criteria();
        String provider = mAMapLocationManager.getBestProvider(criteria, false);
        currentLocation = mAMapLocationManager.getLastKnownLocation(provider);

        AVAnalytics.enableCrashReport(this, true);
        AVAnalytics.start(this);
        mGaTracker = AnalyticTrackerUtil.getTracker(this);

        // Only the first line of the asset is used; on an IOException the error is reported and
        // clientCode stays empty.
        try {
            clientCode = new Scanner(getAssets().open("client.txt")).nextLine();
        } catch (IOException e) {
            AVAnalytics.reportError(this, e);
        }

        // The install event is sent when isFirstLogin is true. login is then called after the event.
        if (FirstTimeLoginUtil.isFirstLogin(this)) {
            mGaTracker.sendEvent("ga_info", "install", clientCode, 0L);
            AVAnalytics.onEvent(this, "install", clientCode);

            FirstTimeLoginUtil.login(this);
        }
    }

    /**
     * Stops ShareSDK and cancels the timer so that no further filter or stats runs start.
     */
    public void onDestroy() {
        ShareSDK.stopSDK(this);
        timer.cancel();
    }

    public boolean isSaveToCameraRoll() {
        return saveToCameraRoll;
    }

    /**
     * Writes through to preferences so that onCreate restores the value; saveVideo reads the
     * field.
     */
    public void setSaveToCameraRoll(boolean saveToCameraRoll) {
        this.saveToCameraRoll = saveToCameraRoll;

        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(KEY_SAVE_VIDEO, saveToCameraRoll);
        edit.commit();
    }

    public boolean isEnableVideoEdit() {
        return enableVideoEdit;
    }

    /**
     * Writes through to preferences so that onCreate restores the value on the next start.
     */
    public void setEnableVideoEdit(boolean enableVideoEdit) {
        this.enableVideoEdit = enableVideoEdit;

        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(KEY_ENABLE_VIDEOEDIT, enableVideoEdit);
        edit.commit();
    }

    /**
     * When saving to the camera roll is on, copies the file under its original name into a wanpai
     * folder in the public DCIM directory, creating the folder first. A copy failure is swallowed,
     * so callers get no signal; when the setting is off, nothing happens.
     */
    public void saveVideo(String file) {
        if (saveToCameraRoll) {
            String dcimPath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath();
            dcimPath += File.separator + "wanpai";
            Utils.ensureDir(dcimPath);

            File src = new File(file);
            File dst = new File(dcimPath + File.separator + src.getName());
            try {
                Utils.copyFile(src, dst);
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Frees the image loader's memory cache; the disk cache is kept.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ImageLoader.getInstance().clearMemoryCache();
    }
}
