/*
 * Shows a banner at the activity's placement, either a MoPub banner or a rotating house-ad image,
 * and reports events through one listener. The constructor decides once, from consent and the ads
 * setting, which of the two views is visible. loadAd then either asks MoPub for an ad or picks the
 * next house banner from a rotation index kept in the activity's private preferences. MoPub
 * callbacks arrive through the BannerAdListener methods and are forwarded to the listener.
 */
package com.torvelor.unicornonscreen.houseads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.torvelor.unicornonscreen.R;
import com.torvelor.unicornonscreen.apps.AdHelper;
import com.torvelor.unicornonscreen.gdpr.GDPRCheckActivity;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * Helper class for administering Banner HouseAds
 */
public class HouseAdsBanner implements MoPubView.BannerAdListener
{
    /**
     * Optional; every callback checks it for null, so events before setListener are dropped.
     */
    private HouseAdsBannerListener listener;
    private Resources resources;
    private Activity activity;
    private MoPubView mopubView;
    private ImageView bannerImageView;
    private View placementView;

    /**
     * Parallel to samsungPackages by index, and loaded only when MoPub is off, so the house-ad
     * path is the only one that reads them.
     */
    String[] packages;
    String[] samsungPackages;

    private AdHelper adUtils;
    /**
     * A field rather than a local so the click handler reads the index that was chosen when the
     * banner was shown.
     */
    private int backupAdIndex;

    boolean mopubEnabled;

    public HouseAdsBanner(Activity activity)
    {
        this.activity = activity;
        resources = activity.getResources();
        adUtils = AdHelper.getInstance(activity);
        placementView = activity.findViewById(R.id.houseads_placement);
        bannerImageView = (ImageView) activity.findViewById(R.id.iv_houseads_banner);
        mopubView = (MoPubView) activity.findViewById(R.id.adview);
        // Fixed for this object's life; setAdUnitId and loadAd branch on it.
        mopubEnabled = GDPRCheckActivity.hasConsent(activity) && AdHelper.areAdsEnabled(activity);

        if (mopubEnabled) {
            mopubView.setBannerAdListener(this);
            // disable houseadsBanner image
            bannerImageView.setVisibility(View.GONE);
            // setup mopub view
            mopubView.setVisibility(View.VISIBLE);
        }
        else {
            // backup banners we have (houseads)
            // load relevent resources
            packages = resources.getStringArray(R.array.banner_houseads_packages);
            samsungPackages = resources.getStringArray(R.array.banner_houseads_packages_samsung);
            // disable mopubView
            mopubView.setVisibility(View.GONE);
            // enable houseads Banner image
            bannerImageView.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(HouseAdsBannerListener listener)
    {
        this.listener = listener;
    }

    public void setPlacementVisibility(int visibility)
    {
        placementView.setVisibility(visibility);
    }

    public int getPlacementVisibility()
    {
        return placementView.getVisibility();
    }

    public void setAdUnitId(String adUnitId)
    {
        // With MoPub off, the unit id is ignored.
        if (mopubEnabled)
            mopubView.setAdUnitId(adUnitId);
    }

    public void loadAd()
    {
        if (mopubEnabled) {
            mopubView.loadAd();
        }
        // if no ads or not consenting load houseads banners
        else {
            showBackupBanner();
        }
    }

    private void showBackupBanner()
    {
        SharedPreferences prefsBackup = activity.getPreferences(Activity.MODE_PRIVATE);

        // Starts from the stored index and skips installed apps, at most length-1 steps, wrapping
        // at the end; with 3 packages, start 1 and apps 1 and 2 installed, it goes 1→2→0 and stops
        // on 0. If all are installed, it still shows the one it stopped on.
        backupAdIndex = prefsBackup.getInt("houseads_banners.backupadindex", 0);
        // increment index until ad to show is not installed (as long as we are not already searching through)
        for (int i = packages.length - 1; AdHelper.isPackageInstalled(packages[backupAdIndex], activity) && i > 0; i--)
            if (++backupAdIndex > (packages.length - 1))
                backupAdIndex =  0;

        // The drawable is found by name, the prefix string plus the index, so each index needs a
        // matching drawable.
        int banner =  resources.getIdentifier(
                resources.getString(R.string.hoseads_banner_res_prefix) + backupAdIndex,
                "drawable", activity.getPackageName());
        bannerImageView.setImageResource(banner);

        bannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adUtils.openStorePage(activity, packages[backupAdIndex], samsungPackages[backupAdIndex]);
                if (listener != null)
                    listener.onClicked(null);
            }
        });


        // persist backup ad preference
        SharedPreferences.Editor editor = prefsBackup.edit();
        // Stores the next start so the rotation advances on each load; with 3 packages, index 2
        // stores 0.
        editor.putInt("houseads_banners.backupadindex", backupAdIndex+1 <= (packages.length -1) ? backupAdIndex+1 : 0);
        editor.commit();

        // Null because a house banner has no MoPubView.
        if (listener != null)
            listener.onLoaded(null);
    }

    public void destroy()
    {
        // Null check guards against a layout without the adview.
        if (mopubView != null)
            mopubView.destroy();
    }


    // MoPub banner listeners

    @Override
    public void onBannerLoaded(MoPubView banner)
    {
        if (this.listener != null)
            listener.onLoaded(banner);
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        if (this.listener != null)
            listener.onFailed(banner, errorCode);
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        if (this.listener != null)
            listener.onClicked(banner);
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        if (this.listener != null)
            listener.onExpanded(banner);
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        if (this.listener != null)
            listener.onCollapsed(banner);
    }


    /**
     * Listener to allow for 'similar' callbacks to MoPub for banner ads.
     */
    public interface HouseAdsBannerListener {
        /**
         * For house banners, onLoaded and onClicked receive null; the other callbacks here come
         * only from MoPub.
         */
        void onLoaded(MoPubView bannerView);

        void onFailed(MoPubView bannerView, MoPubErrorCode errorCode);

        void onClicked(MoPubView bannerView);

        void onExpanded(MoPubView bannerView);

        void onCollapsed(MoPubView bannerView);
    }
}
