package com.sonyericsson.fmradio.service;

import android.content.Context;
import android.media.AudioDeviceAttributes;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

/**
 * An audio media wrapping which interacts with different audio functionality in the android platform, eg. setting speaker
 * mode and requesting audio focus.
 */
class AndroidAudioMediaWrapper implements AudioMediaWrapper {
// --- Class variables ---
    /** Default value for no volume, used for storing the media volume in {@link #setFmReceiverOn(boolean)}. */
    private static final int NO_VOLUME = -1;

// --- Member variables ---
    /** Context of the FM Radio service. */
    private Context mContext;
    /** Instance of the AudioManager for all media interactions. */
    private AudioManager mAudioManager;
    /** Full mute/unmute handler, synchronizes calls to set the speaker mode. */
    public SpeakerMediaHandler mHandler;
    /** The stored volume for the duration of the usage as an fm receiver. */
    private int storedVolume = NO_VOLUME;

    /**
     * @param context
     *            The service context.
     */
    public AndroidAudioMediaWrapper(final Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The handler binds to the looper of the thread that constructs this wrapper, so that
        // thread must have one. Every speaker on/off message is handled on that looper.
        mHandler = new SpeakerMediaHandler();
    }

    /**
     * Requests the system to grant this object the audio focus to play on the output stream. This method should be
     * called when an audio player is about to be started to prevent any other active player start playing as well.
     *
     * @param focusChangeListener
     *            The <code>OnAudioFocusChangeListener</code> focus change listener to use.
     *
     * @see AudioManager#requestAudioFocus(OnAudioFocusChangeListener, int, int) for related information!
     *
     * @return boolean true if the audio focus is granted by the system.
     */
    @Override
    public boolean requestAudioFocus(final OnAudioFocusChangeListener focusChangeListener) {
        // Request audio focus for playback
        final int result = mAudioManager.requestAudioFocus(focusChangeListener, // OnAudioFocusChangeListener
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus
                AudioManager.AUDIOFOCUS_GAIN);

        // convert the focus result into something directly useful for the FMRadioService
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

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
    @Override
    public boolean abandonAudioFocus(final OnAudioFocusChangeListener focusChangeListener) {
        // abandonAudioFocus reports its outcome with the same request result constants, so a
        // granted result means the focus was released.
        final int result =
                // Abandon audio focus
                mAudioManager.abandonAudioFocus(focusChangeListener);

        // convert the focus result into something directly useful for the FMRadioService
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Create a <code>MediaPlayer</code> object to be used by the FMRadioService for playing Audio tracks and
     * notifications.
     *
     * @return A new <code>MediaPlayer</code> object.
     */
    @Override
    public MediaPlayer createMediaPlayer() {
        return new MediaPlayer();
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.fmradio.service.AudioMediaWrapper#setSpeakerMediaOn(boolean)
     */
    @Override
    public void setSpeakerMediaOn(final boolean on) {
        // If a mute/unmute call was made recently, postpone this one a bit.
        if (!mHandler.hasMessages(SpeakerMediaHandler.MSG_EMPTY)
                && !mHandler.hasMessages(SpeakerMediaHandler.MSG_SET_SPEAKER_MEDIA_ON)
                && !mHandler.hasMessages(SpeakerMediaHandler.MSG_SET_SPEAKER_MEDIA_OFF)) {
            // Nothing is pending or recent, so the request goes out at once. A MSG_EMPTY marker is
            // queued for DELAY ms to open a quiet window.
            mHandler.sendEmptyMessage(on ? SpeakerMediaHandler.MSG_SET_SPEAKER_MEDIA_ON
                    : SpeakerMediaHandler.MSG_SET_SPEAKER_MEDIA_OFF);
            mHandler.sendEmptyMessageDelayed(SpeakerMediaHandler.MSG_EMPTY, SpeakerMediaHandler.DELAY);
        } else {
            // Inside the window only the newest request is kept: any pending on/off message is
            // dropped, and the new one is posted DELAY ms later. For example, calls at 0 ms (on),
            // 100 ms (off) and 200 ms (on) apply "on" at 0 ms and "on" again at 700 ms, and the
            // "off" never runs. A delayed request that is still pending also sends later calls
            // down this path.
            mHandler.removeMessages();
            final int msg = on ? SpeakerMediaHandler.MSG_SET_SPEAKER_MEDIA_ON
                    : SpeakerMediaHandler.MSG_SET_SPEAKER_MEDIA_OFF;
            mHandler.sendEmptyMessageDelayed(msg, SpeakerMediaHandler.DELAY);
        }
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.fmradio.service.AudioMediaWrapper#setFmReceiverOn(boolean)
     */
    @Override
    public void setFmReceiverOn(final boolean on) {
        // Connect or disconnect the FM output device (0x80000)
        AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(524288, ""),
                on ? AudioSystem.DEVICE_STATE_AVAILABLE : AudioSystem.DEVICE_STATE_UNAVAILABLE,
                AudioSystem.AUDIO_FORMAT_DEFAULT);

        // Save the previous volume or get the new volume on FM to restore it later.
        if (on && storedVolume > NO_VOLUME) {
            // A turn-on with a stored volume restores the music volume saved at the last turn-off;
            // flag 0 shows no volume UI. For example, turning off at volume 7 stores 7, and the
            // next turn-on sets 7. Any other call, including a turn-on with nothing stored,
            // captures the current music volume instead.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, storedVolume, 0);
            // NO_VOLUME marks that nothing is stored. Stream volumes are zero or more, so
            // storedVolume > NO_VOLUME tells the two apart.
            storedVolume = NO_VOLUME;
        } else {
            // Store the volume.
            storedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        // Set audio mode to normal
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Wrapper class for the Handler for posting synchronous calls to the mAudioManager.
     *
     * @see Handler
     * @hide
     */
    class SpeakerMediaHandler extends Handler {
// --- Static variables ---
        /**
         * Empty message marking that a mute/unmute call was made within the last {@link #DELAY} milliseconds.
         */
        static final int MSG_EMPTY = 2;
        /**
         * Message for turning on the speaker audio.
         */
        static final int MSG_SET_SPEAKER_MEDIA_ON = 1;
        /**
         * Message for turning off the speaker audio.
         */
        static final int MSG_SET_SPEAKER_MEDIA_OFF = 0;
        /**
         * Constant delay.
         */
        static final int DELAY = 500;

// --- Member variables ---
        /**
         * Runnable to start calling to turn on the full audio.
         */
        private final Runnable mSpeakerOn = new Runnable() {
            @Override
            public void run() {
                mAudioManager.setSpeakerphoneOn(true);
            }
        };

        /**
         * Runnable to stop calling to turn off the full audio.
         */
        private final Runnable mSpeakerOff = new Runnable() {
            @Override
            public void run() {
                mAudioManager.setSpeakerphoneOn(false);
            }
        };

        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(final Message msg) {
            // MSG_EMPTY matches neither branch and does nothing here; it exists only to be seen by
            // hasMessages().
            if (msg.what == MSG_SET_SPEAKER_MEDIA_ON) {
                // The AudioManager call runs on a new thread so it never blocks the handler's
                // looper. Each message starts its own thread.
                new Thread(mSpeakerOn).start();
            } else if (msg.what == MSG_SET_SPEAKER_MEDIA_OFF) {
                new Thread(mSpeakerOff).start();
            }
        }

        /**
         * Removes any pending speaker on/off messages from the message queue.
         */
        public void removeMessages() {
            // Only the on/off messages are removed. The MSG_EMPTY marker is kept, so the quiet
            // window still runs to its end.
            removeMessages(MSG_SET_SPEAKER_MEDIA_ON);
            removeMessages(MSG_SET_SPEAKER_MEDIA_OFF);
        }
    }

}
