/*
 * Parses a user search reply into User objects and binds them to the supplied ListView, or shows a
 * short toast when nothing is found. The Context is held weakly and checked before any UI work, so
 * a reply that arrives after the screen is gone changes nothing. For a non-empty list it builds
 * the adapter, installs a click listener that resolves the clicked position through that adapter
 * and opens the profile screen, installs a recycler listener that clears the avatar bitmaps of
 * scrapped rows, and only then attaches the adapter. Codes other than 0 and JSON errors leave the
 * list as it was.
 */
package com.avos.minute.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.avos.minute.ProfileActivity;
import com.avos.minute.R;
import com.avos.minute.UserAdapter;
import com.avos.minute.data.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = UserSearchResponseHandler.class.getSimpleName();
	
	private WeakReference<Context> mContext = null;
	private ListView listView = null;
	/**
	 * Replaced on each successful reply; both listeners read this field, so they use the newest
	 * adapter.
	 */
	private UserAdapter adapter = null;

	public UserSearchResponseHandler(Context context, ListView listView) {
		mContext = new WeakReference<Context>(context);
		this.listView = listView;
	}

	@Override
	public void onSuccess(JSONObject response) {
        try {
            int code = response.getInt("code");
            if (code == 0) {
            	GsonBuilder gsonb = new GsonBuilder();
                gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            	Gson gson = gsonb.create();
            	
                Type listType = new TypeToken<LinkedList<User>>() {}.getType(); 
                List<User> resultlist = gson.fromJson(response.get("result").toString(), listType);

                if (mContext.get() != null) {
                    if (resultlist == null || resultlist.size() < 1) {
                		// use simple Toast to remind no result.
                		Toast.makeText(mContext.get(), R.string.text_search_user_noresult, Toast.LENGTH_SHORT).show();
                    } else {
                    	adapter = new UserAdapter(mContext.get(), resultlist);
                    	
                    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    		 @Override
    						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    			if (mContext.get() != null) {
		                             User user = (User) adapter.getItem(position);
		                             Intent userIntent = new Intent(mContext.get(), ProfileActivity.class);
		                             userIntent.putExtra("com.avos.minute.user_intent", user);
		                             userIntent.putExtra("com.avos.minute.activity_type", "single_video");
		                             mContext.get().startActivity(userIntent);
	                                 ((Activity)mContext.get()).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    			}
                    		}
    					});
                    	// find the holder and when it moved to a scrap heap, set its avatar null directly. 
                    	listView.setRecyclerListener(new AbsListView.RecyclerListener() {
							@Override
							public void onMovedToScrapHeap(View view) {
								// Only rows whose tag is a UserHolder have an avatar to clear;
								// rows with no tag or another tag type are skipped.
								if (view != null && view.getTag() != null && (view.getTag() instanceof UserAdapter.UserHolder)) {
									UserAdapter.UserHolder holder = (UserAdapter.UserHolder)view.getTag();
									// Dropping the bitmap reference lets its memory be reclaimed
									// while the row view waits in the scrap heap for reuse.
									holder.avatar.setImageBitmap(null);
								}
							}
    					});
                    	// Attached last so that both listeners are already in place when the first
                    	// rows appear.
                    	listView.setAdapter(adapter);
                    }
                }
            }
		} catch (JSONException e) {
			// Parse failures are only logged; the user gets neither a list nor the no-result
			// toast.
			Log.w(TAG, "failed to parse UserSearchResponse. cause:" + e.getMessage());
		}
    }
}
