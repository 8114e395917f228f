package com.torvelor.unicornonscreen;

/**
 * Attribute arrays of the custom views, as aapt numbers them in R.
 */
public class AppAttrs {
    /**
     * Only the R array is held here; the index order listed below is set by aapt.
     */
    public static final class Styleable {
        /** 0 centerX, 1 centerY, 2 endColor, 3 radiusScale, 4 startColor */
        public static final int[] RadialGradientView = R.styleable.RadialGradientView;
    }
}
