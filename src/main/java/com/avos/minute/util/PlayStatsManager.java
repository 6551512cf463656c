package com.avos.minute.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * 
 * This class is use to access the record of the played medias,
 * it has a function of expose count limit, as it records how many
 * times a media is played before, for each media it records
 * the first three times
 */
public class PlayStatsManager {
	
	private static final int COUNT_LIMIT = 3;
	private ConcurrentMap<String, Integer> playedMediaSets = null;
	private ConcurrentLinkedQueue<String> playedMediaList = null;
	private static final PlayStatsManager instance = new PlayStatsManager();
	
	private PlayStatsManager(){
		playedMediaSets = new ConcurrentHashMap<String, Integer>(100);
		playedMediaList = new ConcurrentLinkedQueue<String>();
	}
	
	/**
	 * Counts persist across poll(), so draining the queue does not let a media be queued again.
	 */
	public void addPlayRecord(String mediaId){
		int count = 0;
		if(!playedMediaSets.containsKey(mediaId))
        	playedMediaSets.put(mediaId, 1);
        else {
        	Integer count_value = playedMediaSets.get(mediaId);
			if(count_value == null)
				playedMediaSets.put(mediaId, 1);
			else
				playedMediaSets.replace(mediaId, count = count_value + 1);
        }
        // count stays 0 on a first play, so plays one to three are queued (count 0, 2, 3) and the
        // fourth (count 4) onward are not.
        if(count <= COUNT_LIMIT)
        	playedMediaList.offer(mediaId);
	}
	
	public static PlayStatsManager getInstance(){
		return instance;
	}
	
	public String poll(){
		return playedMediaList.poll();
	}
	
	/**
	 * Resetting the counts lets every media be queued up to three more times.
	 */
	public void clear(){
		playedMediaSets.clear();
		playedMediaList.clear();
	}
}
