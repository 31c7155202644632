package com.sonyericsson.fmradio.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.net.Uri;

import com.sonyericsson.fmradio.util.LogUtil;

import java.io.IOException;

/**
 * This class handles the life cycle of the audio
 * play back from the FM radio receiver.
 */
public class AudioHandler {
    /**
     * Interface for listening to changes in the AudioFocus.
     */
    public static interface AudioListener {
        /**
         * Called when the Audio Focus is lost.
         */
        void onAudioFocusLost();
    }

    /**
     * Volume used during ducking.
     */
    private static final float VOLUME_DUCK = 0.3f;

    /**
     * Constant definition of the normal volume.
     */
    private static final float VOLUME_NORMAL = 1.0f;

    /** Uri used for playback of audio. */
    private static final String FM_RADIO_STREAM_URI = "fmradio://rx";

    private static boolean sUseMediaPlayerAudio;

    private AudioMediaWrapper mAudioMediaWrapper;

    private MediaPlayer mMediaPlayer;

    private Context mContext;

    private boolean mSpeakerAudio;

    private AudioListener mListener;

    private BtAudioHandler mBtAudioHandler = null;

    private boolean mIsAudioFocusLoss;

    /**
     * Constructor.
     *
     * @param context
     *            The Context.
     * @param audioMediaWrapper
     *            The AudioMediaWrapper.
     */
    public AudioHandler(final Context context, final AudioMediaWrapper audioMediaWrapper,
            final BtAudioHandler btAudioHandler) {
        mContext = context;
        mAudioMediaWrapper = audioMediaWrapper;
        mCurrentState = State.STOPPED;
        mBtAudioHandler = btAudioHandler;
        mIsAudioFocusLoss = false;

        // mContext and mAudioMediaWrapper must already be assigned, because the probe creates its
        // player through the wrapper. The result picks which StateContext this handler uses.
        sUseMediaPlayerAudio = useMediaPlayerForFM(mContext);

        if (sUseMediaPlayerAudio) {
            mStateContext = new StateContextMediaPlayerImpl();
        } else {
            mStateContext = new StateContextQualcommImpl();
        }

        // mSpeakerAudio is still false here, so media audio is routed away from the speaker at
        // startup.
        mAudioMediaWrapper.setSpeakerMediaOn(mSpeakerAudio);
    }

    /**
     * Starts/initializes the relevant audio chain for playing
     * the FM radio.
     *
     * @throws IOException
     *             If there is a problem initializing the
     *             relevant audio chain.
     */
    public void play() throws IOException {
        // Only STOPPED acts on play(); every other state ignores it.
        mCurrentState.play(mStateContext);
    }

    /**
     * Stops the relevant audio chain.
     */
    public void stop() {
        // Every state overrides stop() with a move to STOPPED.
        mCurrentState.stop(mStateContext);
    }

    /**
     * Starts BT audio handler.
     * @param doDelay True if start audio with delay, false otherwise.
     */
    public void playBt(final boolean doDelay) {
        // Once a permanent focus loss is seen, this flag stays set for the life of this object, so
        // BT playback is not started from here again.
        if (!mIsAudioFocusLoss) {
            // Start BT media if a BT device is connected and it is not already running
            if (mBtAudioHandler != null && mBtAudioHandler.isBtConnected()
                    && !mBtAudioHandler.isBtMediaEnabled()) {
                mBtAudioHandler.startBtMedia(doDelay);
            }
            if (mAudioMediaWrapper != null) {
                mAudioMediaWrapper.requestAudioFocus(mAudioFocusListener);
            }
        }
    }

    /**
     * Stops BT audio handler.
     */
    public void stopBt() {
        if (mBtAudioHandler != null && mBtAudioHandler.isBtMediaEnabled()) {
            mBtAudioHandler.stopBtMedia();
        }
    }

    /**
     * Indicates whether the BT audio handler is playing.
     * @return True if it is playing the BT audio handler, false otherwise.
     */
    public boolean isPlayingBt() {
        // With no BT handler, this reports false.
        return (mBtAudioHandler != null) ? mBtAudioHandler.isBtMediaEnabled() : false;
    }

