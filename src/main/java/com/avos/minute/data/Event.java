/*
 * Holds a banner's image URL, begin and end dates and a nested Action, each field null until its
 * setter is called; nothing here checks that the end date follows the begin date.
 */
package com.avos.minute.data;

import java.util.Date;

/**
 * A banner event, built from JSON by TagEventsResponseHandler. The action says what a tap on the
 * banner does (see BannerClickListener).
 */
public class Event {

	/**
	 * Static nested, so it is created without an Event; type is a bare int code and payload a
	 * string, and how they are read is left to the code that handles the tap.
	 */
	public static class Action {
		private int type;
		private String payload;

		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public String getPayload() {
			return payload;
		}
		public void setPayload(String payload) {
			this.payload = payload;
		}
	}

	private String imageUrl;
	private Date beginDate;
	private Date endDate;
	private Action action;

	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public Date getBeginDate() {
		return beginDate;
	}
	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public Action getAction() {
		return action;
	}
	public void setAction(Action action) {
		this.action = action;
	}
}
