/*
 * Records a clip through the shoot screen and checks what the preview and edit screens do with it.
 * phone() registers a back camera with id 0 and a front camera with id 1, a 640x480 recording
 * profile, mounted storage with free space, and a 2 s duration for every media source.
 * mainScreen() waits for the two served filters and runs the application's download task, so the
 * preview strip has filter sounds. shoot() and record() then fire the preview surface, start
 * recording, put the real clip at the recorder's destination, and stop. preview() takes the screen
 * that recording opened and makes its video surface available. The tests inspect started intents,
 * dialogs and the mp4 files written beside the clip.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.VideoSendTask;
import com.avos.minute.recorder.FullscreenShootActivity;
import com.avos.minute.recorder.MediaRecorderManager;
import com.avos.minute.tools.WanpaiDBAHelper;
import com.avos.minute.util.VideoPathUtil;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

/**
 * Shoot, preview and edit a clip. The host plays a phone with a back and a front camera: its
 * recorder writes nothing, so the test puts a small real mp4 (src/test/media/clip.mp4: 16x16 H.264
 * and AAC, 2 s) where the app told the recorder to write.
 */
public class ShootTest extends AppTest {

    /**
     * Set before each test and used by every helper; getDir and getExternalFilesDir resolve
     * against it.
     */
    private PlayshotApplication app;

    @Before
    public void phone() throws Exception {
        app = (PlayshotApplication) RuntimeEnvironment.getApplication();
        // Id 1 is the front camera, which the switch test expects to be opened.
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        // Arguments in order: duration 30, quality 480P, MPEG-4 container, H.264, 2,000,000 bit/s,
        // 30 fps, 640x480, AAC, 96,000 bit/s, 44,100 Hz and 1 channel; the 640 and 480 come back
        // as the preview's width and height.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // External storage is reported as mounted, so the app's paths under it can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The "wanpai" files directory reports 100000 blocks, half of them free and available.
        ShadowStatFs.registerStats(app.getExternalFilesDir("wanpai"), 100000, 50000, 50000);
        // Every data source reports a 2000 ms duration with no preparation delay; the soundtrack
        // test trims to this duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private static Camera.CameraInfo camera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** The main screen, with the seed's filters fetched and the app's timer job run once. */
    private Activity mainScreen() throws Exception {
        Activity main = Screens.start(new Intent(app, PlayshotMainActivity.class));
        // Waits for both seeded filters, warm and mono, which the strip test expects.
        Screens.waitFor(() -> app.getVideoFilters().size() == 2);
        runTimerJob();
        return main;
    }

    /** The app's 120 s timer job, run now: it downloads each filter's image and sound into "vf". */
    private void runTimerJob() throws Exception {
        // Tries PlayshotApplication$1, $2 and so on until one is a TimerTask; if none is,
        // Class.forName throws and the test fails.
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(PlayshotApplication.class.getName() + "$" + i);
            if (TimerTask.class.isAssignableFrom(type)) {
                // The anonymous task has a single constructor, taking the outer application and
                // the "vf" directory, which newInstance passes in that order.
                Constructor<?> constructor = type.getDeclaredConstructors()[0];
                // Anonymous class constructors are not public, so reflection has to open it.
                constructor.setAccessible(true);
                ((TimerTask) constructor.newInstance(app, app.getDir("vf", Context.MODE_PRIVATE))).run();
                return;
            }
        }
    }

    /** Taps the drawer's shoot button, then records a clip. */
    private Activity shoot(Activity main) throws Exception {
        main.findViewById(R.id.menu_shot).performClick();
        return record(Screens.next(main));
    }