    /**
     * Indicates whether the BT handler is connected to BT device.
     * @return
     *         true if BT handler is connected,
     *         false otherwise.
     */
    public boolean isBtConnected() {
        // Unlike isPlayingBt(), this requires that a BT handler was passed to the constructor.
        return mBtAudioHandler.isBtConnected();
    }

    public void release() {
        mStateContext.release();
    }

    /**
     * Change audio output in and out from speaker.
     *
     * @param on
     *            True if audio is expected to be played
     *            directly in the speaker of the phone,
     *            false if audio is deviated to the BT.
     */
    public void setSpeakerAudio(final boolean on) {
        LogUtil.logd(on);
        mSpeakerAudio = on;
        if (on) {
            try {
                // startPlayer() reads mSpeakerAudio, which is set above, to route the restarted
                // audio.
                play();
            } catch (IOException e) {
                LogUtil.logw("Couldn't start audio playback in speaker");
            }
        } else {
            // With a BT device, the local chain is stopped first and BT playback starts after its
            // delay. In both cases, media audio is then routed away from the speaker.
            if (!on && isBtConnected()) {
                stop();
                playBt(true);
            }
            mAudioMediaWrapper.setSpeakerMediaOn(on);
        }
    }

    /**
     * Listener for receiving information about audio focus change.
     *
     * @param l
     *            AudioListener to receive information about audio focus change.
     */
    public void setAudioListener(final AudioListener l) {
        mListener = l;
    }

    /**
     * @return boolean isSpeaker returns if speaker is on or
     *         off.
     */
    public boolean isSpeakerAudio() {
        return mSpeakerAudio;
    }

    /**
     * Turns the FM receiver audio on.
     */
    private void startFmAudio() {
        mAudioMediaWrapper.setFmReceiverOn(true);
    }

    /**
     * Turns the FM receiver audio off.
     */
    private void stopFmAudio() {
        mAudioMediaWrapper.setFmReceiverOn(false);
    }

    /*=============================================================================
    **                      P R I V A T E    I N T E R F A C E
    ============================================================================*/
    // ================= State machine code =================
    private interface StateContext {
        void startPlayer() throws IOException;

        void stopPlayer();

        void setVolume(float volume);

        void release();

        boolean requestFocus();

        void abandonFocus();

        void setState(State state);
    }

    // Implementation of the StateContext interface using the FM receiver audio path
    private class StateContextQualcommImpl implements StateContext {
        @Override
        public void startPlayer() throws IOException {
            mAudioMediaWrapper.setSpeakerMediaOn(mSpeakerAudio);

            startFmAudio();
        }

        @Override
        public void stopPlayer() {
            mAudioMediaWrapper.setSpeakerMediaOn(false);
            stopFmAudio();
        }

        @Override
        public void setVolume(final float volume) {
            // This path has no volume control. Any volume other than VOLUME_NORMAL, including
            // VOLUME_DUCK (0.3), disconnects the FM audio instead of lowering it.
            if (volume == VOLUME_NORMAL) {
                startFmAudio();
            } else {
                stopFmAudio();
            }
        }

        /**
         * Nothing is held here to free; the FM path is only switched on and off.
         */
        @Override
        public void release() {
        }

        @Override
        public boolean requestFocus() {
            return mAudioMediaWrapper.requestAudioFocus(mAudioFocusListener);
        }

        @Override
        public void abandonFocus() {
            mAudioMediaWrapper.abandonAudioFocus(mAudioFocusListener);
        }

        @Override
        public void setState(final State state) {
            mCurrentState = state;
        }
    }

