/*
 * Keeps three SQLite tables in one local database behind a single shared helper: a queue of video
 * upload tasks waiting to be sent, a cache of HTTP response bodies keyed by the MD5 of the request
 * URL plus its parameters, and the current list of video filters. Callers get the one instance
 * through getInstance, then add, list or remove tasks, store and look up cached responses, or
 * replace and read the filter list. Each public write method opens the writable database, does its
 * work and ends by closing it. A task count is held in memory so getTaskCount needs no query.
 * onCreate builds all three tables and onUpgrade brings older schema versions up to version 6.
 */
package com.avos.minute.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.avos.minute.data.VideoFilter;
import com.avos.minute.data.VideoSendTask;
import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The constructor is private, so getInstance is the only way to get a helper; the instance is kept
 * in a static field and reused, built with the Context given on the first call.
 */
public class WanpaiDBAHelper extends SQLiteOpenHelper {
    private final static String TAG = WanpaiDBAHelper.class.getSimpleName();
    
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion;
     * each step there checks that the old version is below some number, so a new step needs its
     * own check and a matching change in onCreate.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "wanpai";
    private static final String TABLE_PENDINGTASK = "pendingtask";
    
    /**
     * getAllTasks reads the pending task columns by position, 0 for id through 17 for createDate,
     * in the order onCreate declares them, so a new column must go at the end of both the table
     * and the reads.
     */
    private static final String PENDING_TASK_KEY_ID = "id";
    private static final String PENDING_TASK_KEY_VIDEO = "video";
    private static final String PENDING_TASK_KEY_THUMB = "thumb";
    private static final String PENDING_TASK_KEY_LOCATION = "location";
    private static final String PENDING_TASK_KEY_PRIVACY = "privacy";
    private static final String PENDING_TASK_KEY_GEOLAT = "lat";
    private static final String PENDING_TASK_KEY_GEOLNG = "lng";
    private static final String PENDING_TASK_KEY_SHARE2SINA = "s2s";
    private static final String PENDING_TASK_KEY_SHARE2TENCENT = "s2t";
    private static final String PENDING_TASK_KEY_VIDEOWIDTH = "vw";
    private static final String PENDING_TASK_KEY_VIDEOHEIGHT = "vh";
    private static final String PENDING_TASK_KEY_VIDEOCROP = "vc";
    private static final String PENDING_TASK_KEY_LOOPTYPE = "lt";
    private static final String PENDING_TASK_KEY_DESCRIPTION = "desc";
    private static final String PENDING_TASK_KEY_TOWER = "tower";
    private static final String PENDING_TASK_KEY_USEFRONTCAMERA = "front";
    private static final String PENDING_TASK_KEY_NEXTSTEP = "next";
    private static final String PENDING_TASK_KEY_CREATEDATE = "createDate";

    
    private static final String TABLE_HTTPRESPONSE = "responseCache";
    private static final String HTTP_REQUEST_URL_ID = "id";
    private static final String HTTP_REQUEST_URL_MD5 = "md5";
    private static final String HTTP_REQUEST_URL = "request_url";
    private static final String HTTP_RESPONSE_DATA = "response";
    private static final String HTTP_REQUEST_TIMESTAMP = "request_ts";
    
    private static final String TABLE_VIDEOFILTER = "videoFilter";
    private static final String VIDEOFILTER_KEY_ID = "id";
    private static final String VIDEOFILTER_KEY_TYPE = "type";
    private static final String VIDEOFILTER_KEY_NAME = "name";
    private static final String VIDEOFILTER_KEY_ICON = "icon";
    private static final String VIDEOFILTER_KEY_IMAGE = "image";
    private static final String VIDEOFILTER_KEY_SOUND = "sound";
    
