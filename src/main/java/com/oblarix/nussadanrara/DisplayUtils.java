/*
 * Static helpers that read the screen size class and the pixel width from a Context's resources.
 */
package com.oblarix.nussadanrara;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What ColumnGridLayoutManager needs to know about the screen.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }


    /*
     * True when the screen layout size is large or more.
     */
    static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits; sizes are ordered small < normal < large < xlarge, so
        // xlarge also counts as large.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /*
     * The width of the display in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
