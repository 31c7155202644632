/*
 * Runs one-shot timers, at most one per TimerType, as delayed Handler messages whose obj is the
 * type. startTimer restarts a running timer instead of adding a second one, and hasTimer and
 * cancelTimer match pending messages by type. On expiry the listener gets the type on the
 * Handler's thread, unless destroy has cleared it.
 */
package com.sonyericsson.fmradio.service;

import android.os.Handler;
import android.os.Message;

/**
 * Handles Timer responsibilities
 */
class TimerHandler {

    public enum TimerType {

        /**
         * Both timeouts are 10000 ms.
         */
        POWER_OFF(10000),
        PHF_REMOVED(10000);

        private int mTimeout;

        private TimerType(int timeout) {
            mTimeout = timeout;
        }

        int getTimeout() {
            return mTimeout;
        }
    }

    public interface TimerListener {
        /**
         * A timer has expired
         * 
         * @param timeout type of timer
         */
        void onTimeout(TimerType timeout);
    }

    private static final int TIMER = 0;

    private TimerListener mListener;

    /**
     * Created with the object, so it uses the looper of the constructing thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TimerType type = (TimerType)msg.obj;

            if (mListener != null) {
                mListener.onTimeout(type);
            }
        }
    };

    public TimerHandler(TimerListener listener) {
        mListener = listener;
    }

    public void destroy() {
        mListener = null;
        // Cancels pending messages for every type, so no callback arrives after destroy.
        for (TimerType t : TimerType.values()) {
            cancelTimer(t);
        }
    }

    public void startTimer(TimerType type) {
        // Cancelling first means a restart counts the full timeout again from now.
        cancelTimer(type);
        Message m = mHandler.obtainMessage(TIMER, type);
        mHandler.sendMessageDelayed(m, type.getTimeout());
    }

    public boolean hasTimer(TimerType type) {
        return mHandler.hasMessages(TIMER, type);
    }

    public void cancelTimer(TimerType type) {
        mHandler.removeMessages(TIMER, type);
    }
}
