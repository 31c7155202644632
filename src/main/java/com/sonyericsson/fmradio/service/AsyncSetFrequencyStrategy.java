package com.sonyericsson.fmradio.service;

import com.sonyericsson.fmradio.util.LogUtil;
import com.stericsson.hardware.fm.FmReceiver;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Implementation of FmRadioTuner.SetFrequencyStrategy. Will
 * move the actual calls to setFrequency from the calling thread
 * to a thread dedicated to issuing setFrequency calls.
 *
 */
public final class AsyncSetFrequencyStrategy implements FmRadioTuner.SetFrequencyStrategy {

    /** Magic quit value that tells the frequency setting thread to terminate. */
    protected static final int QUIT = -1;

    /**
     * Queue containing the values passed to the current of pending
     * calls to setFrequency.
     */
    protected final BlockingQueue<Integer> mQueue = new ArrayBlockingQueue<Integer>(1);

    /** FmReceiver instance that will be used when calling setFrequency. */
    private final FmReceiver mReceiver;

    /**
     * Flag indicating whether this instance has been destroyed
     * or not.
     */
    private boolean mDestroyed;

    /**
     * Creates a new instance of the class and starts the
     * frequency setting thread.
     *
     * @param receiver The FmReceiver that will be used when
     * calling setFrequency.
     */
    public AsyncSetFrequencyStrategy(final FmReceiver receiver) {
        mReceiver = receiver;
        mDestroyed = false;
        // The worker thread blocks in take() until a value arrives. It runs until it reads QUIT or
        // is interrupted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        int freq = mQueue.take();
                        // QUIT (-1) is only a stop signal and is never passed to setFrequency.
                        if (freq == QUIT) {
                            break;
                        }
                        // A failure for one frequency is only logged, so the loop keeps serving
                        // later requests.
                        try {
                            LogUtil.logd("setting " + freq);
                            mReceiver.setFrequency(freq);
                        } catch (IllegalStateException e) {
                            LogUtil.logd("setFrequency failed, incorrect state");
                        } catch (IllegalArgumentException e) {
                            LogUtil.logw("setFrequency failed, invalid argument: " + freq);
                        } catch (IOException e) {
                            LogUtil.logd("setFrequency failed");
                        }
                    }

                    LogUtil.logd("stopping");
                } catch (InterruptedException e) {
                    LogUtil.logd("frequencySetter was interrupted, shutting down");
                }
            }
        }).start();
    }

    /**
     * Sets the FM frequency asynchronously.
     *
     * @param freq The new frequency
     */
    @Override
    public void set(final int freq) {
        // After destroy(), set() is rejected rather than queued behind QUIT.
        if (mDestroyed) {
            throw new IllegalStateException("not initialized");
        }
        LogUtil.logd("enqueue " + freq);
        // in case the previous attempt at setting frequency has not yet completed
        // we clear the queue to make sure that the thread as always working on
        // the most recent value.
        mQueue.clear();
        // The queue holds one value and was just cleared, so it holds only the newest frequency. A
        // value queued but not yet taken is dropped.
        try {
            mQueue.put(freq);
        } catch (InterruptedException e) {
            LogUtil.logd("failed to put frequency: " + freq);
        }
    }

    /**
     * Destroys this instance, and shuts down the associated
     * thread.
     */
    @Override
    public void destroy() {
        set(QUIT);
        // The flag is set only after set(QUIT), because set() throws once the instance is
        // destroyed. A second destroy() call therefore throws IllegalStateException.
        mDestroyed = true;
    }

}
