/*
 * Robolectric tests of work the app does off-screen: storing the filters fetched at start, the
 * timer that downloads filter files and sends queued plays, the per-media cap on queued plays, and
 * drawer tags served from the response cache while offline. Because these jobs run on other
 * threads, the tests wait on conditions or poll with sleeps.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.avos.minute.data.Tag;
import com.avos.minute.data.VideoFilter;
import com.avos.minute.tools.WanpaiDBAHelper;
import com.avos.minute.util.PlayStatsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

public class BackgroundJobsTest extends AppTest {

    private static List<VideoFilter> storedFilters() {
        return WanpaiDBAHelper.getInstance(RuntimeEnvironment.getApplication()).getAllVideoFilters();
    }

    @Test
    public void startStoresTheFiltersAndTheTimerFetchesTheirFilesAndSendsPlays() throws Exception {
        // The app fetches filters when it starts, so the test only waits until the database holds
        // as many as the backend store was seeded with.
        Screens.waitFor(() -> storedFilters().size() == backend.Backend.store.filters.size());
        assertEquals(backend.Backend.store.filters.get(0).get("name").getAsString(), storedFilters().get(0).getName());

        PlayStatsManager.getInstance().addPlayRecord("m2");
        PlayStatsManager.getInstance().addPlayRecord("m3");
        final File vf = RuntimeEnvironment.getApplication().getDir("vf", Context.MODE_PRIVATE);
        // the timer's first run comes 30 s after the start
        long end = System.currentTimeMillis() + 60000;
        // Polls every 200 ms for up to 60 s, twice the delay before the timer's first run, until
        // both plays reach the backend.
        while (System.currentTimeMillis() < end && backend.Backend.store.plays.size() < 2) {
            Thread.sleep(200);
        }
        assertTrue(backend.Backend.store.plays.contains("m2"));
        assertTrue(backend.Backend.store.plays.contains("m3"));
        for (VideoFilter filter : storedFilters()) {
            // The same timer run saved each filter's cover and sound as name-image and name-sound
            // in the app's private vf directory.
            assertTrue(new File(vf, filter.getName() + "-image").length() > 0);
            assertTrue(new File(vf, filter.getName() + "-sound").length() > 0);
        }
        // Sent records leave the queue, so nothing is left to poll.
        assertEquals(null, PlayStatsManager.getInstance().poll());
    }

    @Test
    public void aMediaIsQueuedForItsFirstThreePlaysOnly() {
        PlayStatsManager stats = PlayStatsManager.getInstance();
        // The queue is a singleton shared across tests, so it is cleared before and after use.
        stats.clear();
        for (int i = 0; i < 5; i++) {
            stats.addPlayRecord("m1");
        }
        int queued = 0;
        while (null != stats.poll()) {
            queued++;
        }
        // Five plays of one media yield only three queued records.
        assertEquals(3, queued);
        stats.clear();
    }

    @Test
    public void offlineTheDrawerTagsComeFromTheResponseCache() throws Exception {
        Activity main = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class));
        final ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        final int menus = main.getResources().getStringArray(R.array.drawer_menus).length;
        // More rows than the fixed menus plus two shows that tags from the backend were appended.
        Screens.waitFor(() -> drawer.getAdapter().getCount() > menus + 2);
        int online = drawer.getAdapter().getCount();

        // the stand-in changes, but the app is offline: it answers from what it cached
        backend.Backend.store.tags.clear();
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        lost.putExtra("noConnectivity", true);
        // A broadcast with noConnectivity true puts the app offline, so the second screen's tags
        // come from the cache even though the backend's tags were cleared.
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        Screens.idle();
        Activity offline = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class));
        ListView offlineDrawer = (ListView) offline.findViewById(R.id.drawer_list);
        assertEquals(online, offlineDrawer.getAdapter().getCount());
        assertEquals("city", ((Tag) offlineDrawer.getAdapter().getItem(menus + 2)).getTag());

        Intent back = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        back.putExtra("noConnectivity", false);
        RuntimeEnvironment.getApplication().sendBroadcast(back);
        Screens.idle();
    }
}
