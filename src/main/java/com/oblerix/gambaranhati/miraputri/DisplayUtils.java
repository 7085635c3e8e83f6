package com.oblerix.gambaranhati.miraputri;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for the grid layouts.
 */
final class DisplayUtils
{
        /**
         * Returns whether the screen size is large or bigger.
         */
        static boolean isLargeScreen(Context context)
        {
                return (context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        /**
         * Returns the width in pixels that a grid of the requested column count is meant to span:
         * the display's shorter side, so that a screen turned to landscape gains columns of the
         * same width.
         */
        static int getPreferredGridWidth(Context context)
        {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                return Math.min(metrics.widthPixels, metrics.heightPixels);
        }
}
