package com.sonyericsson.fmradio.service;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;

/**
 * This interface can be implemented to interact with different audio functionality in a platform specific way, eg.
 * setting speaker mode and requesting audio focus etc.
 */
interface AudioMediaWrapper {

    /**
     * Requests the Audio focus to start playing.
     *
     * @param focusChangeListener
     *            The listener to use.
     * @return boolean True if the audio focus is granted by the system.
     */
    boolean requestAudioFocus(final OnAudioFocusChangeListener focusChangeListener);

    /**
     * Abandon the audio focus previously gained from the same <code>OnAudioFocusChangeListener</code> object passed
     * into {@link #requestAudioFocus(OnAudioFocusChangeListener)}.
     *
     * @see AudioManager#abandonAudioFocus(OnAudioFocusChangeListener) for related information!
     *
     * @param focusChangeListener
     *            The <code>OnAudioFocusChangeListener</code> which the FMRadioService used to register the focus from.
     * @return Either true if the focus was abandoned as requested, or false otherwise.
     */
    boolean abandonAudioFocus(final OnAudioFocusChangeListener focusChangeListener);

    /**
     * Create a <code>MediaPlayer</code> object to be used by the FMRadioService for playing Audio tracks and
     * notifications.
     *
     * @return A new <code>MediaPlayer</code> object.
     */
    MediaPlayer createMediaPlayer();

    /**
     * Routes the media audio to the speaker or away from it.
     *
     * @param on
     *            Whether media audio should be played in the speaker.
     */
    void setSpeakerMediaOn(final boolean on);

    /**
     * Turns the FM receiver audio path on or off.
     * @param on
     *             True to connect the FM receiver audio,
     *             false to disconnect it.
     */
    void setFmReceiverOn(final boolean on);

}