    private static WanpaiDBAHelper instance = null;
    /**
     * Set from the table in the constructor, raised by one in addTask and re-read from the table
     * in removeTask; it changes nowhere else.
     */
    private int taskCount = 0;
    /**
     * Used for both createDate and request_ts, and getAllTasks parses createDate back with it, so
     * a changed pattern would make rows written with the old one fail to parse. HH is the 24-hour
     * field, so 9:05:03 in the evening is written as 21:05:03.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    
    private WanpaiDBAHelper(Context context){
	super(context, DATABASE_NAME, null, DATABASE_VERSION);
	// Counting opens a readable database, so the first getInstance call is also the point where
	// the file is created or upgraded through onCreate or onUpgrade.
	taskCount = this.getTaskCountFromDB();
    }
    
    public static WanpaiDBAHelper getInstance(Context context) {
	if(null == instance) {
	    instance = new WanpaiDBAHelper(context);
	}
	return instance;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////PENDING TASK DATA//////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////
    public synchronized void addTask(VideoSendTask videoSendTask) {
	// The row id that insert returns is not kept and the passed task's id is not set here;
	// removeTask matches on getId, which getAllTasks fills from the id column.
	SQLiteDatabase db = this.getWritableDatabase();

	ContentValues values = new ContentValues();
	// the id is left to SQLite (INTEGER PRIMARY KEY), so it never collides with a remaining row
	values.put(PENDING_TASK_KEY_VIDEO, videoSendTask.getVideoPath());
	values.put(PENDING_TASK_KEY_THUMB, videoSendTask.getThumbPath());
	values.put(PENDING_TASK_KEY_LOCATION, videoSendTask.getLocation());
	values.put(PENDING_TASK_KEY_PRIVACY, videoSendTask.getPrivacy());
	values.put(PENDING_TASK_KEY_GEOLAT, videoSendTask.getGeoLat());
	values.put(PENDING_TASK_KEY_GEOLNG, videoSendTask.getGeoLng());
	values.put(PENDING_TASK_KEY_SHARE2SINA, (videoSendTask.isShareToSina() == true ? 1 : 0));
	values.put(PENDING_TASK_KEY_SHARE2TENCENT, (videoSendTask.isShareToTencent() == true ? 1 : 0));
	values.put(PENDING_TASK_KEY_VIDEOWIDTH, videoSendTask.getVideoWidth());
	values.put(PENDING_TASK_KEY_VIDEOHEIGHT, videoSendTask.getVideoHeight());
	values.put(PENDING_TASK_KEY_VIDEOCROP, videoSendTask.getVideoCrop());
	values.put(PENDING_TASK_KEY_LOOPTYPE, videoSendTask.getLoopType());
	values.put(PENDING_TASK_KEY_DESCRIPTION, videoSendTask.getDescription());
	values.put(PENDING_TASK_KEY_TOWER, videoSendTask.getTower());
	values.put(PENDING_TASK_KEY_USEFRONTCAMERA, (videoSendTask.isUsingFrontCamera() == true ? 1 : 0));
	values.put(PENDING_TASK_KEY_NEXTSTEP, videoSendTask.getNextStep());
	Date now = new Date();
	values.put(PENDING_TASK_KEY_CREATEDATE, df.format(now));	
	
	db.insert(TABLE_PENDINGTASK, null, values);
	db.close();
	
	// The cached count goes up by one per call instead of being re-counted from the table.
	taskCount++;
    }
    
    public synchronized void removeTask(VideoSendTask videoSendTask) {
	// Deletes the row whose id equals the task's id, which deletes nothing if no row matches; the
	// count is then re-read from the table either way.
	SQLiteDatabase db = this.getWritableDatabase();
	 
        db.delete(TABLE_PENDINGTASK, PENDING_TASK_KEY_ID + " = ?",
                new String[] { String.valueOf(videoSendTask.getId()) });
        db.close();
        
        taskCount = this.getTaskCountFromDB();
    }
    
    public synchronized List<VideoSendTask> getAllTasks() {
	// Every column is read as text and parsed, relying on the positions set in onCreate. A row
	// whose parse fails, for example a null number column making Integer.parseInt throw, is
	// printed and left out, and the other rows are still returned.
	List<VideoSendTask> tasks = new ArrayList<VideoSendTask>();
	
	String selectQuery = "SELECT * FROM " + TABLE_PENDINGTASK;
	SQLiteDatabase db = this.getReadableDatabase();
	Cursor cursor = db.rawQuery(selectQuery, null);
	//looping through all rows and adding to list
	if(cursor.moveToFirst()){
	    do {
		try{
		    VideoSendTask taskToAdd = null;
		    int id = Integer.parseInt(cursor.getString(0));
		    String videoPath = cursor.getString(1);
		    String thumbPath = cursor.getString(2);
		    String location = cursor.getString(3);
		    int privacy = Integer.parseInt(cursor.getString(4));
		    float geoLat = Float.parseFloat(cursor.getString(5));
		    float geoLng = Float.parseFloat(cursor.getString(6));
		    int share2Sina = Integer.parseInt(cursor.getString(7));
		    int share2Tencent = Integer.parseInt(cursor.getString(8));
		    int videoWidth = Integer.parseInt(cursor.getString(9));
		    int videoHeight = Integer.parseInt(cursor.getString(10));
		    int videoCrop = Integer.parseInt(cursor.getString(11));
		    int loopType = Integer.parseInt(cursor.getString(12));
		    String description = cursor.getString(13);
		    String tower = cursor.getString(14);
		    int usingFrontCamera = Integer.parseInt(cursor.getString(15));
		    int nextStep = Integer.parseInt(cursor.getString(16));
		    String createDate = cursor.getString(17);
		    
		    // The constructor takes no id, next step, loop type or create date, so these four are
		    // set afterwards; each 0/1 column becomes true only when it holds exactly 1.
		    taskToAdd = new VideoSendTask(videoPath, thumbPath, location, privacy, geoLat, geoLng,
			    share2Sina == 1 ? true : false, share2Tencent == 1? true : false,  videoWidth,
			    videoHeight, videoCrop,  description, tower, usingFrontCamera == 1? true : false);
		    taskToAdd.setId(id);
		    taskToAdd.setNextStep(nextStep);
		    taskToAdd.setLoopType(loopType);
		    // df.parse throws on text not in the yyyy-MM-dd HH:mm:ss form, which drops this row
		    // through the catch below.
		    taskToAdd.setCreateDate(df.parse(createDate));
		    //add to list
		    tasks.add(taskToAdd);
		}catch(Exception e) {
		    e.printStackTrace();
		}
	    }while(cursor.moveToNext());
	}
	
	cursor.close();
	return tasks;
    }
    
    /**
     * Returns the cached count rather than querying, so it only changes through the constructor,
     * addTask and removeTask.
     */
    public synchronized int getTaskCount() {
	return this.taskCount;
    }
    
