/*
 * Drives the explore section of the main screen, and the screens reached from it, under
 * Robolectric: featured user ranks, tag details, video towers, single videos and search. For each
 * one it checks what the lists show and which activity each tap starts. Helpers open the drawer's
 * explore row, turn the ViewPager to a page and wait until that page's list has enough rows. They
 * then force a 720-wide layout so that row views exist to click and read. Tests seed or scan
 * backend.Backend.store directly. started() consumes launches recorded on an activity's shadow one
 * at a time, so expected launches are checked in the order they happen.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.avos.minute.data.Media;
import com.avos.minute.data.Tag;
import com.avos.minute.data.User;
import com.avos.minute.handler.UserSummaryResponseHandler;
import com.avos.minute.recorder.FullscreenShootActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class ExploreTest extends AppTest {

    private static Activity main() throws Exception {
        // Every helper that needs the home screen starts it through Screens.start with an explicit
        // intent, so each call yields a fresh PlayshotMainActivity.
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class));
    }

    /** The main screen with the drawer's explore row tapped. */
    private static Activity openExplore() throws Exception {
        Activity main = main();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // getView with a null convertView builds a fresh row for adapter position 2 without the
        // drawer being opened or laid out. performClick runs that row view's own click listener.
        drawer.getAdapter().getView(2, null, drawer).performClick();
        // Lets the fragment transaction and any posted work finish before the activity is handed
        // back.
        Screens.idle();
        return main;
    }

    /** Turns the pager to a page and waits until the list inside it has more than min rows. */
    private static View page(Activity activity, int index, int listId, int min) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        Screens.idle();
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // The pager can sit inside a fragment in content_frame. In that case its pages belong to
        // that fragment's child manager; otherwise the activity's own manager holds them.
        Fragment explore = fm.findFragmentById(R.id.content_frame);
        if (null != explore) {
            fm = explore.getChildFragmentManager();
        }
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the
        // page fragment for index is found by rebuilding that tag.
        return filled(fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView(), listId, min);
    }

    private static View filled(final View root, final int listId, final int min) throws Exception {
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AdapterView<?> list = (AdapterView<?>) root.findViewById(listId);
                // Polled until the list exists, has an adapter and holds strictly more than min
                // rows. With min 2, for example, the wait ends at three rows.
                return null != list && null != list.getAdapter() && list.getAdapter().getCount() > min;
            }
        });
        // Without this forced 720 by 4000 layout, the list would create no row children, and
        // finding row widgets or reading their texts would come up empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 4000);
        Screens.idle();
        return root;
    }

    private static View click(View root, int id) {
        root.findViewById(id).performClick();
        Screens.idle();
        return root;
    }

    private static Intent started(Activity from, Class<?> type) {
        // Each call removes the oldest launch not yet read, so a second call checks the launch
        // after this one, not the same one again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The ids of the media a list shows, in order (its event row left out). */
    private static String ids(View root) {
        return ids(root, android.R.id.list);
    }

    /**
     * Rows that are not Media, such as an event or header row, are skipped. Ids are joined with
     * single spaces and the trailing one is trimmed, giving e.g. "m5 m3 m1"; a list with no media
     * gives an empty string.
     */
    private static String ids(View root, int listId) {
        AdapterView<?> list = (AdapterView<?>) root.findViewById(listId);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Media) {
                result.append(((Media) item).getObject_id()).append(' ');
            }
        }
        return result.toString().trim();
    }

    /**
     * Depth-first, in child order. It returns the view itself when it matches, otherwise the first
     * match found among its descendants, or null when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void exploreFillsEachPage() throws Exception {
        Activity main = openExplore();
        // Opening explore lands on page 1, so the users page at index 0 is reached by turning
        // back.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        View users = page(main, 0, R.id.relationship_list, 2);
        // The users page must show its three period headers and a ranked entry of the form "<rank>
        // <name>".
        assertTrue(Screens.texts(users).containsAll(Arrays.asList("This week", "This month", "This year", "1 alice")));
        click(users, R.id.user_rank_list_more);
        started(main, FeaturedUsersActivity.class);
        // popular: most liked first, then most played
        View popular = page(main, 1, R.id.popular_media_grid, 3);
        // On the popular grid m2 comes first, so its thumb is the one clicked in
        // singleVideoByLinkAndFromTheGrid.
        assertEquals("m2 m1 m3 m5", ids(popular, R.id.popular_media_grid));
        View tags = page(main, 2, R.id.featured_tag_list, 2);
        assertTrue(Screens.texts(tags).containsAll(Arrays.asList("#sky#", "#food#")));
        View list = page(main, 3, android.R.id.list, 3);
        assertEquals("m5 m3 m2 m1", ids(list));
    }

    @Test
    public void featuredUsersRankByPeriodAndFollow() throws Exception {
        // Likes are dated ago milliseconds back. Within a week only m5's like counts; within a
        // month m3's two likes join it; within a year m2's three likes join too. The expected top
        // user therefore differs on each period page.
        long day = 86400000L;
        like("m5", "u2", 3 * day);
        like("m3", "u1", 20 * day);
        like("m3", "u2", 20 * day);
        like("m2", "u1", 100 * day);
        like("m2", "u3", 100 * day);
        like("m2", "u4", 100 * day);
        // The signed-in user becomes u1, the follower the wait below looks for.
        Screens.signIn();
        Activity main = openExplore();
        click(page(main, 0, R.id.relationship_list, 2), R.id.user_rank_list_more);
        // Screens.next gives the FeaturedUsersActivity that the "more" click launched.
        Activity ranks = Screens.next(main);
        String[] firsts = {"dave", "carol", "bob"};
        for (int i = 2; i >= 0; i--) {
            assertEquals(firsts[i], Screens.texts(page(ranks, i, android.R.id.list, 3)).get(0));
        }
        // Tapping the relationship action in the first row of the weekly page sends a follow
        // request. The wait below succeeds once the store holds a follow from u1 to u4, the weekly
        // top user.
        click(page(ranks, 0, android.R.id.list, 3), R.id.relationship_action);
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Scanning under the backend class lock keeps the follows list from changing
                // mid-iteration while a request thread adds to it.
                synchronized (backend.Backend.class) { // the stand-in's lock: it adds follows meanwhile
                    for (backend.Store.Follow f : backend.Backend.store.follows) {
                        if (f.from.equals("u1") && f.to.equals("u4")) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    private static void like(String media, String uid, long ago) {
        backend.Store.Like like = new backend.Store.Like();
        like.media_id = media;
        like.uid = uid;
        // The like's time is now minus ago. The day-based offsets above place each like inside one
        // period but not inside the shorter ones.
        like.created = new Date(System.currentTimeMillis() - ago);
        backend.Backend.store.likes.add(like);
    }

    /** Lays the list out 720 by 200 with the row at the top (the rows it no longer shows are recycled). */
    private static View rowShown(ListView list, int position) {
        // Setting the selection and laying out twice lets the selection be applied and the rows
        // settle, so the view for position is among the children afterwards.
        for (int pass = 0; pass < 2; pass++) {
            list.setSelection(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 200);
        }
        // Children are indexed from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void featuredUsersKeepTheirRanksOnReturnAndEachRowShowsItsOwnUsers() throws Exception {
        // six ranks: the first page holds five of them
        for (String type : new String[] {"daily", "hourly", "ever"}) {
            // Each added rank needs a name, a type, an icon and a days value. The name "Top
            // <type>" is what the rows display.
            com.google.gson.JsonObject rank = new com.google.gson.JsonObject();
            rank.addProperty("name", "Top " + type);
            rank.addProperty("type", type);
            rank.addProperty("icon", "http://images.example/rank/weekly.png");
            rank.addProperty("days", 1);
            backend.Backend.store.ranks.add(rank);
        }
        // The controller is kept so that pause and resume can be driven later, which the Screens
        // helpers do not expose.
        ActivityController<PlayshotMainActivity> controller = Robolectric.buildActivity(PlayshotMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class)).setup();
        Activity main = controller.get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        drawer.getAdapter().getView(2, null, drawer).performClick();
        Screens.idle();
        // A min of 4 waits for at least five ranks.
        final ListView list = (ListView) page(main, 0, R.id.relationship_list, 4).findViewById(R.id.relationship_list);
        // erin signs up meanwhile; the user leaves the screen and comes back: the sixth rank follows
        backend.Store.User erin = new backend.Store.User();
        erin.objectId = "u5";
        erin.username = "erin";
        backend.Backend.store.users.add(erin);
        // Pausing and resuming reloads the ranks. The new user u5 adds one more entry, which
        // brings the sixth rank.
        controller.pause().resume();
        Screens.waitFor(() -> list.getAdapter().getCount() > 5);
        // Exactly six rows after the reload, with "This week" still first, shows that the reload
        // keeps the earlier ranks and their order.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("This week", ((UserSummaryResponseHandler.UserRankSummary) list.getAdapter().getItem(0)).name);

        // the sixth row (five users) in a view recycled from a row of four, then back up the rows
        assertTrue(Screens.texts(rowShown(list, 5)).containsAll(Arrays.asList("Top ever", "5 erin")));
        for (int position = 4; position >= 0; position--) {
            assertTrue(!Screens.texts(rowShown(list, position)).contains("5 erin"));
        }
    }

    @Test
    public void featuredTagShowsItsVideosEventAndJoin() throws Exception {
        Activity main = openExplore();
        // The top area of a featured tag row opens its TagDetailActivity; Screens.start then
        // actually starts it.
        click(page(main, 2, R.id.featured_tag_list, 2), R.id.featured_tag_top);
        Activity tag = Screens.start(started(main, TagDetailActivity.class));
        View root = filled(tag.getWindow().getDecorView(), android.R.id.list, 3);
        // The list shows the tag's three videos in order; the event row is left out by ids.
        assertEquals("m5 m3 m1", ids(root));
        // the tag's event is a tower
        click(root, R.id.tag_event_cover);
        assertEquals("m1", started(tag, MediaTowerActivity.class).getStringExtra("com.avos.minute.target_tower_id"));
        // clickMenuItem runs the activity's options-item handling for the join action. That starts
        // shooting with the tag name as an extra.
        shadowOf(tag).clickMenuItem(R.id.action_join_tag);
        assertEquals("city", started(tag, FullscreenShootActivity.class).getStringExtra("com.avos.minute.target_tag"));
    }

    @Test
    public void tagWithoutEventOffersShootingWithTheTag() throws Exception {
        Activity main = openExplore();
        // The "#sky#" tag has no event, so its detail screen lists a single video.
        Screens.findText(page(main, 2, R.id.featured_tag_list, 2), "#sky#").performClick();
        Activity tag = Screens.start(started(main, TagDetailActivity.class));
        View root = filled(tag.getWindow().getDecorView(), android.R.id.list, 1);
        assertEquals("m3", ids(root));
        // Without an event, the cover starts shooting with the tag, not a tower.
        click(root, R.id.tag_event_cover);
        assertEquals("sky", started(tag, FullscreenShootActivity.class).getStringExtra("com.avos.minute.target_tag"));
    }

    private static void menu(Activity activity, int id, final View root, final String ids) throws Exception {
        // The menu click changes the list order asynchronously, so the helper waits until the ids
        // string matches exactly.
        shadowOf(activity).clickMenuItem(id);
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ids.equals(ids(root));
            }
        });
    }

    @Test
    public void towerInNormalAndReverseOrder() throws Exception {
        Screens.signIn();
        Activity main = openExplore();
        View list = page(main, 3, android.R.id.list, 3);
        // A tower's label counts its videos, here the starting one and one reply.
        assertTrue(Screens.texts(list).contains("Reply in a video tower · 2 videos"));
        click(list, R.id.video_tower_icon);
        Activity tower = Screens.start(started(main, MediaTowerActivity.class));
        View root = filled(tower.getWindow().getDecorView(), android.R.id.list, 1);
        assertEquals("m1 m5", ids(root));
        // Reverse then normal order must flip the two ids each time, starting from the normal
        // order m1 then m5.
        menu(tower, R.id.action_change2_reverse, root, "m5 m1");
        menu(tower, R.id.action_change2_normal, root, "m1 m5");
    }

    @Test
    public void singleVideoByLinkAndFromTheGrid() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/v?id=m3"));
        // The VIEW intent is resolved through the package manager to the activity whose filter
        // accepts this link. Setting that component lets Screens.start launch it explicitly.
        link.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.getComponentName());
        Activity single = Screens.start(link);
        assertTrue(single instanceof SingleVideoActivity);
        // min 0 means the wait ends once the list has one row.
        assertEquals("m3", ids(filled(single.getWindow().getDecorView(), android.R.id.list, 0)));

        Activity main = openExplore();
        // performClick lands on the first video_thumb in the page, the grid's first item m2.
        click(page(main, 1, R.id.popular_media_grid, 3), R.id.video_thumb);
        Activity fromGrid = Screens.start(started(main, SingleVideoActivity.class));
        View root = filled(fromGrid.getWindow().getDecorView(), android.R.id.list, 0);
        assertEquals("m2", ids(root));
        // Plays are shown as "<count> plays" on the single-video screen.
        assertTrue(Screens.texts(root).contains("120 plays"));
    }

    /** Types or submits a query and waits until the results show one item of the given type. */
    private static void query(SearchView view, String text, boolean submit, final ListView results, final Class<?> type) throws Exception {
        // With submit false only the text changes; with true the query is also submitted.
        view.setQuery(text, submit);
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != results.getAdapter() && 1 == results.getAdapter().getCount()
                        && type.isInstance(results.getAdapter().getItem(0));
            }
        });
    }

    @Test
    public void searchFindsUsersAndTags() throws Exception {
        Activity main = main();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = Screens.next(main);
        ListView results = (ListView) search.findViewById(R.id.search_result_list);
        SearchView searchView = find(search.getWindow().getDecorView(), SearchView.class);
        searchView.setQuery("al", false);
        // After a two-letter query and 300 ms, the results list still has no adapter.
        Thread.sleep(300);
        Screens.idle();
        assertNull(results.getAdapter());
        // Adding one letter must yield exactly one result, and it must be a User.
        query(searchView, "ali", false, results, User.class);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // The profile screen receives the chosen user as a Parcelable extra.
        assertEquals("u1", ((User) started(search, ProfileActivity.class).getParcelableExtra("com.avos.minute.user_intent")).getObjectId());

        // Switching to the tag tab with the current text first produces the no-result toast.
        search.findViewById(R.id.tab_tag).performClick();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != ShadowToast.getLatestToast();
            }
        });
        assertEquals(search.getString(R.string.text_search_tag_noresult), ShadowToast.getTextOfLatestToast());
        query(searchView, "ca", true, results, Tag.class);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals("cats", ((Tag) started(search, TagDetailActivity.class).getParcelableExtra("com.avos.minute.tag_intent")).getTag());

        // The search suggestions provider's content URI. Queries saved there are what the search
        // box offers as recent ones.
        final Uri recent = Uri.parse("content://com.avos.minute.util.SearchSuggestionsProvider/suggestions");
        final List<String> saved = new ArrayList<String>();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // saved is cleared on each poll so that entries from earlier polls don't pile up.
                // Each cursor is closed before the next query.
                saved.clear();
                Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(recent, null, null, null, null);
                while (cursor.moveToNext()) {
                    saved.add(cursor.getString(cursor.getColumnIndex("query")));
                }
                cursor.close();
                return saved.contains("ca");
            }
        });
        // The typed query "ali" is saved as well as the submitted "ca".
        assertTrue(saved.contains("ali"));

        // a recent query tapped comes back as a search intent
        Intent again = new Intent(Intent.ACTION_SEARCH).setPackage(search.getPackageName()).putExtra(SearchManager.QUERY, "bob");
        again.setComponent(search.getPackageManager().resolveActivity(again, 0).activityInfo.getComponentName());
        ListView found = (ListView) Screens.start(again).findViewById(R.id.search_result_list);
        // The result list itself serves as root, and the wait ends at its first row.
        filled(found, R.id.search_result_list, 0);
        assertEquals("u2", ((User) found.getAdapter().getItem(0)).getObjectId());
    }
}
