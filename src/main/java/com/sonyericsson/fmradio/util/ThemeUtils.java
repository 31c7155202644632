package com.sonyericsson.fmradio.util;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * A helper class that holds precreated objects that are needed in UI
 * such as the accent color filter.
 */
public class ThemeUtils {
    private static int sAccentColor;
    private static ColorFilter sAccentColorFilter;

    /**
     * Returns the accent color filter, used on resources when
     * setting the color filter.
     * @param context The context.
     * @return The accent color filter.
     */
    public static ColorFilter getAccentColorFilter(Context context) {
        int currentActiveAccentColor = getAccentColor(context);
        // The filter is rebuilt only when the color differs or none exists yet. Otherwise the same
        // instance is shared.
        if (sAccentColor != currentActiveAccentColor || sAccentColorFilter == null) {
            sAccentColor = currentActiveAccentColor;
            // MULTIPLY tints a resource's pixels by the accent color.
            sAccentColorFilter =
                    new PorterDuffColorFilter(currentActiveAccentColor, PorterDuff.Mode.MULTIPLY);
        }
        return sAccentColorFilter;
    }

    private static int getAccentColor(Context context) {
        // The same fixed color is returned for every context, so the filter is built once and then
        // reused.
        return 0xFFC129FE;
    }

}
