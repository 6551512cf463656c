/*
 * Drives the profile screens end to end under Robolectric, opening profiles from the main feed,
 * the drawer head, a followers tab or a relationship list, and checks what they show against the
 * backend's store. Helpers find views, poll for asynchronous loads through Screens.waitFor, and
 * read list rows that start past the adapter's first two items. A new avatar or cover goes through
 * a pick dialog, a gallery result, a crop result and then a ProfileUpdateService run, in that
 * order. Store fields are shared between calls, so a test that replaces one puts it back.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.sharesdk.framework.ShareSDK;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.service.ProfileUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileTest extends AppTest {

    /**
     * Searches start at the decor view rather than the content view, so the whole activity window
     * is covered.
     */
    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static Activity main() throws Exception {
        // Whether Screens.signIn ran before this decides what the drawer head and feed show.
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlayshotMainActivity.class));
    }

    /** Taps the drawer's head row (the user's name, or the signed-out title). */
    static Activity tapDrawerHead(Activity main) throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // The head is the list's first child, so the drawer must already be laid out; the click
        // goes to the username view inside it.
        drawer.getChildAt(0).findViewById(R.id.profile_username).performClick();
        return Screens.next(main);
    }

    static boolean follows(String from, String to) {
        // Linear scan: true as soon as any follow record matches both ends, so duplicates make no
        // difference. A null follows list would throw, so this is only called while the store's
        // list is in place.
        for (backend.Store.Follow f : backend.Backend.store.follows) {
            if (f.from.equals(from) && f.to.equals(to)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> rows(Activity profile) {
        // The list has header views, so its adapter is a HeaderViewListAdapter; unwrapping it
        // leaves only the fragment's own items.
        ListAdapter adapter = ((HeaderViewListAdapter) ((ListView) profile.findViewById(android.R.id.list))
                .getAdapter()).getWrappedAdapter();
        List<Object> rows = new ArrayList<Object>();
        // Items 0 and 1 of the wrapped adapter are skipped as well, so a size of 2 means four
        // items in the adapter.
        for (int i = 2; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /** Waits until the profile has no request in flight (its tabs ignore taps meanwhile). */
    static void settle(Activity profile) throws Exception {
        final ProfileFragment fragment = (ProfileFragment) ((ProfileActivity) profile)
                .getSupportFragmentManager().findFragmentById(R.id.container);
        // Polls until no thread holds the fragment's write lock, which the profile keeps while a
        // request is in flight.
        Screens.waitFor(() -> !fragment.lock.isWriteLocked());
    }

    private static void waitForText(final Activity activity, final String text) throws Exception {
        // Polls until the text appears anywhere under the window's root view.
        Screens.waitFor(() -> null != Screens.findText(root(activity), text));
    }

    @Test
    public void feedRowAuthorOpensTheirProfileWithVideosAndFollowers() throws Exception {
        Screens.signIn();
        final Activity main = main();
        waitForText(main, "bob");
        Screens.findText(root(main), "bob").performClick();
        final Activity profile = Screens.next(main);
        assertTrue(profile instanceof ProfileActivity);
        waitForText(profile, "Cats, mostly");
        // Waiting for two rows and then for the lock keeps the list from changing while the loop
        // reads it; every row must be a Media by u2.
        Screens.waitFor(() -> rows(profile).size() == 2);
        settle(profile);
        for (Object row : rows(profile)) {
            assertEquals("u2", ((Media) row).getUser().getObjectId());
        }

        profile.findViewById(R.id.tab_followers).performClick();
        // The video tab also has two rows, so the type check stops the wait from passing on the
        // old Media rows before the followers replace them.
        Screens.waitFor(() -> rows(profile).size() == 2 && rows(profile).get(0) instanceof User);
        assertEquals("carol", ((User) rows(profile).get(0)).getUsername());
        assertEquals("alice", ((User) rows(profile).get(1)).getUsername());
        assertNotNull(Screens.findText(root(profile), "carol"));
    }

    @Test
    public void drawerHeadOpensOwnProfileOrSignInWhenSignedOut() throws Exception {
        // Signed out, the same head row opens LoginActivity instead of a profile.
        Activity login = tapDrawerHead(main());
        assertTrue(login instanceof LoginActivity);

        Screens.signIn();
        final Activity profile = tapDrawerHead(main());
        assertTrue(profile instanceof ProfileActivity);
        waitForText(profile, "Short clips of the city");
        assertNotNull(Screens.findText(root(profile), "alice"));
        // own videos include the private one
        Screens.waitFor(() -> rows(profile).size() == 2);
        // on one's own profile the follow button shares the profile
        assertEquals(R.drawable.ic_share_profile,
                shadowOf(((ImageView) profile.findViewById(R.id.profile_follow_status)).getDrawable())
                        .getCreatedFromResId());
    }

    @Test
    public void followAndUnfollowFromTheirProfile() throws Exception {
        Screens.signIn();
        final Activity own = tapDrawerHead(main());
        Screens.waitFor(() -> rows(own).size() == 2);
        // Without settling, the followers tab would ignore the tap while the videos are still
        // loading.
        settle(own);
        own.findViewById(R.id.tab_followers).performClick();
        waitForText(own, "dave");
        Screens.findText(root(own), "dave").performClick();
        final Activity dave = Screens.next(own);
        Screens.waitFor(() -> rows(dave).size() == 1);

        // The follow must be absent first, so the tap below is what creates it.
        assertFalse(follows("u1", "u4"));
        dave.findViewById(R.id.profile_follow_status).performClick();
        Screens.waitFor(() -> follows("u1", "u4"));
        // The same button toggles: a second tap removes the follow that the first tap made.
        dave.findViewById(R.id.profile_follow_status).performClick();
        Screens.waitFor(() -> !follows("u1", "u4"));
    }

    /**
     * Taps the view, picks a picture from the gallery and lets the cropper write, in the given colour,
     * the size asked for where asked; answers the cropped file.
     */
    private static File pickAndCrop(Activity profile, int viewId, int color) throws Exception {
        Intent crop = pick(profile, viewId);
        // The crop request names its output file through MediaStore.EXTRA_OUTPUT.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The output directory may not exist yet, and FileOutputStream would fail without it.
        cropped.getParentFile().mkdirs();
        // The size comes from the request's outputX and outputY extras, so the written file
        // matches what the profile asked for.
        writePng(Bitmap.createBitmap(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0),
                Bitmap.Config.ARGB_8888), cropped, color);
        // The result carries no data, so the profile has to read the picture from the output path
        // it chose.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Screens.idle();
        return cropped;
    }

    /** Taps the view and picks a picture from the gallery; answers the cropper's request. */
    private static Intent pick(Activity profile, int viewId) throws Exception {
        profile.findViewById(viewId).performClick();
        // The tap opens a chooser dialog, which must be showing before its gallery option is
        // tapped.
        Dialog pick = ShadowDialog.getLatestDialog();
        assertTrue(pick.isShowing());
        pick.findViewById(R.id.pick_picture_from_photos).performClick();
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        // the gallery hands back a picture
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A red 600-by-400 picture differs from every crop colour used, so a pixel read later
        // shows whether the cropped file or the picked one is on screen.
        writePng(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888), picked, Color.RED);
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screens.idle();

        // After the gallery result the profile asks for a crop of exactly the picked file.
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        return crop;
    }

    /** Runs the ProfileUpdateService the profile started, as the system would. */
    private static void runProfileUpdate() {
        // getNextStartedService takes the intent off the queue, so a second call sees only
        // services started later.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProfileUpdateService.class.getName(), update.getComponent().getClassName());
        // Flags 0 and start id 1 stand for a single, first start of the service.
        Robolectric.buildService(ProfileUpdateService.class, update).create().startCommand(0, 1);
    }

    private static Bitmap shown(Activity profile, int viewId) {
        // The view must hold a BitmapDrawable here or the cast fails.
        return ((BitmapDrawable) ((ImageView) profile.findViewById(viewId)).getDrawable()).getBitmap();
    }

    @Test
    public void changedAvatarIsUploadedStoredAndShown() throws Exception {
        Screens.signIn();
        final Activity profile = tapDrawerHead(main());
        Screens.waitFor(() -> rows(profile).size() == 2);

        File cropped = pickAndCrop(profile, R.id.profile_user_avatar, Color.BLUE);
        Bitmap shown = shown(profile, R.id.profile_user_avatar);
        // A blue bitmap 300 pixels wide shows the cropped file, not the 600-by-400 red pick.
        assertEquals(300, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(10, 10));

        runProfileUpdate();
        final backend.Store.User alice = backend.Backend.store.users.get(0);
        // Done only when the store's avatar URL has moved off its seeded value and the user kept
        // on the device carries the same URL.
        Screens.waitFor(() -> !alice.profileUrl.equals("http://images.example/avatar/u1.png")
                && null != WPUserKeeper.readUser(profile).getProfileUrl()
                && WPUserKeeper.readUser(profile).getProfileUrl().equals(alice.profileUrl));
        // The stored file's key is the URL's last path segment, e.g. ".../avatar/k.png" gives
        // "k.png", kept under "wanpai_image/k.png".
        String key = alice.profileUrl.substring(alice.profileUrl.lastIndexOf('/') + 1);
        assertEquals(cropped.length(), backend.Backend.store.files.get("wanpai_image/" + key).length);
    }

    @Test
    public void changedCoverIsUploadedStoredAndShown() throws Exception {
        Screens.signIn();
        final Activity profile = tapDrawerHead(main());
        Screens.waitFor(() -> rows(profile).size() == 2);

        File cropped = pickAndCrop(profile, R.id.profile_background, Color.GREEN);
        assertEquals(Color.GREEN, shown(profile, R.id.profile_background).getPixel(10, 10));

        runProfileUpdate();
        final backend.Store.User alice = backend.Backend.store.users.get(0);
        Screens.waitFor(() -> !alice.cover_url.equals("http://images.example/cover.png")
                && alice.cover_url.equals(WPUserKeeper.readUser(profile).getCover_url()));
        String key = alice.cover_url.substring(alice.cover_url.lastIndexOf('/') + 1);
        assertEquals(cropped.length(), backend.Backend.store.files.get("wanpai_image/" + key).length);
        // Changing the cover must leave the avatar URL at its seeded value.
        assertEquals("http://images.example/avatar/u1.png", alice.profileUrl);
    }

    @Test
    public void cancelledCropChangesNothing() throws Exception {
        Screens.signIn();
        final Activity profile = tapDrawerHead(main());
        Screens.waitFor(() -> rows(profile).size() == 2);
        pickAndCrop(profile, R.id.profile_user_avatar, Color.BLUE);
        // Taking the avatar's update intent here empties the queue for the check below.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // a cover is picked, then its crop cancelled: the avatar's crop is still on storage
        shadowOf(profile).receiveResult(pick(profile, R.id.profile_background), Activity.RESULT_CANCELED, null);
        Screens.idle();
        // Null means the cancelled crop started no update, even though the avatar's cropped file
        // is still on storage.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void profileThatFailsToLoadStaysUsable() throws Exception {
        Screens.signIn();
        // a mention of a name that is nobody's: the server answers code 2
        User nobody = new User();
        // Only a username is set, so the profile is looked up by name.
        nobody.setUsername("zed");
        // Returning from settle proves the load ended and released its lock after the error.
        settle(Screens.start(profileOf(nobody)));

        // the server failing (HTTP 500) on bob's profile: his followers still load from the tab
        List<backend.Store.Follow> follows = backend.Backend.store.follows;
        // With no follows list the server fails on this profile; the list is restored before the
        // tab tap so the followers can load.
        backend.Backend.store.follows = null;
        User bob = new User();
        bob.setObjectId("u2");
        final Activity profile = Screens.start(profileOf(bob));
        settle(profile);
        backend.Backend.store.follows = follows;
        profile.findViewById(R.id.tab_followers).performClick();
        Screens.waitFor(() -> rows(profile).size() == 2 && rows(profile).get(0) instanceof User);

        // offline, with nothing cached for carol's profile: the load still ends
        connected(false);
        User carol = new User();
        carol.setObjectId("u3");
        // The finally block brings connectivity back even if the offline load never ends and
        // settle throws.
        try {
            settle(Screens.start(profileOf(carol)));
        } finally {
            connected(true);
        }
    }

    private static void connected(boolean up) {
        // The noConnectivity extra is the inverse of up; idling lets receivers handle the
        // broadcast before this returns.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", !up));
        Screens.idle();
    }

    private static Intent profileOf(User user) {
        return new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("com.avos.minute.user_intent", user).putExtra("com.avos.minute.self_intent", 0);
    }

    @Test
    public void ownProfileSharesItsAddressAndAScreenshotToSinaFacebookAndWechat() throws Exception {
        Screens.signIn();
        // The list of sent shares is static, so it is cleared to make indexes 0 to 2 belong to
        // this test.
        ShareSDK.sent.clear();
        final Activity profile = tapDrawerHead(main());
        waitForText(profile, "Short clips of the city");
        // The expected text is the share string followed by u1's profile address.
        String text = profile.getString(R.string.profile_share_text) + "http://www.video-app.example/users/u1";

        // On one's own profile this button opens a share dialog rather than following.
        profile.findViewById(R.id.profile_follow_status).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_share_to_sina).performClick();
        // Sina and Facebook go through a message screen whose text field starts with the share
        // text.
        Activity message = Screens.next(profile);
        assertEquals(text, ((EditText) message.findViewById(R.id.share_message_text)).getText().toString());
        message.findViewById(R.id.share_message_send).performClick();
        Screens.waitFor(() -> ShareSDK.sent.size() == 1);
        assertEquals("SinaWeibo", ShareSDK.sent.get(0).get("platform"));
        assertEquals(text, ShareSDK.sent.get(0).get("text"));
        String screenshot = (String) ShareSDK.sent.get(0).get("imagePath");
        // The image path must decode, so a real screenshot file was written.
        assertNotNull(BitmapFactory.decodeFile(screenshot));

        profile.findViewById(R.id.profile_follow_status).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_share_to_facebook).performClick();
        Screens.next(profile).findViewById(R.id.share_message_send).performClick();
        Screens.waitFor(() -> ShareSDK.sent.size() == 2);
        assertEquals("Facebook", ShareSDK.sent.get(1).get("platform"));
        assertEquals(text, ShareSDK.sent.get(1).get("text"));
        // Facebook gets the same screenshot path as Sina, so the screenshot is not taken again.
        assertEquals(screenshot, ShareSDK.sent.get(1).get("imagePath"));
        // each answer comes on the stand-in's own thread: it toasts and that thread ends
        Screens.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("sharesdk-")));
        assertEquals(profile.getString(R.string.text_share_success), ShadowToast.getTextOfLatestToast());

        // Wechat goes out directly, as a web page (share type 1 for a profile)
        profile.findViewById(R.id.profile_follow_status).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_share_to_weixin).performClick();
        Screens.waitFor(() -> ShareSDK.sent.size() == 3);
        HashMap<String, Object> wechat = ShareSDK.sent.get(2);
        assertEquals("Wechat", wechat.get("platform"));
        assertEquals(1, wechat.get("shareType"));
        assertEquals(text, wechat.get("text"));
        assertEquals("http://www.video-app.example/users/u1", wechat.get("url"));
        assertEquals(screenshot, wechat.get("imagePath"));
    }

    @Test
    public void relationshipScreenListsFollowersAndFollowingsAndFollowsFromARow() throws Exception {
        Screens.signIn();
        // The kept user after sign-in is alice, u1.
        User alice = WPUserKeeper.readUser(RuntimeEnvironment.getApplication());
        final Activity followers = Screens.start(relationships(alice, "followed-by"));
        waitForText(followers, "dave");
        assertNotNull(Screens.findText(root(followers), "bob"));
        // Tapping the row's button next to dave's name makes u1 follow u4.
        action(Screens.findText(root(followers), "dave")).performClick();
        Screens.waitFor(() -> follows("u1", "u4"));

        final Activity followings = Screens.start(relationships(alice, "followings"));
        waitForText(followings, "carol");
        // On the followings list the same button unfollows bob, removing u1 to u2.
        action(Screens.findText(root(followings), "bob")).performClick();
        Screens.waitFor(() -> !follows("u1", "u2"));

        // Tapping a name, not the button, opens that user's profile with the user passed as an
        // extra.
        Screens.findText(root(followings), "carol").performClick();
        Intent profile = shadowOf(followings).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u3", ((User) profile.getParcelableExtra("com.avos.minute.user_intent")).getObjectId());
    }

    /** The follow button in the row of the given view. */
    private static View action(View view) {
        // Climbs from the text view until an ancestor's subtree holds the button; the first such
        // ancestor is the row, so the button found belongs to that row.
        while (null == view.findViewById(R.id.relationship_action)) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.relationship_action);
    }

    private static Intent relationships(User user, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RelationshipActivity.class);
        intent.putExtra("com.avos.minute.user_intent", user);
        intent.putExtra("com.avos.minute.relationship_intent", type);
        return intent;
    }

    private static void writePng(Bitmap bitmap, File file, int color) throws Exception {
        // The whole bitmap is filled with one colour, and PNG is lossless, so any pixel reads back
        // as exactly that colour.
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
