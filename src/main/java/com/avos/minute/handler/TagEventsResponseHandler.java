/*
 * Builds a list of currently active Event objects from a tag-events response. The result is read
 * as one event object or as an array of them, chosen by the singleResult flag given at
 * construction. parseEventObject reads each event's image URL, optional begin and end dates, and
 * action. It returns null for events that are incomplete, outside their date window or malformed,
 * and those are left out. An error in onSuccess stops parsing but still reports the events
 * gathered so far, and both onFailure overloads report an empty list.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.avos.minute.data.Event;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagEventsResponseHandler extends JsonHttpResponseHandler {
	
	private static final String TAG = TagEventsResponseHandler.class.getSimpleName();
	
	public interface onCompleteCallback {
		void onComplete (List<Event> events);
	}
	
	private onCompleteCallback callback = null;
	
	/**
	 * Must match the server's shape: true expects result to be an object and false an array. A
	 * mismatch throws, and the callback gets an empty list.
	 */
	private boolean singleResult = false;
	
	public TagEventsResponseHandler(onCompleteCallback callback, boolean singleResult) {
		this.callback = callback;
		this.singleResult = singleResult;
	}
	
	private Event parseEventObject (JSONObject eventObject) {
		Event result = null;
		// The pattern quotes 'Z' literally, so the dates are read in UTC, the server's zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject actionObject = null; 
		try {
			String imageUrl = eventObject.getString("image_url");
			String beginDate = null; 
			String endDate = null;
			// Both dates are optional; a missing field leaves it null, and that bound is then not
			// checked.
			try {
				beginDate = eventObject.getString("begin_date");
			} catch (Exception e) {}
			try {
				endDate = eventObject.getString("end_date");
			} catch (Exception e) {}
			
			Date begin = null; 
			Date end = null; 
			Date now = new Date();
							
			// A missing image_url or action throws and is caught below, so the event comes back as
			// null.
			actionObject = eventObject.getJSONObject("action");
			// An empty image URL also returns null, but without a log line.
			if (imageUrl != null && imageUrl.length() > 0 && actionObject != null) {
				// An unparseable date throws ParseException, which is caught below, so the event
				// is dropped.
				if (beginDate != null && beginDate.length() > 0)
					begin = sdf.parse(beginDate);
				if (endDate != null && endDate.length() > 0)
					end = sdf.parse(endDate);
				
				// Valid means strictly after begin and strictly before end. For example, with
				// begin at 10:00 and end at 12:00 UTC, a check at 11:00 passes and one at 12:00
				// fails.
				boolean eventIsValid = true; 
				if (begin != null) {
					eventIsValid = now.after(begin);
				}
				if (end != null) {
					eventIsValid = eventIsValid && now.before(end);
				}
				
				if(!eventIsValid) {
					Log.i(TAG, "event is invalid. begin="+beginDate+", end="+endDate);
					return result;
				}
				
				result = new Event();
				result.setImageUrl(imageUrl);
				result.setBeginDate(begin);
				result.setEndDate(end);
				
				result.setAction(new Event.Action());
				// type is required, and a missing type discards the whole event through the outer
				// catch; payload is optional and may stay unset.
				result.getAction().setType(actionObject.getInt("type"));
				
				try {
					result.getAction().setPayload(actionObject.getString("payload"));	
				} catch (Exception ex) {
					
				}
			}
		} catch (Exception ex) {
			result = null;
			Log.w(TAG, "failed to parse TagEventsResponse. cause:" + ex.getMessage());
		}		
		return result;
	}
	
	@Override 
	public void onSuccess(JSONObject response) {

		List<Event> resultEvents = new LinkedList<Event>();
        try 
        {
        	int code = response.getInt("code");
        	if(code == 0){
        		
        		if(singleResult) {
            		JSONObject result = response.getJSONObject("result");
            		Event event = parseEventObject(result);
            		if (event != null) {
            			resultEvents.add(event);
            		}
            	}
            	else {
            		JSONArray results = response.getJSONArray("result");
            		for(int i = 0; i < results.length(); i++){
            			// A non-object element throws ClassCastException, caught below, which
            			// skips the later elements but keeps the events already added.
            			JSONObject eventObject = (JSONObject) results.get(i);
            			Event event = parseEventObject(eventObject);
            			if(event !=null ){
            				resultEvents.add(event);
            			}
            		}
            	}        		
            } 
        }
        catch (Exception ex) {
        	Log.w(TAG, "failed to parse TagEventsResponse. cause: " + ex.getMessage());
        }
        
        if(callback != null)
        	callback.onComplete(resultEvents);
        
    }
	@Override
	public void onFailure (Throwable throwable, JSONObject errorResponse) {
		if(callback != null)
        	callback.onComplete(new ArrayList<Event>());
	}
	
	/**
	 * Overload for error bodies that arrive as a JSON array; it reports the same empty list.
	 */
	@Override
	public void onFailure (Throwable throwable, JSONArray errorResponse) {
		if(callback != null)
        	callback.onComplete(new ArrayList<Event>());
	}
}
