/*
 * Handles every tap on a media list row by switching on the clicked view's id and reading the
 * Media and adapter position that the row stored as view tags. Without a logged-in user, only the
 * thumbnail tap goes ahead; every other tap prompts login. A thumbnail tap starts playback through
 * VideoFetcher and the shared WPMediaPlayerCallback, and playingViewHolder remembers which row is
 * playing so that share, more and the next thumbnail tap can stop it first. Like, privacy, delete
 * and spam actions call the REST API, then change the Media in place and refresh the shared
 * MediaListAdapter. Share and more reuse two caller-supplied dialogs and rewire their buttons for
 * the tapped item each time.
 */
package com.avos.minute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Like;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.handler.VideoLikeResponseHandler;
import com.avos.minute.handler.VoidHandler;
import com.avos.minute.recorder.FullscreenShootActivity;
import com.avos.minute.service.WPMediaPlayerCallback;
import com.avos.minute.tools.RestClient;
import com.avos.minute.tools.VideoFetcher;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.SocialShareUtils;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;
import com.avos.minute.view.MediaViewHolder;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.RequestParams;

import java.util.Iterator;

public class MediaListClickListener implements View.OnClickListener {

  private static final String TAG = MediaListClickListener.class.getSimpleName();
  private Context context;
  private Fragment fragment = null;
  private MediaListAdapter adapter;
  /**
   * Both dialogs belong to the caller. Their child views get new listeners on every share or more
   * tap, so the handlers always act on the most recently tapped Media.
   */
  private Dialog shareDialog;
  private Dialog moreActionDialog;
  private Tracker mGaTracker = null;
  /**
   * Row whose video is loading or playing, or null when none is. It is set on a thumbnail tap and
   * cleared by stopVideoPlay.
   */
  private MediaViewHolder playingViewHolder = null;
  /**
   * One fetcher per listener, reused for every thumbnail tap.
   */
  private VideoFetcher videoFetcher = new VideoFetcher();

  public MediaListClickListener(Context context, Fragment fg, MediaListAdapter adapter,
      Dialog shareDialog, Dialog moreActionDialog) {
    this.context = context;
    this.fragment = fg;
    this.adapter = adapter;
    this.shareDialog = shareDialog;
    this.moreActionDialog = moreActionDialog;
    // The tracker is looked up once here and reused for every event this listener sends.
    this.mGaTracker = AnalyticTrackerUtil.getTracker(context);
  }

  public MediaViewHolder getPlayingViewHolder() {
    return playingViewHolder;
  }

  /**
   * Replacing the holder does not stop it, so a later stopVideoPlay resets only the holder set
   * here.
   */
  public void setPlayingViewHolder(MediaViewHolder playingViewHolder) {
    this.playingViewHolder = playingViewHolder;
  }

