/*
 * Helpers shared by the UI tests. start builds an activity from an intent through its full
 * Robolectric lifecycle and drains the main looper, and launch and next feed it the intent the
 * manifest declares or the one an activity recorded. Async HTTP answers are posted to the main
 * looper, so waitFor keeps idling it until a condition holds or 15 seconds pass. signIn drives the
 * login screen and waits until user u1 is kept. texts, findText, readable and savePng read what a
 * screen shows or draws.
 */
package com.avos.minute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: start screens as the app does, let the looper and async HTTP run, read the screen. */
public class Screens {

    /** The activity that the manifest's MAIN/LAUNCHER filter names. */
    public static Activity launch() throws Exception {
        // The manifest must declare a launcher activity, because start reads the component of this
        // intent.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        // The intent must name an explicit component, whose class is loaded by name to build the
        // activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity from create to resume and makes its window visible, so views
        // are measured and laid out. The idle then runs what those steps posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one started last. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Returns null when the activity started nothing, and otherwise consumes that recorded
        // intent.
        return null == intent ? null : start(intent);
    }

    public static void idle() {
        // Runs every task that is due now on the main looper, on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (async HTTP answers arrive through it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns without
        // waiting. Otherwise each 20 ms pause gives background threads time to post, and the
        // following idle runs what they posted.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
        // A last idle runs the work posted while the condition became true.
        idle();
    }

    /**
     * Signs in through LoginActivity as the user whose Tencent Weibo account the ShareSDK stand-in
     * holds (the seed's alice, u1), and waits until the app keeps the user.
     */
    public static Activity signIn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        // The internal_login activity type is passed, and the Tencent button starts the sign-in.
        // Completion is known only when the kept user becomes u1.
        intent.putExtra("com.avos.minute.activity_type", "internal_login");
        final Activity login = start(intent);
        login.findViewById(R.id.tencent_login).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The null check is needed because no user is kept until the login completes.
                com.avos.minute.data.User user = com.avos.minute.auth.WPUserKeeper.readUser(login);
                return null != user && "u1".equals(user.getObjectId());
            }
        });
        return login;
    }

    public static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        // An invisible or zero-width view is skipped together with its whole subtree, so only
        // texts that were laid out and visible are collected, in depth-first order.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) {
            return;
        }
        // Empty texts are left out, so a result holds only text that is actually shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }

    public static View findText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, including styled text, and
        // isShown also requires every ancestor to be visible. The first match in depth-first order
        // wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the text's colour stands out from what the window draws behind its top left corner. */
    public static boolean readable(TextView text) {
        View root = text.getRootView();
        // The whole window is drawn into a bitmap, and the pixel 1 pixel inside the text's top
        // left in window coordinates is sampled. Luminance runs from 0 to 1, so white text (1.0)
        // over black (0.0) differs by 1.0 and passes, while grey text at 0.6 over white differs by
        // 0.4 and fails.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        text.getLocationInWindow(at);
        return Math.abs(Color.luminance(text.getCurrentTextColor()) - Color.luminance(shot.getPixel(at[0] + 1, at[1] + 1))) > 0.5f;
    }

    public static void savePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each size is at least 1 because createBitmap rejects a zero width or height, which an
        // unlaid-out root would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        // PNG is lossless, so the quality of 100 is ignored. The stream is closed after the write.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
