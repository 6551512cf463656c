/*
 * Parses a list of User records from a relationship response and reports it to a callback that
 * takes only the list. A zero code with a result array yields the parsed users. A non-zero code, a
 * JSON error or a failed request yields an empty list. Dates use the ISO-style pattern shared with
 * the other handlers.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.avos.minute.data.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelationShipResponseHandler extends JsonHttpResponseHandler {
	
    private static final String TAG = RelationShipResponseHandler.class.getSimpleName();
	RelationShipResponseCallback callback;
    
    public interface RelationShipResponseCallback{
    	
    	void callback(List<User> users);
    	
    }
    
    public RelationShipResponseHandler (RelationShipResponseCallback callback){
    	this.callback = callback;
    }
    @Override 
    public void onSuccess(JSONObject response) {

    	List<User> users = new LinkedList<User>();
        try {
             int code = response.getInt("code");
             if(code == 0){
                 Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                 JSONArray result = response.getJSONArray("result");
                 Type userListType = new TypeToken<LinkedList<User>>(){}.getType();
                 
                 // Assigned only after the array has been read, so a JSONException leaves users as
                 // the empty list created above.
                 users = gson.fromJson(result.toString(),userListType);
                 if(callback != null){
                	 callback.callback(users);
                	 return ;
                 }
             }
         } catch (JSONException e) {
        	 Log.w(TAG, "failed to parse RelationShipResponse. cause:"
						+ e.getMessage());
         }
        // Reached on a non-zero code or a JSON error; users is still empty at this point.
        if(callback != null){
       	 	callback.callback(users);
       	 	return ;
        }
    }
    
    @Override 
    public void onFailure(Throwable e, JSONObject errorResponse) {
    	List<User> users = new LinkedList<User>();
    	if(callback != null){
   		 callback.callback(users);
   	 	}
    }
}
