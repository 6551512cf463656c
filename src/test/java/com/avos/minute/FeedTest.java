/*
 * Exercises the home feed list and each control of a video row under Robolectric, against the data
 * in backend.Backend.store. openFeed signs in, starts the main activity and fills the fields main
 * and list, which ids() and row() read. Tests that restart the screen reassign both fields. row()
 * scrolls to a media id and returns the MediaViewHolder kept as the row view's tag, so tests fetch
 * holders again after each change instead of keeping them. Store helpers lock
 * backend.Backend.class while scanning lists that request threads change. tap() and drag() send
 * raw MotionEvents for controls that react to touch rather than to clicks.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.minute.data.Media;
import com.avos.minute.data.Tag;
import com.avos.minute.data.User;
import com.avos.minute.tools.VideoFetcher;
import com.avos.minute.util.PlayStatsManager;
import com.avos.minute.view.MediaViewHolder;
import com.avos.minute.view.TagSpan;
import com.avos.minute.view.UserSpan;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import backend.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The home row (FeedFragment) and the actions of a video row (MediaListClickListener). */
public class FeedTest extends AppTest {

    /**
     * The activity under test, set by openFeed and reassigned by tests that start a new screen.
     */
    private Activity main;
    /**
     * The ListView inside the PullToRefreshListView. Its adapter holds the banner row and Media
     * rows.
     */
    private ListView list;

