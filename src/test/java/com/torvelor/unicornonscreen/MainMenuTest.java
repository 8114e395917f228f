/*
 * Tests the main menu of MainActivity through its buttons and stored preferences. It covers the
 * info dialog, share and social links, the rotating and shaking top-app icons, the settings page
 * and what it stores, and the more-apps list. Activities are started through TestSupport, and each
 * intent the app opens is read back once from the application shadow.
 */
package com.torvelor.unicornonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent nextOpened() {
        // Each call removes the intent it returns, so two clicks need two calls.
        return shadowOf(app).getNextStartedActivity();
    }

    private int shownIcon(MainActivity main, int id) {
        // The resource id the icon's drawable was created from, which identifies the app that is
        // shown.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuButtonsShowInfoShareAndOpenTheSocialPages() {
        MainActivity main = TestSupport.start(MainActivity.class, null);
        // Dialog 4 is the info dialog; a second start of the activity shows it only when the info
        // button is clicked.
        assertNotNull("info shows by itself on the first run", shadowOf(main).getDialogById(4));
        main = TestSupport.start(MainActivity.class, null);
        assertNull("only on the first run", shadowOf(main).getDialogById(4));
        TestSupport.click(main, R.string.info);
        assertTrue(shadowOf(main).getDialogById(4).isShowing());

        TestSupport.click(main, R.string.share);
        Intent share = nextOpened();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the puppy_share string, a space, and the store link built from this
        // package name.
        assertEquals(main.getString(R.string.puppy_share) + " https://play.google.com/store/apps/details?id="
                + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

        TestSupport.click(main, R.string.facebook);
        assertEquals(main.getString(R.string.facebook_www), nextOpened().getDataString());
        TestSupport.install("com.facebook.katana");
        TestSupport.click(main, R.string.facebook);
        assertEquals("fb://page/" + main.getString(R.string.facebook_pageID), nextOpened().getDataString());

        TestSupport.click(main, R.string.twitter);
        assertEquals(main.getString(R.string.twitter_www), nextOpened().getDataString());
    }

    @Test
    public void topAppIconsOpenTheStoreRotateAndShake() throws Exception {
        final MainActivity main = TestSupport.start(MainActivity.class, null);
        assertEquals(R.drawable.topapp_0, shownIcon(main, R.id.topapps_0));
        assertEquals(R.drawable.topapp_3, shownIcon(main, R.id.topapps_3));
        main.findViewById(R.id.topapps_1).performClick();
        // Icon slot 1 opens the store page of the second catalog app.
        assertEquals("market://details?id=com.torvelor.sample2", nextOpened().getDataString());

        // One icon shakes every 5 s while the menu is in front.
        final int[] ids = {R.id.topapps_0, R.id.topapps_1, R.id.topapps_2, R.id.topapps_3};
        // Polls for up to 7 s until any of the four icons has an animation attached.
        TestSupport.waitFor(() -> {
            for (int id : ids) {
                if (!shadowOf((View) main.findViewById(id)).getAnimations().isEmpty()) return true;
            }
            return false;
        }, 7000);

        // After the rotation time the next apps of the catalog show, skipping the developer's row.
        app.getSharedPreferences("unicornonscreen.shared.name", 0).edit()
                .putLong("unicornonscreen.othergamesrotationtime", System.currentTimeMillis() - 3700000L).commit();
        MainActivity next = TestSupport.start(MainActivity.class, null);
        assertEquals(R.drawable.topapp_4, shownIcon(next, R.id.topapps_0));
        assertEquals(R.drawable.topapp_1, shownIcon(next, R.id.topapps_3));
        // After rotating, the first slot shows topapp_4, the last shows topapp_1, and the stored
        // rotation index is 4.
        assertEquals(4, AppPrefs.getOtherGamesRotationIndex(app));
    }

    @Test
    public void settingsShowAndStoreEveryValue() {
        MainActivity main = TestSupport.start(MainActivity.class, null);
        TestSupport.click(main, R.string.settings);
        ViewAnimator animator = main.findViewById(R.id.viewAnimator);
        assertEquals(1, animator.getDisplayedChild());
        ((RadioGroup) main.findViewById(R.id.rg_group)).check(R.id.rg_custom);
        ((RadioGroup) main.findViewById(R.id.rg_unicorn_mode)).check(R.id.rg_mode_stand);
        ((CheckBox) main.findViewById(R.id.checkbox_noticon)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.checkbox_sound)).setChecked(false);
        ((Spinner) main.findViewById(R.id.mouse_edge)).setSelection(3);
        // Runs the queued main-thread work before the preview is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AnimalZoomPreview preview = main.findViewById(R.id.iv_zoomPreview);
        float zoom = preview.zoomScale;
        SeekBar size = main.findViewById(R.id.sb_animalZoom);
        size.setProgress(90);
        // setProgress updates the preview at once, but the stored size keeps its earlier value,
        // 30, until onStopTrackingTouch runs.
        assertTrue("the preview follows the drag", preview.zoomScale > zoom);
        assertEquals("stored when the drag ends", 30, AppPrefs.getUnicornSize(app));
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        SeekBar speed = main.findViewById(R.id.sb_unicornspeed);
        speed.setProgress(7);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);

        // The custom delay button is stored as delay index 3, and the stand button as mode 2.
        assertEquals(3, AppPrefs.getDelay(app));
        assertEquals(2, AppPrefs.getMode(app));
        assertTrue(AppPrefs.isTransparentIcon(app));
        assertFalse(AppPrefs.isSound(app));
        assertEquals(3, AppPrefs.getEdge(app));
        assertEquals(90, AppPrefs.getUnicornSize(app));
        assertEquals(7, AppPrefs.getUnicornSpeed(app));

        // The first back press leaves settings for the menu; the second one finishes the activity.
        main.onBackPressed();
        assertEquals(0, animator.getDisplayedChild());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        AppPrefs.setCustomDelay(app, 42);
        MainActivity again = TestSupport.start(MainActivity.class, null);
        // Passing null works here, as the shown click path needs no view.
        again.onClickSettings(null);
        assertEquals(R.id.rg_custom, ((RadioGroup) again.findViewById(R.id.rg_group)).getCheckedRadioButtonId());
        assertEquals(R.id.rg_mode_stand, ((RadioGroup) again.findViewById(R.id.rg_unicorn_mode)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_noticon)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_sound)).isChecked());
        assertEquals(3, ((Spinner) again.findViewById(R.id.mouse_edge)).getSelectedItemPosition());
        assertEquals(90, ((SeekBar) again.findViewById(R.id.sb_animalZoom)).getProgress());
        assertEquals(7, ((SeekBar) again.findViewById(R.id.sb_unicornspeed)).getProgress());
        // The custom delay stored before the restart shows in the edit field.
        assertEquals("42", ((EditText) again.findViewById(R.id.ed_delay_custom)).getText().toString());
        TestSupport.click(again, R.string.back);
        assertEquals(0, ((ViewAnimator) again.findViewById(R.id.viewAnimator)).getDisplayedChild());
    }

    @Test
    public void moreAppsListsTheCatalogAndOpensStorePages() {
        MainActivity main = TestSupport.start(MainActivity.class, null);
        TestSupport.click(main, R.string.more_apps);
        assertEquals(2, ((ViewAnimator) main.findViewById(R.id.viewAnimator)).getDisplayedChild());
        ListView list = main.findViewById(R.id.listView_topApps);
        // The last row of the list opens the publisher search instead of a single app.
        int last = list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sample App 1", ((TextView) row.findViewById(R.id.textview_title)).getText().toString());
        assertEquals("The first sample app of the catalog.", ((TextView) row.findViewById(R.id.textview_description)).getText().toString());
        assertEquals(R.drawable.topapp_0, shadowOf(((ImageView) row.findViewById(R.id.imageview_icon)).getDrawable()).getCreatedFromResId());

        // Item clicks go through the list's listener, so row 0 opens the first catalog app's store
        // page.
        list.performItemClick(row, 0, 0);
        assertEquals("market://details?id=com.torvelor.sample1", nextOpened().getDataString());
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        assertEquals("market://search?q=pub:Just4Fun", nextOpened().getDataString());
    }
}
