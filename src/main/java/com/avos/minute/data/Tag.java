package com.avos.minute.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag (Gson: each JSON key is the field name). Passed between screens as a Parcel
 * ("com.avos.minute.tag_intent").
 */
public class Tag implements Parcelable {

	public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
		@Override
		public Tag createFromParcel(Parcel in) {
			return new Tag(in);
		}

		@Override
		public Tag[] newArray(int size) {
			return new Tag[size];
		}
	};

	/**
	 * The tag text without the surrounding '#'.
	 */
	private String tag;
	private String thumbnailUrl;

	/**
	 * Leaves both fields null until setTag or JSON fills them.
	 */
	public Tag() {
	}

	/**
	 * Reads the two strings in the order writeToParcel writes them. Changing one side alone swaps
	 * tag and thumbnailUrl.
	 */
	public Tag(Parcel in) {
		tag = in.readString();
		thumbnailUrl = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(tag);
		out.writeString(thumbnailUrl);
	}

	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
}
