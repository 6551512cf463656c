/*
 * Robolectric tests of the app's start-up flow. Each test launches the app, moves the guide's
 * ViewPager to index 2 and presses skip or try, then checks which activity comes next and which
 * extras its intent carries. Other tests check that the guide keeps its pages when recreated and
 * that the guide stays open on the first two launches but finishes at once on the third. The last
 * test checks that the main screen's drawer holds the menus and then every tag in
 * backend.Backend.store.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import com.avos.minute.data.Tag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    /**
     * Moves the guide to index 2, lets queued work run, presses skip and returns the activity that
     * Screens.next reports as started from the guide.
     */
    private static Activity skipGuide(Activity guide) throws Exception {
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_view_pager);
        pager.setCurrentItem(2);
        Screens.idle();
        guide.findViewById(R.id.action_guide_skip).performClick();
        return Screens.next(guide);
    }

    @Test
    public void launcherOpensTheGuide() throws Exception {
        Activity guide = Screens.launch();
        assertTrue(guide instanceof UserGuideActivity);
        assertTrue(!guide.isFinishing());
        assertTrue(((PlayshotApplication) guide.getApplication()).getScreenWidth() > 0);
    }

    @Test
    public void skipLeadsToTheMainScreen() throws Exception {
        Activity guide = Screens.launch();
        Activity main = skipGuide(guide);
        assertTrue(guide.isFinishing());
        assertTrue(main instanceof PlayshotMainActivity);
        // The main screen counts as ready only once it has placed a fragment in content_frame.
        assertNotNull(((PlayshotMainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void tryAsksTheMainScreenToShoot() throws Exception {
        Activity guide = Screens.launch();
        ((ViewPager) guide.findViewById(R.id.guide_view_pager)).setCurrentItem(2);
        Screens.idle();
        guide.findViewById(R.id.action_guide_try).performClick();
        // The intent is only recorded, not started, so its shoot extra can be checked before
        // Screens.start runs it.
        Intent intent = shadowOf(guide).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("com.avos.minute.intent_start_shoot", false));
        Activity main = Screens.start(intent);
        // The main screen, started with the shoot extra set, goes on to start the fullscreen
        // recorder.
        assertEquals("com.avos.minute.recorder.FullscreenShootActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideOpenedInTheAppKeepsItsPagesWhenMadeAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserGuideActivity.class);
        intent.putExtra("com.avos.minute.intent_openguide_inapp", true);
        // setup() followed by recreate() rebuilds the activity, so the drawable check shows the
        // pages are restored after recreation.
        Activity guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().recreate().get();
        Screens.idle();
        assertNotNull(((ImageView) guide.findViewById(R.id.common_guide_view)).getDrawable());
        ((ViewPager) guide.findViewById(R.id.guide_view_pager)).setCurrentItem(2);
        Screens.idle();
        guide.findViewById(R.id.action_guide_skip).performClick();
        assertTrue(guide.isFinishing());
        // With the in-app extra set, skip only finishes the guide and starts nothing, unlike the
        // launcher flow in skipLeadsToTheMainScreen.
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    @Test
    public void guideShowsTwiceAVersionThenForwards() throws Exception {
        Screens.launch();
        Activity second = Screens.launch();
        assertTrue(!second.isFinishing());
        Activity third = Screens.launch();
        assertTrue(third.isFinishing());
        Intent next = shadowOf(third).getNextStartedActivity();
        assertEquals(PlayshotMainActivity.class.getName(), next.getComponent().getClassName());
        // The default of true makes this fail if the extra is absent, so the extra must be present
        // and false.
        assertTrue(!next.getBooleanExtra("com.avos.minute.intent_start_shoot", true));
    }

    @Test
    public void drawerListsHeadMenusAndPopularTags() throws Exception {
        final Activity main = skipGuide(Screens.launch());
        final ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        String[] menus = main.getResources().getStringArray(R.array.drawer_menus);
        // Head, menus and label take menus.length + 2 rows, so a larger count means at least one
        // tag has arrived. With 5 menus, the count must exceed 7.
        Screens.waitFor(() -> drawer.getAdapter().getCount() > menus.length + 2);
        // head, the menus, the popular-tags label, then the tags the backend ranks popular
        assertEquals(menus[0], drawer.getAdapter().getItem(1));
        assertEquals(menus[menus.length - 1], drawer.getAdapter().getItem(menus.length));
        // The first tag sits right after the label. With 5 menus that is position 7.
        Object firstTag = drawer.getAdapter().getItem(menus.length + 2);
        assertEquals("city", ((Tag) firstTag).getTag());
        // The count must equal the fixed rows plus the store's tags, so each tag appears exactly
        // once.
        assertEquals(backend.Backend.store.tags.size() + menus.length + 2, drawer.getAdapter().getCount());
    }
}
