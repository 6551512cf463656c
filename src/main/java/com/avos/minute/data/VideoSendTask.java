/*
 * Describes one pending video upload (file paths, location, privacy, sharing flags, frame size and
 * crop, text, a progress step and a loop type) and lets Android pass it between components as a
 * Parcel. writeToParcel and the Parcel constructor walk the fields in the same fixed order; id and
 * createDate are not in that order, so a copy rebuilt from a Parcel has id 0 and a null
 * createDate.
 */
package com.avos.minute.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class VideoSendTask implements Parcelable{
	
	/********** NS: values for nextStep *******/
	public final static int NS_UNKNOWN = 0;
    public final static int NS_UPLOAD_VIDEO = 2;
    public final static int NS_REGISTER_MEDIA = 3;
    public final static int NS_ALL_COMPLETED = 4;
	 
    /**
     * Android looks up this static CREATOR field by name to rebuild instances; newArray returns an
     * array of nulls for the framework to fill.
     */
    public static final Parcelable.Creator<VideoSendTask> CREATOR = new Parcelable.Creator<VideoSendTask>() {
		@Override
		public VideoSendTask createFromParcel(Parcel in) {
			return new VideoSendTask(in);
		}

		@Override
		public VideoSendTask[] newArray(int size) {
			return new VideoSendTask[size];
		}
	};
	
	int id;
	String videoPath;
	String thumbPath;
	String location = "";
	/**
	 * The defaults for location, privacy, geoLat, geoLng and usingFrontCamera are overwritten by
	 * both constructors, so they never survive into a constructed object.
	 */
	int privacy = 2;
	double geoLat = 0, geoLng = 0;
	boolean shareToSina, shareToTencent;
	int videoWidth, videoHeight;
	int videoCrop;
	String description;
	String tower;
	boolean usingFrontCamera = false;

	/**
	 * A new task starts at NS_UPLOAD_VIDEO and loopType at 0; the Parcel constructor replaces both
	 * with the parceled values.
	 */
	int nextStep = NS_UPLOAD_VIDEO;
	Date createDate;
	
	int loopType = 0;
	
	public VideoSendTask(String video, String thumb, String location,
			int privacy, double geoLat, double geoLng, boolean shareToSina,
			boolean shareToTencent, int videoWidth, int videoHeight, int videoCrop, String description,
			String tower, boolean usingFrontCamera) {
		this.videoPath = video;
		this.thumbPath = thumb;
		this.location = location;
		this.geoLat = geoLat;
		this.geoLng = geoLng;
		this.shareToSina = shareToSina;
		this.shareToTencent = shareToTencent;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.videoCrop = videoCrop;
		this.description = description;
		this.privacy = privacy;
		this.tower = tower;
		this.usingFrontCamera = usingFrontCamera;
	}

	/**
	 * Reads must follow writeToParcel field for field: three strings, two doubles, two boolean
	 * bytes, three ints, and so on. Any byte other than 1 reads as false.
	 */
	public VideoSendTask(Parcel in) {
		videoPath = in.readString();
		thumbPath = in.readString();
		location = in.readString();
		geoLat = in.readDouble();
		geoLng = in.readDouble();
		shareToSina = (in.readByte() == 1) ? true : false;
		shareToTencent = (in.readByte() == 1) ? true : false;
		videoWidth = in.readInt();
		videoHeight = in.readInt();
		videoCrop = in.readInt();
		description = in.readString();
		privacy = in.readInt();
		tower = in.readString();
		usingFrontCamera = (in.readByte() == 1) ? true : false;
		nextStep = in.readInt();
		loopType = in.readInt();
	}

	/**
	 * 0 means the Parcel carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * flag is ignored. A new field must be written here and read in the constructor at the same
	 * position; writing loopType before nextStep, for example, would make each read back as the
	 * other.
	 */
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(videoPath);
		out.writeString(thumbPath);
		out.writeString(location);
		out.writeDouble(geoLat);
		out.writeDouble(geoLng);
		out.writeByte((byte) (shareToSina ? 1 : 0));
		out.writeByte((byte) (shareToTencent ? 1 : 0));
		out.writeInt(videoWidth);
		out.writeInt(videoHeight);
		out.writeInt(videoCrop);
		out.writeString(description);
		out.writeInt(privacy);
		out.writeString(tower);
		out.writeByte((byte) (usingFrontCamera ? 1 : 0));
		
		out.writeInt(nextStep);
		
		out.writeInt(loopType);
	}
	
	public int getLoopType() {
		return loopType;
	}

	public void setLoopType(int loopType) {
		this.loopType = loopType;
	}

	public String getVideoPath() {
		return videoPath;
	}
	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}
	public String getThumbPath() {
		return thumbPath;
	}
	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public double getGeoLat() {
		return geoLat;
	}
	public void setGeoLat(double geoLat) {
		this.geoLat = geoLat;
	}
	public double getGeoLng() {
		return geoLng;
	}
	public void setGeoLng(double geoLng) {
		this.geoLng = geoLng;
	}
	public boolean isShareToSina() {
		return shareToSina;
	}
	public void setShareToSina(boolean shareToSina) {
		this.shareToSina = shareToSina;
	}
	public boolean isShareToTencent() {
		return shareToTencent;
	}
	public void setShareToTencent(boolean shareToTencent) {
		this.shareToTencent = shareToTencent;
	}
	public int getVideoWidth() {
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}
	public int getVideoHeight() {
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
	public int getVideoCrop() {
		return videoCrop;
	}
	public void setVideoCrop(int videoCrop) {
		this.videoCrop = videoCrop;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public int getPrivacy() {
		return privacy;
	}
	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}
	public String getTower() {
		return tower;
	}
	public void setTower(String tower) {
		this.tower = tower;
	}
	public boolean isUsingFrontCamera() {
		return usingFrontCamera;
	}
	public void setUsingFrontCamera(boolean usingFrontCamera) {
		this.usingFrontCamera = usingFrontCamera;
	}

	public int getNextStep() {
		return nextStep;
	}

	public void setNextStep(int nextStep) {
		this.nextStep = nextStep;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	
}
