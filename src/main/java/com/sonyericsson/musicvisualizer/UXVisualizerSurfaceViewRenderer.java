/*
 * Drives the native visualizer core from GLSurfaceView's rendering thread through a state machine
 * held in mState. Construction sets SurfaceCreating with default track data. The first
 * onSurfaceChanged moves to SurfaceCreated and replays the stored theme, which sends the theme and
 * music data to the core and moves to Running. While Running, each frame renders at mPlayPosition;
 * otherwise the core draws an idle frame at 0. destroy shuts the core down and marks it Destroyed.
 */
package com.sonyericsson.musicvisualizer;

import android.opengl.GLSurfaceView;

import com.sonyericsson.fmradio.util.LogUtil;
import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXPlayState;
import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXTTAState;
import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXTheme;
import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXVisualizerCoreState;

import java.io.UnsupportedEncodingException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class renders the visualizer for the current music.<BR>
 */
public class UXVisualizerSurfaceViewRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "UXVisualizerSurfaceViewRenderer";

    private static final int FPS = 60;

    /**
     * UX visualizer core status.
     */
    private UXVisualizerCoreState mState = UXVisualizerCoreState.BeforeInitialize;

    /**
     * Playback position.
     */
    private long mPlayPosition = 0;

    /**
     * Play state
     */
    private UXPlayState mCurrentPlayState = UXPlayState.Pause;

    /**
     * Passed unchanged as the last two arguments of UXNativeOnMusicChanged on every theme change;
     * nothing here modifies them.
     */
    private int staticFeature = 0x1;
    private long dynamicFeature = 0x11;
    /**
     * UX visualizer core instance.
     */
    private UXVisualizerCore mCore = UXVisualizerCore.getInstance();

    /**
     * visualize property
     */
    private UXVisualizerProperty mCurrentProperty = null;

    /**
     * @param theme
     */
    UXVisualizerSurfaceViewRenderer(UXTheme theme) {
        // Default track: the 300000 ms DEFAULT_DURATION, Version0 TTA state, "." for title, artist
        // and album, and no payload arrays. If the UTF-16 conversion throws, data stays null and
        // changeTheme later skips the native calls.
        UXMusicData data = null;
        try {
            data = new UXMusicData(
                    MusicVisualizerDefinition.DEFAULT_DURATION, UXTTAState.Version0, ".", ".", ".", null, null, null, null,
                    null);
        } catch (UnsupportedEncodingException e) {
            LogUtil.logd(TAG, "UnsupportedEncodingException: " + e.getMessage());
        }

        mCurrentProperty = new UXVisualizerProperty(data, theme);
        // Starting at SurfaceCreating makes the first onSurfaceChanged push the initial theme and
        // music.
        mState = UXVisualizerCoreState.SurfaceCreating;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Each GL callback checks sIsLoadedCore first, so without the native library nothing is
        // initialized or drawn and the state never leaves SurfaceCreating.
        if (UXVisualizerCore.sIsLoadedCore) {
            mCore.UXNativeInitialize();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogUtil.logd(TAG, "onSurfaceChanged: width = " + width + ", height = " + height + ", mState = " + mState);
        if (UXVisualizerCore.sIsLoadedCore) {
            mCore.UXNativeOnScreenChanged(width, height);
            // Only the first size change advances the state and replays the theme; later size
            // changes just report the new dimensions.
            if (mState == UXVisualizerCoreState.SurfaceCreating) {
                mState = UXVisualizerCoreState.SurfaceCreated;
                if (mCurrentProperty != null) {
                    changeTheme(mCurrentProperty.getTheme());
                }
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (UXVisualizerCore.sIsLoadedCore) {
            // Until changeTheme has sent music data, the core is asked for an idle frame at
            // position 0.
            if (mState == UXVisualizerCoreState.Running) {
                mCore.UXNativeRender(mPlayPosition, false);
            } else {
                mCore.UXNativeRender(0, true);
            }
        }
    }

    /**
     * @param theme
     */
    void changeTheme(UXTheme theme) {
        LogUtil.logd(TAG, "changeTheme: theme = " + theme);
        if (mState == UXVisualizerCoreState.SurfaceCreated
            || mState == UXVisualizerCoreState.Running) {
            UXMusicData musicData = mCurrentProperty.getUXMusicData();
            // numLyricRow is passed as 0 whatever the lyric arrays hold, and the duration is cast
            // to int; the default 300000 ms fits easily.
            if (musicData != null && theme != null) {
                int numOfLyricRow = 0;
                // The theme goes first, then the full track description with the current play
                // state, so the core has both when the state becomes Running.
                mCore.UXNativeOnThemeChanged(theme.ordinal());
                mCore.UXNativeOnMusicChanged(
                    FPS,
                    musicData.mSMFMFData.ttaState.ordinal(),
                    (int) musicData.mMusicLength,
                    musicData.mTrackTitle,
                    musicData.mArtistName,
                    musicData.mAlbumTitle,
                    musicData.mSMFMFData.smfmfByteArray,
                    numOfLyricRow,
                    musicData.mLyricData.lyricTimeArray,
                    musicData.mLyricData.lyricStringArray,
                    musicData.mCoverArt.coverArtByteArray,
                    mCurrentPlayState.ordinal(),
                    staticFeature,
                    dynamicFeature);
                mState = UXVisualizerCoreState.Running;
                mCurrentProperty = new UXVisualizerProperty(musicData, theme);
            }
        } else if (mCurrentProperty != null) {
            // Not ready yet: remember the theme until the surface is created
            mCurrentProperty = new UXVisualizerProperty(mCurrentProperty.getUXMusicData(), theme);
        }
    }

    /**
     * @param playState
     */
    void setPlayState(UXPlayState playState) {
        LogUtil.logd(TAG, "setPlayState = " + playState);
        if (mState == UXVisualizerCoreState.SurfaceCreated
          || mState == UXVisualizerCoreState.Running) {
            // Play states arriving before SurfaceCreated are dropped, so the first music push uses
            // the previous value, Pause at start.
            mCurrentPlayState = playState;
            mCore.UXNativeOnPlayStateChanged(mCurrentPlayState.ordinal());
        }
    }

    /**
     * @param timeMillis
     */
    void setPlaybackPosition(long timeMillis) {
        if (UXVisualizerCore.sIsLoadedCore
                && ((mState == UXVisualizerCoreState.SurfaceCreated)
                || (mState == UXVisualizerCoreState.Running))) {
            // Positions received before SurfaceCreated are discarded; once Running, each frame
            // renders at the latest stored value.
            mPlayPosition = timeMillis;
        }
    }

    /**
     * @param x
     * @param y
     */
    void handleTouchEvent(int x, int y) {
        LogUtil.logd(TAG, "handleTouchEvent: x = " + x + ", y = " + y);
        // Touches reach the core only after music data has been sent.
        if (mState == UXVisualizerCoreState.Running) {
            mCore.UXNativeOnTouch(x, y);
        }
    }

    /**
     * Called when close a visualizer.
     */
    void destroy() {
        LogUtil.logd(TAG, "destroy");
        // Shutdown happens only from SurfaceCreated or Running; from SurfaceCreating or Destroyed
        // this does nothing, so a second destroy does not shut the core down twice.
        if (mState == UXVisualizerCoreState.Running
                || mState == UXVisualizerCoreState.SurfaceCreated) {
            mCore.UXNativeShutdown();
            mState = UXVisualizerCoreState.Destroyed;
            mCore = null;
        }
    }

    /**
     * @return UXPlayState
     */
    UXPlayState getPlayState() {
        return mCurrentPlayState;
    }
}
