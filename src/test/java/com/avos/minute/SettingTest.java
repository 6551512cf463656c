/*
 * Drives the settings page of the signed-in main screen and checks what each of its rows changes:
 * the stored user and the upload service it starts, the toggles in the application and its
 * preferences, the update offer, the cache clearing, sign-out, the pages it opens, the global
 * settings the main screen fetches, and the shake dialog. Most tests begin with settings(), which
 * signs in, opens the page and sets the main field. save() and later steps of the test depend on
 * that field. Some tests change the served backend records or the global settings singleton, which
 * every test shares, so those values are restored afterwards.
 */
package com.avos.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.minute.auth.ThirdpartyAccountKeeper;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.service.ProfileUpdateService;
import com.avos.minute.util.VideoPathUtil;
import com.google.gson.JsonObject;

import cn.sharesdk.framework.ShareSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SettingTest extends AppTest {

    /**
     * Set by settings() and null until it runs, so save() and the assertions that read it need
     * settings() to be called first.
     */
    private Activity main;

    /** Signs in, starts the main screen and shows the drawer's settings row. */
    private View settings() throws Exception {
        // Signing in comes first so the main screen opens with a user and the settings page shows
        // the signed-in rows.
        Screens.signIn();
        main = ProfileTest.main();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // The sixth child of the drawer list is taken as the settings row, and the assertion below
        // confirms the content frame then holds a SettingFragment.
        drawer.getChildAt(5).performClick();
        // Lets the fragment transaction started by the click run before the fragment manager is
        // queried.
        Screens.idle();
        assertTrue(((PlayshotMainActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof SettingFragment);
        return main.findViewById(R.id.content_frame);
    }

    private void save() {
        // Invokes the options menu's save item through the window, as a tap on the action bar
        // would, rather than clicking a view.
        main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_save, 0);
        Screens.idle();
    }

    /**
     * The cast holds only while the test application is a PlayshotApplication.
     */
    private static PlayshotApplication app() {
        return (PlayshotApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedDescriptionIsStoredAndShownOnTheProfileAndAnUnchangedSaveSendsNothing() throws Exception {
        View settings = settings();
        EditText description = (EditText) settings.findViewById(R.id.setting_userdescription);
        // The seeded description of the signed-in user.
        assertEquals("Short clips of the city", description.getText().toString());

        // Adding only a trailing space must count as no change: the save below starts no service.
        description.setText("Short clips of the city ");
        save();
        // getNextStartedService removes the intent it returns, so the next call sees only services
        // started afterwards.
        assertNull(shadowOf(app()).getNextStartedService());

        description.setText("Rooftops at night");
        save();
        Intent update = shadowOf(app()).getNextStartedService();
        assertEquals(ProfileUpdateService.class.getName(), update.getComponent().getClassName());
        // The new description is stored locally as soon as save() returns, before the service has
        // run.
        assertEquals("Rooftops at night", WPUserKeeper.readUser(app()).getDescription());
        // Robolectric does not run started services by itself, so the captured intent is handed to
        // a built service, with flags 0 and start id 1.
        Robolectric.buildService(ProfileUpdateService.class, update).create().startCommand(0, 1);
        // The first user in the served store is the signed-in one, which the username check below
        // confirms.
        final backend.Store.User alice = backend.Backend.store.users.get(0);
        // Polls because the upload may complete after startCommand returns.
        Screens.waitFor(() -> "Rooftops at night".equals(alice.description));
        // The update leaves the user's other fields as they were.
        assertEquals("alice", alice.username);
        assertEquals("Shanghai", alice.location);

        // Opening the profile from the drawer head must show the saved text.
        final Activity profile = ProfileTest.tapDrawerHead(main);
        Screens.waitFor(() -> null != Screens.findText(ProfileTest.root(profile), "Rooftops at night"));
    }

    @Test
    public void togglesTurnOffCameraRollAndWatermarkAndOnVideoEditAndAreStored() throws Exception {
        View settings = settings();
        // Defaults: camera roll saving and watermark are on, video editing is off.
        assertTrue(app().isSaveToCameraRoll());
        assertTrue(app().isEnableWatermark());
        assertFalse(app().isEnableVideoEdit());
        // Each click flips exactly one toggle.
        settings.findViewById(R.id.saving_video_to_camera).performClick();
        settings.findViewById(R.id.enable_watermark).performClick();
        settings.findViewById(R.id.enable_video_edit).performClick();
        assertFalse(app().isSaveToCameraRoll());
        assertFalse(app().isEnableWatermark());
        // Turning the watermark off also reaches the global settings singleton that recording
        // reads.
        assertFalse(PlayshotGlobalSettings.getInstance().isUseWatermarkByUser());
        assertTrue(app().isEnableVideoEdit());
        // what the application reads at its next start
        android.content.SharedPreferences stored = app().getSharedPreferences("wanpai_global", Context.MODE_PRIVATE);
        // Each default passed is the opposite of the expected value, so a missing key fails the
        // assertion.
        assertFalse(stored.getBoolean("save_video_toroll", true));
        assertFalse(stored.getBoolean("enable_watermark", true));
        assertTrue(stored.getBoolean("enable_video_edit", false));
    }

    @Test
    public void updateCheckOffersOnlyANewerVersion() throws Exception {
        View settings = settings();
        // Changes the version record the backend serves, which the update row fetches.
        JsonObject version = backend.Backend.store.version;
        // Version 1.10 gets an offer dialog, while 0.9 below gets the latest-version toast
        // instead.
        version.addProperty("version_name", "1.10");
        version.addProperty("url", "http://app.example/minute-1.10.apk");
        settings.findViewById(R.id.setting_update).performClick();
        Screens.waitFor(() -> null != ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version 1.10", shadowOf(offer).getTitle().toString());
        // Accepting starts an activity whose data is the served download url.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("http://app.example/minute-1.10.apk",
                shadowOf(main).getNextStartedActivity().getData().toString());

        version.addProperty("version_name", "0.9");
        settings.findViewById(R.id.setting_update).performClick();
        Screens.waitFor(() -> null != ShadowToast.getLatestToast());
        assertEquals(main.getString(R.string.text_latest_version), ShadowToast.getTextOfLatestToast());
        // The second check opened no dialog, so the latest one is still the first offer.
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void clearCacheEmptiesTheVideoCachesAfterConfirming() throws Exception {
        View settings = settings();
        // One file in the app's private video directory and one in the download temporary
        // directory: the page must clear both.
        File cached = new File(app().getDir("video", Context.MODE_PRIVATE), "cached.mp4");
        File partial = new File(VideoPathUtil.getVideoDownloadTmpDir(), "partial.mp4");
        // createNewFile needs both directories to exist already.
        cached.createNewFile();
        partial.createNewFile();
        assertTrue(cached.exists() && partial.exists());
        settings.findViewById(R.id.setting_clear_cache).performClick();
        // The confirmation is shown synchronously by the click, so no waiting is needed before
        // reading it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.text_clear_cache), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(cached.exists());
        assertFalse(partial.exists());
    }

    @Test
    public void signOutForgetsTheUserAndTheDrawerShowsTheSignedOutHead() throws Exception {
        View settings = settings();
        // A non-zero count, so the reset to 0 on sign-out can be seen.
        app().setUnreadMsgCount(3);
        // The signed-in fixture has a valid TencentWeibo account, which sign-out must invalidate.
        assertTrue(ShareSDK.getPlatform(main, "TencentWeibo").isValid());
        settings.findViewById(R.id.setting_signout).performClick();
        Screens.idle();
        assertNull(WPUserKeeper.readUser(main).getObjectId());
        // The third-party account kept under "2" reads back with an empty uid once signed out.
        assertEquals("", ThirdpartyAccountKeeper.getInstance("2").readAccount(main).getUid());
        assertFalse(ShareSDK.getPlatform(main, "TencentWeibo").isValid());
        assertEquals(0, app().getUnreadMsgCount());
        // The sign-out row hides itself after it is used.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_signout).getVisibility());
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(drawer);
        Screens.idle();
        // The drawer head shows the generic profile title instead of a username.
        assertEquals(main.getString(R.string.profile_title_text),
                ((TextView) drawer.getChildAt(0).findViewById(R.id.profile_username)).getText().toString());
    }

    @Test
    public void termsAboutCoinRulesAndGuideOpenFromSettings() throws Exception {
        View settings = settings();
        // Three parallel arrays indexed by i: the row to click, the page name in the url and the
        // expected title.
        int[] rows = {R.id.setting_service_term, R.id.setting_about, R.id.coin_rules};
        String[] pages = {"services", "about", "coinrules"};
        int[] titles = {R.string.service_contract, R.string.about_us, R.string.coin_rules};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Activity about = Screens.next(main);
            assertTrue(about instanceof AboutActivity);
            assertEquals("http://video-app.example/" + pages[i] + ".html",
                    shadowOf((WebView) about.findViewById(R.id.web)).getLastLoadedUrl());
            assertEquals(main.getString(titles[i]), ((com.actionbarsherlock.app.SherlockActivity) about).getSupportActionBar().getTitle().toString());
        }

        settings.findViewById(R.id.user_guide).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The guide is started with the in-app flag set.
        assertTrue(intent.getBooleanExtra("com.avos.minute.intent_openguide_inapp", false));
        Activity guide = Screens.start(intent);
        assertTrue(guide instanceof UserGuideActivity);
        // With that flag the guide stays open instead of finishing at once.
        assertFalse(guide.isFinishing());
    }

    @Test
    public void mainScreenFillsTheGlobalSettingsFromTheBackend() throws Exception {
        // Mutates the served settings before the main screen starts, so the fetch picks up the
        // changes.
        JsonObject settings = backend.Backend.store.settings;
        // The value stored under "7" is expected back as the default renren post id.
        settings.getAsJsonObject("posts").addProperty("7", "renren-post-7");
        JsonObject watermark = settings.getAsJsonObject("watermark");
        // Corner 1 is expected to map to WM_TOP_RIGHT, as the wait below checks.
        watermark.addProperty("corner", 1);
        final PlayshotGlobalSettings global = PlayshotGlobalSettings.getInstance();
        // The finally block restores the seeded values, which ShootTest's watermark check relies
        // on to still be the bottom-right corner.
        try {
            ProfileTest.main();
            // Polls because the settings fetch completes after the screen starts.
            Screens.waitFor(() -> PlayshotGlobalSettings.WMPosition.WM_TOP_RIGHT == global.getWmCorner());
            assertEquals("renren-post-7", global.getDefaultRenrenPostId());
            // These values come unchanged from the seeded settings.
            assertEquals("__name__/__id__", global.getWmFormat());
            assertEquals(8, global.getPaddingX());
            assertEquals(8, global.getPaddingY());
            assertTrue(global.isEnableWatermark());
        } finally {
            // the settings outlive the test's application
            global.setWmCorner(PlayshotGlobalSettings.WMPosition.WM_BOTTOM_RIGHT);
            global.setDefaultRenrenPostId("");
        }
    }

    @Test
    public void shakeOffersToSendTheLog() throws Exception {
        // The accelerometer is registered before the screen starts, so the screen can find it when
        // registering its listener.
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // A MetricActivity listing popular media stands in for any screen built on
        // PlayshotBaseActivity, as the assertion below requires.
        Intent intent = new Intent(app(), MetricActivity.class);
        intent.putExtra("activity_type", "other_types");
        intent.putExtra("intent_activity_url", "http://api.service.example/api/v1/media/popular");
        intent.putExtra("intent_activity_title", "Popular");
        Activity popular = Screens.start(intent);
        assertTrue(popular instanceof PlayshotBaseActivity);
        // An x acceleration of three times gravity, about 29.4 m/s², with y and z at 0, counts as
        // a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {3 * SensorManager.GRAVITY_EARTH, 0, 0}).build());
        Screens.idle();
        assertEquals(popular.getString(R.string.dialog_send_log),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
