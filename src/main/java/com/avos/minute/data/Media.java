/*
 * Carries one video's fields, including like and comment counts and a list of each, and
 * round-trips them through a Parcel. writeToParcel and the Parcel constructor walk the fields in
 * one shared order with matching types, so a new field must be added at the same place in both or
 * every later field reads back shifted. The empty constructor leaves fields at their defaults for
 * JSON parsing to fill.
 */
package com.avos.minute.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A video as the server sends it (Gson: each JSON key is the field name). Passed between screens as
 * a Parcel ("com.avos.minute.video_intent", "com.avos.minute.media_intent").
 */
public class Media implements Parcelable {

	/**
	 * Android looks this static CREATOR up by name to rebuild a Media from a Parcel; it only
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		@Override
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		@Override
		public Media[] newArray(int size) {
			return new Media[size];
		}
	};

	private String object_id;
	private String id_encoded;
	private User user;
	private String description;
	private String thumbnailUrl;
	private String media_path;
	private String location;
	private Date created;
	private int likes;
	/**
	 * Whether the signed-in user likes this video.
	 */
	private boolean liked;
	/**
	 * The initializer gives an empty list, but the Parcel constructor replaces it with whatever
	 * createTypedArrayList reads, which is null when a null list was written.
	 */
	private List<Like> partLikes = new ArrayList<Like>();
	private int comments;
	private List<Comment> partComments = new ArrayList<Comment>();
	private int plays;
	/**
	 * 0 private, 1 friends, 2 public.
	 */
	private int privacy;
	/**
	 * -1 marks a recommended video.
	 */
	private int flag;
	private String tower_id;
	private int towers;

	public Media() {
	}

	public Media(Parcel in) {
		object_id = in.readString();
		id_encoded = in.readString();
		user = in.readParcelable(User.class.getClassLoader());
		description = in.readString();
		thumbnailUrl = in.readString();
		media_path = in.readString();
		location = in.readString();
		// readSerializable returns the Date that writeSerializable stored, or null when created
		// was null on the writing side, so the cast also holds for a missing date.
		created = (Date) in.readSerializable();
		likes = in.readInt();
		// Stored as one byte, matching the 1 or 0 written in writeToParcel; any byte other than 1
		// reads back as false.
		liked = in.readByte() == 1;
		partLikes = in.createTypedArrayList(Like.CREATOR);
		comments = in.readInt();
		partComments = in.createTypedArrayList(Comment.CREATOR);
		plays = in.readInt();
		privacy = in.readInt();
		flag = in.readInt();
		tower_id = in.readString();
		towers = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(object_id);
		out.writeString(id_encoded);
		out.writeParcelable(user, flags);
		out.writeString(description);
		out.writeString(thumbnailUrl);
		out.writeString(media_path);
		out.writeString(location);
		out.writeSerializable(created);
		out.writeInt(likes);
		out.writeByte((byte) (liked ? 1 : 0));
		// writeTypedList writes each Like through its own writeToParcel, which is what
		// createTypedArrayList(Like.CREATOR) expects when reading.
		out.writeTypedList(partLikes);
		out.writeInt(comments);
		out.writeTypedList(partComments);
		out.writeInt(plays);
		out.writeInt(privacy);
		out.writeInt(flag);
		out.writeString(tower_id);
		out.writeInt(towers);
	}

	public String getObject_id() {
		return object_id;
	}
	public void setObject_id(String object_id) {
		this.object_id = object_id;
	}
	public String getId_encoded() {
		return id_encoded;
	}
	public User getUser() {
		return user;
	}
	public String getDescription() {
		return description;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public String getMedia_path() {
		return media_path;
	}
	public String getLocation() {
		return location;
	}
	public Date getCreated() {
		return created;
	}
	public int getLikes() {
		return likes;
	}
	public void setLikes(int likes) {
		this.likes = likes;
	}
	public boolean isLiked() {
		return liked;
	}
	public void setLiked(boolean liked) {
		this.liked = liked;
	}
	public List<Like> getPartLikes() {
		return partLikes;
	}
	public int getComments() {
		return comments;
	}
	public void setComments(int comments) {
		this.comments = comments;
	}
	public List<Comment> getPartComments() {
		return partComments;
	}
	public int getPlays() {
		return plays;
	}
	public int getPrivacy() {
		return privacy;
	}
	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}
	public int getFlag() {
		return flag;
	}
	public String getTower_id() {
		return tower_id;
	}
	public int getTowers() {
		return towers;
	}
}
