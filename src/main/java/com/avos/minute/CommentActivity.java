/*
 * Shows a video's comments in a pull-to-refresh list and lets the user post, reply to, mention
 * friends in, and delete comments. The media and its list position arrive by intent. List fetches
 * and new posts go through RestClient, and their handlers report back to CommentCallback.
 * CommentCallback builds or updates the shared CommentAdapter list and keeps the paging offset,
 * the media's comment count and its preview comments up to date. A write lock marks a list fetch
 * as in flight and is released when a refresh or more-result callback arrives. Back navigation
 * returns the updated media and its position to the caller.
 */
package com.avos.minute;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Comment;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.handler.CommentPostResponseHandler;
import com.avos.minute.handler.VideoCommentsResponseHandler;
import com.avos.minute.handler.VoidHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * CommentActivity 这个页面同时用来做评论列表的展示和评论的录入
 */
public class CommentActivity extends SherlockActivity {
  private static final String TAG = CommentActivity.class.getSimpleName();
  /**
   * Codes passed to each response handler and handed back to CommentCallback, which uses them to
   * decide whether results replace, extend, or are prepended to the list.
   */
  private static final int RESPONSE_CODE_REFRESH = 0;
  private static final int RESPONSE_CODE_MORE = 1;
  private static final int RESPONSE_CODE_CREATE = 2;

  private PullToRefreshListView commentsView = null;
  private CommentAdapter adapter = null;
  private User wpUser = null;
  // 要评论的视频通过intent传递过来，这里不做更多的验证
  private Media media = null;

  private EditText input = null;// 用于评论输入

  private CommentCallback callback = new CommentCallback();
  private Tracker mGaTracker = null;

  /**
   * Position of the media in the caller's list, -1 when the intent carries none; it is echoed back
   * unchanged in onBackPressed.
   */
  private int position = 0;
  /**
   * Offset of the next page to request. A refresh resets it to 0, and each refresh or more result
   * adds its size, so after a refresh that returns 10 comments the next page asks for start=10.
   */
  private int start = 0;
  /**
   * Its write lock is held while a list fetch is outstanding, so pull-to-refresh and end-of-list
   * loading do not start a second fetch before CommentCallback unlocks it.
   */
  private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  //删除评论的弹出框
  protected Dialog deleteDialog = null;
  /**
   * True when the logged-in user published this video, which lets them delete any comment, not
   * only their own.
   */
  private boolean forceDeleteComment = false;    
    
  private int whiteBGColor = 0;
  private int grayBGColor  = 0;
  /**
   * Posts the delayed background reset after a row is highlighted by a click or long-press.
   */
  private final Handler _handler = new Handler();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    setContentView(R.layout.activity_comment);
    setupActionBar();

    this.media = this.getIntent().getParcelableExtra("com.avos.minute.media_intent");
    this.position = getIntent().getIntExtra("com.avos.minute.media_position_intent", -1);
    this.wpUser = WPUserKeeper.readUser(this);

    // 视频留言的view
    this.commentsView = (PullToRefreshListView) this.findViewById(R.id.comment_list);
    ListView rawListView = this.commentsView.getRefreshableView();
    Utils.setFastScrollThumb(this, rawListView);

    //如果是视频发布者，则删除评论不受限制
    if (wpUser != null
        && wpUser.getObjectId() != null
        && media != null && media.getUser() != null && media.getUser().getObjectId() != null) {
        // Ids are compared with equals; the flag stays false when the user, the media or any id
        // along the chain is null.
        forceDeleteComment = wpUser.getObjectId().equals(media.getUser().getObjectId());        
    }    

    // One dialog is reused for every delete; its button listener is replaced on each long-press so
    // it acts on the latest comment.
    deleteDialog = new Dialog(this);
    deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    deleteDialog.setContentView(R.layout.item_delete_comment);
    
    whiteBGColor = getResources().getColor(R.color.white_background);
    grayBGColor  = getResources().getColor(R.color.search_bg_gray);