    /** Signs alice in and opens the main screen, whose home row shows the feed; waits for its rows. */
    private void openFeed() throws Exception {
        Screens.signIn();
        main = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class));
        list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
        // Returns only once the feed's first page has arrived.
        Screens.waitFor(() -> ids().size() > 0);
    }

    /** The media ids the list shows, in order. */
    private List<String> ids() {
        List<String> ids = new ArrayList<String>();
        // A null adapter is allowed so this can be polled before data loads. Rows that are not
        // Media, such as the banner, are skipped.
        for (int i = 0; null != list.getAdapter() && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Media) {
                ids.add(((Media) item).getObject_id());
            }
        }
        return ids;
    }

    /** Scrolls the list to the media's row and answers that row's views. */
    private MediaViewHolder row(String mediaId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Media && mediaId.equals(((Media) item).getObject_id())) {
                // Selecting the row and idling lays it out as a child. Its index among the
                // children is its position minus the first visible one.
                list.setSelection(i);
                Screens.idle();
                return (MediaViewHolder) list.getChildAt(i - list.getFirstVisiblePosition()).getTag();
            }
        }
        // A missing id fails the test instead of returning null.
        throw new AssertionError("no row for " + mediaId);
    }

    private static Media media(MediaViewHolder holder) {
        // The row's Media is read from the like button's tag under R.id.tag_media, so it is the
        // item the row is bound to at the moment.
        return (Media) holder.like.getTag(R.id.tag_media);
    }

    /** A finger's tap: the comment, share and more buttons act on touch. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same instant and point inside the view, with no move in between, so
        // the view sees a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Screens.idle();
    }

    /** A finger drags slowly over the view and rests before lifting (no fling). */
    static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The finger drags at the view's horizontal middle.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 50 ms apart, go in equal steps. From 300 to 100, for example, they land
            // at 280, 260, and so on down to 100.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        // A last move at the end point, a full second after the down, brings the measured speed
        // near zero, so lifting does not fling the list.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
        Screens.idle();
    }

    private static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Names the expected screen when no launch was recorded, instead of failing on a null
        // intent.
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Store.Media storeMedia(String id) {
        // Returns null when the id is absent, which lets tests wait for a deletion.
        synchronized (backend.Backend.class) { // the stand-in's lock: requests change the lists
            for (Store.Media x : backend.Backend.store.media) {
                if (x.object_id.equals(id)) {
                    return x;
                }
            }
        }
        return null;
    }

    private static int storeLikes(String mediaId) {
        int n = 0;
        synchronized (backend.Backend.class) {
            for (Store.Like l : backend.Backend.store.likes) {
                // Counts the likes in the store for one media, whoever gave them.
                n += l.media_id.equals(mediaId) ? 1 : 0;
            }
        }
        return n;
    }

    private static void addMedia(String id, String uid, int day) {
        Store.Media x = new Store.Media();
        x.object_id = id;
        x.uid = uid;
        x.description = "clip " + id;
        // Every added clip reuses m3's thumbnail and video paths, so they need no media of their
        // own.
        x.thumbnailUrl = "http://images.example/thumb/m3.png";
        x.media_path = "http://media.example/video/m3.mp4";
        // The deprecated year-month-day constructor gives all added clips the same year and month,
        // so a larger day means a newer clip.
        x.created = new Date(113, 5, day);
        backend.Backend.store.media.add(x);
    }

    @Test
    public void homeShowsBannerThenFollowedVideosTenAPageAndLoadsMore() throws Exception {
        // seven newer clips of carol's, so that the feed has a second page
        for (int i = 7; i <= 13; i++) {
            addMedia("m" + i, "u3", i);
        }
        openFeed();
        // the banner is the first row, after the pull-to-refresh header
        assertEquals(1, list.getPositionForView(main.findViewById(R.id.banner_cover)));
        // newest first, alice's own and those of bob and carol whom she follows; not dave's m5
        assertEquals(Arrays.asList("m13", "m12", "m11", "m10", "m9", "m8", "m7", "m6", "m4", "m3"), ids());

        // scrolled down to the last rows, a finger drags the rest into view
        list.setSelection(list.getAdapter().getCount() - 2);
        Screens.idle();
        drag(list, 300, 100);
        Screens.waitFor(() -> ids().size() > 10);
        // The second page is appended after the first ten, beginning at index 10.
        assertEquals(Arrays.asList("m2", "m1"), ids().subList(10, 12));

        // m14 is u2's and dated day 14, which makes it the newest clip.
        addMedia("m14", "u2", 14);
        // back at the top, a finger pulls the list down to refresh it
        list.setSelection(0);
        Screens.idle();
        // The drag goes to the PullToRefreshListView wrapper, not the inner list, since the
        // wrapper handles the pull. Pulling from 20 down to 440 at the top starts a refresh.
        drag(main.findViewById(R.id.list), 20, 440);
        Screens.waitFor(() -> ids().get(0).equals("m14"));
        // The refresh replaces the list with a fresh first page of ten rather than adding to it.
        assertEquals(10, ids().size());
    }

    @Test
    public void playDownloadsTheVideoThenTheRowPlaysAndThePlayIsRecorded() throws Exception {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every source reports a duration of 2000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Drains plays queued by earlier tests, so the poll below sees only this play.
        while (null != PlayStatsManager.getInstance().poll()) {
        }
        openFeed();
        final MediaViewHolder holder = row("m3");
        holder.thumbnail.performClick();
        // The loading indicator shows at once while the video downloads.
        assertEquals(View.VISIBLE, holder.loading.getVisibility());
        // Playback is ready once a TextureView has been added as the last child of the video area.
        Screens.waitFor(() -> holder.videoArea.getChildAt(holder.videoArea.getChildCount() - 1) instanceof TextureView);
        // The play is recorded with the media id as soon as the video view appears.
        assertEquals("m3", PlayStatsManager.getInstance().poll());
        // The host draws no hardware layers: hand the view the surface its compositor would.
        TextureView video = (TextureView) holder.videoArea.getChildAt(holder.videoArea.getChildCount() - 1);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        Screens.idle();
        // Exactly one player is created, and it is playing once the surface arrives.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertEquals(View.GONE, holder.loading.getVisibility());
    }

    @Test
    public void aClipThatFailsToDecodeIsDroppedFromTheCacheAndItsSurfaceReleased() throws Exception {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openFeed();
        final MediaViewHolder holder = row("m3");
        holder.thumbnail.performClick();
        Screens.waitFor(() -> holder.videoArea.getChildAt(holder.videoArea.getChildCount() - 1) instanceof TextureView);
        // A one-element array lets the anonymous subclass record the release.
        final boolean[] released = {false};
        SurfaceTexture surface = new SurfaceTexture(0) {
            @Override
            public void release() {
                released[0] = true;
                super.release();
            }
        };
        ((TextureView) holder.videoArea.getChildAt(holder.videoArea.getChildCount() - 1))
                .getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 320);
        Screens.idle();
        // checkLocalVideo maps the media path to its cached file. A non-null path shows the
        // download landed in the cache.
        String cached = new VideoFetcher().checkLocalVideo(media(holder).getMedia_path());
        assertNotNull(cached);

        // A decode error is simulated on the only player the row created.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Screens.idle();
        // On error the surface is released and the cached file is deleted, and the thumbnail shows
        // again.
        assertTrue(released[0]);
        assertFalse(new File(cached).exists());
        assertEquals(View.VISIBLE, holder.thumbnail.getVisibility());
    }

    @Test
    public void likeAndUnlikeChangeTheStandInsCountAndTheRowFlipsOnlyOnSuccess() throws Exception {
        openFeed();
        final MediaViewHolder holder = row("m3");
        assertFalse(media(holder).isLiked());
        holder.like.performClick();
        // Each poll fetches the row anew, because the list may rebind rows when the like result
        // arrives.
        Screens.waitFor(() -> media(row("m3")).isLiked());
        // m3 starts with one like in the store, so liking makes two, both in the store and on the
        // row.
        assertEquals(2, storeLikes("m3"));
        assertEquals(2, media(row("m3")).getLikes());
        // getCreatedFromResId tells which drawable resource the like button now shows.
        assertEquals(R.drawable.ic_v_liked, shadowOf(row("m3").like.getDrawable()).getCreatedFromResId());

        row("m3").like.performClick();
        Screens.waitFor(() -> !media(row("m3")).isLiked());
        assertEquals(1, storeLikes("m3"));
        assertEquals(1, media(row("m3")).getLikes());
        assertEquals(R.drawable.ic_v_like, shadowOf(row("m3").like.getDrawable()).getCreatedFromResId());

        // carol deleted m3 meanwhile: the stand-in refuses the like, the row stays as it was
        backend.Backend.store.media.remove(storeMedia("m3"));
        row("m3").like.performClick();
        Thread.sleep(1000);
        Screens.idle();
        assertFalse(media(row("m3")).isLiked());
        assertEquals(1, media(row("m3")).getLikes());
        assertEquals(R.drawable.ic_v_like, shadowOf(row("m3").like.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ownerSetsPrivacyAndDeletesOthersReportSpam() throws Exception {
        openFeed();
        // The index into buttons is the privacy value checked below: 0, 1 and 2. Only the first
        // two have a label drawable; at 2 the label is hidden.
        int[] buttons = {R.id.action_change_privacy_private, R.id.action_change_privacy_network,
                R.id.action_change_privacy_public};
        int[] labels = {R.drawable.only_me, R.drawable.only_friends};
        for (int privacy = 0; privacy < 3; privacy++) {
            // The more button acts on touch, so it gets a tap instead of performClick.
            tap(row("m1").moreAction);
            Dialog more = ShadowDialog.getLatestDialog();
            assertTrue(more.isShowing());
            more.findViewById(buttons[privacy]).performClick();
            // A final copy lets the lambda read the loop value.
            final int wanted = privacy;
            Screens.waitFor(() -> storeMedia("m1").privacy == wanted);
            assertFalse(more.isShowing());
            assertEquals(privacy, media(row("m1")).getPrivacy());
            if (privacy < 2) {
                assertEquals(labels[privacy], shadowOf(row("m1").recoView.getDrawable()).getCreatedFromResId());
            } else {
                assertEquals(View.GONE, row("m1").recoView.getVisibility());
            }
        }

        tap(row("m1").moreAction);
        Dialog more = ShadowDialog.getLatestDialog();
        // On the user's own video, the action_for_user button reads as delete.
        assertEquals(main.getString(R.string.delete_text), ((android.widget.Button) more.findViewById(R.id.action_for_user)).getText().toString());
        more.findViewById(R.id.action_for_user).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> null == storeMedia("m1"));
        assertFalse(ids().contains("m1"));
        // The seeded feed shows five clips, m6, m4, m3, m2 and m1, so deleting m1 leaves four.
        assertEquals(4, ids().size());

        // m3 belongs to u3. Its more dialog hides the privacy buttons, and action_for_user reports
        // spam instead.
        tap(row("m3").moreAction);
        more = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, more.findViewById(R.id.action_change_privacy_private).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.action_change_privacy_public).getVisibility());
        more.findViewById(R.id.action_for_user).performClick();
        Screens.waitFor(() -> backend.Backend.store.spams.size() > 0);
        // The report stores the media id and the reporting user u1.
        assertEquals("m3", backend.Backend.store.spams.get(0).get("media_id"));
        assertEquals("u1", backend.Backend.store.spams.get(0).get("user_id"));
        assertEquals(main.getString(R.string.notification_spam_video), ShadowToast.getTextOfLatestToast());
        assertEquals(2, storeMedia("m3").privacy);
    }

    @Test
    public void theLikesLineOpensTheListOfLikers() throws Exception {
        for (String name : new String[] {"erin", "frank"}) {
            // Two new users, each given a new like on m2 below, join the likers already in the
            // store.
            Store.User u = new Store.User();
            u.objectId = "u-" + name;
            u.username = name;
            backend.Backend.store.users.add(u);
        }
        for (String uid : new String[] {"u2", "u4", "u-erin", "u-frank"}) {
            Store.Like like = new Store.Like();
            like.media_id = "m2";
            like.uid = uid;
            like.created = new Date();
            backend.Backend.store.likes.add(like);
        }
        openFeed();
        row("m2").videoLikeUsers.performClick();
        Intent intent = started(main, LikeUserListActivity.class);
        assertEquals("m2", ((Media) intent.getParcelableExtra("com.avos.minute.media_intent")).getObject_id());
        Activity likers = Screens.start(intent);
        final ListView users = ((PullToRefreshListView) likers.findViewById(R.id.relationship_list)).getRefreshableView();
        // Waits until at least six rows are present. The names are then collected in list order,
        // and rows that are not User are skipped.
        Screens.waitFor(() -> users.getAdapter().getCount() >= 6);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            Object item = users.getAdapter().getItem(i);
            if (item instanceof User) {
                names.add(((User) item).getUsername());
            }
        }
        // The two likers added just now are listed ahead of the seeded ones.
        assertEquals(Arrays.asList("frank", "erin", "dave", "bob", "carol", "alice"), names);
    }

    @Test
    public void rowTapsOpenProfileTowerCommentReplyTagAndShare() throws Exception {
        openFeed();
        row("m3").username.performClick();
        Intent profile = started(main, ProfileActivity.class);
        assertEquals("u3", ((User) profile.getParcelableExtra("com.avos.minute.user_intent")).getObjectId());
        row("m3").avatar.performClick();
        started(main, ProfileActivity.class);

        MediaViewHolder m1 = row("m1");
        assertEquals(View.VISIBLE, m1.towerInfo.getVisibility());
        // m1 started the tower, dave's m5 replied to it
        assertEquals(main.getString(R.string.label_text_format_tower_holder, 2), m1.towerText.getText().toString());
        m1.towerText.performClick();
        assertEquals("m1", started(main, MediaTowerActivity.class).getStringExtra("com.avos.minute.target_tower_id"));

        // The comment button acts on touch, so it gets a tap.
        tap(row("m2").comment);
        Intent comment = started(main, CommentActivity.class);
        assertEquals("m2", ((Media) comment.getParcelableExtra("com.avos.minute.media_intent")).getObject_id());
        // CommentActivity answers with the media it changed; the row shows it
        Media changed = comment.getParcelableExtra("com.avos.minute.media_intent");
        changed.setComments(9);
        Intent result = new Intent();
        result.putExtra("com.avos.minute.video_intent", changed);
        result.putExtra("com.avos.minute.media_position_intent", comment.getIntExtra("com.avos.minute.media_position_intent", -1));
        shadowOf(main).receiveResult(comment, 1111, result);
        Screens.idle();
        assertEquals(9, media(row("m2")).getComments());
        // With nine comments, the row shows its "all comments" link.
        assertEquals(View.VISIBLE, row("m2").showAllComments.getVisibility());

        for (String id : new String[] {"m3", "m1"}) {
            tap(row(id).moreAction);
            // The reply action starts shooting with the media id as the tower to reply to. This
            // holds for a clip that started a tower, m1, and for one that did not, m3.
            ShadowDialog.getLatestDialog().findViewById(R.id.action_for_reply).performClick();
            assertEquals(id, started(main, com.avos.minute.recorder.FullscreenShootActivity.class)
                    .getStringExtra("com.avos.minute.video_refer_tower"));
        }

        Spanned description = (Spanned) row("m3").description.getText();
        // The first TagSpan in m3's description opens the tag it names.
        description.getSpans(0, description.length(), TagSpan.class)[0].onClick(row("m3").description);
        assertEquals("city", ((Tag) started(main, TagDetailActivity.class).getParcelableExtra("com.avos.minute.tag_intent")).getTag());
        // m1's comment line "bob:Nice light @alice": the author and the mentioned user open their profiles
        TextView line = (TextView) row("m1").videoComments.getChildAt(0).findViewById(R.id.video_comment);
        Spanned said = (Spanned) line.getText();
        UserSpan[] users = said.getSpans(0, said.length(), UserSpan.class);
        users[0].onClick(line);
        assertEquals("u2", ((User) started(main, ProfileActivity.class).getParcelableExtra("com.avos.minute.user_intent")).getObjectId());
        users[1].onClick(line);
        assertEquals("alice", ((User) started(main, ProfileActivity.class).getParcelableExtra("com.avos.minute.user_intent")).getUsername());

        tap(row("m3").shareButton);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // The share dialog is checked for one of its share targets.
        assertNotNull(share.findViewById(R.id.action_share_to_weixin));
    }

    @Test
    public void aBannerThatBeganAnHourAgoShowsWestOfUtc() throws Exception {
        // The default zone is saved and then restored in finally, so later tests keep their zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-8"));
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The begin date is written in UTC, with a literal Z, one hour ago. Read in the GMT-8
            // default zone instead, the same text would name a moment seven hours ahead. The
            // banner showing at position 1 means it is parsed as UTC.
            backend.Backend.store.banners.get(0).addProperty("begin_date", utc.format(new Date(System.currentTimeMillis() - 3600000)));
            openFeed();
            assertEquals(1, list.getPositionForView(main.findViewById(R.id.banner_cover)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bannerActionsStartTheirScreens() throws Exception {
        openFeed();
        main.findViewById(R.id.banner_cover).performClick();
        Intent tag = started(main, TagDetailActivity.class);
        assertEquals("city", ((Tag) tag.getParcelableExtra("com.avos.minute.tag_intent")).getTag());

        // Each row gives an action type, a payload, the screen expected and the extra key that
        // must hold the payload. A null key means the payload is checked as the id of the Media
        // under video_intent.
        Object[][] actions = {{11, "m2", SingleVideoActivity.class, null},
                {12, "http://app.example/about.html", AboutActivity.class, "com.avos.minute.intent_activity_url"},
                {13, "m1", MediaTowerActivity.class, "com.avos.minute.target_tower_id"},
                {10, "cats", com.avos.minute.recorder.FullscreenShootActivity.class, "com.avos.minute.target_tag"}};
        for (Object[] action : actions) {
            JsonObject banner = backend.Backend.store.banners.get(0).getAsJsonObject("action");
            banner.addProperty("type", (Integer) action[0]);
            banner.addProperty("payload", (String) action[1]);
            // The main screen is started again for each action so that the edited banner is
            // loaded. main and list are reassigned so ids() reads the new list.
            main = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class));
            list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
            Screens.waitFor(() -> ids().size() > 0);
            main.findViewById(R.id.banner_cover).performClick();
            Intent intent = started(main, (Class<?>) action[2]);
            if (null == action[3]) {
                assertEquals("m2", ((Media) intent.getParcelableExtra("com.avos.minute.video_intent")).getObject_id());
            } else {
                assertEquals(action[1], intent.getStringExtra((String) action[3]));
            }
        }
    }

    @Test
    public void signedOutEveryActionButPlayAsksToSignIn() throws Exception {
        Activity guide = Screens.launch();
        ((ViewPager) guide.findViewById(R.id.guide_view_pager)).setCurrentItem(2);
        Screens.idle();
        guide.findViewById(R.id.action_guide_skip).performClick();
        main = Screens.next(guide);
        // Signed out, the home row shows a sign-in promotion in place of the feed.
        assertEquals(View.VISIBLE, main.findViewById(R.id.non_login_promotion).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list).getVisibility());
        main.findViewById(R.id.non_login_promotion).performClick();
        started(main, LoginActivity.class);

        // a popular tag from the drawer lists videos to anyone
        final ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // The tag row sits at the count of drawer_menus entries plus 2. The wait covers tag rows
        // that load after the menus.
        final int tagRow = main.getResources().getStringArray(R.array.drawer_menus).length + 2;
        Screens.waitFor(() -> drawer.getAdapter().getCount() > tagRow);
        drawer.setSelection(tagRow);
        Screens.idle();
        // The row is clicked as a laid-out child, found by its position minus the first visible
        // one.
        drawer.getChildAt(tagRow - drawer.getFirstVisiblePosition()).performClick();
        Activity tag = Screens.next(main);
        list = ((PullToRefreshListView) tag.findViewById(R.id.list)).getRefreshableView();
        Screens.waitFor(() -> ids().contains("m1"));
        MediaViewHolder m1 = row("m1");
        // These controls react to performClick, while the ones in the next loop need a touch. Each
        // of them starts LoginActivity when signed out.
        View[] taps = {m1.username, m1.avatar, m1.towerText, m1.towerIcon, m1.like};
        for (View view : taps) {
            view.performClick();
            started(tag, LoginActivity.class);
        }
        for (View view : new View[] {m1.comment, m1.shareButton, m1.moreAction}) {
            tap(view);
            started(tag, LoginActivity.class);
        }
        m1.thumbnail.performClick();
        // Playing needs no sign-in: nothing is launched, and the row starts loading the video.
        assertNull(shadowOf(tag).getNextStartedActivity());
        assertEquals(View.VISIBLE, m1.loading.getVisibility());
    }
}
