package com.app.ral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): the stand-ins up, the manifest's launcher activity started with the app's Application,
 * the main looper run in real time for the given seconds, every started activity followed, and a PNG of each
 * screen and dialog written to target/screens/. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {

    public static void main(String[] args) {
        // The seconds reach the test only through this property, because JUnitCore runs the test
        // in this same JVM. With no argument the run lasts 15 seconds.
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "15");
        Result result = new JUnitCore().run(AppStart.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 only when the run had no failures. The traces above are the only output of
        // a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final File dir = new File("target/screens");
    private int shots;

    @Test
    public void start() throws Exception {
        StandIns.up();
        dir.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(launch);
        Dialog dialog = null;
        // The run ends at wall-clock time. For example, "15" ends the run 15000 ms after this
        // line, and a non-numeric value throws before anything runs.
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("start.seconds")) * 1000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Advances the main looper by the real time passed since the last pass. Posted delays
            // and timers then fire at wall-clock pace instead of all at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // The current screen is shot before the next activity replaces it, and the file is
                // named after the next activity's short class name.
                shoot(activity, "before-" + next.getComponent().getShortClassName());
                activity = open(next);
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            // Each dialog is shot once: only a different dialog that is still showing counts.
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                // Lets the dialog lay out first; a view still at zero size is skipped by shoot.
                shadowOf(Looper.getMainLooper()).idle();
                shoot(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
            }
        }
        shoot(activity, "end");
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("activity: " + type.getName());
        // Half a second of looper time lets work posted during setup run before the first shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shoot(activity, "open");
        return activity;
    }

    private void shoot(Activity activity, String what) throws Exception {
        shoot(activity.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-" + what);
    }

    private void shoot(View view, String name) throws Exception {
        // A view not yet laid out writes no file and does not advance the counter.
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Files are numbered in shot order, e.g. "03-MainActivity-open.png". %02d pads only to two
        // digits, so the 100th shot sorts out of order.
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getPath());
    }
}
