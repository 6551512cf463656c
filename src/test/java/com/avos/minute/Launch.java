package com.avos.minute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The start: `mvn -q test -Dtest=Launch`. Starts the backend stand-in and the launcher activity,
 * prints each screen's visible texts, saves a PNG of each to target/, then skips the guide to the
 * main screen and opens its drawer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        backend.Backend.start();
        Activity guide = Screens.launch();
        show(guide, "target/launch-1-guide.png");

        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_view_pager);
        // Last page index is count - 1; with three guide pages that is index 2.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Screens.idle();
        guide.findViewById(R.id.action_guide_skip).performClick();

        final Activity main = Screens.next(guide);
        final ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        final int menus = main.getResources().getStringArray(R.array.drawer_menus).length;
        // the drawer's popular tags arrive from the backend stand-in
        Screens.waitFor(() -> drawer.getAdapter().getCount() > menus + 2);
        show(main, "target/launch-2-main.png");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(drawer);
        // Advances the main looper's clock by a second so the drawer finishes opening before the
        // third PNG.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(main, "target/launch-3-drawer.png");
    }

    private static void show(Activity activity, String png) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        Screens.savePng(activity, png);
        for (String text : Screens.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        System.out.println("saved " + png);
    }
}
