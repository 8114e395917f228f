/*
 * Follows a launch from the launcher's intent to the main menu. The launch intent must name
 * GDPRCheckActivity, which opens LoadingActivity. Once its backup view shows, closing it opens
 * MainActivity on its first page.
 */
package com.torvelor.unicornonscreen;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ViewAnimator;

import com.torvelor.unicornonscreen.gdpr.GDPRCheckActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherLeadsThroughTheBackupAdToTheMainMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, the same way a launcher finds the entry activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GDPRCheckActivity.class.getName(), launch.getComponent().getClassName());
        TestSupport.start(GDPRCheckActivity.class, launch);

        final LoadingActivity loading = TestSupport.start(LoadingActivity.class,
                TestSupport.nextStarted(LoadingActivity.class));
        // Polls for up to 10 s until the backup view becomes visible.
        TestSupport.waitFor(() -> loading.findViewById(R.id.view_backUp).getVisibility() == View.VISIBLE, 10000);
        loading.findViewById(R.id.image_closebutton).performClick();

        MainActivity main = TestSupport.start(MainActivity.class, TestSupport.nextStarted(MainActivity.class));
        // Child 0 of the animator is the main menu, as opposed to settings (1) or more apps (2).
        assertEquals(0, ((ViewAnimator) main.findViewById(R.id.viewAnimator)).getDisplayedChild());
    }
}
