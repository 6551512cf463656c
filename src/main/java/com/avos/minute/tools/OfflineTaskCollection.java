/*
 * Keeps pending video-send tasks in a local SQLite table so they outlast the process, through a
 * single static instance created on the first getInstance call. addTask writes one row stamped
 * with the current time as text, removeTask deletes by the task's id, and getAll rebuilds
 * VideoSendTask objects by column position. A task count is cached in memory: it is read from the
 * table when the instance is built, incremented by addTask and reread after each removeTask. A
 * change of schema version drops the table along with every pending task.
 */
package com.avos.minute.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.avos.minute.data.VideoSendTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OfflineTaskCollection extends SQLiteOpenHelper{

	private static final String TAG=OfflineTaskCollection.class.getSimpleName();
	/**
	 * Raising this value makes SQLiteOpenHelper run onUpgrade, which drops and recreates the
	 * table, so stored tasks are lost.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "wanpai";
    private static final String TABLE_PENDINGTASK = "pendingtask";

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
	private static final String PENDING_TASK_KEY_DESCRIPTION = "desc";
	private static final String PENDING_TASK_KEY_TOWER = "tower";
	private static final String PENDING_TASK_KEY_USEFRONTCAMERA = "front";
	private static final String PENDING_TASK_KEY_NEXTSTEP = "next";
	private static final String PENDING_TASK_KEY_CREATEDATE = "createDate";
	

	/**
	 * The Context given to the first getInstance call is the one kept; later calls ignore their
	 * argument once this is set.
	 */
	private static OfflineTaskCollection instance =null;
	
	/**
	 * Cached row count that getTaskCount returns without touching the database.
	 */
	private int taskCount=0;
	/**
	 * Uses HH, the 24-hour clock, so 14:30 and 02:30 are stored apart.
	 */
	private DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private OfflineTaskCollection(Context context){
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
		taskCount=getTaskCountFromDB();
	}
	
	public static OfflineTaskCollection getInstance(Context mContext){		
		if(instance==null){
			instance=new OfflineTaskCollection(mContext);
		}		
		
		return instance;
	}
	
	public synchronized void addTask(VideoSendTask task){
		SQLiteDatabase db=this.getWritableDatabase();
		
		ContentValues values=new ContentValues();
		
		// the id is left to SQLite (INTEGER PRIMARY KEY), so it never collides with a remaining row
		values.put(PENDING_TASK_KEY_VIDEO, task.getVideoPath());
		values.put(PENDING_TASK_KEY_THUMB, task.getThumbPath());
		values.put(PENDING_TASK_KEY_LOCATION, task.getLocation());
		values.put(PENDING_TASK_KEY_PRIVACY, task.getPrivacy());
		values.put(PENDING_TASK_KEY_GEOLAT, task.getGeoLat());
		values.put(PENDING_TASK_KEY_GEOLNG, task.getGeoLng());
		// Booleans are stored as 1 or 0 so getAll can read them back with a test for 1.
		values.put(PENDING_TASK_KEY_SHARE2SINA, task.isShareToSina()?1:0);
		values.put(PENDING_TASK_KEY_SHARE2TENCENT, task.isShareToTencent()?1:0);
		values.put(PENDING_TASK_KEY_VIDEOWIDTH, task.getVideoWidth());
		values.put(PENDING_TASK_KEY_VIDEOHEIGHT, task.getVideoHeight());
		values.put(PENDING_TASK_KEY_VIDEOCROP, task.getVideoCrop());
		values.put(PENDING_TASK_KEY_DESCRIPTION, task.getDescription());
		values.put(PENDING_TASK_KEY_TOWER, task.getTower());
		values.put(PENDING_TASK_KEY_USEFRONTCAMERA, task.isUsingFrontCamera()?1:0);
		values.put(PENDING_TASK_KEY_NEXTSTEP, task.getNextStep());
		
		Date now=new Date();
		// The stamp uses df's pattern so getAll can parse it back with the same formatter.
		values.put(PENDING_TASK_KEY_CREATEDATE, df.format(now));
		
		db.insert(TABLE_PENDINGTASK, null, values);
		db.close();
		// The cache is raised by one here instead of recounted from the table.
		taskCount++;
	
	}
	
	public synchronized void removeTask(VideoSendTask task){
		SQLiteDatabase db=this.getWritableDatabase();
		
		// Matches on the id that getAll read from the row; if no row has that id, nothing is
		// deleted.
		db.delete(TABLE_PENDINGTASK, PENDING_TASK_KEY_ID+" = ?", 
				new String[]{String.valueOf(task.getId())});
		db.close();
		// Recounting from the table keeps the cache in line with the rows even when no row
		// matched.
		taskCount=getTaskCountFromDB();
	}
	
	
    public synchronized List<VideoSendTask> getAll() {
       
        List<VideoSendTask> taskList =new ArrayList<VideoSendTask>();
       
        // getAll reads columns by index, so this depends on SELECT * returning them in the order
        // onCreate declares, from id at 0 to createDate at 16.
        String selectQuery = "SELECT * FROM " + TABLE_PENDINGTASK;
       
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// Each row is parsed on its own: a row whose numeric column is NULL or whose date
            	// does not parse throws, is printed and left out, while later rows still load.
            	try{
            		int id=Integer.parseInt(cursor.getString(0));
            		String videoPath=cursor.getString(1);
            		String thumbPath=cursor.getString(2);
            		String location=cursor.getString(3);
            		int privacy=Integer.parseInt(cursor.getString(4));
            		float geoLat=Float.parseFloat(cursor.getString(5));
            		float geoLng=Float.parseFloat(cursor.getString(6));
            		// Only a stored 1 reads as true; 0 or any other number reads as false.
            		boolean shareToSina=Integer.parseInt(cursor.getString(7))==1?true:false;
            		boolean shareToTencent=Integer.parseInt(cursor.getString(8))==1?true:false;
            		int videoWidth =Integer.parseInt(cursor.getString(9));
            		int videoHeight =Integer.parseInt(cursor.getString(10));
            		int videoCrop=Integer.parseInt(cursor.getString(11));
            		String desc=cursor.getString(12);
            		String tower=cursor.getString(13);
            		boolean usingFrontCamera=Integer.parseInt(cursor.getString(14))==1?true:false;
            		int nextStep=Integer.parseInt(cursor.getString(15));
            		String createDateStr=cursor.getString(16);
            		
                    
	                // The constructor takes neither id, next step nor creation date, so these are
	                // set on the object after it.
	                VideoSendTask task=new VideoSendTask(videoPath,
	                		thumbPath,
	                		location,
	                		privacy,
	                		geoLat,
	                		geoLng,
	                		shareToSina,
	                		shareToTencent,
	                		videoWidth,
	                		videoHeight,
	                		videoCrop,
	                		desc,
	                		tower,
	                		usingFrontCamera);
	                task.setId(id);
	                task.setNextStep(nextStep);
	                task.setCreateDate(df.parse(createDateStr));
	                taskList.add(task);		                


            	}catch(Exception e){
            		e.printStackTrace();
            	}
             
            } while (cursor.moveToNext());
        }
       
        cursor.close();
        
        return taskList;
    }

    
    public synchronized int getTaskCount(){
    	return taskCount;
    }
    
    /**
     * Counts by running a query over every row and reading the cursor's size.
     */
    private int getTaskCountFromDB() {
        String selectQuery = "SELECT * FROM " + TABLE_PENDINGTASK;
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int counter=cursor.getCount();
        cursor.close();
        
        return counter;
    }
    
	@Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the indices getAll uses, so adding or moving a column means
        // updating those indices too.
        String CREATE_PENDINGTASK_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PENDINGTASK 
        		+"("+PENDING_TASK_KEY_ID+" INTEGER PRIMARY KEY, "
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
                + PENDING_TASK_KEY_DESCRIPTION + " TEXT, "
                + PENDING_TASK_KEY_TOWER + " TEXT, "
                + PENDING_TASK_KEY_USEFRONTCAMERA + " INTEGER, "
                + PENDING_TASK_KEY_NEXTSTEP + " INTEGER, "
                + PENDING_TASK_KEY_CREATEDATE + " TEXT)";
        
        
        // SQLiteOpenHelper calls onCreate when the database file is first created, and onUpgrade
        // calls it again after dropping the table.
        db.execSQL(CREATE_PENDINGTASK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PENDINGTASK);    
        // Create tables again
        onCreate(db);
    }

	
}
