/*
 * Reports whether the screen size class is extra large, by masking the size bits out of the
 * configuration's screenLayout and comparing them.
 */
package com.brivetor.mac.util;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenSizeChecker {

    private Context context;

    public ScreenSizeChecker(Context context) {
        this.context = context;
    }

    public boolean isXLargeScreen() {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
