/*
 * Shows an image named by a styled attribute, scaled to a chosen zoom and centred in the view. The
 * constructor loads the bitmap and takes the shorter screen side as the reference size. setZoom
 * treats zoom as a percentage of the range between 55% and 100% of that side, turns it into a
 * scale factor and a measured height, rebuilds the matrix and redraws. onLayout rebuilds the
 * matrix once real width and height are known, and onDraw paints the bitmap through it.
 */
package com.torvelor.unicornonscreen;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.torvelor.unicornonscreen.apps.AdHelper;

public class AnimalZoomPreview extends View {
    int bitmapWidth;
    int bitmapHeight;
    Matrix matrix;
    Bitmap bitmap;
    Context context;
    Resources resources;
    int imageResId;

    int viewSize;
    float zoomScale = 1f;
    int measuredHeight;

    public AnimalZoomPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AnimalZoomPreview, 0, 0);

        this.context =  context;
        resources = this.context.getResources();

        imageResId = a.getResourceId(R.styleable.AnimalZoomPreview_previewImage, -1);

        a.recycle();
        final int[] screenSize = AdHelper.getScreenSize(context);
        // Uses the shorter side, so a 1080 × 1920 screen gives viewSize 1080.
        viewSize = screenSize[0] < screenSize[1] ? screenSize[0] : screenSize[1];


        matrix = new Matrix();

        // setCurrentZoom divides by bitmapHeight, so the bitmap must be loaded here before any
        // zoom is set.
        loadBitmap();
    }

    public void setZoom(float zoom) {
        setCurrentZoom(zoom);
        computeMatrix();
        this.invalidate();
    }

    public void setCurrentZoom(float zoom) {
        // Example with viewSize 1080: minSize is 594 and maxRange 486; zoom 50 gives a target
        // height of 594 + 243 = 837 px, and a 500 px bitmap gets zoomScale 1.674.
        float minSize = viewSize * 0.55f;
        float maxRange = viewSize - minSize;

        // The height follows the size maximum and not the zoom, so the view keeps one height while
        // the image inside it grows or shrinks.
        measuredHeight = (int) (minSize + maxRange * getMaxHeight() / 100f);

        zoomScale = (zoom * maxRange / 100f + minSize) / bitmapHeight;
    }

    private int getMaxHeight() {
        // The configured maximum, so the view is as tall as the image at the largest size.
        return resources.getInteger(R.integer.settings_unicorn_size_max);
    }

    private void loadBitmap() {
        bitmap = BitmapFactory.decodeResource(resources, imageResId);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width is taken from the parent's spec as given; height is measuredHeight, which stays 0
        // until setCurrentZoom has run.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centring depends on getWidth and getHeight, which hold real values only after layout, so
        // the matrix is rebuilt here.
        updateMatrix();
    }

    public void updateMatrix() {
        computeMatrix();
    }

    private void computeMatrix() {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        final float scaledWidth = bitmapWidth * zoomScale;
        final float scaledHeight = bitmapHeight * zoomScale;

        // Scaling is set first and translation appended after it, so the offsets below are in view
        // pixels.
        matrix.setScale(zoomScale, zoomScale);
        // Centres the scaled image, e.g. a 1080 px wide view and a 600 px wide image give cx 240;
        // a larger image gets a negative offset and is cropped equally on both sides.
        final float cx= (viewWidth - scaledWidth) / 2;
        final float cy = (viewHeight - scaledHeight) / 2;

        matrix.postTranslate(cx, cy);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }
}
