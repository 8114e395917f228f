package com.torvelor.unicornonscreen.houseads;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvelor.unicornonscreen.R;
import com.torvelor.unicornonscreen.apps.AdHelper;

/**
 * Full-screen house ad that rotates through backup ads and reports to a local broadcast listener:
 * 0 when shown, 1 on click, 2 when closed.
 */
public class HouseAds_InterstitialActivity extends Activity
{
    // close button position per backup ad, as fraction of the displayed image width and height
    public static final float[][] closeButtonRatios = {
            {0.93541664f, 0.044548653f},
            {0.93125f, 0.064478315f},
            {0.9166667f, 0.046893317f},
            {0.93541664f, 0.044548653f},
            {0.93541664f, 0.059788980f},
            {0.93541664f, 0.93541664f},

    };
    /**
     * Indexed in step with samsungBackupAdPackages and closeButtonRatios, so the arrays must have
     * equal length and order.
     */
    String[] backupAdPackages;
    String[] samsungBackupAdPackages;

    private Resources resources;
    private int backupAdIndex;
    private AdHelper adUtils;

    /**
     * Left, top, width and height from the last layout pass; the MIN_VALUE start makes sure the
     * first real size is never treated as unchanged.
     */
    private int[] lastViewBounds = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_houseads_interstitial);

        resources = getResources();
        adUtils = AdHelper.getInstance(this);

        backupAdPackages = resources.getStringArray(R.array.loading_backupad_packages);
        samsungBackupAdPackages = resources.getStringArray(R.array.loading_backupad_packages_samsung);

        // Sends result 0 as soon as the ad is set up, before any user action.
        showNextBackupAd();
    }

// === UI methods

    @Override
    public void onBackPressed()
    {
        finishWithResult();
    }

    private void finishWithResult()
    {
        // Result 2 means closed, whether by back press or by the exit button.
        sendResult(2);
        finish();
    }

    public void onClickBackUpAd(View view)
    {
        adUtils.openStorePage(this, backupAdPackages[backupAdIndex], samsungBackupAdPackages[backupAdIndex]);
        // The activity stays open after a store click, so the listener may also get result 2
        // later.
        sendResult(1);
    }

    public void onClickExitBackUpAd(View view)
    {
        finishWithResult();
    }


