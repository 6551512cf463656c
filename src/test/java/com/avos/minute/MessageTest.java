/*
 * Checks the drawer's message row, child 4 of the drawer list on PlayshotMainActivity, against the
 * in-process backend: the unread badge, the likes and comments tabs with their unread rows, links
 * from a message to a profile or video, the signed-out prompt, and the message page's loading
 * spinner. New messages are made before the main screen starts, by calling the backend's HTTP API
 * directly as another user through call. tab switches the pager and waits for the list whose first
 * message has the wanted action, since the pages fill asynchronously.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.minute.data.ActivityItem;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MessageTest extends AppTest {

    /** A form request to the backend stand-in as a user; answers that user's session cookie. */
    private static String call(String path, String form, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/api/v1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (session != null) c.setRequestProperty("Cookie", session);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
        String cookie = c.getHeaderField("Set-Cookie");
        c.getInputStream().close();
        // The Set-Cookie value is cut at its first ';', keeping the name=value pair: "s=abc;
        // Path=/" gives "s=abc". With no Set-Cookie the given session is passed through, so a
        // signin's result can be reused for later calls.
        return cookie == null ? session : cookie.substring(0, cookie.indexOf(';'));
    }

    private static Activity main() throws Exception {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class));
    }

    private static View drawerRow(Activity main, int position) {
        return ((ListView) main.findViewById(R.id.drawer_list)).getChildAt(position);
    }

    /** The message list of one tab of the activity row (its messages have the given action), once loaded. */
    private static ListView tab(final Activity main, int page, final int action) throws Exception {
        Screens.idle();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        Screens.idle();
        // A one-element array lets the lambda hand the found list back out.
        final ListView[] found = new ListView[1];
        Screens.waitFor(() -> {
            ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
            // ViewPager keeps neighbouring pages as children whose order need not match page
            // order, so every child is searched.
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView l = (ListView) pager.getChildAt(i).findViewById(R.id.activity_list);
                // Beyond a matching first message, the list must have laid-out rows, since callers
                // read child views; when several lists match, the last one found wins.
                if (l.getAdapter() != null && l.getAdapter().getCount() > 0
                        && action == ((ActivityItem) l.getAdapter().getItem(0)).getAction()
                        && l.getChildCount() > 0) {
                    found[0] = l;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String from(ListView list, int position) {
        return ((ActivityItem) list.getAdapter().getItem(position)).getFrom_user().getUsername();
    }

    private static boolean unread(ListView list, int position) {
        // Unread rows get a white ColorDrawable background; any other colour counts as read.
        return Color.WHITE == ((ColorDrawable) list.getChildAt(position).getBackground()).getColor();
    }

    @Test
    public void likeAndCommentShowUnreadUnderTheirTabsUntilRead() throws Exception {
        Screens.signIn();
        PlayshotApplication app = (PlayshotApplication) RuntimeEnvironment.getApplication();
        app.setLastestMsgId(5); // alice read her earlier messages (seed ids 1 to 5)
        // Carol signs in through the API with social type 2 and her id, then likes and comments on
        // m1, alice's video, giving alice two new messages.
        String carol = call("signin", "social_type=2&userid=tqq-2003", null);
        call("media/m1/likes", "", carol);
        call("media/m1/comments", "content=Lovely", carol);

        final Activity main = main();
        final TextView badge = (TextView) drawerRow(main, 4).findViewById(R.id.drawer_number);
        Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // The 2 counts only carol's like and comment, the messages above the read id.
        assertEquals("2", badge.getText().toString());

        drawerRow(main, 4).performClick();
        // Page 0 holds messages with action 1 (likes), page 1 those with action 0 (comments).
        ListView likes = tab(main, 0, 1);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        assertTrue(Screens.readable((TextView) tabs.getChildAt(1)));
        assertEquals("carol", from(likes, 0));
        assertTrue(unread(likes, 0));
        assertEquals("bob", from(likes, 1));
        assertTrue(!unread(likes, 1));
        ListView comments = tab(main, 1, 0);
        assertEquals("Lovely", ((ActivityItem) comments.getAdapter().getItem(0)).getContent());
        assertTrue(unread(comments, 0));
        assertTrue(!unread(comments, 1));
        // Showing both tabs marks every message read, bringing the application's unread count to
        // 0.
        assertEquals(0, app.getUnreadMsgCount());

        // Going home from the message page returns to the drawer, where the badge hides once
        // nothing is unread.
        shadowOf(main).clickMenuItem(android.R.id.home);
        Screens.waitFor(() -> drawerRow(main, 4).findViewById(R.id.drawer_number).getVisibility() != View.VISIBLE);
    }

    @Test
    public void messageUserOpensTheProfileAndItsVideoTheVideo() throws Exception {
        Screens.signIn();
        Activity main = main();
        drawerRow(main, 4).performClick();
        ListView likes = tab(main, 0, 1);
        View row = likes.getChildAt(0);
        // The first like row is bob's (u2); its avatar opens his profile and its thumbnail opens
        // the liked video, m1.
        row.findViewById(R.id.activity_avatar).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u2", ((User) profile.getParcelableExtra("com.avos.minute.user_intent")).getObjectId());
        row.findViewById(R.id.activity_video_thumb).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("m1", ((Media) video.getParcelableExtra("com.avos.minute.video_intent")).getObject_id());
        Activity single = Screens.start(video);
        Screens.waitFor(() -> null != Screens.findText(single.getWindow().getDecorView(), "alice:Morning walk #city#"));
    }

    @Test
    public void signedOutActivityRowShowsTheLoginPrompt() throws Exception {
        Activity main = main();
        drawerRow(main, 4).performClick();
        Screens.idle();
        View prompt = main.findViewById(R.id.non_login_promotion);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        // Signed out, the web page is kept invisible behind the prompt.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.activity_webview).getVisibility());
        prompt.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInFromTheActivityPromptTheSpinnerGivesWayToThePageOnEveryReload() throws Exception {
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<PlayshotMainActivity> controller = Robolectric.buildActivity(PlayshotMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class)).setup();
        Activity main = controller.get();
        drawerRow(main, 4).performClick();
        Screens.idle();
        main.findViewById(R.id.non_login_promotion).performClick();
        // Signing in after the prompt's click leaves this main activity in place, so its resumes
        // see the signed-in user.
        Screens.signIn();
        WebView page = (WebView) main.findViewById(R.id.activity_webview);
        View spinner = ((View) page.getParent()).findViewById(R.id.loading);
        for (int resume = 0; resume < 2; resume++) {
            // Each resume loads u1's new-messages page again and shows the spinner; progress
            // reaching 100 hides it, checked over two resumes so the spinner returns every time.
            controller.pause().resume();
            assertEquals("http://api.example/api/v1/users/u1/messages/new", shadowOf(page).getLastLoadedUrl());
            assertEquals(View.VISIBLE, spinner.getVisibility());
            // The host has no web engine: the page's progress is reported as WebView reports it.
            for (int progress : new int[] {10, 90, 100}) {
                shadowOf(page).getWebChromeClient().onProgressChanged(page, progress);
            }
            assertEquals(View.GONE, spinner.getVisibility());
        }
    }
}
