/*
 * Groups a directory path and a total duration with an ordered clip list that is created once and
 * only ever refilled.
 */
package com.avos.minute.data;

import java.util.LinkedList;
import java.util.List;

public class Project {
   private String dirPath;
   private long totalDuration;
   private List<ClipItem> clips = new LinkedList<ClipItem>();
   
   public Project(String dirPath, long totalDuration){
	   this.dirPath = dirPath;
	   this.totalDuration = totalDuration;
   }
   
   /**
    * Copies items into the internal list, so the caller's list stays independent; getClips returns
    * the internal list itself, so edits to it change this Project.
    */
   public void setClips(List<ClipItem> items){
	   clips.clear();
	   clips.addAll(items);
   }
   
   public List<ClipItem> getClips(){
	   return this.clips;
   }
   
public String getDirPath() {
	return dirPath;
}
public void setDirPath(String dirPath) {
	this.dirPath = dirPath;
}
public long getTotalDuration() {
	return totalDuration;
}
public void setTotalDuration(long totalDuration) {
	this.totalDuration = totalDuration;
}
   
   
}
