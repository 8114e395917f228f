package com.torvelor.unicornonscreen.apps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageView;

import com.torvelor.unicornonscreen.AppPrefs;
import com.torvelor.unicornonscreen.R;

/**
 * The developer's apps, read from resources, and the top-app icons of the main menu.
 */
public class AppCatalog {
    /** The icons show the next apps of the catalog once this time has passed. */
    private static final long ROTATION_TIME = 3600000L;

    /**
     * These are the view ids of the icons, set by setupTopAppIcons; while empty,
     * refreshTopAppIcons updates no view.
     */
    private static int[] iconIds = new int[0];

    /**
     * The catalog; its last row has a null packageName and opens the developer's page.
     */
    public static AppInfo[] getTopApps(Context context) {
        Resources resources = context.getResources();
        // All five arrays are read by the same index, so each needs at least as many entries as
        // packages.
        String[] packages = resources.getStringArray(R.array.topapps_packages);
        String[] altPackages = resources.getStringArray(R.array.topapps_packages_samsung);
        String[] titles = resources.getStringArray(R.array.topapps_titles);
        String[] descriptions = resources.getStringArray(R.array.topapps_descriptions);
        TypedArray icons = resources.obtainTypedArray(R.array.topapps_icons);

        AppInfo[] apps = new AppInfo[packages.length];
        for (int i = 0; i < packages.length; i++) {
            // A string array can't hold null, so an empty entry in the resources stands for it.
            apps[i] = new AppInfo(packages[i].isEmpty() ? null : packages[i],
                    altPackages[i].isEmpty() ? null : altPackages[i],
                    titles[i], descriptions[i], icons.getResourceId(i, 0));
        }
        // The TypedArray is recycled once the ids are read; the ints already copied into apps stay
        // valid.
        icons.recycle();
        return apps;
    }

    public static void setupTopAppIcons(Activity activity, int[] ids) {
        iconIds = ids;
        refreshTopAppIcons(activity);
    }

    /**
     * Shows one app of the catalog in each icon, moving on to the next set once ROTATION_TIME has
     * passed; a tap opens the app's store page.
     */
    public static void refreshTopAppIcons(final Activity activity) {
        AppInfo[] catalog = getTopApps(activity);
        // The developer's row is not an app, so it is never shown as an icon.
        int count = catalog.length - 1;
        int index = AppPrefs.getOtherGamesRotationIndex(activity);
        // A stored time of Long.MIN_VALUE always passes this check. In that case the index is kept
        // and only the time is recorded.
        if (System.currentTimeMillis() - ROTATION_TIME > AppPrefs.getOtherGamesRotationTime(activity)) {
            if (AppPrefs.getOtherGamesRotationTime(activity) != Long.MIN_VALUE) {
                // This moves on by one full set of icons. For example, with 7 rows (count 6), 3
                // icons and index 4, (4 + 3) % 6 = 1. With only the developer's row, count is 0
                // and the modulo throws.
                index = (index + iconIds.length) % count;
                AppPrefs.setOtherGamesRotationIndex(activity, index);
            }
            AppPrefs.updateOtherGamesRotationTime(activity);
        }

        for (int i = 0; i < iconIds.length; i++) {
            ImageView icon = (ImageView) activity.findViewById(iconIds[i]);
            if (icon == null) {
                continue;
            }
            // The index wraps around the catalog, so with more icons than apps the same app can
            // show twice.
            final AppInfo app = catalog[(index + i) % count];
            icon.setImageResource(app.iconRes);
            icon.setContentDescription(app.title);
            // app is final, so each listener keeps its own icon's app.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdHelper.getInstance(activity).openStorePage(activity, app.packageName, app.altPackageName);
                }
            });
        }
    }
}