    /** Lets the camera's preview surface come up, records and stops. */
    private static Activity record(Activity shoot) throws Exception {
        // The camera preview is the first child of the preview frame.
        SurfaceView surface = (SurfaceView) ((ViewGroup) shoot.findViewById(R.id.shoot_preview_frame)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy so callbacks that add or remove themselves while running do not
        // break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            // Fires surfaceCreated by hand, since the fake holder does not report it, so the
            // screen can attach the camera preview before recording.
            callback.surfaceCreated(holder);
        }
        shoot.findViewById(R.id.shoot_record_button).performClick();
        // The destination is read after the first click, once recording has started and the path
        // is set.
        String file = MediaRecorderManager.getInstance(shoot, null).getDestinationFilepath();
        // Replaces any file already at the path with the real 2 s clip, so merging and parsing
        // later have valid media.
        Files.copy(Paths.get("src/test/media/clip.mp4"), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
        // a clip shorter than 700 ms is stopped later
        Thread.sleep(700);
        shoot.findViewById(R.id.shoot_record_button).performClick();
        // Runs the work posted by stopping, such as starting the next screen.
        Screens.idle();
        return shoot;
    }

    /** The preview the shoot screen opened, with its video surface available. */
    private static Activity preview(Activity shoot) throws Exception {
        Activity preview = Screens.next(shoot);
        TextureView view = (TextureView) preview.findViewById(R.id.video_preview_frame);
        // Calls the listener directly with a texture named 0 and 640x480, as the system would once
        // the view is laid out.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        Screens.idle();
        return preview;
    }

    @Test
    public void shootButtonRecordsAndOpensThePreview() throws Exception {
        Activity shoot = shoot(mainScreen());
        assertTrue(shoot instanceof FullscreenShootActivity);
        // peek, unlike getNext, leaves the intent queued for preview() to take.
        Intent intent = shadowOf(shoot).peekNextStartedActivity();
        assertEquals(FullscreenPreviewActivity.class.getName(), intent.getComponent().getClassName());
        String video = intent.getStringExtra("com.avos.minute.video_intent");
        // The clip passed on is the merged file in the merge directory, ending in "-merged.mp4".
        assertTrue(video.startsWith(VideoPathUtil.getMergeVideoDir()) && video.endsWith("-merged.mp4"));
        assertEquals(640, intent.getIntExtra("com.avos.minute.video_width", 0));
        assertEquals(480, intent.getIntExtra("com.avos.minute.video_height", 0));
        // Defaults are chosen opposite to the expected values, so a missing extra fails.
        assertFalse(intent.getBooleanExtra("com.avos.minute.video_camera", true));
        // saving to the camera roll is on by default
        File roll = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A copy under DCIM/wanpai carries the same file name as the merged clip.
        assertTrue(new File(roll, "wanpai/" + new File(video).getName()).isFile());
        Activity preview = preview(shoot);
        assertFalse(preview.isFinishing());
    }

    @Test
    public void switchRecordsWithTheFrontCamera() throws Exception {
        Activity main = mainScreen();
        main.findViewById(R.id.menu_shot).performClick();
        Activity shoot = Screens.next(main);
        shoot.findViewById(R.id.shoot_switch_camera_button).performClick();
        // Switching opens camera 1, the front camera registered in phone().
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        record(shoot);
        // The front camera marks the clip for the next screen; false as the default makes a
        // missing extra fail.
        assertTrue(shadowOf(shoot).peekNextStartedActivity().getBooleanExtra("com.avos.minute.video_camera", false));
    }

    @Test
    public void tagAndTowerTravelToPublishing() throws Exception {
        mainScreen();
        // as the tag screen's "join" and a video's "reply" start the shoot screen
        Intent intent = new Intent(app, FullscreenShootActivity.class);
        intent.putExtra("com.avos.minute.target_tag", "city");
        intent.putExtra("com.avos.minute.video_refer_tower", "m1");
        // Records before previewing, as the preview is the screen that recording opens.
        Activity preview = preview(record(Screens.start(intent)));
        preview.findViewById(R.id.shot_complete_button).performClick();
        Intent publish = shadowOf(preview).getNextStartedActivity();
        assertEquals("city", publish.getStringExtra("com.avos.minute.target_tag"));
        assertEquals("m1", publish.getStringExtra("com.avos.minute.video_refer_tower"));
    }

    /** The "normal" entry, then one per filter whose sound the timer job downloaded. */
    private static ViewGroup strip(Activity preview) {
        return (ViewGroup) preview.findViewById(R.id.video_filter_layout);
    }

    private static String video(Activity preview) {
        // The preview's clip path is the one in the intent that started it.
        return preview.getIntent().getStringExtra("com.avos.minute.video_intent");
    }

    /** The handler types of the tracks in an mp4, read with the served mp4 library. */
    private static List<String> tracks(String file) throws Exception {
        List<String> handlers = new ArrayList<String>();
        for (Track track : MovieCreator.build(file).getTracks()) {
            handlers.add(track.getHandler());
        }
        return handlers;
    }

    @Test
    public void previewStripShowsTheFiltersWithASound() throws Exception {
        Activity preview = preview(shoot(mainScreen()));
        List<String> texts = Screens.texts(strip(preview));
        assertEquals(preview.getString(R.string.label_preview_music_normal), texts.get(0));
        // Three entries: "normal" plus the two filters whose sounds were downloaded.
        assertEquals(3, texts.size());
        assertTrue(texts.contains("warm") && texts.contains("mono"));
        assertTrue(Screens.readable((TextView) Screens.findText(strip(preview), "warm")));
    }

    @Test
    public void soundFilterPutsItsSoundUnderThePicture() throws Exception {
        Activity preview = preview(shoot(mainScreen()));
        // Picks the entry whose text is "warm"; this assumes each entry contributes one text, in
        // strip order.
        ViewGroup warm = (ViewGroup) strip(preview).getChildAt(Screens.texts(strip(preview)).indexOf("warm"));
        warm.getChildAt(0).performClick();
        // The merged name adds "-vf" and the entry index: if warm is at index 1,
        // ".../x-merged.mp4" becomes ".../x-merged-vf1.mp4".
        String merged = video(preview).replace(".mp4", "-vf" + strip(preview).indexOfChild(warm) + ".mp4");
        Movie movie = MovieCreator.build(merged);
        assertEquals(Arrays.asList("vide", "soun"), tracks(merged));
        // The picture track keeps all 20 samples of the clip.
        assertEquals(20, movie.getTracks().get(0).getSamples().size());
        // the 3 s sound is cut to the 2 s the player reports for the clip
        Track sound = movie.getTracks().get(1);
        // Duration in seconds is the duration divided by the timescale: for example, 88200 at
        // 44100 gives 2.0.
        double seconds = (double) sound.getDuration() / sound.getTrackMetaData().getTimescale();
        // A small overrun past 2.0 is allowed.
        assertTrue(seconds >= 2.0 && seconds < 2.05);

        // picked again after "normal", the merged file is taken up as it is
        ((ViewGroup) strip(preview).getChildAt(0)).getChildAt(0).performClick();
        warm.getChildAt(0).performClick();
        preview.findViewById(R.id.shot_complete_button).performClick();
        // The path handed on is the file written the first time, so no second merge took place.
        assertEquals(merged, shadowOf(preview).getNextStartedActivity().getStringExtra("com.avos.minute.video_intent"));
    }

    @Test
    public void muteWritesTheVideoWithoutItsSound() throws Exception {
        Activity preview = preview(shoot(mainScreen()));
        // Before muting, the clip has both a picture and a sound track.
        assertEquals(Arrays.asList("vide", "soun"), tracks(video(preview)));
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(preview).clickMenuItem(R.id.video_mute_button));
        final String mute = video(preview).replace(".mp4", "-mute.mp4");
        // Polls until the mute file parses with a single picture track; a file that is missing or
        // still being written throws, which counts as not ready.
        Screens.waitFor(() -> {
            try {
                return Arrays.asList("vide").equals(tracks(mute));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void loopTurnsToReverseForThePublishScreen() throws Exception {
        Activity preview = preview(shoot(mainScreen()));
        shadowOf(preview).clickMenuItem(R.id.video_loop_button);
        // Tapping loop shows the toast guiding to the reverse effect.
        assertEquals(preview.getString(R.string.text_guide_open_reverse_effect), ShadowToast.getTextOfLatestToast());
        preview.findViewById(R.id.shot_complete_button).performClick();
        // The loop flag reaches the publish screen as 1.
        assertEquals(1, shadowOf(preview).getNextStartedActivity().getIntExtra("com.avos.minute.video_loop", 0));
    }

    @Test
    public void nextStoresTheThumbnailAndOpensPublishing() throws Exception {
        Activity shoot = shoot(mainScreen());
        // Kept so the shoot screen can later be sent the result of the preview it started.
        Intent previewIntent = shadowOf(shoot).peekNextStartedActivity();
        Activity preview = preview(shoot);
        String video = video(preview);
        // the host's decoder: the first frame of the 640x480 clip
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        preview.findViewById(R.id.shot_complete_button).performClick();

        ShadowActivity.IntentForResult publish = shadowOf(preview).getNextStartedActivityForResult();
        // Publishing is started for a result with request code 1116; the edit test expects the
        // same code.
        assertEquals(1116, publish.requestCode);
        assertEquals(MediaPublishActivity.class.getName(), publish.intent.getComponent().getClassName());
        assertEquals(video, publish.intent.getStringExtra("com.avos.minute.video_intent"));
        // With loop untouched the extra is 0; -1 as the default makes a missing extra fail.
        assertEquals(0, publish.intent.getIntExtra("com.avos.minute.video_loop", -1));
        File thumb = new File(publish.intent.getStringExtra("com.avos.minute.image_intent"));
        // The stored thumbnail keeps the registered frame's width of 640.
        assertEquals(640, BitmapFactory.decodeFile(thumb.getPath()).getWidth());

        // a published clip closes the preview and the shoot screen
        shadowOf(preview).receiveResult(publish.intent, Activity.RESULT_OK, null);
        assertTrue(preview.isFinishing());
        // The preview's own intent is passed back, as it is the request the shoot screen made.
        shadowOf(shoot).receiveResult(previewIntent, Activity.RESULT_OK, null);
        assertTrue(shoot.isFinishing());
    }

    @Test
    public void backAsksBeforeDiscardingTheClip() throws Exception {
        Activity preview = preview(shoot(mainScreen()));
        File video = new File(video(preview));
        preview.onBackPressed();
        // The negative button keeps the clip and leaves the preview open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(preview.isFinishing());
        preview.onBackPressed();
        // The positive button closes the preview and deletes the clip file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(preview.isFinishing());
        assertFalse(video.exists());
    }

    @Test
    public void discardKeepsAClipQueuedForUpload() throws Exception {
        Activity preview = preview(shoot(mainScreen()));
        File video = new File(video(preview));
        // Queues an upload task that points at the clip's own path.
        WanpaiDBAHelper.getInstance(app).addTask(new VideoSendTask(video.getPath(), video.getPath() + ".jpg", "", 2,
                0, 0, false, false, 640, 480, 0, "", null, false));
        preview.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(preview.isFinishing());
        // Unlike the plain discard, the queued clip's file is kept.
        assertTrue(video.exists());
    }

    @Test
    public void editScreenAppliesAnImageFilterAndCompletes() throws Exception {
        // With editing enabled, recording opens the edit screen instead of the preview.
        app.setEnableVideoEdit(true);
        Activity shoot = shoot(mainScreen());
        final Activity edit = Screens.next(shoot);
        assertTrue(edit instanceof FullscreenEditPreviewActivity);
        // The working directory is the clip path without "-merged.mp4": ".../x-merged.mp4" gives
        // ".../x".
        final String dir = video(edit).replace("-merged.mp4", "");
        // the square transcode, then the frames of the square clip
        Screens.waitFor(() -> new File(dir, "0-backward-frames/frames00000.jpg").exists()
                && edit.findViewById(R.id.transcode_loading).getVisibility() == View.GONE);
        // Version 0, the unfiltered square clip, has its forward file with sound.
        assertTrue(new File(dir, "0-forward-sound.mp4").isFile());

        edit.findViewById(R.id.filter_blackwhite).performClick();
        Screens.waitFor(() -> edit.findViewById(R.id.transcode_loading).getVisibility() == View.GONE);
        // Compares the pixel at (240, 240), the center of a 480x480 frame, in the first frame of
        // version 0 and of version 1.
        int grey = BitmapFactory.decodeFile(dir + "/0-forward-frames/frames00000.jpg").getPixel(240, 240);
        int filtered = BitmapFactory.decodeFile(dir + "/1-forward-frames/frames00000.jpg").getPixel(240, 240);
        assertTrue(grey != filtered);
        assertTrue(new File(dir, "1-forward-sound.mp4").isFile());

        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_complete_tag));
        ShadowActivity.IntentForResult publish = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(1116, publish.requestCode);
        assertEquals(MediaPublishActivity.class.getName(), publish.intent.getComponent().getClassName());
        // The clip published is version 1's forward file with sound, and its width is the square's
        // 480.
        assertEquals(dir + "/1-forward-sound.mp4", publish.intent.getStringExtra("com.avos.minute.video_intent"));
        assertEquals(480, publish.intent.getIntExtra("com.avos.minute.video_width", 0));
    }

    @Test
    public void editScreenMadeAgainAfterItsFirstTranscodeUnlocksEditing() throws Exception {
        app.setEnableVideoEdit(true);
        final Activity edit = Screens.next(shoot(mainScreen()));
        final String dir = video(edit).replace("-merged.mp4", "");
        Screens.waitFor(() -> new File(dir, "0-backward-frames/frames00000.jpg").exists()
                && edit.findViewById(R.id.transcode_loading).getVisibility() == View.GONE);
        // as when the system makes the screen again: the square file is already there
        final Activity again = Screens.start(edit.getIntent());
        // Made again, the screen finds the square file already there and finishes loading.
        Screens.waitFor(() -> again.findViewById(R.id.transcode_loading).getVisibility() == View.GONE);
        // The filter button is visible, so editing is available on the new screen.
        assertEquals(View.VISIBLE, again.findViewById(R.id.button_filter).getVisibility());
    }

    @Test
    public void watermarkFollowsTheServedSettings() throws Exception {
        PlayshotGlobalSettings.getInstance().setPaddingX(5); // as a fresh process has it
        mainScreen();
        // Waits until the served settings replace the 5 with the seeded 8.
        Screens.waitFor(() -> PlayshotGlobalSettings.getInstance().getPaddingX() == 8);
        // the seed: bottom right corner, 8 px from the edges, "__name__/__id__"
        assertEquals("movie=%s [wm]; [in][wm] overlay=main_w-overlay_w-8:main_h-overlay_h-8 [out]",
                PlayshotGlobalSettings.getInstance().getWMFilterFormat());
        // Signing in writes the user's own watermark image file.
        Screens.signIn();
        assertTrue(new File(WPUserKeeper.getUserWatermarkFile()).isFile());
    }
}
