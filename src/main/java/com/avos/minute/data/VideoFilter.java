package com.avos.minute.data;

/**
 * A video filter (Gson: each JSON key is the field name): a cover image and a sound track, both
 * downloaded by URL. The name is unique.
 */
public class VideoFilter {
	private int type;
	private String name;
	private String icon;
	private String image;
	private String sound;

	/**
	 * Every field is set once here. There are no setters.
	 */
	public VideoFilter(int type, String name, String icon, String image, String sound) {
		this.type = type;
		this.name = name;
		this.icon = icon;
		this.image = image;
		this.sound = sound;
	}

	public int getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public String getIcon() {
		return icon;
	}
	public String getImage() {
		return image;
	}
	public String getSound() {
		return sound;
	}
}
