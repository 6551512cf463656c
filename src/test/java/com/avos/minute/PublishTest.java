/*
 * Drives the video publish flow end to end under Robolectric. Most tests build a publish screen
 * from a copied sample clip and set the simulated network type. They press the share menu item,
 * then either run the ShareService the app started or inspect the offline task queue in the
 * WanpaiDBAHelper database. Backend.store (users, media, files) and ShareSDK.sent are shared state
 * that tests read, clear, and sometimes edit to force a failure. Order matters: network(...) must
 * be set before publishing, because the network type decides between starting the service, queuing
 * offline, or asking first on mobile data.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.avos.minute.auth.ThirdpartyAccountKeeper;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Media;
import com.avos.minute.data.VideoSendTask;
import com.avos.minute.service.ShareService;
import com.avos.minute.tools.FileUploader;
import com.avos.minute.tools.OfflineTaskCollection;
import com.avos.minute.tools.WanpaiDBAHelper;
import com.avos.minute.wxapi.WXEntryActivity;

import backend.Backend;
import backend.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/** Publishing a recorded video, the offline queue, and sharing videos to the networks. */
public class PublishTest extends AppTest {

    /**
     * Every helper takes system services from this one Robolectric application, so shadows set in
     * one place are seen by the screens the test starts.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The active network: a ConnectivityManager type, or -1 for none. */
    private static void network(int type) {
        // A negative type becomes a null active network, which the app reads as offline. Any other
        // type becomes a connected NetworkInfo of that type, so TYPE_WIFI and TYPE_MOBILE can lead
        // to different publish paths.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens the publish screen for a freshly recorded clip, with the extras the preview screen gives it. */
    private static Activity publishScreen(boolean signIn) throws Exception {
        // Signs in only when asked and no user is kept yet, so a second publishScreen(true) in the
        // same test reuses the existing session.
        if (signIn && null == WPUserKeeper.readUser(app()).getObjectId()) {
            Screens.signIn();
        }
        // The nanoTime suffix gives each call its own file, so queuing several clips never
        // overwrites a video that an earlier queued task still points to.
        File video = new File(app().getExternalFilesDir("clips"), "clip-" + System.nanoTime() + ".mp4");
        video.getParentFile().mkdirs();
        Files.copy(new File("stubs/backend/files/video/m1.mp4").toPath(), video.toPath());
        // Gives the metadata retriever shadow a 480x480 frame at time 0 for this exact path, which
        // cropAndStoreVideoThumb reads to make the thumbnail passed as the image extra.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
        // The extras carry the thumbnail and video paths, a 480x480 size, loop type 1 and
        // not-from-camera. Loop type 1 is what the first test later finds in media.loop_type.
        Intent intent = new Intent(app(), MediaPublishActivity.class);
        intent.putExtra("com.avos.minute.image_intent", FileUploader.getInstance().cropAndStoreVideoThumb(video.getPath(), 0, 0, 480, 480));
        intent.putExtra("com.avos.minute.video_intent", video.getPath());
        intent.putExtra("com.avos.minute.video_width", 480);
        intent.putExtra("com.avos.minute.video_height", 480);
        intent.putExtra("com.avos.minute.video_loop", 1);
        intent.putExtra("com.avos.minute.video_camera", false);
        return Screens.start(intent);
    }

    private static void describe(Activity publish, String text) {
        ((EditText) publish.findViewById(R.id.share_description)).setText(text);
    }

    private static void publish(Activity publish) {
        // Idling after the click runs the work the click posted, so the activity has already
        // finished, started the login, shown a dialog, or started the service by the time the
        // caller checks.
        shadowOf(publish).clickMenuItem(R.id.action_share);
        Screens.idle();
    }

    /** Runs the service the app started, as the system would (Robolectric starts none itself). */
    private static void startShareService() {
        // getNextStartedService consumes the recorded intent, so each publish can be run once, and
        // the assertion rejects any other service. startCommand(0, 1) passes flags 0 and start id
        // 1.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ShareService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ShareService.class, started).create().startCommand(0, 1);
    }

    /** Runs the started ShareService and returns the media it registered. */
    private static Store.Media runShareService() throws Exception {
        // New media is appended, so the entry at the old size is the one this run registered. The
        // wait is needed because upload and register answers arrive asynchronously through the
        // main looper.
        final int before = Backend.store.media.size();
        startShareService();
        Screens.waitFor(() -> Backend.store.media.size() > before);
        return Backend.store.media.get(before);
    }

    private static String uploadedKey(String url) {
        // Keeps only the text after the last slash, so a media_path ending in "/abc.mp4" gives
        // "wanpai_media/abc.mp4", the key under which Backend.store.files holds the upload.
        return "wanpai_media/" + url.substring(url.lastIndexOf('/') + 1);
    }

    /** Starts the picker the view opens for a result, waits for its list and picks the first row. */
    private static void pickFirst(Activity publish, int viewId, int listId) throws Exception {
        publish.findViewById(viewId).performClick();
        // The picker is built from the intent the publish screen recorded, and its list fills
        // asynchronously, hence the wait before clicking row 0.
        Activity picker = Screens.start(shadowOf(publish).getNextStartedActivity());
        final ListView list = (ListView) picker.findViewById(listId);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        // The row click must finish the picker with a result. Because separately built activities
        // do not pass results to each other, the result is handed back to the publish screen by
        // hand.
        assertTrue(picker.isFinishing());
        shadowOf(publish).receiveResult(new Intent(publish, picker.getClass()),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void publishUploadsRegistersAndShowsInTheProfile() throws Exception {
        // Wi-Fi makes the publish start the service at once, without queuing or asking.
        network(ConnectivityManager.TYPE_WIFI);
        Activity publish = publishScreen(true);
        // the app asks for a fix (as the preview screen does) and the device reports one near the places
        ((PlayshotApplication) app()).refreshCurrentLocation();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Screens.idle();

        describe(publish, "Evening walk");
        pickFirst(publish, R.id.location, R.id.location_list);
        String place = ((TextView) publish.findViewById(R.id.fine_location_text)).getText().toString();
        // The location text must differ from the "add location" placeholder, which shows that the
        // picked place came back to the screen.
        assertTrue(!place.equals(publish.getString(R.string.add_location)));
        // The picked tag is added to the description, which is why the expected text below is
        // "Evening walk #city# ", with the tag wrapped in # and followed by a space.
        pickFirst(publish, R.id.button_hash, R.id.candidate_tag_list);
        publish.findViewById(R.id.button_visible).performClick();
        // The network option of the visibility dialog is what the later check finds as privacy 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_network).performClick();
        File watermark = new File(WPUserKeeper.getUserWatermarkFile());
        // Deleting the watermark first means that its presence after publishing shows this publish
        // wrote it.
        watermark.delete();
        publish(publish);
        assertTrue(publish.isFinishing());
        assertTrue(watermark.exists());

        Store.Media media = runShareService();
        assertEquals("u1", media.uid);
        assertEquals("Evening walk #city# ", media.description);
        assertEquals(place, media.location);
        assertEquals(1, media.privacy);
        assertEquals(1, media.loop_type);
        // The uploaded video must be stored under the key taken from the registered media path.
        assertNotNull(Backend.store.files.get(uploadedKey(media.media_path)));

        // the drawer's head opens the signed-in user's profile, which lists the new video
        Activity main = Screens.start(new Intent(app(), PlayshotMainActivity.class));
        ((ListView) main.findViewById(R.id.drawer_list)).getChildAt(0).findViewById(R.id.profile_username).performClick();
        // Screens.next starts the profile that the click on the drawer head recorded.
        final Activity profile = Screens.next(main);
        // The profile loads its videos asynchronously, so visible texts are scanned on each looper
        // pass until one contains the new description.
        Screens.waitFor(() -> {
            for (String text : Screens.texts(profile.getWindow().getDecorView())) {
                if (text.contains("Evening walk #city#")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void tagPickerListsEachTagOnceAfterAResume() throws Exception {
        // setup takes the picker through create, start and resume, and the list adapter arrives
        // later.
        ActivityController<TagPickerActivity> picker = Robolectric.buildActivity(TagPickerActivity.class).setup();
        final ListView list = (ListView) picker.get().findViewById(R.id.candidate_tag_list);
        Screens.waitFor(() -> list.getAdapter() != null);
        final ListAdapter first = list.getAdapter();
        // Pausing and resuming reloads the tags into a new adapter. An equal count shows the
        // reload replaced the earlier tags instead of adding them again.
        picker.pause().resume();
        Screens.waitFor(() -> list.getAdapter() != first);
        assertEquals(first.getCount(), list.getAdapter().getCount());
    }

    @Test
    public void publishingSignedOutOpensTheLogin() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // Signed out, publishing must start the login, keep the publish screen open, and start no
        // service.
        Activity publish = publishScreen(false);
        publish(publish);
        assertEquals(LoginActivity.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!publish.isFinishing());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /** Publishes with no network: the task waits in the offline queue. */
    private static VideoSendTask queueOffline(String description) throws Exception {
        // With no active network, publishing goes to the offline queue instead of starting the
        // service.
        network(-1);
        Activity publish = publishScreen(true);
        describe(publish, description);
        publish(publish);
        assertTrue(publish.isFinishing());
        assertNull(shadowOf(app()).getNextStartedService());
        // The task just queued is read from the end of the list and returned so callers can check
        // its files.
        List<VideoSendTask> tasks = WanpaiDBAHelper.getInstance(app()).getAllTasks();
        assertEquals(description, tasks.get(tasks.size() - 1).getDescription());
        return tasks.get(tasks.size() - 1);
    }

    /** Taps the first task's thumbnail in the offline list, then a button of the action dialog. */
    private static void offlineAction(Activity offline, int button) {
        ListView list = (ListView) offline.findViewById(R.id.offlinetask_list);
        // A tap on the first row's thumbnail opens the action dialog, and the requested button is
        // clicked inside it.
        list.getChildAt(0).findViewById(R.id.video_thumb).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Screens.idle();
    }

    @Test
    public void offlinePublishQueuesAndUploadingFromTheOfflineListPublishes() throws Exception {
        queueOffline("Subway ride");
        Activity main = Screens.start(new Intent(app(), PlayshotMainActivity.class));
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // The offline entry is expected one row past the menu array's length, so with 5 menu
        // strings it is row 6. Its label is the format filled with a count of 1.
        int row = main.getResources().getStringArray(R.array.drawer_menus).length + 1;
        assertEquals(String.format(main.getString(R.string.label_offline_task_text_format), 1),
                drawer.getAdapter().getItem(row));
        drawer.getChildAt(row).performClick();
        Activity offline = Screens.next(main);
        assertTrue(offline instanceof OfflineTaskActivity);

        offlineAction(offline, R.id.action_upload_task);
        // The network comes back before the republish, so this time the share goes to the service
        // instead of the queue again.
        network(ConnectivityManager.TYPE_WIFI);
        Activity publish = Screens.start(shadowOf(offline).getNextStartedActivity());
        assertTrue(publish instanceof MediaPublishActivity);
        assertEquals("Subway ride", ((EditText) publish.findViewById(R.id.share_description)).getText().toString());
        publish(publish);
        assertEquals("Subway ride", runShareService().description);
        // A successful run from the offline list also removes the task from the queue.
        assertEquals(0, WanpaiDBAHelper.getInstance(app()).getAllTasks().size());
    }

    @Test
    public void afternoonTasksKeepTheirTimeAndTheOlderQueueIsKeptByTheUpgrade() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now three in the afternoon
        int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        try {
            // the database as the older version left it: its queue (version 2) holds one task
            WanpaiDBAHelper.getInstance(app()).close();
            Field instance = WanpaiDBAHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            app().deleteDatabase("wanpai");
            // The first task is written through OfflineTaskCollection before any helper reopens
            // the database.
            OfflineTaskCollection.getInstance(app()).addTask(new VideoSendTask("v.mp4", "t.jpg", "", 2, 0, 0,
                    false, false, 480, 480, 0, "Queued before the update", null, false));
            // the updated app opens it at its start
            WanpaiDBAHelper.getInstance(app());

            queueOffline("Queued after the update");
            List<VideoSendTask> tasks = WanpaiDBAHelper.getInstance(app()).getAllTasks();
            // The upgrade must keep the older task first, and both tasks must keep their creation
            // time. A shift of even one whole hour would fall outside the 60000 ms window.
            assertEquals(2, tasks.size());
            assertEquals("Queued before the update", tasks.get(0).getDescription());
            for (VideoSendTask task : tasks) {
                assertTrue(Math.abs(task.getCreateDate().getTime() - System.currentTimeMillis()) < 60000);
            }
        } finally {
            // The default zone is restored even on failure, so later tests in the same JVM run in
            // the original zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void deleteFromTheOfflineListRemovesTheFilesAndTheRowAndLaterTasksAreStillStored() throws Exception {
        VideoSendTask task = queueOffline("Rainy day");
        queueOffline("Foggy day");
        // Both the video and the thumbnail of the first queued task exist before the delete, so
        // their absence afterwards is caused by it.
        assertTrue(new File(task.getVideoPath()).exists() && new File(task.getThumbPath()).exists());
        Activity offline = Screens.start(new Intent(app(), OfflineTaskActivity.class));
        offlineAction(offline, R.id.action_delete_task);
        assertTrue(!new File(task.getVideoPath()).exists() && !new File(task.getThumbPath()).exists());
        // Only the second task remains, in both the list adapter and the database count.
        assertEquals(1, ((ListView) offline.findViewById(R.id.offlinetask_list)).getAdapter().getCount());
        assertEquals(1, WanpaiDBAHelper.getInstance(app()).getTaskCount());

        // A task queued after a delete must still be stored alongside the surviving one, which
        // stays first.
        queueOffline("Snowy day");
        List<VideoSendTask> tasks = WanpaiDBAHelper.getInstance(app()).getAllTasks();
        assertEquals(2, tasks.size());
        assertEquals("Foggy day", tasks.get(0).getDescription());
        assertEquals(2, WanpaiDBAHelper.getInstance(app()).getTaskCount());
    }

    @Test
    public void onMobileDataTheDialogOffersNowOrLater() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        Activity later = publishScreen(true);
        publish(later);
        // On mobile data a dialog asks first. Its negative button queues the task and starts no
        // service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertTrue(later.isFinishing());
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(1, WanpaiDBAHelper.getInstance(app()).getAllTasks().size());

        // The positive button sends at once through the service. The queue still holds only the
        // task queued earlier.
        Activity now = publishScreen(true);
        describe(now, "Over the mobile network");
        publish(now);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(now.isFinishing());
        assertEquals("Over the mobile network", runShareService().description);
        assertEquals(1, WanpaiDBAHelper.getInstance(app()).getAllTasks().size());
    }

    @Test
    public void aFailedRegisterQueuesTheTaskAndItsUploadResumesAtThatStep() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        Activity publish = publishScreen(true);
        describe(publish, "Bridge at night");
        publish(publish);
        // while the service runs the backend does not know the user: the upload succeeds, the register fails
        Store.User alice = Backend.store.users.get(0);
        assertEquals("u1", alice.objectId);
        Backend.store.users.remove(alice);
        startShareService();
        Screens.waitFor(() -> WanpaiDBAHelper.getInstance(app()).getTaskCount() > 0);
        Backend.store.users.add(alice);
        // The queued task records registering as its next step.
        assertEquals(VideoSendTask.NS_REGISTER_MEDIA, WanpaiDBAHelper.getInstance(app()).getAllTasks().get(0).getNextStep());
        // The file count is taken now so the retry can be shown to upload nothing new.
        int uploads = Backend.store.files.size();

        Activity offline = Screens.start(new Intent(app(), OfflineTaskActivity.class));
        offlineAction(offline, R.id.action_upload_task);
        Activity again = Screens.start(shadowOf(offline).getNextStartedActivity());
        publish(again);
        Store.Media media = runShareService();
        assertEquals("Bridge at night", media.description);
        // registered with the files uploaded the first time, none sent again
        assertNotNull(Backend.store.files.get(uploadedKey(media.media_path)));
        assertEquals(uploads, Backend.store.files.size());
    }

    /** A finger's tap: the feed row's share button answers touches, not clicks. */
    private static void tap(View view) {
        // One down and one up event with the same time, at point (1,1) and with meta state 0, are
        // delivered straight to the view's touch handling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void atButtonPicksFollowingsIntoTheDescription() throws Exception {
        Activity publish = publishScreen(true);
        describe(publish, "Picnic");
        publish.findViewById(R.id.button_at).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        // The asserted request code and the involve_wp_friends extra set to 1 are what the friend
        // picker is opened with.
        assertEquals(1115, pick.requestCode);
        assertEquals(1, pick.intent.getIntExtra("involve_wp_friends", 0));
        final Activity friends = Screens.start(pick.intent);
        // alice's followings, picked by tapping their rows
        Screens.waitFor(() -> null != Screens.findText(friends.getWindow().getDecorView(), "carol"));
        Screens.findText(friends.getWindow().getDecorView(), "bob").performClick();
        Screens.findText(friends.getWindow().getDecorView(), "carol").performClick();
        friends.findViewById(R.id.invite_button).performClick();
        assertTrue(friends.isFinishing());
        // The result goes back with the original request intent, since built activities do not
        // pass results between themselves.
        shadowOf(publish).receiveResult(pick.intent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
        // Each picked name is added as " @name" in the order the names were tapped.
        assertEquals("Picnic @bob @carol", ((EditText) publish.findViewById(R.id.share_description)).getText().toString());
        // the app's own friends ("0") turn on no share switch
        assertTrue(!((CompoundButton) publish.findViewById(R.id.share_sina_switch)).isChecked());
        assertTrue(!((CompoundButton) publish.findViewById(R.id.share_tencent_switch)).isChecked());
    }

    @Test
    public void wechatAndMomentsShareTheVideoLinkDirectlyFromTheFeed() throws Exception {
        Screens.signIn();
        // Clearing the sent list makes the indexes below start at 0 for this test.
        ShareSDK.sent.clear();
        final Activity main = Screens.start(new Intent(app(), PlayshotMainActivity.class));
        // The feed fills asynchronously, and findViewById then returns the first row's share
        // button, whose tag carries that row's media.
        Screens.waitFor(() -> null != main.findViewById(R.id.video_action_share));
        View share = main.findViewById(R.id.video_action_share);
        Media media = (Media) share.getTag(R.id.tag_media);
        String[] platforms = {"Wechat", "WechatMoments"};
        int[] buttons = {R.id.action_share_to_weixin, R.id.action_share_to_weixin_friends};
        // Each pass taps share, picks one target, and waits for exactly one more entry in the sent
        // list, so entry i belongs to button i. Each entry carries share type 6 and the video link
        // built from the encoded id.
        for (int i = 0; i < 2; i++) {
            tap(share);
            ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
            final int sent = i + 1;
            Screens.waitFor(() -> ShareSDK.sent.size() == sent);
            assertEquals(platforms[i], ShareSDK.sent.get(i).get("platform"));
            assertEquals(6, ShareSDK.sent.get(i).get("shareType"));
            assertEquals("http://share.example/v/#" + media.getId_encoded(), ShareSDK.sent.get(i).get("url"));
        }
        // no message editor on the way
        assertNull(shadowOf(main).getNextStartedActivity());
        // the activity Wechat answers to is declared and closes at once
        Intent answer = new Intent(app(), WXEntryActivity.class);
        // A non-null resolve shows the manifest declares this activity, and starting it must
        // finish it at once.
        assertNotNull(app().getPackageManager().resolveActivity(answer, 0));
        assertTrue(Screens.start(answer).isFinishing());
    }

    @Test
    public void shareToSinaFromTheFeedReachesTheNetworkWithTheShareText() throws Exception {
        Screens.signIn();
        ShareSDK.sent.clear();
        final Activity main = Screens.start(new Intent(app(), PlayshotMainActivity.class));
        Screens.waitFor(() -> null != main.findViewById(R.id.video_action_share));
        View share = main.findViewById(R.id.video_action_share);
        Media media = (Media) share.getTag(R.id.tag_media);
        tap(share);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_share_to_sina).performClick();
        // the thumbnail is fetched into the cache first
        Screens.waitFor(() -> null != shadowOf(main).peekNextStartedActivity());
        Activity message = Screens.next(main);
        // The expected message is the media description, " -> ", the video link, and a fixed
        // suffix. The same text must reach the network along with the thumbnail URL.
        String text = media.getDescription() + " -> http://share.example/v/#" + media.getId_encoded() + " (分享自 @示例app)";
        assertEquals(text, ((EditText) message.findViewById(R.id.share_message_text)).getText().toString());
        message.findViewById(R.id.share_message_send).performClick();
        Screens.waitFor(() -> ShareSDK.sent.size() > 0);
        assertEquals("SinaWeibo", ShareSDK.sent.get(0).get("platform"));
        assertEquals(text, ShareSDK.sent.get(0).get("text"));
        assertEquals(media.getThumbnailUrl(), ShareSDK.sent.get(0).get("imageUrl"));
    }

    @Test
    public void signedOutTheTencentSwitchSignsInWithTheTencentAccount() throws Exception {
        final Activity publish = publishScreen(false);
        // The user count is taken first, so signing in through the switch is shown to reuse user
        // u1 instead of creating a user.
        int users = Backend.store.users.size();
        ((CompoundButton) publish.findViewById(R.id.share_tencent_switch)).setChecked(true);
        // the stand-in's Tencent account is alice's
        Screens.waitFor(() -> "u1".equals(WPUserKeeper.readUser(publish).getObjectId()));
        // Keeper "2" now holds the account used for this sign-in.
        assertEquals("tqq-2001", ThirdpartyAccountKeeper.getInstance("2").readAccount(publish).getUid());
        assertEquals(users, Backend.store.users.size());
    }

    @Test
    public void shareSwitchesAuthorizeWithoutAKeptAccountAndThePublishedVideoIsSharedThere() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        final Activity publish = publishScreen(true);
        ShareSDK.sent.clear();
        // signed in through Tencent, alice keeps that account; Sina has none
        assertTrue(!ThirdpartyAccountKeeper.getInstance("1").readAccount(publish).isValid());
        ThirdpartyAccountKeeper.getInstance("2").clear(publish);
        ((CompoundButton) publish.findViewById(R.id.share_sina_switch)).setChecked(true);
        ((CompoundButton) publish.findViewById(R.id.share_tencent_switch)).setChecked(true);
        // Both keepers must hold valid accounts, and the kept user must still be u1, so the
        // accounts are bound to the current session instead of switching users.
        Screens.waitFor(() -> ThirdpartyAccountKeeper.getInstance("1").readAccount(publish).isValid()
                && ThirdpartyAccountKeeper.getInstance("2").readAccount(publish).isValid());
        assertEquals("sina-9001", ThirdpartyAccountKeeper.getInstance("1").readAccount(publish).getUid());
        assertEquals("tqq-2001", ThirdpartyAccountKeeper.getInstance("2").readAccount(publish).getUid());
        // the accounts are bound: the session stays with alice
        assertEquals("u1", WPUserKeeper.readUser(publish).getObjectId());

        describe(publish, "Kites");
        publish(publish);
        Store.Media media = runShareService();
        // One share per switched-on network is sent after the service registers the media. Entry 0
        // and entry 1 differ only in platform and in the text's closing suffix.
        Screens.waitFor(() -> ShareSDK.sent.size() == 2);
        HashMap<String, Object> sina = ShareSDK.sent.get(0), tencent = ShareSDK.sent.get(1);
        assertEquals("SinaWeibo", sina.get("platform"));
        assertEquals("Kites -> http://share.example/v/#" + media.id_encoded + " (分享自 @示例app)", sina.get("text"));
        assertEquals("TencentWeibo", tencent.get("platform"));
        assertEquals("Kites -> http://share.example/v/#" + media.id_encoded + " (分享自 @SampleApp)", tencent.get("text"));
    }
}
