package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.avos.minute.data.Media;
import com.avos.minute.handler.MediaListResponseHandler;
import com.avos.minute.tools.RestClient;
import com.loopj.android.http.RequestParams;

import java.util.List;

/**
 * Grid of the media at the PageUrl argument, each cell through BriefMediaAdapter; a cell opens
 * the video in SingleVideoActivity.
 */
public class PopularMediaGridFragment extends SherlockFragment implements MediaListResponseHandler.onCompleteCallback, View.OnClickListener {

    private static final String TAG = PopularMediaGridFragment.class.getSimpleName();
    public static final String PAGEURL = "PageUrl";

    private SherlockFragmentActivity custActivity = null;
    private String pageUrl = "";
    private GridView grid = null;
    private BriefMediaAdapter adapter = null;

    public SherlockFragmentActivity getCustActivity() {
        return custActivity;
    }

    public void setCustActivity(SherlockFragmentActivity activity) {
        this.custActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageUrl = getArguments().getString(PAGEURL);
        if (custActivity == null) {
            custActivity = getSherlockActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_popular_media, container, false);
        grid = (GridView) root.findViewById(R.id.popular_media_grid);

        RequestParams params = new RequestParams();
        params.put("start", "0");
        params.put("limit", "30");
        RestClient.get(pageUrl, params, new MediaListResponseHandler(this));
        return root;
    }

    @Override
    public void onComplete(List<Media> medias) {
        adapter = new BriefMediaAdapter(custActivity, medias);
        adapter.setOnClickListener(this);
        grid.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        Media media = (Media) adapter.getItem((Integer) view.getTag(R.id.tag_position));
        Intent intent = new Intent(custActivity, SingleVideoActivity.class);
        intent.putExtra("com.avos.minute.video_intent", media);
        custActivity.startActivity(intent);
        custActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
