package com.sonyericsson.musicvisualizer;

/**
 * This class contains the enums shared between the UX visualizer controller and the native core.<BR>
 * The ordinals of these enums are passed to the native core,
 * so the order of the constants must match the native definitions.
 */
public class MusicVisualizerDefinition {

    /*
     * Theme definitions
     */
    public static enum UXTheme {
        /**
         * These ordinals are also what MusicVisualizerPreference saves, so reordering them changes
         * the meaning of saved themes as well as the native mapping.
         */
        Gate,
        Balloon,
        Glow,
        Animal,
        Random,
        Off
    }

    /*
     * TTA definitions. for JNI definition.
     */
    public static enum UXTTAState {
        VersionMinus1,
        Version0,
        Version1,
        Version2
    }

    /*
     * enum definitions. for JNI definition.
     */
    public static enum UXVisualizerCoreState {
        BeforeInitialize,
        Constructed,
        SurfaceCreating,
        SurfaceCreated,
        Running,
        Destroying,
        Destroyed
    }

    /**
     * Play state passed to the native core.
     */
    public static enum UXPlayState {
        Play,
        Pause,
        Seek,
        HeadPlay,
        HeadPause
    }

    /**
     * Milliseconds: 5 × 60 × 1000 = 300000.
     */
    public static final int DEFAULT_DURATION = 300000; /* 5 min */

    private MusicVisualizerDefinition() {
    }
}
