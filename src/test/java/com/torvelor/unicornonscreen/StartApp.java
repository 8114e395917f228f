/*
 * Runs as a single JUnit test under Robolectric, from main or from the test runner. The start test
 * polls for the next started activity every 20 ms. An intent that names a component replaces the
 * front activity, an intent without one is only printed, and the main looper is idled between
 * polls. The deadline starts only once the first activity is up, so setup time does not shorten
 * the run. Afterwards, the final front activity's decor view is drawn and saved as a PNG.
 */
package com.torvelor.unicornonscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here, as a launcher would: the launcher intent's activity
 * first, then each activity it opens, with the main looper running in real time. Prints each
 * activity that comes to the front and writes target/screen.png of the last one.
 * Run: mvn -q test-compile exec:java@start (-Dstart.seconds=N, default 8).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
    public static void main(String[] args) {
        // JUnitCore honours the RunWith annotation, so the Robolectric environment is set up as in
        // a normal test run.
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 only if the test passed; exiting also ends any threads the app left
        // running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> front = null;
        // Long.MAX_VALUE marks a deadline that is not yet set.
        long end = Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            if (intent != null && intent.getComponent() != null) {
                if (front != null) {
                    front.pause().stop();
                    // Only a finishing activity is destroyed; one that stays in the back stack is
                    // left stopped.
                    if (front.get().isFinishing()) front.destroy();
                }
                // asSubclass throws ClassCastException if the named class is not an Activity.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                front = Robolectric.buildActivity(type, intent).setup();
                System.out.println("front: " + type.getName());
                // Integer.getInteger reads the system property start.seconds, falling back to 8.
                if (end == Long.MAX_VALUE) end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 8);
            } else if (intent != null) {
                System.out.println("opens: " + intent.getAction() + " " + intent.getData());
            }
            // Runs the main-thread work due so far; the 20 ms sleep lets wall-clock time advance
            // between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            intent = shadowOf(app).getNextStartedActivity();
        }
        View root = front.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