// === Implementation methods ===

    private void showNextBackupAd()
    {
        SharedPreferences prefsAdIndex = getPreferences(MODE_PRIVATE);

        // Resumes rotation at the stored index; at most length-1 steps skip installed apps, so if
        // every app is installed the last one checked is shown.
        backupAdIndex = prefsAdIndex.getInt("loading.backupadindex", 0);
        // increment index until ad to show is not installed (as long as we are not already searching through)
        for (int i = backupAdPackages.length - 1; AdHelper.isPackageInstalled(backupAdPackages[backupAdIndex], this) && i > 0; i--)
            if (++backupAdIndex > (backupAdPackages.length - 1))
                backupAdIndex =  0;

        ImageView adImageView = (ImageView) findViewById(R.id.iv_backup_ad);
        // Looks up the drawable by prefix plus index, so each index needs a matching drawable; a
        // missing one resolves to 0 and shows no image.
        int adImageResourceId =  resources.getIdentifier(
                resources.getString(R.string.loadingScreen_backupad_res_prefix) + backupAdIndex,
                "drawable", getPackageName());
        adImageView.setImageResource(adImageResourceId);

        ImageView closeButtonIcon = (ImageView) findViewById(R.id.image_closebutton);
        // Runs first in onCreate, before layout, when the view size is still zero.
        positionCloseButton(adImageView, closeButtonIcon, AdHelper.getDrawableBounds(this, adImageResourceId));
        // Placed again once layout has given the view its size, and after each resize.
        adImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                positionCloseButton(adImageView, closeButtonIcon, AdHelper.getDrawableBounds(HouseAds_InterstitialActivity.this, adImageResourceId));
            }
        });

        // persist backup ad preference
        SharedPreferences.Editor editor = prefsAdIndex.edit();
        // Stores the next index, wrapping to 0, so the next show starts past the current ad; with
        // 4 ads, index 3 stores 0.
        editor.putInt("loading.backupadindex", backupAdIndex+1 <= (backupAdPackages.length -1) ? backupAdIndex+1 : 0);
        editor.commit();

        sendResult(0);
    }

    /**
     * Places the close button over the drawn image, assuming the image view uses centerCrop; the
     * ratios are fractions of the scaled image.
     */
    private void positionCloseButton(ImageView imageView, ImageView closeButtonIcon, Rect imageBounds)
    {
        // get imageView diminsion (parent view)
        int viewLeft = imageView.getLeft();
        int viewTop = imageView.getTop();
        // Falls back to the last known size when no bitmap is loaded yet.
        int viewWidth = lastViewBounds[2];
        int viewHeight = lastViewBounds[3];

        // The cast assumes the drawable is a BitmapDrawable; any other type throws here.
        if (imageView.getDrawable() != null && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
            viewWidth = imageView.getWidth();
            viewHeight = imageView.getHeight();
        }
        // to handle window resize
        if (lastViewBounds[2] == viewWidth && lastViewBounds[3] == viewHeight)
            return;
        // update last views bounds
        lastViewBounds[0] = viewLeft;
        lastViewBounds[1] = viewTop;
        lastViewBounds[2] = viewWidth;
        lastViewBounds[3] = viewHeight;

        // in case the image view size is not the same as the drawable diminsions then we need to find out
        //   how we are scaling the content centerCrop is rendering our bitmap
        float scaledImageWidth, scaledImageHeight;
        float imageScaledCentercropMarginLeft = 0;
        float imageScaledCentercropMarginTop = 0;

        //   common scale factor (image fits entire view, largest possible, centered)
        float widthScaleFactor = (float)lastViewBounds[2] / imageBounds.width();
        // For a 1000x2000 image in a 500x800 view, width factor is 0.5 and height factor is 0.4.
        float heightScaleFactor = (float)lastViewBounds[3] / imageBounds.height();

        //   centercrop scales either height or width to fill the view, then cuts off what is outside, centered

        //   early out, or work flow completed
        if (widthScaleFactor == heightScaleFactor) {
            // Equal factors mean the image fills the view exactly, with no margin.
            scaledImageWidth = viewWidth;
            scaledImageHeight = viewHeight;
        }
        //   width was filled to the view edge (the larger factor), trim top and bottom
        else if (widthScaleFactor > heightScaleFactor) {
            // scale from the bound width to the height keeping aspect ratio intact
            scaledImageHeight = imageBounds.height() * widthScaleFactor;
            // With the example factors: height 2000*0.5 = 1000, so margin top = (800-1000)/2 =
            // -100, half the overflow cropped off.
            scaledImageWidth = viewWidth;
            // find the unused width amouont (the amount displayed might == the width (scaledImageWidth)
            imageScaledCentercropMarginTop = (lastViewBounds[3] - scaledImageHeight) / 2;
        }
        //   height was filled to the view edge (the larger factor), trim left and right
        else {
            // Width is the cropped side; a negative left margin shifts the reference point left by
            // half the overflow.
            scaledImageHeight = viewHeight;
            // crop the top of the image, but bottom to match ratio of the bounding area.
            //  here the scaledImageHeight should equal the view height.
            scaledImageWidth = imageBounds.width() * heightScaleFactor;
            // width crop ammount for centering
            imageScaledCentercropMarginLeft = (lastViewBounds[2] - scaledImageWidth) / 2;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButtonIcon.getLayoutParams();
        // layoutparams offset (lastViewBounds) + centercrop crop delta + offset scale factor for the content
        layoutParams.leftMargin = lastViewBounds[0] + (int) imageScaledCentercropMarginLeft + (int) (closeButtonRatios[backupAdIndex][0] * scaledImageWidth)
                - layoutParams.width / 2;
        // Subtracting half the button size centers the button on the ratio point rather than
        // placing its corner there.
        layoutParams.topMargin = lastViewBounds[1] + (int) imageScaledCentercropMarginTop + (int) (closeButtonRatios[backupAdIndex][1] * scaledImageHeight)
                - layoutParams.height / 2;

        // bounding checks (right/bottom)
        if ((layoutParams.leftMargin + layoutParams.width) > ((View)closeButtonIcon.getParent()).getWidth())
            layoutParams.leftMargin = ((View)closeButtonIcon.getParent()).getWidth() - layoutParams.width;
        // Clamps after the right edge check, so a button wider than the parent ends at left margin
        // 0.
        if (layoutParams.leftMargin < 0)
            layoutParams.leftMargin = 0;
        if ((layoutParams.topMargin + layoutParams.height) > ((View)closeButtonIcon.getParent()).getHeight())
            layoutParams.topMargin = ((View)closeButtonIcon.getParent()).getHeight() - layoutParams.height;
        if (layoutParams.topMargin < 0)
            layoutParams.topMargin = 0;

        closeButtonIcon.setLayoutParams(layoutParams);
    }

    private void sendResult(int msg)
    {
        // The action string must match the receiver registered by the listener.
        Intent intent = new Intent("Broadcast_interstitial_listener");
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
