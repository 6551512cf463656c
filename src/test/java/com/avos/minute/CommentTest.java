/*
 * Robolectric tests of the comment screen and of the friend lists it shares with the drawer's
 * invitation row. They cover posting with a picked mention, ordering, deleting, reply prefill,
 * paging and pull-to-refresh, mention and tag spans, social-network invitations, and search. The
 * helpers open screens through Screens, wait for lists to load, and write comments straight into
 * the backend store, whose seed data the assertions depend on.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.avos.minute.data.Comment;
import com.avos.minute.data.Media;
import com.avos.minute.data.Tag;
import com.avos.minute.data.User;
import com.avos.minute.view.TagSpan;
import com.avos.minute.view.UserSpan;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.HashMap;

public class CommentTest extends AppTest {

    private static ListView list(Activity activity, int id) throws Exception {
        // The refreshable wrapper holds the real ListView. The adapter has one row before the
        // comments and one after, so item 1 is the newest comment, and the tests subtract 2 from
        // the count.
        final ListView list = ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    /** The list's row (a child view) whose item has the given text (media id or username), scrolled into sight. */
    private static View row(ListView list, String text) {
        // Media rows match on object id and comment rows on content, so two comments with the same
        // text resolve to the first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Media && text.equals(((Media) o).getObject_id())
                    || o instanceof Comment && text.equals(((Comment) o).getContent())) {
                list.setSelection(i);
                Screens.idle();
                // The child index is the adapter position minus the first visible position; for
                // example, position 7 with 5 first visible gives child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The feed's comment button answers touches, not clicks. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same instant and point form a tap that the button's touch
        // listener sees; performClick would bypass that listener.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Alice's comments screen on bob's video m2 (seed: carol's "Again please", alice's "Ha! #cats#"). */
    private static CommentActivity openComments() throws Exception {
        Screens.signIn();
        Media media = new Media();
        media.setObject_id("m2");
        // A count of 2 matches the two seeded comments on this media.
        media.setComments(2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class);
        intent.putExtra("com.avos.minute.media_intent", media);
        CommentActivity comments = (CommentActivity) Screens.start(intent);
        list(comments, R.id.comment_list);
        return comments;
    }

    /** A newer comment of carol's on m2, straight into the stand-in. */
    private static void addComment(String content) {
        backend.Store.Comment c = new backend.Store.Comment();
        // Ids come from the store's size at insertion, for example c-3 after three stored
        // comments. Because creation time is now, the comment is newer than the seed.
        c.objectId = "c-" + backend.Backend.store.comments.size();
        c.media_id = "m2";
        c.uid = "u3";
        c.content = content;
        c.created = new Date();
        backend.Backend.store.comments.add(c);
    }

    private static Activity openDrawerRow(int position) throws Exception {
        Activity main = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class));
        ((ListView) main.findViewById(R.id.drawer_list)).getChildAt(position).performClick();
        // The drawer click switches content on the main thread; idling lets the switch finish
        // before the caller looks up views.
        Screens.idle();
        return main;
    }

    @Test
    public void commentWithMentionPickedFromFollowingsUpdatesTheFeedRow() throws Exception {
        Screens.signIn();
        Activity main = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class));
        ListView feed = list(main, R.id.list);
        tap(row(feed, "m2").findViewById(R.id.video_action_comment));
        // The feed opens comments for a result, and the kept intent is used later to hand that
        // result back.
        ShadowActivity.IntentForResult opened = shadowOf(main).peekNextStartedActivityForResult();
        CommentActivity comments = (CommentActivity) Screens.next(main);
        ListView list = list(comments, R.id.comment_list);
        assertEquals(2, list.getAdapter().getCount() - 2);

        EditText input = (EditText) comments.findViewById(R.id.comment_text_area);
        // Typing a bare @ starts the friend picker for a result with request code 1115.
        input.setText("Hi @");
        ShadowActivity.IntentForResult pick = shadowOf(comments).peekNextStartedActivityForResult();
        assertEquals(1115, pick.requestCode);
        Activity select = Screens.next(comments);
        list(select, R.id.social_friends_list);
        Screens.findText(select.getWindow().getDecorView(), "carol").performClick();
        select.findViewById(R.id.invite_button).performClick();
        assertTrue(select.isFinishing());
        // The picker's result is delivered to the comment screen by hand, through receiveResult.
        shadowOf(comments).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The typed @ is dropped and " @name" is appended, which leaves two spaces after Hi.
        assertEquals("Hi  @carol", input.getText().toString());

        int stored = backend.Backend.store.comments.size();
        comments.findViewById(R.id.comment_submit).performClick();
        // The post first reaches the backend and then shows as a third comment in the list.
        Screens.waitFor(() -> list.getAdapter().getCount() - 2 == 3);
        assertEquals(stored + 1, backend.Backend.store.comments.size());
        assertEquals("Hi  @carol", backend.Backend.store.comments.get(stored).content);

        comments.onBackPressed();
        // Back returns result code 1111. The feed row then shows three comments and the new one as
        // username:content.
        assertEquals(1111, shadowOf(comments).getResultCode());
        shadowOf(main).receiveResult(opened.intent, 1111, shadowOf(comments).getResultIntent());
        Screens.idle();
        View updated = row(feed, "m2");
        assertEquals(3, ((Media) feed.getItemAtPosition(feed.getPositionForView(updated))).getComments());
        assertTrue(Screens.texts(updated).contains("alice:Hi  @carol"));
    }

    @Test
    public void eachPostedCommentStaysListedNewestOnTop() throws Exception {
        // Emptying the store first makes the two posts the only comments.
        backend.Backend.store.comments.clear();
        CommentActivity comments = openComments();
        ListView list = list(comments, R.id.comment_list);
        EditText input = (EditText) comments.findViewById(R.id.comment_text_area);
        for (int i = 1; i <= 2; i++) {
            final int posted = i;
            input.setText("Post " + i);
            comments.findViewById(R.id.comment_submit).performClick();
            Screens.waitFor(() -> list.getAdapter().getCount() - 2 == posted);
        }
        // The later post sits at item 1, above the earlier one.
        assertEquals("Post 2", ((Comment) list.getAdapter().getItem(1)).getContent());
        assertEquals("Post 1", ((Comment) list.getAdapter().getItem(2)).getContent());
    }

    @Test
    public void longPressDeletesOnlyOwnComments() throws Exception {
        CommentActivity comments = openComments();
        ListView list = list(comments, R.id.comment_list);
        int count = list.getAdapter().getCount();
        View carols = row(list, "Again please");
        list.getOnItemLongClickListener().onItemLongClick(list, carols, list.getPositionForView(carols), 0);
        // Long-pressing another user's comment shows no delete dialog.
        assertFalse(comments.deleteDialog.isShowing());

        View own = row(list, "Ha! #cats#");
        list.getOnItemLongClickListener().onItemLongClick(list, own, list.getPositionForView(own), 0);
        assertTrue(comments.deleteDialog.isShowing());
        comments.deleteDialog.findViewById(R.id.action_delete_task).performClick();
        // The seed holds three comments in all, so two remain once the signed-in user's own
        // comment, id c2, is deleted.
        Screens.waitFor(() -> backend.Backend.store.comments.size() == 2);
        assertEquals(count - 1, list.getAdapter().getCount());
        for (backend.Store.Comment c : backend.Backend.store.comments) {
            assertFalse("c2".equals(c.objectId));
        }
    }

    @Test
    public void tapPrefillsTheNameAndABlankCommentIsNotSent() throws Exception {
        CommentActivity comments = openComments();
        ListView list = list(comments, R.id.comment_list);
        View carols = row(list, "Again please");
        list.performItemClick(carols, list.getPositionForView(carols), 0);
        EditText input = (EditText) comments.findViewById(R.id.comment_text_area);
        // Tapping a comment row prefills the author's name, padded with spaces, ready for a reply.
        assertEquals(" @carol ", input.getText().toString());

        input.setText("   ");
        comments.findViewById(R.id.comment_submit).performClick();
        // A blank comment sends nothing, so there is no condition to wait for; a fixed pause and
        // an idle give any stray send time to land.
        Thread.sleep(500);
        Screens.idle();
        assertEquals(3, backend.Backend.store.comments.size());
        // Whitespace-only text is cleared instead of posted.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTenMoreAndPullingRefreshes() throws Exception {
        for (int i = 0; i < 33; i++) {
            addComment("more " + i);
        }
        CommentActivity comments = openComments();
        ListView list = list(comments, R.id.comment_list);
        int first = list.getAdapter().getCount() - 2;
        list.setSelection(first);
        Screens.idle();
        // Dragging from y 300 to 100 scrolls to the list's end, which starts the next page load.
        FeedTest.drag(list, 300, 100);
        // The first page holds 20 comments (more 32 down to more 13), so the next ten end at item
        // 30 with more 3.
        Screens.waitFor(() -> list.getAdapter().getCount() - 2 == first + 10);
        // the next ten after the first page, newest first
        assertEquals("more 3", ((Comment) list.getAdapter().getItem(first + 10)).getContent());

        addComment("Newest");
        list.setSelection(0);
        Screens.idle();
        // A downward drag at the top pulls to refresh. The reloaded list holds ten comments, with
        // the newest one at item 1.
        FeedTest.drag(comments.findViewById(R.id.comment_list), 20, 440);
        Screens.waitFor(() -> "Newest".equals(((Comment) list.getAdapter().getItem(1)).getContent()));
        assertEquals(10, list.getAdapter().getCount() - 2);
    }

    @Test
    public void mentionAndTagInACommentOpenTheProfileAndTheTagPage() throws Exception {
        addComment("@bob see #cats#");
        CommentActivity comments = openComments();
        TextView content = (TextView) row(list(comments, R.id.comment_list), "@bob see #cats#").findViewById(R.id.comment_content);
        Spanned text = (Spanned) content.getText();
        text.getSpans(0, text.length(), UserSpan.class)[0].onClick(content);
        Intent profile = shadowOf(comments).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Only the username is checked, because the span's user may carry nothing else.
        assertEquals("bob", ((User) profile.getParcelableExtra("com.avos.minute.user_intent")).getUsername());
        // the profile finds bob by his name
        Activity bob = Screens.start(profile);
        // Seeing the mentioned user's seeded profile text shows that the profile looked the user
        // up by name.
        Screens.waitFor(() -> null != Screens.findText(bob.getWindow().getDecorView(), "Cats, mostly"));

        text.getSpans(0, text.length(), TagSpan.class)[0].onClick(content);
        Intent tag = shadowOf(comments).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), tag.getComponent().getClassName());
        // The tag page receives the tag text without its # markers.
        assertEquals("cats", ((Tag) tag.getParcelableExtra("com.avos.minute.tag_intent")).getTag());
    }

    @Test
    public void invitationRowInvitesNetworkFriends() throws Exception {
        Screens.signIn();
        Activity main = openDrawerRow(3);
        // Alice signed in through Tencent: its friends load on the first press of invite.
        main.findViewById(R.id.invite_button).performClick();
        list(main, R.id.social_friends_list);
        Screens.findText(main.getWindow().getDecorView(), "Sun Hao").performClick();
        Screens.findText(main.getWindow().getDecorView(), "Ma Tao").performClick();
        // ShareSDK.sent records each request, so its size before the press marks where the new
        // request lands.
        int sent = ShareSDK.sent.size();
        main.findViewById(R.id.invite_button).performClick();
        Screens.waitFor(() -> ShareSDK.sent.size() > sent);
        HashMap<String, Object> request = ShareSDK.sent.get(sent);
        assertEquals("TencentWeibo", request.get("platform"));
        assertEquals("http://open.t.qq.com/api/t/comment", request.get("url"));
        HashMap<?, ?> params = (HashMap<?, ?>) request.get("params");
        // Picked friends are joined as @name with no separator, followed by a space before the
        // message text.
        assertTrue(((String) params.get("content")).startsWith("@Sun Hao@Ma Tao "));
        assertEquals(((PlayshotApplication) main.getApplication()).getWeiboPostId("2"), params.get("reid"));

        // a later invite names only the friend picked since
        Screens.findText(main.getWindow().getDecorView(), "Gao Jing").performClick();
        main.findViewById(R.id.invite_button).performClick();
        Screens.waitFor(() -> ShareSDK.sent.size() > sent + 1);
        // The second invite's content starts with the newly picked friend, not with those already
        // invited.
        assertTrue(((String) ((HashMap<?, ?>) ShareSDK.sent.get(sent + 1).get("params")).get("content")).startsWith("@Gao Jing "));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedNetworkFriendListingEndsTheRefresh() throws Exception {
        Screens.signIn();
        Activity main = openDrawerRow(3);
        PullToRefreshListView friends = (PullToRefreshListView) main.findViewById(R.id.social_friends_list);
        // the network has no account for the listing
        java.lang.reflect.Field platforms = ShareSDK.class.getDeclaredField("platforms");
        platforms.setAccessible(true);
        // Removing the platform from ShareSDK's static map makes the listing fail; the test only
        // checks that the refresh ends.
        Object tencent = ((java.util.Map<String, Object>) platforms.get(null)).remove("TencentWeibo");
        FeedTest.drag(friends, 20, 440);
        Screens.waitFor(() -> !friends.isRefreshing());

        ((java.util.Map<String, Object>) platforms.get(null)).put("TencentWeibo", tencent);
        // With the platform put back, a second pull loads the friends normally.
        FeedTest.drag(friends, 20, 440);
        assertTrue(Screens.texts(list(main, R.id.social_friends_list)).contains("Sun Hao"));
    }

    @Test
    public void scrollingSearchResultsAddsNoFollowings() throws Exception {
        Screens.signIn();
        Activity select = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SelectFriendsActivity.class));
        ListView list = list(select, R.id.social_friends_list);
        ((EditText) select.findViewById(R.id.search_query_edit)).setText("car");
        Screens.waitFor(() -> list.getAdapter().getCount() - 2 == 1);
        View carol = Screens.findText(list, "carol");
        // The row's y within the list is the text's top inside its parent plus that parent's top.
        int y = carol.getTop() + ((View) carol.getParent()).getTop();
        FeedTest.drag(list, y, y - 100);
        Thread.sleep(500);
        Screens.idle();
        // The count stays at one match after scrolling, so no followings were appended to the
        // search results.
        assertEquals(1, list.getAdapter().getCount() - 2);
    }

    @Test
    public void invitationRowListsFollowingsWithoutANetworkAccount() throws Exception {
        Screens.signIn();
        // Clearing the stored third-party account leaves the signed-in user with no network
        // account.
        com.avos.minute.auth.ThirdpartyAccountKeeper.getInstance("2").clear(RuntimeEnvironment.getApplication());
        Activity main = openDrawerRow(3);
        ListView list = list(main, R.id.social_friends_list);
        // Without an account, the row lists the user's two followings instead.
        assertEquals(2, list.getAdapter().getCount() - 2);
        assertTrue(Screens.texts(list).containsAll(java.util.Arrays.asList("carol", "bob")));
    }
}
