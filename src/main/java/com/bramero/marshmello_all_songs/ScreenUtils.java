/*
 * Static helpers that read the current configuration to decide whether a grid's columns should
 * follow the screen width, and what width in pixels its base span count fits.
 */
package com.bramero.marshmello_all_songs;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The width in pixels that a grid's given span count is meant for: the device's smallest
     * screen width, which is its portrait width.
     */
    static int getReferenceWidth(Context context) {
        Resources resources = context.getResources();
        // Converts dp to pixels and truncates the result, so 360 dp at density 3.0 gives 1080 px.
        return (int) (resources.getConfiguration().smallestScreenWidthDp * resources.getDisplayMetrics().density);
    }

    /**
     * Columns follow the width only in landscape.
     */
    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
