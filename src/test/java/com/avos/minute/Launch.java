package com.avos.minute;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=Launch`. Starts the backend stand-in and the launcher activity,
 * prints each screen's visible texts, saves a PNG of each to target/, then skips the guide to the
 * main screen.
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
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Screens.idle();
        guide.findViewById(R.id.action_guide_skip).performClick();

        Activity main = Screens.next(guide);
        Thread.sleep(1000);
        Screens.idle();
        show(main, "target/launch-2-main.png");
    }

    private static void show(Activity activity, String png) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : Screens.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        Screens.savePng(activity, png);
        System.out.println("saved " + png);
    }
}
