/*
 * Plain data holder for one activity entry, linking an acting user, an action code and a target
 * user with optional text and media; each field has an unchecked getter and setter.
 */
package com.avos.minute.data;

import java.util.Date;

/**
 * wrapper for Activities
 *
 */
public class ActivityItem {
   private User from_user;
   private int action;
   private String object_id;
   private Date updated;
   private Date craeted;
   private User target;
   private String content;
   /**
    * An int, unlike the String object_id; nothing here keeps it consistent with target or media,
    * so callers set each one separately.
    */
   private int target_id;
   private Media media;
   
public User getFrom_user() {
	return from_user;
}
public void setFrom_user(User from_user) {
	this.from_user = from_user;
}
public int getAction() {
	return action;
}
public void setAction(int action) {
	this.action = action;
}
public String getObject_id() {
	return object_id;
}
public void setObject_id(String object_id) {
	this.object_id = object_id;
}
public Date getUpdated() {
	return updated;
}
public void setUpdated(Date updated) {
	this.updated = updated;
}
public Date getCraeted() {
	return craeted;
}
public void setCraeted(Date craeted) {
	this.craeted = craeted;
}
public String getContent() {
	return content;
}
public void setContent(String content) {
	this.content = content;
}
public int getTarget_id() {
	return target_id;
}
public void setTarget_id(int target_id) {
	this.target_id = target_id;
}
public Media getMedia() {
	return media;
}
public void setMedia(Media m) {
	this.media = m;
}
public User getTarget() {
	return target;
}
public void setTarget(User target) {
	this.target = target;
}
   
}