    /**
     * Implementation of StateContext using Android
     * MediaPlayer.
     */
    private class StateContextMediaPlayerImpl implements StateContext {
        @Override
        public void startPlayer() throws IOException {
            mAudioMediaWrapper.setSpeakerMediaOn(mSpeakerAudio);

            // Runtime errors from the player are wrapped in RuntimeException. An IOException is
            // logged and passed on unchanged.
            try {
                // The player is created and prepared only when none exists and is reused after
                // that. stopPlayer() and release() drop it, so the next start prepares a new one.
                if (mMediaPlayer == null) {
                    mMediaPlayer = mAudioMediaWrapper.createMediaPlayer();
                    mMediaPlayer.setDataSource(mContext, Uri.parse(FM_RADIO_STREAM_URI));
                    mMediaPlayer.prepare();
                }

                mMediaPlayer.start();
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (SecurityException e) {
                throw new RuntimeException(e);
            } catch (IllegalStateException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                LogUtil.logw(e.getMessage());
                throw e;
            }
        }

        @Override
        public void stopPlayer() {
            // Stopping, or changing volume, with no player is a caller error and throws.
            if (mMediaPlayer == null) {
                throw new IllegalStateException("media player is null");
            }
            // The player is released rather than kept, so the next start goes through
            // setDataSource() and prepare() again.
            mMediaPlayer.pause();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mAudioMediaWrapper.setSpeakerMediaOn(false);
        }

        @Override
        public void setVolume(final float volume) {
            if (mMediaPlayer == null) {
                throw new IllegalStateException("media player is null");
            }
            mMediaPlayer.setVolume(volume, volume);
        }

        @Override
        public void release() {
            // Does nothing when no player exists.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        @Override
        public boolean requestFocus() {
            return mAudioMediaWrapper.requestAudioFocus(mAudioFocusListener);
        }

        @Override
        public void abandonFocus() {
            mAudioMediaWrapper.abandonAudioFocus(mAudioFocusListener);
        }

        @Override
        public void setState(final State state) {
            mCurrentState = state;
        }
    }

    /**
     * State machine for handling playing of FM radio. All state transitions are to be triggered from the
     * AudioHandler.
     *
     * The allowed transitions:
     * <ul>
     * <li>STOPPED - PLAYING (explicit state transition from AudioHandler.play())</li>
     * <li>AWAITING_FOCUS - DUCKING (focus is lost transiently and ducking is possible)</li>
     * <li>AWAITING_FOCUS - PLAYING (focus is gained)</li>
     * <li>PLAYING - DUCKING (focus is lost, ducking has started)</li>
     * <li>PLAYING - AWAITING_FOCUS (focus is lost, can't start ducking)</li>
     * <li>DUCKING - AWAITING_FOCUS (focus is lost during ducking)</li>
     * <li>DUCKING - PLAYING (ducking is stopped once the focus is returned)</li>
     * <li>Any - STOPPED (explicit state transition from AudioHandler.stop())</li>
     * </ul>
     */
    private enum State {
        STOPPED {
            @Override
            public void play(final StateContext ctx) throws IOException {
                ctx.requestFocus();
                ctx.startPlayer();
                ctx.setState(PLAYING);
            }

            @Override
            public void stop(final StateContext ctx) {
                // Nothing is playing, so only the focus is abandoned.
                ctx.abandonFocus();
                ctx.setState(STOPPED);
            }
        },
        AWAITING_FOCUS {
            @Override
            public void focusGained(final StateContext ctx) throws IOException {
                // The player was stopped on entry to AWAITING_FOCUS, so regaining focus starts it
                // again.
                ctx.startPlayer();
                ctx.setState(PLAYING);
            }

            @Override
            public void focusLost(final StateContext ctx, final boolean canDuck)
                    throws IOException {
                if (canDuck) {
                    // A duckable loss while waiting restarts the player and lowers its volume at
                    // once, so audio resumes quietly.
                    ctx.startPlayer();
                    ctx.setVolume(VOLUME_DUCK);
                    ctx.setState(DUCKING);
                }
            }

            @Override
            public void stop(final StateContext ctx) {
                // The player was already stopped on entry to AWAITING_FOCUS, so only the focus is
                // abandoned.
                ctx.abandonFocus();
                ctx.setState(STOPPED);
            }
        },
        PLAYING {
            @Override
            public void focusLost(final StateContext ctx, final boolean canDuck) {
                // A duckable loss keeps playing at VOLUME_DUCK. Any other loss stops the player
                // and waits for focus to return.
                if (canDuck) {
                    ctx.setVolume(VOLUME_DUCK);
                    ctx.setState(DUCKING);
                } else {
                    ctx.stopPlayer();
                    ctx.setState(AWAITING_FOCUS);
                }
            }

            @Override
            public void stop(final StateContext ctx) {
                ctx.stopPlayer();
                ctx.abandonFocus();
                ctx.setState(STOPPED);
            }
        },
        DUCKING {
            @Override
            public void focusGained(final StateContext ctx) {
                // For the FM receiver path, this reconnects the audio that ducking disconnected.
                ctx.setVolume(VOLUME_NORMAL);
                ctx.setState(PLAYING);
            }

            @Override
            public void focusLost(final StateContext ctx, final boolean canDuck) {
                // A further duckable loss while ducking changes nothing. Only a loss that cannot
                // duck stops the player.
                if (!canDuck) {
                    ctx.stopPlayer();
                    ctx.setState(AWAITING_FOCUS);
                }
            }

            @Override
            public void stop(final StateContext ctx) {
                ctx.stopPlayer();
                ctx.abandonFocus();
                ctx.setState(STOPPED);
            }
        };

        /**
         * Handle that focus is lost. Only possible transitions
         * are to AWAITING_FOCUS (lost focus) and DUCKING. The
         * can only change from play or ducking to
         * AWAITING_FOCUS if {@code canDuck == false}.
         *
         * @param ctx
         *            The parent AudioHandler
         * @param canDuck
         *            Whether ducking is possible or not.
         * @throws java.io.IOException
         *             If some problem occurs starting the
         *             relevant audio chain
         */
        public void focusLost(final StateContext ctx, final boolean canDuck) throws IOException {
            // do nothing
        }

        /**
         * The base methods ignore the event; each state overrides only the events it reacts to.
         */
        public void focusGained(final StateContext ctx) throws IOException {
            // do nothing
        }

        public void play(final StateContext ctx) throws IOException {
            // do nothing
        }

        public void stop(final StateContext ctx) {
            // do nothing
        }
    }

    /** Current playback state. */
    private State mCurrentState;
    /** The audio stream context. */
    private StateContext mStateContext;


    /**
     * Audio focus listener for registering focus and acquiring the <code>MediaPlayer</code> to be used for audio
     * playback.
     */
    private OnAudioFocusChangeListener mAudioFocusListener
            = new OnAudioFocusChangeListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onAudioFocusChange(final int focusChange) {
            LogUtil.logd(focusChange);
            try {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // Focus is permanently lost: stop BT audio, stop playing
                        // and notify the listener.
                        mIsAudioFocusLoss = true;
                        stopBt();
                        mCurrentState.focusLost(mStateContext, false);
                        if (mListener != null) {
                            mListener.onAudioFocusLost();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // A transient loss drives the state machine like a permanent one. BT audio
                        // keeps running, the loss flag stays clear and the listener is not told.
                        mCurrentState.focusLost(mStateContext, false);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        mCurrentState.focusLost(mStateContext, true);
                        break;
                    // A focus gain has an effect only in AWAITING_FOCUS and DUCKING.
                    case AudioManager.AUDIOFOCUS_GAIN:
                        mCurrentState.focusGained(mStateContext);
                        break;
                    // Other focus codes are ignored.
                    default:
                        break;
                }
            } catch (IOException e) {
                // An IOException from restarting the player is only logged. The state stays as it
                // was, because setState() runs after startPlayer().
                LogUtil.logw(e.getMessage());
            }
        }
    };

    // Checks whether the FM radio stream can be played through a MediaPlayer.
    private boolean useMediaPlayerForFM(final Context context) {
        boolean retVal = true;

        // A throwaway player is prepared on the FM stream URI to see whether the platform can
        // serve it. An IOException means it cannot, and the FM receiver path is used instead.
        MediaPlayer mp = mAudioMediaWrapper.createMediaPlayer();

        try {
            mp.setDataSource(mContext, Uri.parse(FM_RADIO_STREAM_URI));
            mp.prepare();

        } catch (IOException e) {
            LogUtil.logw(":MediaPlayer FM Radio solution unavailable. Using CAF Audio solution.");
            return false;

        } finally {
            // The probe player is released on both outcomes, including the early return. Only
            // IOException is caught, so other exceptions reach the constructor.
            mp.release();
        }

        LogUtil.logw(":Using MediaPlayer Audio solution");

        return retVal;
    }
}
