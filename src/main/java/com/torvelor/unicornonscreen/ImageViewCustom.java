/*
 * A view whose background is the splash icon drawable; it takes the full width it is offered and a
 * height that keeps the drawable's aspect ratio.
 */
package com.torvelor.unicornonscreen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ImageViewCustom extends View {
	
	private final Drawable backgroundDrawable;

	public ImageViewCustom(Context context) {
		super(context);
		backgroundDrawable = context.getResources().getDrawable(R.drawable.splash_icon);
		setBackgroundDrawable(backgroundDrawable);
	}
	public ImageViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundDrawable = context.getResources().getDrawable(R.drawable.splash_icon);
		setBackgroundDrawable(backgroundDrawable);
	}
	public ImageViewCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		backgroundDrawable = context.getResources().getDrawable(R.drawable.splash_icon);
		setBackgroundDrawable(backgroundDrawable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored and the height is worked out in integer math, multiplying
		// before dividing: a 200x100 drawable offered 400 px of width gives 100*400/200 = 200 px.
		int height = backgroundDrawable.getIntrinsicHeight()*width/backgroundDrawable.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}

}
