package com.sonyericsson.fmradio.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Utility class that load custom font from assets and keep
 * reference to it.
 */
public class FontUtils {
    /**
     * Both paths are resolved against the context's assets.
     */
    private static final String ASSET_SOMADIGITLIGHT_FONT = "fonts/SoMADigitLight.ttf";
    private static final String ASSET_SOMALIGHT_FONT = "fonts/SoMALight.ttf";

    private static Typeface sLightFont;
    private static Typeface sDigitLightFont;

    /**
     * Loads the sony light typeface <code>Typeface</code>. The typeface
     * is stored in a field to make sure it's never garbage collected.
     *
     * @param context The context.
     *
     * @return Returns the typeface to be used in UI.
     */
    public static Typeface getLightFont(Context context) {
        // The first call loads and caches the font, so later calls ignore their context. The
        // DEFAULT fallback is cached as well, so a failed load is never retried.
        if (sLightFont == null) {
            try {
                sLightFont = Typeface.createFromAsset(context.getAssets(), ASSET_SOMALIGHT_FONT);
            } catch (Exception e) {
                // Fall back to the default typeface if the font can't be loaded
                sLightFont = Typeface.DEFAULT;
            }
        }
        return sLightFont;
    }

    /**
     * Loads the sony light digit typeface <code>Typeface</code>. The typeface
     * is stored in a field to make sure it's never garbage collected.
     *
     * @param context The context.
     *
     * @return Returns the typeface to be used in UI.
     */
    public static Typeface getDigitLightFont(Context context) {
        // Same caching as getLightFont: one load attempt, and after that the cached typeface or
        // DEFAULT.
        if (sDigitLightFont == null) {
            try {
                sDigitLightFont = Typeface.createFromAsset(context.getAssets(),
                        ASSET_SOMADIGITLIGHT_FONT);
            } catch (Exception e) {
                // Fall back to the default typeface if the font can't be loaded
                sDigitLightFont = Typeface.DEFAULT;
            }
        }

        return sDigitLightFont;
    }

}
