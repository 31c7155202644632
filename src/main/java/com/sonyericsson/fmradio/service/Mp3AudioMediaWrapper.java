/*
 * Audio wrapper for the mock receiver: each createMediaPlayer call asks the MockReceiver for a new
 * player built from the music and noise resource ids given at construction, and speaker routing
 * requests are ignored.
 */
package com.sonyericsson.fmradio.service;

import android.content.Context;
import android.media.MediaPlayer;

import com.sonyericsson.fmradio.mock.MockReceiver;

/**
 * AudioMediaWrapper where each call creates a MediaPlayer streaming from
 * MockReceiver
 */
public class Mp3AudioMediaWrapper extends AndroidAudioMediaWrapper {

    private MockReceiver mReceiver;
    private Context mContext;
    private int mIdMusic;
    private int mIdNoise;

    public Mp3AudioMediaWrapper(Context context, MockReceiver receiver, int idMusic,
            int idNoise) {
        super(context);

        mReceiver = receiver;
        mContext = context;
        mIdMusic = idMusic;
        mIdNoise = idNoise;
    }

    @Override
    public MediaPlayer createMediaPlayer() {
        // The context and both ids are passed through unchanged on every call.
        return mReceiver.getMockMediaPlayer(mContext, mIdMusic, mIdNoise);
    }

    @Override
    public void setSpeakerMediaOn(boolean on) {
        // Do nothing
    }
}
