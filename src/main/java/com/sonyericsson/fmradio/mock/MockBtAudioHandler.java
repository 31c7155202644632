/*
 * Stands in for the Bluetooth audio handler in tests. Bluetooth media state is a plain flag
 * switched by the start and stop calls. Connection status is passed on to whatever PhfHandler was
 * injected.
 */
package com.sonyericsson.fmradio.mock;

import android.content.Context;

import com.sonyericsson.fmradio.service.AudioHandler;
import com.sonyericsson.fmradio.service.BtAudioHandler;
import com.sonyericsson.fmradio.service.PhfHandler;

/**
 * Mock class for BtAudioHandler, used for as stub for testing.
 */
public class MockBtAudioHandler extends BtAudioHandler {

    /**
     * Changed only by startBtMedia and stopBtMedia; starts false, so media reads as disabled until
     * started.
     */
    private boolean mBtEnabled = false;
    private AudioHandler mAudioHandler = null;
    private PhfHandler mPhfHandler = null;

    /**
     * Constructor.
     *
     * @param context The context needed for the superclass.
     */
    public MockBtAudioHandler(Context context) {
        super(context);
    }

    @Override
    public void setAudioHandler(AudioHandler audioHandler) {
        mAudioHandler = audioHandler;
    }

    @Override
    public void setPhfHandler(PhfHandler phfHandler) {
        mPhfHandler = phfHandler;
    }

    @Override
    public boolean isBtMediaEnabled() {
        return mBtEnabled;
    }

    @Override
    public boolean isBtConnected() {
        // Without an injected PhfHandler the mock reports not connected instead of failing.
        return (mPhfHandler != null) ? mPhfHandler.isBtConnected() : false;
    }

    @Override
    public boolean startBtMedia(boolean doDelay) {
        // doDelay is ignored: media is enabled at once and the call always reports success.
        mBtEnabled = true;
        return true;
    }

    @Override
    public boolean stopBtMedia() {
        mBtEnabled = false;
        return false;
    }

}
