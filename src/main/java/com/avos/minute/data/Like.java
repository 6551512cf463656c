package com.avos.minute.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A like on a video: the user who liked it (Gson key "user"). Parcelled inside Media.
 */
public class Like implements Parcelable {

	public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
		@Override
		public Like createFromParcel(Parcel in) {
			return new Like(in);
		}

		@Override
		public Like[] newArray(int size) {
			return new Like[size];
		}
	};

	private User user;

	/**
	 * The user may be null. It is then written as null and read back as null.
	 */
	public Like(User user) {
		this.user = user;
	}

	public Like(Parcel in) {
		// Reads back the single value writeToParcel wrote, using User's class loader for the
		// nested parcelable.
		user = in.readParcelable(User.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(user, flags);
	}

	public User getUser() {
		return user;
	}
}
