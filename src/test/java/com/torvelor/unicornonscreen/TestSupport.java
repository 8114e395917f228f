package com.torvelor.unicornonscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.torvelor.unicornonscreen.billing.BillingManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: a clean start and waiting on the app's real-time timers. */
public class TestSupport {
    /** Static state lives on between tests in one sandbox: the app starts clean each time. */
    public static void reset() throws Exception {
        // Clears the private static field by name; if it is renamed, getDeclaredField throws and
        // every test fails here.
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The stub store's owned purchases and prices are static and shared by every client, so
        // they are emptied too.
        BillingClient.resetForTest();
        // These flags are static, so a value set in one test would otherwise reach the next.
        MainActivity.removeAdsOnResume = MainActivity.showAdsOnResume = false;
        MainActivity.pendingHideButton = MainActivity.pendingPrizeUpdate = false;
    }

    /** Runs the main looper in real time until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Runs what is already queued first, so a condition met at once passes without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in " + millis + " ms", condition.getAsBoolean());
    }

    /** The next activity the app started, which must be of the given class. */
    public static Intent nextStarted(Class<?> type) {
        // Takes the intent off the queue, so a second call checks the activity started after it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks the shown view whose text is the given string resource, as a user taps a button. */
    public static void click(Activity activity, int textRes) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textRes));
        assertTrue("no view " + activity.getString(textRes), view != null);
        view.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares the text as a CharSequence, so styled text matches; isShown also
        // needs every ancestor visible.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
