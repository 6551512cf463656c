/*
 * Tests the home, explore, activity, metric, friend and share screens against the in-process
 * backend's seed data, whose media m1 to m6 and users such as u1 (alice) the expected lists name.
 * Most tests sign in as u1 through home, wait on timeline, which needs just one Media in the list,
 * and reach single rows through row, which lays the list out tall enough for the wanted row to
 * have a view. Buttons that act on touches rather than clicks are driven with tap. Effects are
 * checked in backend.Backend.store, ShareSDK.sent, toasts and the activities each screen starts,
 * which started pops one at a time.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.avos.minute.auth.ThirdpartyAccountKeeper;
import com.avos.minute.data.ActivityItem;
import com.avos.minute.data.Media;
import com.avos.minute.data.Tag;
import com.avos.minute.data.User;
import com.avos.minute.service.ShareService;
import com.avos.minute.view.MediaViewHolder;

import cn.sharesdk.framework.ShareSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** The older screens: home, explore, activity, friends, metric and share. */
public class OlderScreensTest extends AppTest {

    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** The media ids a timeline list holds, its header and footer rows aside. */
    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; null != adapter && i < adapter.getCount(); i++) {
            // Only Media items count, which drops header, footer and other non-media rows; a
            // missing adapter gives an empty list.
            if (adapter.getItem(i) instanceof Media) {
                ids.add(((Media) adapter.getItem(i)).getObject_id());
            }
        }
        return ids;
    }

    private static ListView timeline(Activity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Any single Media ends the wait, not a whole page, so assertions compare what the first
        // load brought.
        Screens.waitFor(() -> ids(list).size() > 0);
        return list;
    }

    /** Lays all rows of the list out and returns the holder of the media's row. */
    private static MediaViewHolder row(ListView list, String mediaId) {
        // An exact 480 by 20000 measure and layout gives the list room to create a view for every
        // row instead of only those a phone screen would show, so media far down the feed still
        // have a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            // A row's holder is matched through the Media tagged on its like button.
            if (tag instanceof MediaViewHolder
                    && mediaId.equals(((Media) ((MediaViewHolder) tag).like.getTag(R.id.tag_media)).getObject_id())) {
                return (MediaViewHolder) tag;
            }
        }
        throw new AssertionError("no row for " + mediaId);
    }

    /** The row buttons that act on touch (comment, share, more). */
    private static void tap(View view) {
        // A down then an up at the same point inside the view, with zero times and meta state, is
        // the touch these buttons act on.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String started(Activity from) {
        // Each call pops the next started activity, so repeated calls see later starts in order.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static Activity home() throws Exception {
        Screens.signIn();
        return Screens.start(intent(HomeActivity.class));
    }

    // HomeActivity

    @Test
    public void homeShowsPopularLoggedOutAndTheFollowedUsersVideosSignedIn() throws Exception {
        // Signed out, home lists the popular media in this order; signed in as u1 it lists own and
        // followed users' media, newest first.
        ListView popular = timeline(Screens.start(intent(HomeActivity.class)));
        assertEquals(Arrays.asList("m2", "m1", "m3", "m5"), ids(popular));

        ListView followed = timeline(home());
        assertEquals(Arrays.asList("m6", "m4", "m3", "m2", "m1"), ids(followed));
    }

    @Test
    public void homeScrolledToItsEndLoadsTheNextPage() throws Exception {
        // Two media newer than the seed ones are added for u2, whom u1 follows, so the feed spans
        // two loads.
        for (int day = 7; day <= 8; day++) {
            backend.Store.Media x = new backend.Store.Media();
            x.object_id = "m" + day;
            x.uid = "u2";
            x.description = "clip " + day;
            x.thumbnailUrl = "http://images.example/thumb/m2.png";
            x.media_path = "http://media.example/video/m2.mp4";
            x.created = new Date(113, 4, day);
            backend.Backend.store.media.add(x);
        }
        final ListView list = timeline(home());
        // Seven media reach the feed and the first load returns five, m8 down to m3; m2 and m1
        // must come from the next page.
        assertEquals(Arrays.asList("m8", "m7", "m6", "m4", "m3"), ids(list));
        // The list is scrolled to its last row before the drag, so the drag reaches the end that
        // loads more.
        list.setSelection(list.getCount() - 1);
        Screens.idle();
        FeedTest.drag(list, 300, 100);
        Screens.waitFor(() -> ids(list).size() > 5);
        assertEquals(Arrays.asList("m8", "m7", "m6", "m4", "m3", "m2", "m1"), ids(list));
    }

    @Test
    public void homeLikeIsPostedAndShown() throws Exception {
        ListView list = timeline(home());
        MediaViewHolder holder = row(list, "m6");
        holder.like.performClick();
        Screens.waitFor(() -> {
            for (backend.Store.Like like : backend.Backend.store.likes) {
                if (like.media_id.equals("m6") && like.uid.equals("u1")) {
                    return true;
                }
            }
            return false;
        });
        // The first item after the headers is m6, the newest media, whose like count goes from
        // none to 1.
        Media media = (Media) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertTrue(media.isLiked());
        assertEquals(1, media.getLikes());
    }

    @Test
    public void homeCommentOpensTheVideosCommentsAndTakesTheirAnswer() throws Exception {
        Activity home = home();
        ListView list = timeline(home);
        tap(row(list, "m2").comment);
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        // The comment button starts the comments screen for result with request code 1.
        assertEquals(1, forResult.requestCode);
        final Activity comments = Screens.start(forResult.intent);
        Screens.waitFor(() -> Screens.texts(comments.findViewById(R.id.comment_list)).toString().contains("Again please"));

        // Backing out of comments sets a result carrying the video; handed to home with the same
        // request, that very object must sit in the list at m2's position, header count plus 3
        // (m6, m4, m3, m2).
        comments.onBackPressed();
        Intent answer = shadowOf(comments).getResultIntent();
        shadowOf(home).receiveResult(forResult.intent, shadowOf(comments).getResultCode(), answer);
        assertTrue(answer.getParcelableExtra("com.avos.minute.video_intent")
                == list.getAdapter().getItem(list.getHeaderViewsCount() + 3));
    }

    @Test
    public void homeMoreSharesDeletesOwnAndReportsOthers() throws Exception {
        ListView list = timeline(home());

        tap(row(list, "m6").moreAction);
        // This dialog is read again after the later taps, so all three taps reuse one dialog and
        // only its button changes.
        Dialog more = ShadowDialog.getLatestDialog();
        // ShareSDK.sent is shared with other tests, so the count before the click marks where this
        // share is added.
        int shared = ShareSDK.sent.size();
        more.findViewById(R.id.action_share_to_sina).performClick();
        Screens.waitFor(() -> ShareSDK.sent.size() > shared);
        HashMap<String, Object> share = ShareSDK.sent.get(shared);
        assertEquals("SinaWeibo", share.get("platform"));
        // The shared text starts with m6's description.
        assertTrue(((String) share.get("text")).startsWith("For friends #cats#"));
        // the answer comes on the stand-in's own thread: it toasts and that thread ends
        Screens.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("sharesdk-")));
        assertEquals(more.getContext().getString(R.string.text_share_success), ShadowToast.getTextOfLatestToast());

        tap(row(list, "m6").moreAction);
        Button forUser = (Button) more.findViewById(R.id.action_for_user);
        // m6 is not u1's, so the user button reports it as spam; for u1's own m4 the same button
        // deletes after a confirmation.
        assertEquals(more.getContext().getString(R.string.report_spam), forUser.getText().toString());
        forUser.performClick();
        Screens.waitFor(() -> backend.Backend.store.spams.size() == 1);
        assertEquals("m6", backend.Backend.store.spams.get(0).get("media_id"));
        assertEquals("u1", backend.Backend.store.spams.get(0).get("user_id"));

        tap(row(list, "m4").moreAction);
        assertEquals(more.getContext().getString(R.string.delete_text), forUser.getText().toString());
        forUser.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The row leaves the list once the looper is idle, before the backend's copy is gone, so
        // the store removal gets its own wait.
        assertEquals(Arrays.asList("m6", "m3", "m2", "m1"), ids(list));
        Screens.waitFor(() -> {
            for (backend.Store.Media media : backend.Backend.store.media) {
                if (media.object_id.equals("m4")) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void homePlaysAVideoInItsRow() throws Exception {
        ListView list = timeline(home());
        final MediaViewHolder holder = row(list, "m3");
        holder.thumbnail.performClick();
        // Playing adds a TextureView as the last child of the row's video area, and the holder
        // records m3 as its target.
        Screens.waitFor(() -> holder.videoArea.getChildCount() > 0
                && holder.videoArea.getChildAt(holder.videoArea.getChildCount() - 1) instanceof TextureView);
        assertEquals("m3", holder.targetMedia.getObject_id());
    }

    @Test
    public void homeAuthorOpensTheProfile() throws Exception {
        Activity home = home();
        row(timeline(home), "m3").username.performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u3", ((User) profile.getParcelableExtra("com.avos.minute.user_intent")).getObjectId());
        // Starting the profile intent checks that ProfileActivity opens with that extra.
        Screens.start(profile);
    }

    @Test
    public void popupMovesBetweenHomeExploreAndActivity() throws Exception {
        Activity home = home();
        home.findViewById(R.id.activity_navigation_icon).performClick();
        PopupWindow popup = ((HomeActivity) home).navigationListView;
        assertTrue(popup.isShowing());
        // Choosing home while on home only closes the popup and starts nothing.
        popup.getContentView().findViewById(R.id.navigation_home).performClick();
        assertFalse(popup.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        // The title opens the same popup as the navigation icon.
        home.findViewById(R.id.activity_actionbar_title).performClick();
        popup.getContentView().findViewById(R.id.navigation_explore).performClick();
        Activity explore = Screens.next(home);
        assertTrue(explore instanceof ExploreActivity);

        explore.findViewById(R.id.activity_navigation_icon).performClick();
        ((ExploreActivity) explore).navigationListView.getContentView().findViewById(R.id.navigation_activity)
                .performClick();
        Activity activity = Screens.next(explore);
        assertTrue(activity instanceof ActivityActivity);

        activity.findViewById(R.id.activity_navigation_icon).performClick();
        ((ActivityActivity) activity).navigationListView.getContentView().findViewById(R.id.navigation_home)
                .performClick();
        assertTrue(Screens.next(activity) instanceof HomeActivity);
    }

    @Test
    public void homeShootButtonOpensTheCamera() throws Exception {
        Activity home = home();
        home.findViewById(R.id.activity_more_action).performClick();
        assertEquals("com.avos.minute.recorder.FullscreenShootActivity", started(home));
    }

    @Test
    public void homeLeavesOnASecondBackWithinTwoSeconds() throws Exception {
        Activity home = home();
        // The first back only arms the exit; idling 2.1 seconds passes the two-second window, so
        // the next back counts as a first press again, and only the third, right after it, starts
        // the launcher's home screen while this activity stays unfinished.
        home.onBackPressed();
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertNull(shadowOf(home).getNextStartedActivity());
        home.onBackPressed();
        Intent launcher = shadowOf(home).getNextStartedActivity();
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }

    // ExploreActivity

    @Test
    public void exploreSearchesUsersThenTags() throws Exception {
        ExploreActivity explore = (ExploreActivity) Screens.start(intent(ExploreActivity.class));
        final TabHost tabs = explore.tabHost;
        // Typing into the search box searches the current tab: "bo" on the user tab lists bob
        // first.
        explore.searchInput.setText("bo");
        final ListView users = (ListView) tabs.getCurrentView();
        Screens.waitFor(() -> null != users.getAdapter());
        assertEquals("bob", ((User) users.getAdapter().getItem(0)).getUsername());
        users.performItemClick(null, 0, 0);
        assertEquals(ProfileActivity.class.getName(), started(explore));

        // On the tag tab "ca" matches only cats, so the list holds one tag.
        tabs.setCurrentTabByTag("explore_search_tag");
        explore.searchInput.setText("ca");
        final ListView tags = (ListView) tabs.getCurrentView();
        Screens.waitFor(() -> null != tags.getAdapter());
        assertEquals(1, tags.getAdapter().getCount());
        assertEquals("cats", ((Tag) tags.getAdapter().getItem(0)).getTag());
    }

    @Test
    public void exploreShowsTheFeaturedTagsAndATapOpensTheTagsVideos() throws Exception {
        Activity explore = Screens.start(intent(ExploreActivity.class));
        final GridView grid = (GridView) explore.findViewById(R.id.explore_featured_tags);
        Screens.waitFor(() -> null != grid.getAdapter());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("city", ((Tag) grid.getAdapter().getItem(0)).getTag());
        assertEquals("cats", ((Tag) grid.getAdapter().getItem(1)).getTag());

        // A view for position 0 is made through the adapter; its top area opens the city tag as a
        // MetricActivity.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.featured_tag_top).performClick();
        Activity city = Screens.next(explore);
        assertTrue(city instanceof MetricActivity);
        assertEquals(Arrays.asList("m5", "m3", "m1"), ids(timeline(city)));
        // The metric title wraps the tag in # marks.
        assertEquals("#city#", ((TextView) city.findViewById(R.id.activity_actionbar_title)).getText().toString());
    }

    @Test
    public void exploreOpensEditorPicksAndPopularAsMetrics() throws Exception {
        Activity explore = Screens.start(intent(ExploreActivity.class));
        explore.findViewById(R.id.explore_editor_rcmd).performClick();
        Activity picks = Screens.next(explore);
        // Editor picks list m3 and m2; popular lists the same order as the signed-out home.
        assertEquals(Arrays.asList("m3", "m2"), ids(timeline(picks)));
        assertEquals(explore.getString(R.string.title_editor_rcmd),
                ((TextView) picks.findViewById(R.id.activity_actionbar_title)).getText().toString());

        explore.findViewById(R.id.explore_popular).performClick();
        assertEquals(Arrays.asList("m2", "m1", "m3", "m5"), ids(timeline(Screens.next(explore))));
    }

    @Test
    public void exploreUserRankOpensThePopularUsersSignedOut() throws Exception {
        Activity explore = Screens.start(intent(ExploreActivity.class));
        explore.findViewById(R.id.explore_user_rank).performClick();
        Intent rank = shadowOf(explore).getNextStartedActivity();
        // The rank is a RelationshipActivity opened in "popular-user" mode.
        assertEquals("popular-user", rank.getStringExtra("com.avos.minute.relationship_intent"));
        final RelationshipActivity users = (RelationshipActivity) Screens.start(rank);
        // The list sits inside a PullToRefreshListView; the inner ListView holds the adapter.
        final ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) users.findViewById(R.id.relationship_list)).getRefreshableView();
        Screens.waitFor(() -> null != list.getAdapter() && list.getAdapter().getCount() > 2);
        List<String> names = Screens.texts(list);
        assertTrue(names.toString(), names.contains("alice") && names.contains("bob"));

        // opened with no user at all, the screen lists the same rank
        rank.removeExtra("com.avos.minute.user_intent");
        final ListView again = ((com.handmark.pulltorefresh.library.PullToRefreshListView) Screens.start(rank).findViewById(R.id.relationship_list)).getRefreshableView();
        Screens.waitFor(() -> null != again.getAdapter() && Screens.texts(again).containsAll(names));
    }

    // ActivityActivity, MetricActivity

    @Test
    public void activityOpensSignedOut() throws Exception {
        Activity screen = Screens.start(intent(ActivityActivity.class));
        // The sleep and idle give delayed posts time to run, so isFinishing reflects the screen
        // after its first loads.
        Thread.sleep(300);
        Screens.idle();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void activityShowsOwnThenFollowingMessagesAndOpensTheirVideo() throws Exception {
        Screens.signIn();
        Activity screen = Screens.start(intent(ActivityActivity.class));
        final ListView list = (ListView) screen.findViewById(R.id.activity_list);
        Screens.waitFor(() -> null != list.getAdapter() && items(list).size() > 0);
        // The first tab lists u1's messages 5, 3, 2, 1; tab_second sits in the list's header and
        // switches it to the second tab's messages, 3, 2, 1.
        assertEquals(Arrays.asList("5", "3", "2", "1"), items(list));

        list.findViewById(R.id.tab_second).performClick();
        Screens.waitFor(() -> items(list).size() == 3);
        assertEquals(Arrays.asList("3", "2", "1"), items(list));

        // The list starts at its first row after the headers and is laid out 480 by 800, so
        // message rows have views to search.
        list.setSelection(list.getHeaderViewsCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        // The loop skips header children until one carries an ActivityItemHolder tag; its first
        // pass only reads child 0 again.
        for (int i = 0; !(row.getTag() instanceof ActivityAdapter.ActivityItemHolder); i++) {
            row = list.getChildAt(i);
        }
        ((ActivityAdapter.ActivityItemHolder) row.getTag()).mediaThumb.performClick();
        // The message thumbnail opens a MetricActivity that lists just that message's video, m1.
        Activity single = Screens.next(screen);
        assertTrue(single instanceof MetricActivity);
        assertEquals(Arrays.asList("m1"), ids(timeline(single)));
    }

    /** The ids of the messages the list shows. */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        // Callers check that the adapter exists first; non-message rows are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ActivityItem) {
                items.add(((ActivityItem) list.getAdapter().getItem(i)).getObject_id());
            }
        }
        return items;
    }

    // FriendActivity

    @Test
    public void friendInvitesByEmail() throws Exception {
        Activity friends = Screens.start(intent(FriendActivity.class));
        friends.findViewById(R.id.invite_mail).performClick();
        // The invite starts a chooser whose EXTRA_INTENT is the ACTION_SEND mail with the invite
        // subject and body.
        Intent chooser = shadowOf(friends).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(friends.getString(R.string.invite_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(friends.getString(R.string.invite_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ShareActivity

    @Test
    public void shareUploadsRegistersSharesAndOpensHome() throws Exception {
        Screens.signIn();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File thumb = new File(dir, "clip.jpg");
        FileOutputStream out = new FileOutputStream(thumb);
        // An 8 by 8 JPEG thumbnail and a few bytes as the video file are written to the cache
        // directory.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        File video = new File(dir, "clip.mp4");
        out = new FileOutputStream(video);
        out.write("a short clip".getBytes());
        out.close();

        Intent intent = intent(ShareActivity.class).putExtra("image_intent", thumb.getPath())
                .putExtra("video_intent", video.getPath()).putExtra("video_width", 480).putExtra("video_height", 480);
        ShareActivity share = (ShareActivity) Screens.start(intent);
        // The thumbnail from image_intent is decoded and shown at its 8-pixel width.
        assertEquals(8, ((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_thumb)).getDrawable())
                .getBitmap().getWidth());
        share.description.setText("Night market #food#");
        ((Switch) share.findViewById(R.id.share_sina_switch)).setChecked(true);
        // Turning on the Sina switch binds the Sina account, kept under type "1"; the submit is
        // clicked only once that account is valid.
        Screens.waitFor(() -> ThirdpartyAccountKeeper.getInstance("1").readAccount(share).isValid());

        int media = backend.Backend.store.media.size();
        int shared = ShareSDK.sent.size();
        // Submitting starts home at once and asks for ShareService; Robolectric records started
        // services without running them, so the test builds the service and runs startCommand
        // itself.
        share.findViewById(R.id.share_submit).performClick();
        Screens.idle();
        assertEquals(HomeActivity.class.getName(), started(share));
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ShareService.class, upload).create().startCommand(0, 1);
        // The upload is done when a new media is stored and a new share is sent.
        Screens.waitFor(() -> backend.Backend.store.media.size() > media && ShareSDK.sent.size() > shared);
        backend.Store.Media added = backend.Backend.store.media.get(media);
        assertEquals("u1", added.uid);
        assertEquals("Night market #food#", added.description);
        // The stored media path ends in .mp4; the assertion message lists the uploaded files'
        // keys.
        assertTrue(backend.Backend.store.files.keySet().toString(), added.media_path.endsWith(".mp4"));
        assertEquals("SinaWeibo", ShareSDK.sent.get(shared).get("platform"));
    }
}
