package com.avos.minute.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A comment on a video (Gson: each JSON key is the field name). Parcelled inside Media.
 */
public class Comment implements Parcelable {

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

	private String objectId;
	private User user;
	/**
	 * May mention users as "@name" and tags as "#tag#".
	 */
	private String content;
	private Date created;

	/**
	 * Reads the fields in the order writeToParcel writes them. Reordering only one side corrupts
	 * every field after the change.
	 */
	public Comment(Parcel in) {
		objectId = in.readString();
		// The nested User is read with User's class loader so its CREATOR can be found.
		user = in.readParcelable(User.class.getClassLoader());
		content = in.readString();
		created = (Date) in.readSerializable();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(objectId);
		out.writeParcelable(user, flags);
		out.writeString(content);
		out.writeSerializable(created);
	}

	public String getObjectId() {
		return objectId;
	}
	public User getUser() {
		return user;
	}
	public String getContent() {
		return content;
	}
	public Date getCreated() {
		return created;
	}
}
