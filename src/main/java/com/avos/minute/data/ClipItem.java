package com.avos.minute.data;

/**
 * One recorded clip of a shot; its duration is in milliseconds.
 */
public class ClipItem {
	/**
	 * A float, so a duration can keep fractions of a millisecond.
	 */
	private float duration;

	public ClipItem(float duration) {
		this.duration = duration;
	}

	public float getDuration() {
		return duration;
	}
}