  @Override
  public void onClick(View v) {
    int vid = v.getId();
    final User wpLoginUser = WPUserKeeper.readUser(context);
    // Rows store their Media under R.id.tag_media. The author and tower cases check m for null,
    // but the other cases use it directly.
    final Media m = (Media) v.getTag(R.id.tag_media);
    // Only the video thumbnail works without a logged-in user
    if (wpLoginUser == null || StringUtil.empty(wpLoginUser.getObjectId())) {
      if (vid != R.id.video_thumb) {
        Utils.promoteLogin(context);
        return;
      }
    }
    switch (vid) {
      case R.id.video_thumb:
        // The previous row is stopped and reset before this row becomes playingViewHolder, so this
        // listener shows the loading spinner on at most one row.
        stopVideoPlay();
        int position = (Integer) v.getTag(R.id.tag_position);
        playingViewHolder = (MediaViewHolder) v.getTag(R.id.tag_video_holder);
        playingViewHolder.loading.setVisibility(View.VISIBLE);
        playingViewHolder.targetMedia = m;
        // The holder is passed along with the path so the player callback can render into this
        // row. The targetMedia set just above ties the holder to the media being loaded.
        videoFetcher.LoadVideo(m.getMedia_path(),
            WPMediaPlayerCallback.getInstance(context), playingViewHolder);
        this.mGaTracker.sendEvent("ui_action", "play_video", "video_thumb", 0L);
        break;
      case R.id.video_author_name:
      case R.id.video_author_avatar:
        if (m != null) {
          User author = m.getUser();
          if (author != null) {
            Intent profileIntent = new Intent(context, ProfileActivity.class);
            profileIntent.putExtra("com.avos.minute.user_intent", author);
            profileIntent.putExtra("com.avos.minute.self_intent", 0);
            context.startActivity(profileIntent);
            // The cast assumes the context is an Activity, as it does everywhere this listener
            // sets a transition or starts an activity for a result.
            if (context != null) {
              ((Activity) context).overridePendingTransition(R.anim.slide_in_left,
                  R.anim.slide_out_left);
            }
          }
        }
        break;
      case R.id.video_tower_icon:
      case R.id.video_tower_text:
        // Navigation happens only when the media has a non-empty tower id; otherwise the tap does
        // nothing.
        if (m != null && !StringUtil.empty(m.getTower_id())) {
          String towerId = m.getTower_id();
          Intent towerIntent = new Intent(context, MediaTowerActivity.class);
          towerIntent.putExtra("com.avos.minute.target_tower_id", towerId);
          context.startActivity(towerIntent);
          if (context != null) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_left);
          }
        }
        break;
      case R.id.video_action_comment:
      case R.id.show_all_comments:
        int commentPosition = (Integer) v.getTag(R.id.tag_position);
        Intent commentIntent = new Intent(context, CommentActivity.class);
        commentIntent.putExtra("com.avos.minute.media_intent", m);
        commentIntent.putExtra("com.avos.minute.media_position_intent", commentPosition);
        // Launching through the fragment sends the result to MediaListFragment.onActivityResult,
        // which accepts request code 1200 with result 1111 and updates the item at
        // commentPosition.
        if (fragment != null) {
          fragment.startActivityForResult(commentIntent, 1200);
        } else {
          ((Activity) context).startActivityForResult(commentIntent, 1200);
        }
        if (context != null) {
          ((Activity) context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
        break;
      case R.id.video_action_like:
        int likePosition = (Integer) v.getTag(R.id.tag_position);
        final Media targetMedia = m;
        final View containerView = v;
        // The current liked flag picks the request: POST likes the video and DELETE unlikes it,
        // using the same URL with :media_id replaced by the media's object id. Nothing changes
        // locally until the handler reports success.
        if (wpLoginUser.getObjectId() != null) {
          if (!m.isLiked()) {
            RestClient.post(context,
                StringUtil.getMediaURL("https://video-service.example/api/v1/media/:media_id/likes",
                    m.getObject_id()),
                null,
                new VideoLikeResponseHandler(new VideoLikeResponseHandler.onCompleteCallback() {

                  @Override
                  public void callback(boolean isSuccess) {
                    // On success the icon is chosen from the state before toggling, and then the
                    // state flips. For example, an unliked item with 5 likes gets ic_v_liked, the
                    // user's Like is appended to partLikes, liked becomes true and likes becomes
                    // 6. For a liked item, the code removes each Like whose user id matches the
                    // logged-in user and lowers the count by one.
                    if (isSuccess) {
                      if (containerView instanceof ImageView) {
                        ((ImageView) containerView).setImageResource(targetMedia.isLiked()
                            ? R.drawable.ic_v_like : R.drawable.ic_v_liked);
                        if (targetMedia.isLiked()) {
                          // Removal goes through the iterator because removing from the list
                          // inside a for-each loop would throw ConcurrentModificationException.
                          for (Iterator<Like> iterator = targetMedia.getPartLikes().iterator(); iterator
                              .hasNext();) {
                            Like like = iterator.next();
                            if (like.getUser().getObjectId().equals(wpLoginUser.getObjectId())) {
                              iterator.remove();
                            }
                          }
                        } else {
                          targetMedia.getPartLikes().add(new Like(wpLoginUser));
                        }
                        targetMedia.setLiked(!targetMedia.isLiked());
                        targetMedia.setLikes(targetMedia.getLikes()
                            + (targetMedia.isLiked() ? 1 : -1));
                        adapter.notifyDataSetChanged();
                      }
                    }
                  }
                }));
          } else {
            RestClient.delete(
                StringUtil.getMediaURL("https://video-service.example/api/v1/media/:media_id/likes",
                    m.getObject_id()),
                new VideoLikeResponseHandler(new VideoLikeResponseHandler.onCompleteCallback() {

                  @Override
                  public void callback(boolean isSuccess) {
                    // Same as the like callback above. The toggle depends on the media's liked
                    // flag at callback time, not on which request was sent.
                    if (isSuccess) {
                      if (containerView instanceof ImageView) {
                        ((ImageView) containerView).setImageResource(targetMedia.isLiked()
                            ? R.drawable.ic_v_like : R.drawable.ic_v_liked);
                        if (targetMedia.isLiked()) {
                          for (Iterator<Like> iterator = targetMedia.getPartLikes().iterator(); iterator
                              .hasNext();) {
                            Like like = iterator.next();
                            if (like.getUser().getObjectId().equals(wpLoginUser.getObjectId())) {
                              iterator.remove();
                            }
                          }
                        } else {
                          targetMedia.getPartLikes().add(new Like(wpLoginUser));
                        }
                        targetMedia.setLiked(!targetMedia.isLiked());
                        targetMedia.setLikes(targetMedia.getLikes()
                            + (targetMedia.isLiked() ? 1 : -1));
                        adapter.notifyDataSetChanged();
                      }
                    }
                  }
                }));
          }
        } else {
          // The login path is recorded in both analytics systems before the login screen opens.
          AVAnalytics.onEvent(context, "LoginPath", "LikeMedia");
          mGaTracker.sendEvent("UserClickTrace", "LoginPath", "LikeMedia", 0L);
          Intent launchLoginIntent = new Intent(context, LoginActivity.class);
          launchLoginIntent.putExtra("com.avos.minute.activity_type",
              "internal_login");
          context.startActivity(launchLoginIntent);
          if (context != null) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_left);
          }
        }
        break;
      case R.id.video_action_share:
        // Playback is stopped so the share dialog does not open over a running video.
        stopVideoPlay();
        int sharePosition = (Integer) v.getTag(R.id.tag_position);
        LinearLayout sinaLayout = (LinearLayout) shareDialog.findViewById(R.id.action_share_to_sina);
        LinearLayout tencentLayout = (LinearLayout) shareDialog
            .findViewById(R.id.action_share_to_tencent);
        LinearLayout weixinLayout = (LinearLayout) shareDialog
            .findViewById(R.id.action_share_to_weixin);
        LinearLayout weixinFriendsLayout = (LinearLayout) shareDialog
            .findViewById(R.id.action_share_to_weixin_friends);
        LinearLayout facebookLayout = (LinearLayout) shareDialog
            .findViewById(R.id.action_share_to_facebook);
        // Each share row passes its own channel code together with the tapped media and then
        // closes the dialog. Listeners are replaced on every open, so an earlier tap's media is
        // never the one shared.
        sinaLayout.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            SocialShareUtils.shareMediaWithView(context, "1", m);
            shareDialog.dismiss();
          }
        });
        tencentLayout.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            SocialShareUtils.shareMediaWithView(context, "2", m);
            shareDialog.dismiss();
          }
        });
        weixinLayout.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            SocialShareUtils.shareMediaWithView(context, "22", m);
            shareDialog.dismiss();
          }
        });
        weixinFriendsLayout.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            SocialShareUtils.shareMediaWithView(context, "23", m);
            shareDialog.dismiss();
          }
        });
        facebookLayout.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            SocialShareUtils.shareMediaWithView(context, "10", m);
            shareDialog.dismiss();
          }
        });
        shareDialog.show();

        break;
      case R.id.video_action_more:
        stopVideoPlay();
        final int mediaPosition = (Integer) v.getTag(R.id.tag_position);
        Button userActionBtn = (Button) moreActionDialog.findViewById(R.id.action_for_user);
        Button privateBtn = (Button) moreActionDialog
            .findViewById(R.id.action_change_privacy_private);
        Button networkBtn = (Button) moreActionDialog
            .findViewById(R.id.action_change_privacy_network);
        Button publicBtn = (Button) moreActionDialog
            .findViewById(R.id.action_change_privacy_public);
        Button replyBtn = (Button) moreActionDialog.findViewById(R.id.action_for_reply);
        // Ownership is decided by comparing the logged-in user's id with the author's id, so
        // m.getUser() must be non-null here. Owners get the privacy buttons and delete; everyone
        // else gets report spam.
        if (wpLoginUser != null && wpLoginUser.getObjectId() != null) {
          if (wpLoginUser.getObjectId().equals(m.getUser().getObjectId())) {
            privateBtn.setVisibility(View.VISIBLE);
            networkBtn.setVisibility(View.VISIBLE);
            publicBtn.setVisibility(View.VISIBLE);
            // The private, network and public buttons send privacy 0, 1 and 2. The local Media and
            // the list refresh update right after the request is issued, not when it responds, and
            // VoidHandler ignores the outcome.
            privateBtn.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View view) {
                RequestParams params = new RequestParams();
                params.put("privacy", String.valueOf(0));
                RestClient.put(
                    context,
                    StringUtil.getMediaURL("https://video-service.example/api/v1/media/:media_id",
                        m.getObject_id()), params,
                    new VoidHandler());
                moreActionDialog.dismiss();
                m.setPrivacy(0);
                adapter.notifyDataSetChanged();

              }
            });
            networkBtn.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View view) {
                RequestParams params = new RequestParams();
                params.put("privacy", String.valueOf(1));
                RestClient.put(
                    context,
                    StringUtil.getMediaURL("https://video-service.example/api/v1/media/:media_id",
                        m.getObject_id()), params,
                    new VoidHandler());
                moreActionDialog.dismiss();
                m.setPrivacy(1);
                adapter.notifyDataSetChanged();
              }
            });
            publicBtn.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View view) {
                RequestParams params = new RequestParams();
                params.put("privacy", String.valueOf(2));
                RestClient.put(
                    context,
                    StringUtil.getMediaURL("https://video-service.example/api/v1/media/:media_id",
                        m.getObject_id()), params,
                    new VoidHandler());
                moreActionDialog.dismiss();
                m.setPrivacy(2);
                adapter.notifyDataSetChanged();
              }
            });
            // The same button is relabelled per tap, so its text and listener always reflect
            // whether the current user owns this media.
            userActionBtn.setText(R.string.delete_text);
            userActionBtn.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.text_delete_confirm);
                builder
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_confirm,
                        new DialogInterface.OnClickListener() {
                          public void onClick(final DialogInterface dial, int id) {
                            // Adapter positions count auxiliary rows placed before the media list,
                            // so the list index is mediaPosition minus getAuxItemsCount(). For
                            // example, position 3 with one aux row removes index 2. The row
                            // disappears locally before the DELETE is sent, and the response is
                            // not checked.
                            adapter.getList().remove(mediaPosition - adapter.getAuxItemsCount());
                            adapter.notifyDataSetChanged();
                            RestClient.delete(StringUtil.getMediaURL(
                                "https://video-service.example/api/v1/media/:media_id",
                                m.getObject_id()), new VoidHandler());
                            dial.dismiss();
                          }
                        }).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dial, int id) {
                        dial.cancel();
                      }
                    });

                builder.show();
                // The more dialog closes at once while the confirmation stays open, because the
                // confirmation is not cancelable by touch.
                moreActionDialog.dismiss();
              }
            });
          } else {
            privateBtn.setVisibility(View.GONE);
            networkBtn.setVisibility(View.GONE);
            publicBtn.setVisibility(View.GONE);
            userActionBtn.setText(R.string.report_spam);
            userActionBtn.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // The report sends the reporter's id, and the toast appears as soon as the request
                // is issued, whatever the server answers.
                RequestParams params = new RequestParams();
                params.put("user_id", wpLoginUser.getObjectId());
                RestClient.post(context, StringUtil.getMediaURL(
                    "https://video-service.example/api/v1/media/:media_id/spam",
                    m.getObject_id()), params, new VoidHandler());
                moreActionDialog.dismiss();
                Toast.makeText(context, context.getResources().getString(R.string.notification_spam_video),
                    Toast.LENGTH_SHORT).show();
              }
            });
          }
          replyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              moreActionDialog.dismiss();
              Intent shootIntent = new Intent(context, FullscreenShootActivity.class);
              // The new shot refers to the media's tower id, or to the media's own object id when
              // it belongs to no tower.
              String towerRoot = m.getTower_id();
              if (StringUtil.empty(towerRoot)) {
                towerRoot = m.getObject_id();
              }
              shootIntent.putExtra("com.avos.minute.video_refer_tower", towerRoot);
              context.startActivity(shootIntent);
              if (context != null) {
                ((Activity) context).overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_left);
              }
            }
          });
          // The dialog is shown only after every visible button has been wired for this media.
          moreActionDialog.show();
        } else {
          // This branch opens the login screen with the internal_login type, without the analytics
          // events sent on the like path.
          Intent loginIntent = new Intent(context, LoginActivity.class);
          loginIntent.putExtra("com.avos.minute.activity_type",
              "internal_login");
          context.startActivity(loginIntent);
          if (context != null) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_left);
          }
        }
        break;
    }
  }

  /**
   * Passes the current holder, possibly null, to the shared player's stop call. If a row was
   * playing, it then restores the thumbnail, hides the spinner and clears the reference, so a
   * second call has no row left to reset.
   */
  private void stopVideoPlay() {
    WPMediaPlayerCallback.getInstance(context).stop(playingViewHolder);
    if (playingViewHolder != null) {
      playingViewHolder.thumbnail.setVisibility(View.VISIBLE);
      playingViewHolder.loading.setVisibility(View.GONE);
      playingViewHolder = null;
    }
  }
}
