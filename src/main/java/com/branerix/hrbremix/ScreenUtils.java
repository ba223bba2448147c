package com.branerix.hrbremix;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for layouts that adapt to the screen's shape.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A layout is adaptive when the screen is wider than it is tall.
     */
    public static boolean isAdaptiveLayout(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * The screen's smaller side, in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
