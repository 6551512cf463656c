package com.avos.minute.data;

/**
 * A third-party (social network) account as read from the network after authorizing: its user
 * id on that network, its name and the network type ("sina", "tencent", "renren", "qq").
 */
public class Account {
	private String uid;
	private String name;
	private String type;
	private String avatar;
	private String description;
	private String gender;
	private String location;

	/**
	 * Avatar, description, gender and location stay null until set. readAccount sets them to empty
	 * strings instead.
	 */
	public Account(String uid, String name, String type) {
		this.uid = uid;
		this.name = name;
		this.type = type;
	}

	/**
	 * An account is valid once it carries the user id of an authorized network user.
	 */
	public boolean isValid() {
		// Both null and the empty uid count as not valid, and a cleared keeper gives back the
		// empty one.
		return uid != null && uid.length() > 0;
	}

	public String getUid() {
		return uid;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
}
