/*
 * Hosts the visualizer's OpenGL surface and forwards UI-side calls to a
 * UXVisualizerSurfaceViewRenderer. start sets the EGL config and a translucent surface, then
 * installs the renderer. The other calls wrap their work in a Runnable passed to queueEvent, so
 * the renderer's state and the native core are changed on the GL rendering thread. start must run
 * before changeTheme, setPlayState, setPlaybackPosition, handleTouchEvent or onPause, because
 * those runnables dereference mRenderer.
 */
package com.sonyericsson.musicvisualizer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXPlayState;
import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXTheme;

/**
 * This class creates a GLSurfaceView.<BR>
 */
public class UXVisualizerSurfaceView extends GLSurfaceView {

    private static final int EGL_REDSIZE = 8;
    private static final int EGL_GREENSIZE = 8;
    private static final int EGL_BLUESIZE = 8;
    private static final int EGL_ALPHASIZE = 8;
    private static final int EGL_DEPTHSIZE = 16;
    private static final int EGL_STENCILSIZE = 0;

    UXVisualizerSurfaceViewRenderer mRenderer;

    public UXVisualizerSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void onPause() {
        // The renderer's destroy is queued ahead of the pause request, so the native shutdown runs
        // on the GL thread.
        destroyRenderer();
        super.onPause();
    }

    /**
     * Starting the visualizer.<BR>
     */
    public void start(UXTheme theme) {
        // RGBA 8888 with a 16-bit depth buffer and no stencil, paired with the TRANSLUCENT format
        // so alpha can show the views behind; GLSurfaceView accepts a config chooser only before
        // setRenderer, so this order must stay.
        setEGLConfigChooser(EGL_REDSIZE, EGL_GREENSIZE, EGL_BLUESIZE, EGL_ALPHASIZE, EGL_DEPTHSIZE, EGL_STENCILSIZE);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
        mRenderer = new UXVisualizerSurfaceViewRenderer(theme);
        setRenderer(mRenderer);
    }

    /**
     * @param theme
     */
    public void changeTheme(final UXTheme theme) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.changeTheme(theme);
            }
        });
    }

    /**
     * @param playState
     */
    public void setPlayState(final UXPlayState playState) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setPlayState(playState);
            }
        });
    }

    /**
     * @param playbackPosition
     */
    public void setPlaybackPosition(final long playbackPosition) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setPlaybackPosition(playbackPosition);
            }
        });
    }

    /**
     * @param x
     * @param y
     */
    public void handleTouchEvent(final int x, final int y) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.handleTouchEvent(x, y);
            }
        });
    }

    /**
     * @return UXPlayState
     */
    public UXPlayState getPlayState() {
        // Falls back to Pause before start has created a renderer, matching the renderer's own
        // initial play state.
        return mRenderer != null ? mRenderer.getPlayState() : UXPlayState.Pause;
    }

    private void destroyRenderer() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.destroy();
            }
        });
    }
}
