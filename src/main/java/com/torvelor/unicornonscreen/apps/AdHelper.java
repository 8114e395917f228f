package com.torvelor.unicornonscreen.apps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.torvelor.unicornonscreen.R;
import com.torvelor.unicornonscreen.billing.BillingManager;

/**
 * Screen sizes, installed apps and the store, Facebook and Twitter links used by the ads and the
 * menus.
 */
public class AdHelper {
    private static AdHelper instance;

    /**
     * The context is not used; one instance is made on the first call and then shared by all
     * callers.
     */
    public static AdHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    /** Width and height of the screen in pixels. */
    public static int[] getScreenSize(Context context) {
        // These are physical pixels, not dp; getScreenWidthDp and getSmallestWidth give dp.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    public static int getScreenWidthDp(Activity activity) {
        return activity.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * This is in dp and, unlike screenWidthDp, stays the same when the screen rotates.
     */
    public static int getSmallestWidth(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flag 0 asks for no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The size of the image, read without decoding it. */
    public static Rect getDrawableBounds(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled in; decodeResource returns no bitmap in this
        // mode, so its result is not used.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * Opens the app's store page: the Samsung store's on a Samsung device, otherwise Google
     * Play's; the web page when no store app answers.
     */
    public void openStorePage(Activity activity, String packageName, String samsungPackageName) {
        // samsungPackageName is used here in place of packageName, and the two may differ.
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            open(activity, "samsungapps://ProductDetail/" + samsungPackageName,
                    "https://apps.samsung.com/appquery/appDetail.as?appId=" + samsungPackageName);
        } else {
            open(activity, "market://details?id=" + packageName,
                    "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * This has the same store-then-web fallback as openStorePage, but always goes to Google Play,
     * even on Samsung devices.
     */
    public void showDeveloperApps(Activity activity, String developerName) {
        open(activity, "market://search?q=pub:" + developerName,
                "https://play.google.com/store/apps/developer?id=" + developerName);
    }

    /**
     * Only the store intent is guarded; if no app answers the web URL either, the
     * ActivityNotFoundException reaches the caller.
     */
    private static void open(Activity activity, String storeUri, String webUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    /** The page in the Facebook app when it is installed, otherwise the web page. */
    public static Intent getFacebookIntent(PackageManager packageManager, String url, String pageId) {
        try {
            // Only whether the lookup throws matters; NameNotFoundException means the Facebook app
            // is absent.
            packageManager.getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
    }

    /**
     * Unlike open, this has no fallback and does nothing when no app can show the page.
     */
    public static void openTwitter(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(activity.getString(R.string.twitter_www))));
        } catch (ActivityNotFoundException e) {
            // No browser to show the page
        }
    }

    /**
     * This is the same as areAdsEnabled; the answer depends on the stored purchase, not on this
     * instance.
     */
    public boolean canShowInterstitial(Context context) {
        return areAdsEnabled(context);
    }

    /** Ads show until the remove-ads purchase is made. */
    public static boolean areAdsEnabled(Context context) {
        return !BillingManager.isAdsPurchased(context);
    }
}
