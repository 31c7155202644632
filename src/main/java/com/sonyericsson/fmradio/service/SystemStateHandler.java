/*
 * Forwards screen-on, screen-off and audio-becoming-noisy broadcasts to one SystemStateListener as
 * onWake, onSleep and onAudioBecomingNoisy; broadcasts that arrive while no listener is set are
 * dropped.
 */
package com.sonyericsson.fmradio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Receives system state events like sleep, wake and audio becoming noisy.
 */
class SystemStateHandler extends BroadcastReceiver {

    public interface SystemStateListener {
        /**
         * We are about to go to sleep
         */
        void onSleep();

        /**
         * We are going to continue operation
         */
        void onWake();

        /**
         * Audio output is about to become noisy.
         */
        void onAudioBecomingNoisy();
    }

    private SystemStateListener mListener;

    private Context mContext;

    public SystemStateHandler(Context context) {
        // One receiver with three separate registrations; the single unregisterReceiver call in
        // destroy removes all of them.
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // The platform sends this when audio output is about to become noisy, for example when
        // wired headphones are unplugged.
        context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        mContext = context;
    }

    public void destroy() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if (mListener != null) {
                mListener.onWake();
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            if (mListener != null) {
                mListener.onSleep();
            }
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            if (mListener != null) {
                mListener.onAudioBecomingNoisy();
            }
        }
    }

    public void setSystemStateListener(SystemStateListener listener) {
        mListener = listener;
    }
}
