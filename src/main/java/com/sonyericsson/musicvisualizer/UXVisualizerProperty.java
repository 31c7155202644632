/*
 * Holds a track's UXMusicData together with the theme to draw it with; both fields are final, so
 * the renderer builds a new instance whenever the theme changes.
 */
package com.sonyericsson.musicvisualizer;

import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXTheme;

public class UXVisualizerProperty {

    /**
     * music data
     */
    private final UXMusicData mMusicData;

    /**
     * VisualizeTheme
     */
    private final UXTheme mTheme;

    public UXVisualizerProperty(UXMusicData musicData, UXTheme theme) {
        mMusicData = musicData;
        mTheme = theme;
    }

    public UXTheme getTheme() {
        return mTheme;
    }

    /**
     * Retrieve UXMusicData
     * @return UXMusicData.
     */
    public UXMusicData getUXMusicData() {
        return mMusicData;
    }
}
