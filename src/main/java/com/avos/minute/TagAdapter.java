/*
 * Adapts a list of tags to rows that show "#" plus the tag name. Row views are reused through
 * TagHolder, and tapping the text or the details icon opens TagDetailActivity for that tag.
 */
package com.avos.minute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.minute.data.Tag;

import java.util.List;

public class TagAdapter extends BaseAdapter {

  /**
   * Caches a row's two child views; the holder is stored as the row view's tag.
   */
  public class TagHolder {
    TextView tag;
    ImageView details;
  }

  Context mContext;
  LayoutInflater inflater;
  List<Tag> content;

  public TagAdapter(Context context, List<Tag> content) {
    mContext = context;
    inflater = LayoutInflater.from(context);
    this.content = content;
  }

  @Override
  public int getCount() {
    // A null list shows as zero rows.
    return content == null ? 0 : content.size();
  }

  @Override
  public Object getItem(int position) {
    return content == null ? null : content.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TagHolder holder = null;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.item_tag_search_result, parent,
          false);
      holder = new TagHolder();
      holder.details = (ImageView) convertView
          .findViewById(R.id.search_tag_details);
      holder.tag = (TextView) convertView.findViewById(R.id.search_tag_text);
      convertView.setTag(holder);
    } else {
      holder = (TagHolder) convertView.getTag();
    }

    Tag item = (Tag) getItem(position);
    // The tag is attached to both child views, so the shared listener reads it from whichever view
    // was tapped; a reused row is given its new tag here.
    holder.tag.setTag(item);
    holder.details.setTag(item);

    holder.tag.setText("#" + item.getTag());

    View.OnClickListener listener = new View.OnClickListener(){
      @Override
      public void onClick(View view) {
        Tag tag = (Tag) view.getTag();
        Intent intent = new Intent(mContext, TagDetailActivity.class);
        intent.putExtra("com.avos.minute.tag_intent", tag);
        mContext.startActivity(intent);
        ((Activity) mContext).overridePendingTransition(R.anim.slide_in_left,
            R.anim.slide_out_left);
      }

    };

    holder.details.setOnClickListener(listener);
    holder.tag.setOnClickListener(listener);

    return convertView;
  }

}
