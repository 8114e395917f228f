/*
 * Stores the app's settings and bookkeeping values in one private SharedPreferences file, through
 * static getter and setter pairs that each reopen that file from the Context passed in. The class
 * holds no state of its own, so every value lives only in that file between calls. Each getter
 * supplies its own default when its key was never written. That is how states such as "first run",
 * "not rated" or "sound on" hold on a fresh install before any setter has been called.
 */
package com.torvelor.unicornonscreen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All members are static and the class is used without instances; values set from one component,
 * such as WearMessageListenerService, are read by others through the same file.
 */
public class AppPrefs {// IMPORTANT SHARED PREFERENCES NAME
    /**
     * Changing this name points every getter at a different, empty file, so all of them fall back
     * to their defaults, for example isSound true and getUnicornSize 30.
     */
    private static final String SHARED_NAME = "unicornonscreen.shared.name";

    // IMPORTANT SHARED PREFERENCES KEYS/VALUES
    private static final String DELAY = "unicornonscreen.delay";
    /**
     * Key for the flag that setPressedStart and isPressedStart use further down.
     */
    private static final String PRESSED_START = "unicornonscreen.pressed_start";

    /**
     * Stores the value as given with no range check; getDelay reads it back and returns 0 until
     * this is first called.
     */
    public final static void setDelay(Context context, int index) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(DELAY, index);
        // commit() writes synchronously, so the value is on disk before the method returns; every
        // setter in this class writes the same way.
        editor.commit();
    }

    public final static int getDelay(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(DELAY, 0);
    }

    // Custom delay
    private static final String CUSTOM_DELAY = "unicornonscreen.delay.custom";

    /**
     * Kept under its own key, apart from the value setDelay stores, and written with no range
     * check.
     */
    public final static void setCustomDelay(Context context, int delaySeconds) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(CUSTOM_DELAY, delaySeconds);
        editor.commit();
    }

    // Mode
    private static final String MODE = "unicornonscreen.mode";

    /**
     * Returns 0 until setMode is first called; WearMessageListenerService passes this value on as
     * the bundle.unicorn_mode extra.
     */
    public static final int getMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(MODE, 0);
    }

    public static final void setMode(Context context, int mode) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(MODE, mode);
        editor.commit();
    }

    public final static int getCustomDelay(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        // Unlike the other integer getters, this one defaults to 15 rather than 0 when the key was
        // never written.
        return preferences.getInt(CUSTOM_DELAY, 15);
    }

    // RATED
    private static final String RATED = "unicornonscreen.rated";
    private static final String RATED_TIME = "unicornonscreen.rated.time";

    /**
     * Only ever stores true; no method in this class sets the flag back to false.
     */
    public static final void markRated(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(RATED, true);
        editor.commit();
    }

    public final static boolean isRated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(RATED, false);
    }

    /**
     * Stores the current wall-clock time in milliseconds, independently of markRated, so the two
     * values can be set at different moments.
     */
    public final static void recordRatedTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(RATED_TIME, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Returns 0 when no time was recorded, so now minus this value is the whole span since the
     * epoch rather than a short interval.
     */
    public final static long getRatedTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(RATED_TIME, 0);
    }

    // TRANSPARENT ICON

    private static final String TRANSPARENT_ICON = "unicornonscreen.transparent.icon";

    /**
     * Read back by isTransparentIcon, which defaults to false; WearMessageListenerService passes
     * it on as the bundle.transparent.icon extra.
     */
    public static final void setTransparentIcon(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(TRANSPARENT_ICON, enabled);
        editor.commit();
    }

    public final static boolean isTransparentIcon(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(TRANSPARENT_ICON, false);
    }

    // SOUND

    private static final String SOUND = "unicornonscreen.sound";

    public static final void setSound(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SOUND, enabled);
        editor.commit();
    }

    /**
     * Sound is on by default: this returns true until setSound(false) is stored.
     */
    public final static boolean isSound(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(SOUND, true);
    }

    // EDGE

    private static final String EDGE = "unicornonscreen.edge";

    public static final void setEdge(Context context, int edge) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(EDGE, edge);
        editor.commit();
    }

    /**
     * Defaults to 0 and is passed to UnicornService as the bundle.unicornonscreen_edge extra.
     */
    public final static int getEdge(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(EDGE, 0);
    }

    // RUN AT LEAST ONCE
    private static final String APP_RUN_AT_LEAST_ONCE = "antsonscreen.runs.at.least.once";

    public static final void markRunAtLeastOnce(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(APP_RUN_AT_LEAST_ONCE, true);
        editor.commit();
    }

    public static final boolean hasRunAtLeastOnce(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(APP_RUN_AT_LEAST_ONCE, false);
    }

    /**
     * WearMessageListenerService sets this to true right after it starts UnicornService from a
     * wearable message.
     */
    public static final void setPressedStart(Context context, boolean pressedStart) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PRESSED_START, pressedStart);
        editor.commit();
    }

    public static final boolean isPressedStart(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PRESSED_START, false);
    }

    // TIP COUNTER

    private static final String TIP_COUNTER = "unicornonscreen.tip.counter";

    /**
     * Returns the stored index, then stores the next one and wraps to 0 once it would reach
     * numTips. With numTips 3, successive calls return 0, 1, 2, 0. A stored value already past the
     * end, such as 4 after numTips dropped to 3, is returned once as 4 and then reset to 0, so
     * callers must still bound the result. When numTips is 1 or less the stored value is always
     * reset to 0.
     */
    public static final int rotateTipCounter(Context context, int numTips) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        int currentID = sp.getInt(TIP_COUNTER, 0);
        int newID = currentID + 1;
        if(newID > (numTips - 1)) {
            newID = 0;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(TIP_COUNTER, newID);
        editor.commit();
        return currentID;
    }


    private static final String UNICORN_SIZE = "unicornonscreen.unicornsize";
    /**
     * Size used until setUnicornSize stores another value; the setter applies no range check.
     */
    private static final int UNICORN_SIZE_DEFAULT = 30;

    public static final int getUnicornSize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(UNICORN_SIZE, UNICORN_SIZE_DEFAULT);
    }

    public static final void setUnicornSize(Context context, int size) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(UNICORN_SIZE, size);
        editor.commit();
    }

    private static final String UNICORN_SPEED = "unicornonscreen.unicornspeed";
    /**
     * Speed used until setUnicornSpeed stores another value; the setter applies no range check.
     */
    private static final int UNICORN_SPEED_DEFAULT = 4;

    public static final int getUnicornSpeed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(UNICORN_SPEED, UNICORN_SPEED_DEFAULT);
    }

    public static final void setUnicornSpeed(Context context, int speed) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(UNICORN_SPEED, speed);
        editor.commit();
    }

    /* OTHER GAMES ROTATION */
    private static final String OTHER_GAMES_ROTATION_TIME = "unicornonscreen.othergamesrotationtime";

    /**
     * Long.MIN_VALUE means no rotation was ever recorded. Now minus Long.MIN_VALUE overflows to a
     * negative number, so compare against Long.MIN_VALUE before measuring elapsed time.
     */
    public static final long getOtherGamesRotationTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(OTHER_GAMES_ROTATION_TIME, Long.MIN_VALUE);
    }

    public static final  void updateOtherGamesRotationTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(OTHER_GAMES_ROTATION_TIME, System.currentTimeMillis());
        editor.commit();
    }

    private static final String OTHER_GAMES_ROTATION_INDEX = "unicornonscreen.othergamesrotationindex";

    public static final int getOtherGamesRotationIndex(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(OTHER_GAMES_ROTATION_INDEX, 0);
    }

    /**
     * Stores the index as given; no wrapping or bounds check is done here.
     */
    public static final  void setOtherGamesRotationIndex(Context context, int index) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(OTHER_GAMES_ROTATION_INDEX, index);
        editor.commit();
    }

    /* FIRST TIME APP RUN */
    private static final String FIRST_TIME_APP_RUN = "unicornonscreen.firstTimeAppRun";

    /**
     * Only ever stores false; no method here writes true back.
     */
    public static final void clearFirstTimeAppRun(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FIRST_TIME_APP_RUN, false);
        editor.commit();
    }

    /**
     * The default of true makes a fresh install count as a first run until clearFirstTimeAppRun
     * has been called.
     */
    public static final boolean isFirstTimeAppRun(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(FIRST_TIME_APP_RUN, true);
    }

    /* LAST TIME REMOVE ADS DIALOG */
    private static final String LAST_TIME_REMOVE_ADS_DIALOG = "unicornonscreen.lastTimeRemoveAdsDialog";

    /**
     * Returns 0 when no dialog time was recorded, so the elapsed time since then always looks very
     * large on a fresh install.
     */
    public static final long getLastTimeRemoveAdsDialog(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(LAST_TIME_REMOVE_ADS_DIALOG, 0);
    }

    public static final void updateLastTimeRemoveAdsDialog(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(LAST_TIME_REMOVE_ADS_DIALOG, System.currentTimeMillis());
        editor.commit();
    }

}