    /**
     * Counts by fetching every row and taking the cursor size; an empty table gives 0.
     */
    private int getTaskCountFromDB() {
	String queryString = "SELECT * FROM " + TABLE_PENDINGTASK;
	SQLiteDatabase db = this.getReadableDatabase();
	Cursor cursor = db.rawQuery(queryString, null);
	int count = cursor.getCount();
	cursor.close();
	
	return count;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////PENDING TASK DATA//////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////    
    
    
    ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////CACHE AS HTTP RESPONSE DATA////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////
    private String getRequestFullUrl(String url, RequestParams params) {
	// Builds the cache key text from the URL, a question mark, and the parameters' string form, or
	// nothing after the mark when params is null; a null url becomes the text null through
	// String.valueOf. For url /feed, null params give /feed? while params whose string form is
	// page=1 give /feed?page=1, so each parameter set is cached apart.
	StringBuilder httpUrl = new StringBuilder(String.valueOf(url)).append("?")
		.append(params == null ? "" : params.toString());
	return httpUrl.toString();
    }
    
    private String getRequestMd5(String requestFullUrl) {
	// Hex MD5 of the full URL text, 32 lowercase characters, used as the lookup key of the
	// response table.
	return DigestUtils.md5Hex(requestFullUrl);
    }    
    public synchronized void addOrUpdateRequest(String url, RequestParams params, String response) {
	// Any exception, from hashing through the database write, is printed and not rethrown, so a
	// caller gets no sign that caching failed.
	try {
	    String urlWithParams = getRequestFullUrl(url, params);
	    String md5 = getRequestMd5(urlWithParams);
	    
	    SQLiteDatabase db = this.getWritableDatabase();
	   
	    
	    ContentValues values = new ContentValues();
	    values.put(HTTP_REQUEST_URL_MD5, md5);
	    values.put(HTTP_REQUEST_URL, urlWithParams);
	    values.put(HTTP_RESPONSE_DATA, response);
	    Date now = new Date();
	    values.put(HTTP_REQUEST_TIMESTAMP, df.format(now));
	    
	    
	    // Deleting the row with the same MD5 before inserting keeps one cached response per
	    // request; the md5 column is UNIQUE, so inserting a second row with that key would not be
	    // stored.
	    db.delete(TABLE_HTTPRESPONSE, HTTP_REQUEST_URL_MD5 + " = ?",
	            new String[] { md5 });	    
	    db.insert(TABLE_HTTPRESPONSE, null, values);
	    db.close();
	    
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }
    
    /**
     * Looks up by the same URL-plus-params MD5 that addOrUpdateRequest stores, so both must get
     * the same url and params with equal string forms; returns null when no row matches or the
     * query throws.
     */
    public String getResponseForRequest(String url, RequestParams params) {
	String urlWithParams = getRequestFullUrl(url, params);
	String md5 = getRequestMd5(urlWithParams);

	String response = null;
	try {
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_HTTPRESPONSE
		    + " where " + HTTP_REQUEST_URL_MD5 + " = ?",
		    new String[] { md5 });

	    if (cursor.moveToFirst()) {
		// The column is looked up by name here, unlike the positional reads in getAllTasks; the
		// UNIQUE md5 column lets at most one row match.
		response = cursor.getString(cursor.getColumnIndex(HTTP_RESPONSE_DATA));
	    }
	    cursor.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return response;
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////CACHE AS HTTP RESPONSE DATA////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////
    public synchronized void updateVideoFilters(List<VideoFilter> vfs) {
	SQLiteDatabase db = this.getWritableDatabase();
	// Deletes every filter row first, since the ids SQLite assigns here start from 1, then inserts
	// the new list, so the table holds just the filters passed in; an empty list leaves it empty.
	db.delete(TABLE_VIDEOFILTER, VIDEOFILTER_KEY_ID + " >= ?", new String[]{"0"});
	
	for(VideoFilter vf : vfs) {
	    ContentValues values = new ContentValues();
	    values.put(VIDEOFILTER_KEY_TYPE, vf.getType());
	    values.put(VIDEOFILTER_KEY_NAME, vf.getName());
	    values.put(VIDEOFILTER_KEY_ICON, vf.getIcon());
	    values.put(VIDEOFILTER_KEY_IMAGE, vf.getImage());
	    values.put(VIDEOFILTER_KEY_SOUND, vf.getSound());
	    
	    // name is UNIQUE, so a filter whose name was already inserted is not stored; insert
	    // reports that by returning -1 rather than throwing, and the loop goes on.
	    db.insert(TABLE_VIDEOFILTER, null, values);
	}
	db.close();
    }
    
    /**
     * Reads filters by position, 1 to 5 after the id at 0, in the order onCreate declares; the id
     * is not passed on, and with no ORDER BY the rows come in whatever order SQLite returns them.
     */
    public synchronized List<VideoFilter> getAllVideoFilters() {
	List<VideoFilter> vfs = new ArrayList<VideoFilter>();
	
	String selectQuery = "SELECT * FROM " + TABLE_VIDEOFILTER;
	SQLiteDatabase db = this.getReadableDatabase();
	Cursor cursor = db.rawQuery(selectQuery,null);
	
	if(cursor.moveToFirst()){
	    do{
		int type = cursor.getInt(1);
		String name = cursor.getString(2);
		String icon = cursor.getString(3);
		String image = cursor.getString(4);
		String sound = cursor.getString(5);
		
		VideoFilter vf = new VideoFilter(type, name, icon, image, sound);
		vfs.add(vf);
	    }while(cursor.moveToNext());
	}
	cursor.close();
	return vfs;
    }

    /**
     * Runs when the database file has no version yet. IF NOT EXISTS also lets onUpgrade call it to
     * rebuild the task table after renaming the old one, without failing on the two tables that
     * already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
	// This column order fixes the positions getAllTasks reads and the column list that onUpgrade
	// copies into, so all three must change together.
	String CREATE_PENDINGTASK_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PENDINGTASK
                + "("
                + PENDING_TASK_KEY_ID + " INTEGER PRIMARY KEY, "
                + PENDING_TASK_KEY_VIDEO + " TEXT, "
                + PENDING_TASK_KEY_THUMB + " TEXT, "
                + PENDING_TASK_KEY_LOCATION + " TEXT, "
                + PENDING_TASK_KEY_PRIVACY + " INTEGER, "
                + PENDING_TASK_KEY_GEOLAT + " REAL, "
                + PENDING_TASK_KEY_GEOLNG + " REAL, "
                + PENDING_TASK_KEY_SHARE2SINA + " INTEGER, "
                + PENDING_TASK_KEY_SHARE2TENCENT + " INTEGER, "
                + PENDING_TASK_KEY_VIDEOWIDTH + " INTEGER, "
                + PENDING_TASK_KEY_VIDEOHEIGHT + " INTEGER, "
                + PENDING_TASK_KEY_VIDEOCROP + " INTEGER, "
                + PENDING_TASK_KEY_LOOPTYPE +" INTEGER, "
                + PENDING_TASK_KEY_DESCRIPTION + " TEXT, "
                + PENDING_TASK_KEY_TOWER + " TEXT, "
                + PENDING_TASK_KEY_USEFRONTCAMERA + " INTEGER, "
                + PENDING_TASK_KEY_NEXTSTEP + " INTEGER, " 
                + PENDING_TASK_KEY_CREATEDATE + " TEXT)";
	
	db.execSQL(CREATE_PENDINGTASK_TABLE);
	
	
	// md5 is UNIQUE, which together with the delete-then-insert in addOrUpdateRequest yields a
	// single row per request key.
	String CREATE_HTTPRESPONSE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_HTTPRESPONSE
		+ "(" + HTTP_REQUEST_URL_ID + " INTEGER PRIMARY KEY, "
		+ HTTP_REQUEST_URL_MD5 + " TEXT UNIQUE, "
		+ HTTP_REQUEST_URL + " TEXT, "
		+ HTTP_RESPONSE_DATA + " TEXT, " 
		+ HTTP_REQUEST_TIMESTAMP + " TEXT)";
	
	db.execSQL(CREATE_HTTPRESPONSE_TABLE);
	
	// Same definition as the one onUpgrade creates for versions below 6; the two must stay
	// identical so upgraded and fresh databases match.
	String CREATE_VIDEOFILTER_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_VIDEOFILTER
		+ "(" + VIDEOFILTER_KEY_ID + " INTEGER PRIMARY KEY,"
		+ VIDEOFILTER_KEY_TYPE + " INTEGER, "
		+ VIDEOFILTER_KEY_NAME + " TEXT UNIQUE, "
		+ VIDEOFILTER_KEY_ICON + " TEXT, "
		+ VIDEOFILTER_KEY_IMAGE + " TEXT, "
		+ VIDEOFILTER_KEY_SOUND + " TEXT)";
	
	db.execSQL(CREATE_VIDEOFILTER_TABLE);
    }

    /**
     * Steps are separate checks on oldVersion rather than a chain, so an old database runs each
     * step it qualifies for: from version 3, all three blocks run, in the order 6, 5, 4. The task
     * rebuild calls onCreate, which also creates the response and filter tables if absent.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	if(oldVersion < 6) {
	    Log.i(TAG, "create table: " + TABLE_VIDEOFILTER);
		String CREATE_VIDEOFILTER_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_VIDEOFILTER
			+ "(" + VIDEOFILTER_KEY_ID + " INTEGER PRIMARY KEY,"
			+ VIDEOFILTER_KEY_TYPE + " INTEGER, "
			+ VIDEOFILTER_KEY_NAME + " TEXT UNIQUE, "
			+ VIDEOFILTER_KEY_ICON + " TEXT, "
			+ VIDEOFILTER_KEY_IMAGE + " TEXT, "
			+ VIDEOFILTER_KEY_SOUND + " TEXT)";
		
		db.execSQL(CREATE_VIDEOFILTER_TABLE);	    
	}
	
	// Databases older than 5 lack the loop type column that addTask writes and getAllTasks reads
	// at position 12. SQLite only adds a column at the end, so the rows move into the table that
	// onCreate makes, with loop type 0.
	if(oldVersion < 5) {
	    Log.i(TAG, "upgrade table: " + TABLE_PENDINGTASK);
		String ALTER_PENDINGTASK_TABLE = "ALTER TABLE " + TABLE_PENDINGTASK
			+ " RENAME TO old_" + TABLE_PENDINGTASK;
		
		db.execSQL(ALTER_PENDINGTASK_TABLE);
		onCreate(db);
		// Columns are named so the old table's order does not matter, and ids are copied, so tasks
		// keep the ids removeTask matches on.
		db.execSQL("INSERT INTO " + TABLE_PENDINGTASK + " SELECT id, video, thumb, location, privacy, lat, lng,"
			+ " s2s, s2t, vw, vh, vc, 0, desc, tower, front, next, createDate FROM old_" + TABLE_PENDINGTASK);
		// The renamed table is dropped only after its rows are copied.
		db.execSQL("DROP TABLE old_" + TABLE_PENDINGTASK);
	}
	
	// IF NOT EXISTS matters here, since for any oldVersion below 5 the rebuild above has already
	// created this table through onCreate.
	if(oldVersion < 4) {
	    Log.i(TAG, "upgrade table: " + TABLE_HTTPRESPONSE);

		String CREATE_HTTPRESPONSE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_HTTPRESPONSE
			+ "(" + HTTP_REQUEST_URL_ID + " INTEGER PRIMARY KEY, "
			+ HTTP_REQUEST_URL_MD5 + " TEXT UNIQUE, "
			+ HTTP_REQUEST_URL + " TEXT, "
			+ HTTP_RESPONSE_DATA + " TEXT, " 
			+ HTTP_REQUEST_TIMESTAMP + " TEXT)";
		
		db.execSQL(CREATE_HTTPRESPONSE_TABLE);
	}
	
    }
}
