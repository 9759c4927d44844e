/*
 * Multiplies dp by the display density and rounds: at density 1.5, 10 dp gives 15 px.
 */
package com.obnomex.baseapp.support;

import android.content.Context;

/**
 * Conversions between density independent pixels and screen pixels.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
