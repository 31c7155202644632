package com.sonyericsson.musicvisualizer;

import android.content.Context;
import android.content.SharedPreferences;

import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXTheme;

/**
 * This class stores the visualizer theme.<BR>
 * The theme information is managed using android shared preferences. <BR>
 * | Preference Name | Key | Value |
 * |-----------------|-----------------|------------------|
 * | uxvisualizer | visualizer_theme| Integer of UXTheme|
 *
 */
public class MusicVisualizerPreference {

    private static final String PREFERENCE_NAME = "uxvisualizer";

    private static final String VISUALIZER_THEME = "visualizer_theme";

    /**
     * Glow is used when no theme has been saved yet. It is kept as an ordinal, like the saved
     * value.
     */
    private static final int VISUALIZER_DEFAULT_THEME = UXTheme.Glow.ordinal();

    private MusicVisualizerPreference() {
    }

    /**
     * @param context
     * @param theme  VisualizerTheme
     */
    public static void setVisualizerTheme(Context context, UXTheme theme) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but a read straight after already sees the new
        // value in memory.
        prefs.edit()
                .putInt(VISUALIZER_THEME, theme.ordinal())
                .apply();
    }

    /**
     * @param context
     * @return VisualizerTheme
     */
    public static UXTheme getVisualizeTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        int themeId = prefs.getInt(VISUALIZER_THEME, VISUALIZER_DEFAULT_THEME);
        // The saved int indexes values() directly, so it maps back correctly only while UXTheme
        // keeps its order and size.
        return UXTheme.values()[themeId];
    }
}
