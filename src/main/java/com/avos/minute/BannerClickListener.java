/*
 * Handles taps on a promotional banner by reading the banner event's action type and payload,
 * opening the matching screen, and then logging a click event labelled by action. Type codes 1,
 * 10, 11, 12 and 13 each open one screen with the payload as its input; any other code opens
 * nothing and is only logged.
 */
package com.avos.minute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.data.Event;
import com.avos.minute.data.Media;
import com.avos.minute.data.Tag;
import com.avos.minute.recorder.FullscreenShootActivity;

public class BannerClickListener implements View.OnClickListener {
  
  /**
   * Must be an Activity, since each navigating case casts it to apply the slide-in transition.
   */
  private Context context;
  private Event event;
  
  public BannerClickListener(Context ctx, Event e) {
    context = ctx;
    event = e;
  }
  
  @Override
  public void onClick(View v) {
    String tagString;
    String eventLabel;
    // The payload's meaning depends on the type: a tag name for 1 and 10, a media id for 11, a
    // page address for 12 and a tower id for 13.
    switch (event.getAction().getType()) {
      case 1: // tag detail
        tagString = event.getAction().getPayload();
        Intent tagIntent = new Intent(context, TagDetailActivity.class);
        // The tag detail screen receives a tag object with only its tag text filled in.
        Tag tag = new Tag();
        tag.setTag(tagString);
        tagIntent.putExtra("com.avos.minute.tag_intent", tag);
        context.startActivity(tagIntent);
        ((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        eventLabel = "BANNER_ACTION_TAG";
        break;
      case 11: // single video
        String mediaId = event.getAction().getPayload();
        // Likewise the video screen receives a media object with only its id set.
        Media media = new Media();
        media.setObject_id(mediaId);
        Intent mediaIntent = new Intent(context, SingleVideoActivity.class);
        mediaIntent.putExtra("com.avos.minute.video_intent", media);
        context.startActivity(mediaIntent);
        ((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        eventLabel = "BANNER_ACTION_MEDIAVIEW";
        break;
      case 10: // shoot with tag
        tagString = event.getAction().getPayload();
        Intent shootIntent = new Intent(context, FullscreenShootActivity.class);
        shootIntent.putExtra("com.avos.minute.target_tag", tagString);
        context.startActivity(shootIntent);
        ((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        eventLabel = "BANNER_ACTION_SHOOTWITHTAG";
        break;
      case 12: // web page
        String url = event.getAction().getPayload();
        Intent aboutIntent = new Intent(context, AboutActivity.class);
        // Web pages reuse the about screen, which titles its bar from this address.
        aboutIntent.putExtra("com.avos.minute.intent_activity_url", url);
        context.startActivity(aboutIntent);
        ((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        eventLabel = "BANNER_ACTION_WEBPAGE";
        break;
      case 13: // media tower
        String towerId = event.getAction().getPayload();
        Intent towerIntent = new Intent(context, MediaTowerActivity.class);
        towerIntent.putExtra("com.avos.minute.target_tower_id", towerId);
        context.startActivity(towerIntent);
        ((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        eventLabel = "BANNER_ACTION_JOINTOWER";
        break;
      default:
        // Unknown codes fall back to the invite label without opening any screen.
        eventLabel = "BANNER_ACTION_INVITE";
        break;
    }
    // Runs after every branch of the switch, so each handled tap is logged under its label.
    AVAnalytics.onEvent(context, "ClickBanner", eventLabel);
  }

}
