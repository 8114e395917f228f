package com.torvelor.unicornonscreen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills the whole view with a radial gradient from startColor at the center to endColor at the
 * edge, sized from the measured width and height.
 */
public class GradientView extends View {

	private Paint paint;

	// Gradient parameters
	private int startColor; // center color in gradient
	private int endColor; // outer color in gradient

	/**
	 * Fractions of the view size: centerX and centerY scale width and height, radiusScale scales
	 * width only.
	 */
	private final float radiusScale, centerX, centerY;

	// If paint/gradient object has to be re-initialized
	int cachedWidth = Integer.MIN_VALUE;
	/**
	 * MIN_VALUE never matches a real size, so the first positive measure always builds the shader.
	 */
	int cachedHeight = Integer.MIN_VALUE;


	public GradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.RadialGradientView,0,0);
		startColor = a.getColor(R.styleable.RadialGradientView_startColor, 0xffff0000);
		endColor = a.getColor(R.styleable.RadialGradientView_endColor, 0xff000000);
		radiusScale = a.getFloat(R.styleable.RadialGradientView_radiusScale, 1.f);
		centerX = a.getFloat(R.styleable.RadialGradientView_centerX, 0.5f);
		centerY = a.getFloat(R.styleable.RadialGradientView_centerY, 0.5f);
		a.recycle();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		// The shader is rebuilt only when the size changes; for example 400x800 with center
		// 0.5/0.5 and scale 1 gives center (200, 400) and radius 400.
		if (width > 0 && height > 0 &&
				(cachedWidth != width || cachedHeight != height)) {

			cachedWidth = width;
			cachedHeight = height;

			try {
				// RadialGradient rejects a radius of zero or less, so a radiusScale of 0 or below
				// goes to the solid-color fallback.
				final RadialGradient gradient =
						new RadialGradient(
								cachedWidth * centerX, // center x
								cachedHeight * centerY, // center y
								cachedWidth * radiusScale, // radius
								new int[] {startColor, endColor}, // colors
								null, // equally spaced anchor
								Shader.TileMode.CLAMP); // tiling

				paint.setShader(gradient);
			}
			catch (IllegalArgumentException e) {
				// Fall back to a solid color if the gradient cannot be created
				paint.setColor(startColor);
			}
		}
		else {
			// A zero size keeps the earlier shader, if any; setColor does not clear it.
			paint.setColor(startColor);
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		// Draw a rectangle around entire view of the appropriate paint
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

	/**
	 * Takes effect only when onMeasure next rebuilds the shader for a new size.
	 */
	public void setEndColor(int endColor) {
		this.endColor = endColor;
	}

	public void setStartColor(int startColor) {
		this.startColor = startColor;
	}
}
