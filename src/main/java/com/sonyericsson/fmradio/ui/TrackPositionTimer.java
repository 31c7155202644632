package com.sonyericsson.fmradio.ui;

import android.os.SystemClock;

/**
 * A class to keep track of playback location.
 */
class TrackPositionTimer {

    /**
     * Set from elapsedRealtime when started, and 0 while stopped.
     */
    private long mStartPlayTime;
    /**
     * Milliseconds accumulated up to the last stop.
     */
    private long mPlaybackPosition;
    private boolean mStopped;

    public TrackPositionTimer() {
        mStartPlayTime = 0;
        mPlaybackPosition = 0;
        mStopped = true;
    }

    /***
     * Resets the instance.
     */
    void reset() {
        mStartPlayTime = 0;
        mPlaybackPosition = 0;
        mStopped = true;
    }

    /***
     * Starts the timer from the stored playback position.
     */
    void start() {
        // Calling start while running keeps the earlier start time.
        if (mStopped) {
            mStartPlayTime = SystemClock.elapsedRealtime();
            mStopped = false;
        }
    }

    /***
     * Stops the timer and saves the cumulative playback time.
     */
    void stop() {
        if (!mStopped) {
            // For example, starting at 10000, stopping at 12500, with a prior position of 3000,
            // gives 5500.
            mPlaybackPosition += (SystemClock.elapsedRealtime() - mStartPlayTime);
            mStartPlayTime = 0;
            mStopped = true;
        }
    }

    /***
     * Adopt a track position and start/stop the track.
     * @param position The position to set
     * @param start if it will start or stop at the position.
     */
    void setPlaybackPosition(long position, boolean start) {
        // Any running interval is discarded, not added to the new position.
        reset();
        mPlaybackPosition = position;
        if (start) {
            start();
        }
    }

    /***
     * Returns the current track position.
     * @return The cumulative track position
     */
    int getCurrentPosition() {
        if (mStopped) {
            // The cast to int holds positions up to Integer.MAX_VALUE ms, about 24.8 days.
            return (int)mPlaybackPosition;
        } else {
            return (int)(SystemClock.elapsedRealtime() - mStartPlayTime + mPlaybackPosition);
        }
    }

}
