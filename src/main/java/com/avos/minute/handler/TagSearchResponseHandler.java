/*
 * Parses a tag search reply into Tag objects and shows them in the search result list inside the
 * given root view, or shows a short toast when the list is empty. The Context is held weakly, so
 * each UI step first checks that it is still reachable and does nothing if it is gone. On a
 * non-empty result it builds the adapter, then installs a click listener that maps the clicked
 * position back to a Tag through that adapter and opens the tag detail screen, and only then
 * attaches the adapter.
 */
package com.avos.minute.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.avos.minute.R;
import com.avos.minute.TagAdapter;
import com.avos.minute.TagDetailActivity;
import com.avos.minute.data.Tag;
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

public class TagSearchResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = TagSearchResponseHandler.class.getSimpleName();

	/**
	 * Weak so a pending request does not keep the screen's Context alive; get() returns null once
	 * that Context has been collected.
	 */
	private WeakReference<Context> mContext = null;
	/**
	 * Set only when results arrive, and the click listener reads this field, so clicks resolve
	 * against the newest result set.
	 */
	private TagAdapter adapter = null;
	private View root = null;

	public TagSearchResponseHandler(Context context, View view) {
		mContext = new WeakReference<Context>(context);
		root = view;
	}

	@Override
	public void onSuccess(JSONObject response) {
        List<Tag> resultlist = new LinkedList<Tag>();

        try {
            int code = response.getInt("code");
            
            // Only code 0 counts as success; any other code falls through with no UI change and no
            // log.
            if (code == 0) {
            	GsonBuilder gsonb = new GsonBuilder();
                gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            	Gson gson = gsonb.create();
            	
                Type listType = new TypeToken<LinkedList<Tag>>() {}.getType(); 
                // The "result" value is turned back into JSON text and read by Gson as a Tag list;
                // a JSON null gives null, which the check below treats like an empty list.
                resultlist = gson.fromJson(response.get("result").toString(), listType);

                if (mContext.get() != null) {
                    if (resultlist == null || resultlist.size() < 1) {
                		// use simple Toast to remind no result.
                		Toast.makeText(mContext.get(), R.string.text_search_tag_noresult, Toast.LENGTH_SHORT).show();
                    } else {
	            		ListView contentList = (ListView) root.findViewById(R.id.search_result_list);

	                	adapter = new TagAdapter(mContext.get(), resultlist);
	                	contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                		@Override
	                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                			if (mContext.get() != null) {
		                            // The position goes straight to the adapter built from
		                            // resultlist, so position 2 yields the third parsed Tag.
		                            Tag tag = (Tag) adapter.getItem(position);
		                            Intent tagIntent = new Intent(mContext.get(), TagDetailActivity.class);
		                            tagIntent.putExtra("com.avos.minute.tag_intent", tag);
		                            // startActivity must come before overridePendingTransition,
		                            // which applies to the transition just started; that call
		                            // casts the Context, so it has to be an Activity.
		                            mContext.get().startActivity(tagIntent);
	                                ((Activity)mContext.get()).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	                			}
	                		}
	            		});
	                	contentList.setAdapter(adapter);
                    }
                }
            }
		} catch (JSONException e) {
			// Parse failures are only logged; the user sees neither a list nor a toast.
			Log.w(TAG, "failed to parse TagSearchResponse. cause:" + e.getMessage());
		}
    }
}