    commentsView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A refresh resets start to 0 before requesting, and CommentCallback later uses that to
        // replace the list rather than append to it.
        if (!lock.isWriteLocked()) {
          lock.writeLock().lock();
          start = 0;
          RequestParams params = new RequestParams();
          params.put("start", Integer.toString(start));
          params.put("limit", "10");
          RestClient.get(
            StringUtil.getMediaURL("http://minute-api.example/api/v1/media/:media_id/comments", media.getObject_id()),
            params,
            new VideoCommentsResponseHandler(callback, RESPONSE_CODE_REFRESH));
        }
      }
    });

    commentsView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
      @Override
      public void onLastItemVisible() {
        // Requests the page after the comments already loaded, using the current start offset.
        if (!lock.isWriteLocked()) {
          lock.writeLock().lock();
          RequestParams params = new RequestParams();
          params.put("start", Integer.toString(start));
          params.put("limit", "10");
          RestClient.get(
            StringUtil.getMediaURL("http://minute-api.example/api/v1/media/:media_id/comments", media.getObject_id()),
            params,
            new VideoCommentsResponseHandler(callback, RESPONSE_CODE_MORE));
        }
      }
    });
    
    //评论可以由视频发布者和评论发布者删除（针对视频文件作者将无任何限制）
    rawListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "onItemLongClick");
            
            boolean result = false;
            
            // The list row is one past the adapter index, so row 1 maps to comment 0; getItem
            // returns null for any position outside the list.
            Comment targetComment = (Comment)adapter.getItem(position - 1);
            
            //没有保存用户信息导致无法删除评论
            if (targetComment != null && null != wpUser && !StringUtil.empty(wpUser.getObjectId())) {
                final Comment comment = targetComment;
                User publisher = targetComment.getUser();
                if (publisher != null) {
                    //如果是视频发布者，则不受限制，直接可以删除                  
                    if (forceDeleteComment ||
                        wpUser.getObjectId().equals(publisher.getObjectId())) {
                        Button deleteButton = (Button) deleteDialog.findViewById(R.id.action_delete_task);
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The delete request uses a handler that ignores the result. The
                                // comment is removed locally and the media count is decremented
                                // right away, without waiting for the server.
                                RestClient.delete(
                                  "http://minute-api.example/api/v1/comments/" + comment.getObjectId(),
                                  new VoidHandler()
                                );

                                adapter.getList().remove(comment);
                                if (media != null) {
                                  media.setComments(media.getComments() - 1);
                                }

                                adapter.notifyDataSetChanged();
                                deleteDialog.dismiss();
                            }
                        });
                        deleteDialog.show();            
                    }
                    
                    // The gray highlight appears whenever the comment has a publisher, even if the
                    // delete dialog was not offered, and reverts to white after 400 ms. Returning
                    // true marks the long-press as handled.
                    view.setBackgroundColor(grayBGColor);
                    selectedItem = new WeakReference<View>(view);
                    _handler.postDelayed(_resetSelectedItemBGColor, 400); 
                    result = true;                  
                }
                
            }
            
            return result;
        };
    });
    
    rawListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Comment targetComment = (Comment)adapter.getItem(position - 1);
            if (targetComment != null) {
        		view.setBackgroundColor(grayBGColor);
        		selectedItem = new WeakReference<View>(view);
                _handler.postDelayed(_resetSelectedItemBGColor, 400);
            	
            	// The reply text ends with a space, so the TextWatcher below does not see a
            	// trailing "@" and does not open the friend picker.
            	String inputContent = " @" + targetComment.getUser().getUsername() + " ";
            	input.setText(inputContent);
                input.setFocusable(true);
            }
            
        }
    });
    
    final TextView submit = (TextView) this.findViewById(R.id.comment_submit);
    this.input = (EditText) this.findViewById(R.id.comment_text_area);
    this.input.addTextChangedListener(new TextWatcher(){
        //用户输入@触发好友选择对话框
        @Override
        public void afterTextChanged(Editable s) {
          // Any edit that leaves "@" as the last character, whether typed or pasted, opens the
          // friend picker with request code 1115. The picker's result is handled in
          // onActivityResult.
          String content = s.toString();            
          if (content != null && content.endsWith("@")) {
              Intent intent = new Intent(CommentActivity.this, SelectFriendsActivity.class);
              CommentActivity.this.startActivityForResult(intent, 1115);
              
              CommentActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
          }
          
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    });
    submit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The user is read again here because they may have logged in through LoginActivity since
        // onCreate.
        wpUser = WPUserKeeper.readUser(CommentActivity.this);
        // 想发表评论首先需要登录
        if (wpUser.getObjectId() != null) {
          // 构造发送的参数
          if (!StringUtil.empty(CommentActivity.this.input.getText().toString())) {
            RequestParams params = new RequestParams();
            params.put("uid", wpUser.getObjectId());
            params.put("content", CommentActivity.this.input.getText().toString());
            RestClient.post(
              CommentActivity.this,
              StringUtil.getMediaURL("http://minute-api.example/api/v1/media/:media_id/comments", media.getObject_id()),
              params,
              new CommentPostResponseHandler(callback, RESPONSE_CODE_CREATE));
          }
          // The input is cleared after every submit attempt, even when it was empty and nothing
          // was posted.
          CommentActivity.this.input.setText(null);
        } else {
          // Without a logged-in user, the click is logged to both analytics services and
          // LoginActivity is opened in internal-login mode.
          AVAnalytics.onEvent(CommentActivity.this, "LoginPath", "SubmitComment");
          mGaTracker.sendEvent("UserClickTrace", "LoginPath", "SubmitComment", 0L);
          Intent intent = new Intent(CommentActivity.this, LoginActivity.class);
          intent.putExtra("com.avos.minute.activity_type", "internal_login");
          CommentActivity.this.startActivity(intent);
        }
      }
    });
    // Assigned before onStart, which sends a screen view through it.
    mGaTracker = AnalyticTrackerUtil.getTracker(this);

    // The initial load sends no start or limit parameters. It uses the REFRESH code, so its
    // callback also releases the lock and advances start.
    if (!this.lock.isWriteLocked()) {
      this.lock.writeLock().lock();
      this.start = 0;
      RestClient.get(
        StringUtil.getMediaURL("http://minute-api.example/api/v1/media/:media_id/comments", this.media.getObject_id()),
        null,
        new VideoCommentsResponseHandler(this.callback, RESPONSE_CODE_REFRESH));
    }
  }

  public void setupActionBar() {
    ActionBar bar = this.getSupportActionBar();
    bar.setTitle(this.getResources().getText(R.string.title_activity_comment));
    bar.setDisplayShowTitleEnabled(true);
    bar.setDisplayHomeAsUpEnabled(true);
    bar.setDisplayShowHomeEnabled(false);
    bar.setDisplayUseLogoEnabled(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    // The action-bar home button behaves like back, so the media result is still returned.
    switch (item.getItemId()) {
      case android.R.id.home: {
        this.onBackPressed();
        result = true;
      }
        break;

      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void onStart() {
    super.onStart();
    this.mGaTracker.sendView("CommentListView");
  }

  @Override
  public void onResume() {
    super.onResume();
    AVAnalytics.onResume(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    AVAnalytics.onPause(this);
  }

  @Override
  public void onBackPressed() {
    Intent intent = new Intent();
    // Hands the media back to the caller under result code 1111, including its possibly changed
    // comment count and preview comments.
    intent.putExtra("com.avos.minute.video_intent", this.media);
    intent.putExtra("com.avos.minute.media_position_intent", this.position);
    this.setResult(1111, intent);
    finish();

    this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Appends " @name" for each picked friend after dropping the "@" that opened the picker. For
      // input "nice @" and friends a and b, the result is "nice  @a @b".
      if (data != null && 1115 == requestCode) {
          ArrayList<FragmentSocialFriends.SocialUser> pickedFriends = data.getParcelableArrayListExtra("com.avos.minute.picked_user_list");
          
          if (pickedFriends != null && pickedFriends.size() > 0) {
         	  StringBuilder sb = new StringBuilder();
          	  for (FragmentSocialFriends.SocialUser user : pickedFriends) {
          		  sb.append(" @" + user.getUsername());
          	    }

          	  //如果最后一个字符是"@"，则去掉它
          	  String origContent = input.getEditableText().toString();
          	  if (origContent != null && origContent.endsWith("@")) {
          		  origContent = origContent.substring(0, origContent.length() - 1);
          	  }
          	  
          	  input.setText(origContent + sb.toString());  
          }
      }
  }
  
  /**
   * Receives results for refresh, more and create requests. The first response creates the adapter
   * from its list, whatever its code. After that, a create prepends the new comments, a response
   * while start is 0 replaces the list, and any other non-empty response appends. An empty refresh
   * or more result leaves the list as it is.
   */
  public class CommentCallback implements VideoCommentsResponseHandler.onCompleteCallback {
    @Override
    public void callback(List<Comment> resultlist, int code) {
      if (adapter == null) {
          boolean forceDelete = false;
          if (wpUser != null
              && wpUser.getObjectId() != null
              && media != null && media.getUser() != null && media.getUser().getObjectId() != null) {
              forceDelete = wpUser.getObjectId().equals(media.getUser().getObjectId());        
          }            
        adapter = new CommentAdapter(CommentActivity.this, wpUser, resultlist, forceDelete);
        commentsView.getRefreshableView().setAdapter(adapter);
      } else if (RESPONSE_CODE_CREATE == code) {
        adapter.getList().addAll(0, resultlist);
        adapter.notifyDataSetChanged();
      } else if (start == 0 && resultlist.size() > 0) {
        adapter.getList().clear();
        adapter.getList().addAll(0, resultlist);
        adapter.notifyDataSetChanged();
      }   else if (resultlist.size() > 0) {
        adapter.getList().addAll(resultlist);
        adapter.notifyDataSetChanged();
      }
      
      // 评论列表更新，现在更新评论的总数。计算视频的评论总数的时候需要仔细处理，因为有
      // 可能评论有删除的情况
      if (media != null) {
        
        // The media count rises by one per create response, however many comments that response
        // carried.
        if (code == RESPONSE_CODE_CREATE) {
          media.setComments(media.getComments() + 1);
        }
        
        List<Comment> occurComments = adapter.getList();
        List<Comment> topComments = media.getPartComments();
        
        // displayGap is how far the media count exceeds the loaded list. Example: count 12 with 10
        // loaded gives a gap of 2. Preview entries from index 2 up are removed, then loaded
        // comments at indices 9, 8 and 7 are appended, giving five when at least two entries
        // remained.
        int displayGap = media.getComments() - occurComments.size();
        if (topComments != null && displayGap < 5) {
          //1.移除顶部新评论之上可能存在的旧评论
          for (int i = topComments.size() - 1; i >= 0 && i >= displayGap; --i) {
            topComments.remove(i);
          }
          //2.从贴底的评论中获取可能的新评论
          for (int i = occurComments.size() - 1; i >= 0 && i >= occurComments.size() - 5 + displayGap; --i) {
            topComments.add(occurComments.get(i));
          }
        } else if (topComments != null) {
          topComments.clear();
          
          for (int i = occurComments.size() - 1, indexingCount = 0; i >= 0 && indexingCount < 5; --i, ++indexingCount) {
            topComments.add(occurComments.get(i));
          }
        }
      }
        
      // Only list fetches release the lock and advance start; a create response leaves both
      // unchanged.
      if (code == RESPONSE_CODE_REFRESH || RESPONSE_CODE_MORE == code) {
        commentsView.onRefreshComplete();
        if (lock.isWriteLocked()) {
          lock.writeLock().unlock();
        }
        start += resultlist.size();
        }
    }
  }
  
  /**
   * Restores the white background of the last highlighted row if that view still exists and is
   * visible. The weak reference lets a discarded row be collected.
   */
  Runnable _resetSelectedItemBGColor = new Runnable() {
      @Override
      public void run() {
          if (selectedItem != null && selectedItem.get() != null) {
              View v = selectedItem.get();
              if (v.getVisibility() == View.VISIBLE) {
                  v.setBackgroundColor(whiteBGColor);
              }
          }
      }
  };  
  
  private WeakReference<View> selectedItem = null;


}
