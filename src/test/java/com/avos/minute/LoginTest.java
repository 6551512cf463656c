/*
 * Drives the login screen against the in-process backend in backend.Backend and checks what each
 * sign-in leaves behind: users, installations, follows and sessions in its store, the user kept
 * through WPUserKeeper, toasts, and the activities started. A social sign-in keeps the user and
 * starts RecommendUsersActivity for a result. recommendRequest waits for the kept user before
 * taking that request, and callers reuse its intent both to start the recommend screen and to hand
 * the result back to login. Failures are produced by changing the store or ShareSDK's static state
 * before a click.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginTest extends AppTest {

    /** The signed-out main screen: the feed's login promo opens the login screen (no internal_login). */
    private static Activity loginFromMain() throws Exception {
        Activity guide = Screens.launch();
        ((ViewPager) guide.findViewById(R.id.guide_view_pager)).setCurrentItem(2);
        Screens.idle();
        guide.findViewById(R.id.action_guide_skip).performClick();
        Activity main = Screens.next(guide);
        // Signed out, the main screen's feed shows this promo; its click starts the login screen,
        // which Screens.next hands back.
        main.findViewById(R.id.non_login_promotion).performClick();
        return Screens.next(main);
    }

    private static String signedInId(Activity activity) {
        // readUser's result is dereferenced unchecked, so it yields a user object even when nobody
        // is signed in; the id is null then, and the tests use that null as the signed-out mark.
        return WPUserKeeper.readUser(activity).getObjectId();
    }

    /** Waits for the kept user, then for the recommend screen that the login starts for result. */
    private static IntentForResult recommendRequest(final Activity login) throws Exception {
        Screens.waitFor(() -> null != signedInId(login));
        // The test relies on the recommend screen having been started for result by the time the
        // kept user's id is readable, so the queue's next entry is that request.
        IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RecommendUsersActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1112, request.requestCode);
        return request;
    }

    /** The users the recommend screen lists, by name ("null" for the two labels). */
    private static List<String> listed(Activity recommend) {
        ListView list = (ListView) recommend.findViewById(R.id.wanpai_recommend_users);
        List<String> names = new ArrayList<String>();
        for (int i = 0; null != list.getAdapter() && i < list.getAdapter().getCount(); i++) {
            // Section labels are items whose username is null; String.valueOf turns them into the
            // text "null" that the expected lists use.
            names.add(String.valueOf(((User) list.getAdapter().getItem(i)).getUsername()));
        }
        return names;
    }

    @Test
    public void sinaSignsUpThenRecommendsAndFollows() throws Exception {
        final Activity login = loginFromMain();
        // The new user is appended, so the count before the click is also the index it lands at.
        int users = backend.Backend.store.users.size();
        login.findViewById(R.id.weibo_login).performClick();
        IntentForResult request = recommendRequest(login);

        assertEquals(users + 1, backend.Backend.store.users.size());
        backend.Store.User created = backend.Backend.store.users.get(users);
        // Social account ids are keyed by type: "1" holds the Sina id, the same type the Sina
        // share switch uses with ThirdpartyAccountKeeper.getInstance("1").
        assertEquals("sina-9001", created.social.get("1"));
        assertEquals("Lin Xiao", created.username);
        assertEquals(created.objectId, signedInId(login));
        // Installation registration is not tied to the recommend request, so it gets its own wait;
        // the first installation must carry the new user's id.
        Screens.waitFor(() -> !backend.Backend.store.installations.isEmpty());
        assertEquals(created.objectId, backend.Backend.store.installations.get(0).get("uid"));

        // recommended users (label, the four seed users), then the Sina friends who use the app
        ActivityController<RecommendUsersActivity> screen =
                Robolectric.buildActivity(RecommendUsersActivity.class, request.intent).setup();
        final Activity recommend = screen.get();
        Screens.waitFor(() -> listed(recommend).equals(
                Arrays.asList("null", "alice", "bob", "carol", "dave", "null", "bob", "carol", "dave")));
        assertTrue(null != Screens.findText(recommend.getWindow().getDecorView(),
                recommend.getString(R.string.text_recommend_source_network)));

        ListView list = (ListView) recommend.findViewById(R.id.wanpai_recommend_users);
        // Row indexes follow the expected list: 0 is the label, 1 alice, 2 bob, so child 2's
        // follow button carries bob's user, u2.
        View follow = list.getChildAt(2).findViewById(R.id.relationship_action);
        assertEquals("u2", ((User) follow.getTag(R.id.tag_user)).getObjectId());
        follow.performClick();
        // One follow is added to those already stored, so a total of six puts the new one at index
        // 5.
        Screens.waitFor(() -> backend.Backend.store.follows.size() == 6);
        backend.Store.Follow f = backend.Backend.store.follows.get(5);
        assertEquals(created.objectId + ">u2", f.from + ">" + f.to);

        // a row opens the profile; back from it lists again, bob now among the followed only
        list.getChildAt(2).performClick();
        Intent profile = shadowOf(recommend).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u2", ((User) profile.getParcelableExtra("com.avos.minute.user_intent")).getObjectId());
        screen.pause().resume();
        Screens.waitFor(() -> listed(recommend).equals(
                Arrays.asList("null", "alice", "carol", "dave", "null", "bob", "carol", "dave")));

        recommend.onBackPressed();
        assertTrue(recommend.isFinishing());
        // Feeding RESULT_CANCELED for the same request back to login makes login finish as well,
        // so leaving the recommend step also closes login.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void knownAccountSignsInNotUp() throws Exception {
        Activity login = loginFromMain();
        int users = backend.Backend.store.users.size();
        login.findViewById(R.id.tencent_login).performClick();
        IntentForResult request = recommendRequest(login);
        assertEquals(users, backend.Backend.store.users.size());
        assertEquals("u1", signedInId(login));
        Screens.waitFor(() -> !backend.Backend.store.installations.isEmpty());
        assertEquals("u1", backend.Backend.store.installations.get(0).get("uid"));
        // alice follows bob and carol already; her Tencent friends who use the app follow the label
        final Activity recommend = Screens.start(request.intent);
        Screens.waitFor(() -> listed(recommend).equals(Arrays.asList("null", "dave", "null", "bob", "carol", "dave")));
    }

    @Test
    public void recommendListsTheAppsUsersWhenTheFriendLookupFails() throws Exception {
        Screens.signIn();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RecommendUsersActivity.class)
                .putExtra("com.avos.minute.social_type", "2");
        // the backend failing the lookup (HTTP 500)
        backend.Backend.store.users.get(3).social = null;
        final Activity failed = Screens.start(intent);
        // The recommended section still fills with dave, the seed user alice does not follow,
        // while the friends section is only its label.
        Screens.waitFor(() -> listed(failed).equals(Arrays.asList("null", "dave", "null")));

        // the session ended on the server: the lookup answers code 1
        backend.Backend.store.sessions.clear();
        final Activity signedOut = Screens.start(intent);
        // Without a session the recommended section lists all four seed users, alice included, and
        // the friends section stays empty.
        Screens.waitFor(() -> listed(signedOut).equals(Arrays.asList("null", "alice", "bob", "carol", "dave", "null")));
    }

    @Test
    public void shareToFriendsPostsThePromotionAndFollowsTheAppAccount() throws Exception {
        // ShareSDK.sent is a static list that keeps entries from earlier tests, so it is cleared
        // to make indexes 0 and 1 this test's share and follow.
        ShareSDK.sent.clear();
        final Activity login = loginFromMain();
        // Turning on share_2_friend before the Sina sign-in makes that sign-in post the promotion
        // and then follow the app account, in that order.
        login.findViewById(R.id.share_2_friend).performClick();
        login.findViewById(R.id.weibo_login).performClick();
        Screens.waitFor(() -> ShareSDK.sent.size() == 2);
        HashMap<String, Object> share = ShareSDK.sent.get(0);
        assertEquals(Platform.ACTION_SHARE, share.get("action"));
        assertEquals("SinaWeibo", share.get("platform"));
        assertEquals(login.getString(R.string.recommend_sinaweibo_friend), share.get("text"));
        assertTrue(new java.io.File((String) share.get("imagePath")).length() > 0);
        HashMap<String, Object> follow = ShareSDK.sent.get(1);
        assertEquals(Platform.ACTION_FOLLOWING_USER, follow.get("action"));
        assertEquals("示例App", follow.get("account"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedSignInsShowTheWarning() throws Exception {
        Activity login = loginFromMain();
        String warning = login.getString(R.string.warning_failed_signin_wanpai);
        int users = backend.Backend.store.users.size();

        // a network with no account in the stand-in's data
        Field platforms = ShareSDK.class.getDeclaredField("platforms");
        // platforms is a private static map inside ShareSDK, reached by reflection; without its
        // Renren entry the Renren button's sign-in fails.
        platforms.setAccessible(true);
        ((Map<String, Object>) platforms.get(null)).remove("Renren");
        login.findViewById(R.id.renren_login).performClick();
        // The failure shows only as a toast, so the test waits for one; ShadowToast.reset below
        // makes the second wait need a new toast.
        Screens.waitFor(() -> null != ShadowToast.getLatestToast());
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertNull(signedInId(login));

        // the backend failing the sign up (it cannot add the user: HTTP 500)
        ShadowToast.reset();
        // Any add to the wrapped list throws UnsupportedOperationException, so the sign-up fails
        // and the user count stays as it was.
        backend.Backend.store.users = Collections.unmodifiableList(backend.Backend.store.users);
        login.findViewById(R.id.weibo_login).performClick();
        Screens.waitFor(() -> null != ShadowToast.getLatestToast());
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertNull(signedInId(login));
        assertEquals(users, backend.Backend.store.users.size());
    }

    @Test
    public void internalLoginSkipsTheRecommendStep() throws Exception {
        Activity login = Screens.signIn();
        // signIn returns the login screen it used; with internal login nothing is started for
        // result there.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }
}
