/*
 * Holds one user's profile and counters and carries them across screens as a Parcel. writeToParcel
 * and the Parcel constructor list the sixteen fields in one shared order: seven strings, five
 * ints, two dates, then two flag bytes. A field added to one must be added at the same place in
 * the other. getFollowshipResourceId turns the following flag into a drawable for the follow
 * button.
 */
package com.avos.minute.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.minute.R;

import java.util.Date;

/**
 * A user as the server sends it (Gson: each JSON key is the field name). Passed between screens as
 * a Parcel ("com.avos.minute.user_intent").
 */
public class User implements Parcelable {

	/**
	 * Android finds this static CREATOR by name whenever a Parcel holds a User; Comment, Like and
	 * Media read it back using User's class loader.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	private String objectId;
	private String username;
	private String description;
	private String location;
	private String profileUrl;
	private String cover_url;
	private String web_profile_url;
	private int followers;
	private int followings;
	private int likes;
	private int media;
	private int coin;
	private Date created;
	private Date updated;
	/**
	 * Whether the signed-in user follows this user.
	 */
	private boolean following;
	private boolean has_timeline;

	/**
	 * Leaves every field at its default until setters or JSON parsing fill it.
	 */
	public User() {
	}

	public User(Parcel in) {
		objectId = in.readString();
		username = in.readString();
		description = in.readString();
		location = in.readString();
		profileUrl = in.readString();
		cover_url = in.readString();
		web_profile_url = in.readString();
		followers = in.readInt();
		followings = in.readInt();
		likes = in.readInt();
		media = in.readInt();
		coin = in.readInt();
		// A null date written by writeSerializable reads back as null, so the cast also holds when
		// a date is missing.
		created = (Date) in.readSerializable();
		updated = (Date) in.readSerializable();
		// Each flag is one byte, 1 for true and 0 for false, as written in writeToParcel; the two
		// bytes must be read in the order they were written.
		following = in.readByte() == 1;
		has_timeline = in.readByte() == 1;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(objectId);
		out.writeString(username);
		out.writeString(description);
		out.writeString(location);
		out.writeString(profileUrl);
		out.writeString(cover_url);
		out.writeString(web_profile_url);
		out.writeInt(followers);
		out.writeInt(followings);
		out.writeInt(likes);
		out.writeInt(media);
		out.writeInt(coin);
		out.writeSerializable(created);
		out.writeSerializable(updated);
		out.writeByte((byte) (following ? 1 : 0));
		out.writeByte((byte) (has_timeline ? 1 : 0));
	}

	/**
	 * The icon of the follow button: checked while following, unchecked otherwise.
	 */
	public int getFollowshipResourceId() {
		// Computed on every call, so it follows the latest setIsFollowing: true gives
		// R.drawable.selected, and after setIsFollowing(false) the same call gives
		// R.drawable.unselect.
		return following ? R.drawable.selected : R.drawable.unselect;
	}

	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getProfileUrl() {
		return profileUrl;
	}
	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}
	public String getCover_url() {
		return cover_url;
	}
	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}
	public String getWeb_profile_url() {
		return web_profile_url;
	}
	public void setWeb_profile_url(String web_profile_url) {
		this.web_profile_url = web_profile_url;
	}
	public int getFollowers() {
		return followers;
	}
	public void setFollowers(int followers) {
		this.followers = followers;
	}
	public int getFollowings() {
		return followings;
	}
	public void setFollowings(int followings) {
		this.followings = followings;
	}
	public int getLikes() {
		return likes;
	}
	public void setLikes(int likes) {
		this.likes = likes;
	}
	public int getMedia() {
		return media;
	}
	public void setMedia(int media) {
		this.media = media;
	}
	/**
	 * coin and has_timeline have getters only, so outside this class their values come from the
	 * Parcel or from JSON.
	 */
	public int getCoin() {
		return coin;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public Date getUpdated() {
		return updated;
	}
	public void setUpdated(Date updated) {
		this.updated = updated;
	}
	public boolean isFollowing() {
		return following;
	}
	public void setIsFollowing(boolean following) {
		this.following = following;
	}
	public boolean isHas_timeline() {
		return has_timeline;
	}
}
