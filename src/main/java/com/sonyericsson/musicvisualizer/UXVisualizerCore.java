package com.sonyericsson.musicvisualizer;

import com.sonyericsson.fmradio.util.LogUtil;

/**
 * JNI bridge to the native visualizer core.<BR>
 */
public class UXVisualizerCore {

    private static final String TAG = "UXVisualizerCore";
    /**
     * Created on the first getInstance() call and returned unchanged on every later call.
     */
    private static UXVisualizerCore sInstance = null;

    /**
     * boolean value whether native "libUXVisualizerCore.so" is loaded.
     */
    protected static boolean sIsLoadedCore = false;

    static {
        LogUtil.logd(TAG, "Load libUXVisualizerCore.so");
        try {
            // On failure the error is only logged and sIsLoadedCore stays false. Callers check
            // that flag before any native call, which would otherwise throw UnsatisfiedLinkError.
            System.loadLibrary("UXVisualizerCore");
            sIsLoadedCore = true;
        } catch (UnsatisfiedLinkError e) {
            LogUtil.logd(TAG, "UnsatisfiedLinkError : " + e);
        }
    }

    static UXVisualizerCore getInstance() {
        if (sInstance == null) {
            sInstance = new UXVisualizerCore();
        }
        return sInstance;
    }

    private UXVisualizerCore() {
    }

    /**
     * Called initialization.
     * @return UX visualizer result.
     */
    native int UXNativeInitialize();

    /**
     * Called when display size changed.
     * @param width display width
     * @param height display height
     * @return UX visualizer result.
     */
    native int UXNativeOnScreenChanged(int width, int height);

    /**
     * Called when music changed.
     */
    native int UXNativeOnMusicChanged(int fps, int ttaState, int duration, String title, String artistName, String albumName, byte[] smfData, int numLyricRow, long[] lyricTimeArray, Object[] lyricStringArray, byte[] coverArt, int playState, int staticFeature, long dynamicFeatureFlag);

    /**
     * Called when cover-art image is fetched.
     *
     * @param bitmap cover-art image data.
     * @return UX visualizer result.
     */
    native int UXNativeOnCoverArtFetched(Object[] bitmap);

    /**
     * Called when theme changed.
     * @param theme
     */
    native int UXNativeOnThemeChanged(int theme);

    /**
     * Called when play state changed.
     * @param playState ordinal of UXPlayState
     */
    native int UXNativeOnPlayStateChanged(int playState);

    /**
     * Called when touch event occurred.
     * @param x the x-position of the touch event.
     * @param y the y-position of the touch event.
     */
    native int UXNativeOnTouch(int x, int y);

    /**
    *@return UX visualizer result.
    */
    native int UXNativeCheckCoverArtRequest();

   /**
    * This call render with a specified position.
    * @param positionTime playing position of music.
    * @return UX visualizer result.
    */
   native int UXNativeRender(long positionTime, boolean idle);

   /**
    * Called when the visualizer is destroyed.
    */
   native int UXNativeShutdown();
}
