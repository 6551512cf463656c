package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;

import com.avos.minute.recorder.FullscreenShootActivity;
import com.avos.minute.recorder.MediaRecorderManager;
import com.avos.minute.util.VideoPathUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Shoot, preview and edit a clip. The host plays a phone with a back and a front camera: its
 * recorder writes nothing, so the test puts a small real mp4 (16x16 H.264 and AAC, 2 s) where the
 * app told the recorder to write.
 */
public class ShootTest extends AppTest {

    private PlayshotApplication app;

    @Before
    public void phone() throws Exception {
        app = (PlayshotApplication) RuntimeEnvironment.getApplication();
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getExternalFilesDir("wanpai"), 100000, 50000, 50000);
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
        Screens.waitFor(() -> app.getVideoFilters().size() == 2);
        runTimerJob();
        return main;
    }

    /** The app's 120 s timer job, run now: it downloads each filter's image and sound into "vf". */
    private void runTimerJob() throws Exception {
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(PlayshotApplication.class.getName() + "$" + i);
            if (TimerTask.class.isAssignableFrom(type)) {
                Constructor<?> constructor = type.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                ((TimerTask) constructor.newInstance(app, app.getDir("vf", Context.MODE_PRIVATE))).run();
                return;
            }
        }
    }

    /** Taps the drawer's shoot button, lets the preview surface come up, records and stops. */
    private Activity shoot(Activity main) throws Exception {
        main.findViewById(R.id.menu_shot).performClick();
        Activity shoot = Screens.next(main);
        SurfaceView surface = (SurfaceView) ((ViewGroup) shoot.findViewById(R.id.shoot_preview_frame)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        shoot.findViewById(R.id.shoot_record_button).performClick();
        String file = MediaRecorderManager.getInstance(shoot, null).getDestinationFilepath();
        InputStream clip = getClass().getResourceAsStream("clip.mp4");
        Files.copy(clip, new File(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
        clip.close();
        Thread.sleep(700);
        shoot.findViewById(R.id.shoot_record_button).performClick();
        Screens.idle();
        return shoot;
    }

    /** The preview the shoot screen opened, with its video surface available. */
    private static Activity preview(Activity shoot) throws Exception {
        Activity preview = Screens.next(shoot);
        TextureView view = (TextureView) preview.findViewById(R.id.video_preview_frame);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        Screens.idle();
        return preview;
    }

    @Test
    public void shootButtonRecordsAndOpensThePreview() throws Exception {
        Activity shoot = shoot(mainScreen());
        assertTrue(shoot instanceof FullscreenShootActivity);
        Intent intent = shadowOf(shoot).peekNextStartedActivity();
        assertEquals(FullscreenPreviewActivity.class.getName(), intent.getComponent().getClassName());
        String video = intent.getStringExtra("com.avos.minute.video_intent");
        assertTrue(video.startsWith(VideoPathUtil.getMergeVideoDir()) && video.endsWith("-merged.mp4"));
        assertEquals(640, intent.getIntExtra("com.avos.minute.video_width", 0));
        assertEquals(480, intent.getIntExtra("com.avos.minute.video_height", 0));
        assertFalse(intent.getBooleanExtra("com.avos.minute.video_camera", true));
        // saving to the camera roll is on by default
        File roll = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertTrue(new File(roll, "wanpai/" + new File(video).getName()).isFile());
        Activity preview = preview(shoot);
        assertFalse(preview.isFinishing());
    }
}
