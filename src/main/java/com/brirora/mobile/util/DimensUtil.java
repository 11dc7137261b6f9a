package com.brirora.mobile.util;

import android.content.Context;
import android.util.TypedValue;

public class DimensUtil {
    /**
     * Converts a length in dp to pixels for the context's screen density.
     */
    public static int convertToDp(Context context, int dp) {
        // At density 1.5, 3 dp gives 4.5 px, which the cast truncates to 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
