/*
 * Runs an FM receiver through a state machine keyed on the receiver's integer state code, and
 * routes UI commands, PHF and headset changes, audio focus, timers, sleep and wake, and phone
 * calls to the handler of the current state. Receiver callbacks arrive in the inner Listener,
 * which keeps the station list and the current frequency up to date and notifies Observers after
 * visible changes. One shared StateContext carries flags set by startTuner or resumeTuner to
 * StateStarted.onEnter. Create an instance, then call destroy(Context) once at the end; afterwards
 * mReceiver is null and the receiver callbacks that check isDestroyed do nothing.
 */
package com.sonyericsson.fmradio.service;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sonyericsson.fmradio.station.Favorite;
import com.sonyericsson.fmradio.station.RadioStation;
import com.sonyericsson.fmradio.station.RadioStore;
import com.sonyericsson.fmradio.util.FrequencyFormatter;
import com.sonyericsson.fmradio.util.LogUtil;
import com.stericsson.hardware.fm.FmBand;
import com.stericsson.hardware.fm.FmReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.SortedMap;

/**
 * Bridge between UI, player and storage related classes.
 */
class FmRadioTuner extends Tuner {

    /**
     * Maps the receiver state codes 0 to 4 to their State objects; the constructor fills it.
     * getReceiverState and onStateChanged both dispatch through it.
     */
    private final Map<Integer, State> mStateMap = new HashMap<Integer, State>();
    private final StateIdle mStateIdle = new StateIdle();
    private final StateStarting mStateStarting = new StateStarting();
    private final StateStarted mStateStarted = new StateStarted();
    private final StatePaused mStatePaused = new StatePaused();
    private final StateScanning mStateScanning = new StateScanning();
    /**
     * One instance is shared by all events, so a flag set by startTuner stays set until
     * StateStarted.onEnter reads and clears it.
     */
    private final StateContext mStateContext = new StateContext();

    private FmReceiver mReceiver;

    /**
     * Last known tuned frequency. setFrequency, scans and load update it. onScan still reads it as
     * the scan's starting point before overwriting it.
     */
    private int mFrequency;

    /**
     * Applies frequencies to the hardware for setFrequency; destroy releases it.
     */
    private SetFrequencyStrategy mFrequencySetter;

    private Tuner.FeedbackProvider mFeedbackProvider;
    /**
     * Non-null only while in background mode, where it is registered as an Observer.
     */
    private FeedbackUpdater mFeedbackUpdater;

    private RadioStationHandler mRadioStationHandler;

    /**
     * Receive quantized signal strength and stereo changes from onScan, onSignalStrengthChanged
     * and onPlayingInStereo.
     */
    private Set<SignalQualityListener> mSignalQualityListeners;

    private PhfHandler mPhfHandler;
    private AudioHandler mAudioHandler;
    private TimerHandler mTimerHandler;
    private SystemStateHandler mSystemStateHandler;

    /**
     * Read from the receiver in onStarted; stays 0 until then and sets the floor for
     * quantifySignalStrength.
     */
    private int mThreshold;
    private Listener mListener;

    private Resources mResources;

    private FmBand mBand;

    /**
     * Reapplied to the receiver in onStarted, so the user's mono choice survives a receiver
     * restart.
     */
    private boolean mForcedMonoPlayback;
    /**
     * Gates StateIdle.autoStart; allowAutoStart changes it.
     */
    private boolean mAllowAutoStart = true;
    /**
     * One-shot flag. It is set when the receiver reports state 2 while Bluetooth audio is playing,
     * and StateStarted.onEnter skips starting playback once and then clears it.
     */
    private boolean mPreventNextPlayback = false;

    // Used for instrumentation testing of this class.
    private FmBand mBandForTest;

    /**
     * Convenience class used for passing parameters to the state methods.
     */
    private static class StateContext {
        /**
         * Set by startTuner and resumeTuner; StateStarted.onEnter uses it to run a full scan when
         * the station list is empty, then clears it.
         */
        private boolean mAutoScan = false;
        /**
         * Set only by startTuner, so a fresh start retunes to mFrequency while a resume does not.
         */
        private boolean mApplyFrequency = false;

        public StateContext() {
        }

        public boolean doAutoScan() {
            return mAutoScan;
        }

        public void setAutoScan(boolean autoScan) {
            mAutoScan = autoScan;
        }

        public boolean applyFrequency() {
            return mApplyFrequency;
        }

        public void setApplyFrequency(boolean apply) {
            mApplyFrequency = apply;
        }
    }

    /**
     * State superclass. Events that a state does not override fall back to the behavior
     * defined here, which mostly ignores them.
     */
    private abstract class State {
        /**
         * Base handlers do nothing unless noted, so a state ignores any event it does not
         * override.
         */
        public void togglePower(StateContext ctx) {
        }

        public void nextStation(StateContext ctx) {
        }

        public void previousStation(StateContext ctx) {
        }

        public void onTimeout(StateContext ctx, TimerHandler.TimerType type) {
        }

        public boolean isIdle(StateContext ctx) {
            return false;
        }

        public void autoStart(StateContext ctx) {
        }

        /**
         * Stops audio when entering a state. StateIdle calls this; StateStarting and StatePaused
         * inherit it; StateStarted and StateScanning override it without calling super, so audio
         * keeps running there.
         */
        public void onEnter(StateContext ctx) {
            mAudioHandler.stop();
        }

        public void onExit(StateContext ctx) {
        }

        public void scanAll(StateContext ctx) {
        }

        /**
         * No subclass overrides this, so losing audio focus resets the receiver in every state. A
         * failed reset is only logged.
         */
        public void audioFocusLost(StateContext ctx) {
            try {
                mReceiver.reset();
            } catch (IOException e) {
                LogUtil.logd("Resetting Chip failed");
            }
        }

        public void audioBecomingNoisy(StateContext ctx) {
        }

        public void phfStatusChanged(StateContext ctx, boolean phfConnected) {
        }

        /**
         * No subclass overrides this either. Listener.onHeadsetConnectionChanged calls it before
         * changing the audio route.
         */
        public void onHeadsetConnectionChanged(StateContext ctx, boolean headsetConnected) {
            if (headsetConnected) {
                // This method disables speaker when headset is inserted
                mAudioHandler.setSpeakerAudio(false);
            }
        }

        public void onMediaButtonPress(StateContext ctx, int nbrOfPresses) {
        }

        public void onCallStateChanged(StateContext ctx, boolean idle) {
        }
    }

    /**
     * Receiver state 0.
     */
    private class StateIdle extends State {
        @Override
        public void onEnter(StateContext ctx) {
            super.onEnter(ctx);
            // Releases the audio resources and forces speaker output off, so the next start begins
            // on the default route.
            mAudioHandler.release();
            mAudioHandler.setSpeakerAudio(false);
        }

        @Override
        public void togglePower(StateContext ctx) {
            // Powering on is refused while a call is in progress.
            if (!mPhoneCallInProgress) {
                startTuner(ctx);
            }
        }

        @Override
        public void phfStatusChanged(StateContext ctx, boolean phfConnected) {
            // No start while a call is in progress, as in togglePower.
            if (phfConnected && !mPhoneCallInProgress) {
                startTuner(ctx);
            }
        }

        @Override
        public boolean isIdle(StateContext ctx) {
            return true;
        }

        @Override
        public void autoStart(StateContext ctx) {
            // Starts only when no call is active and autostart is allowed.
            if (!mPhoneCallInProgress && mAllowAutoStart) {
                startTuner(ctx);
            }
        }

        @Override
        public void onMediaButtonPress(StateContext ctx, int nbrOfPresses) {
            // A single press powers on; double and triple presses are ignored while idle.
            if (nbrOfPresses == 1) {
                togglePower(ctx);
            }
        }
    }

    /**
     * Receiver state 1. It keeps every default, so entering it stops audio and commands are
     * ignored until the receiver reports started.
     */
    private class StateStarting extends State {
    }

    /**
     * Receiver state 2.
     */
    private class StateStarted extends State {

        @Override
        public void onEnter(StateContext ctx) {
            // Retunes once to mFrequency after a fresh start, then clears the flag so later
            // entries (for example returning from a scan) keep the receiver's frequency.
            if (ctx.applyFrequency()) {
                setFrequency(mFrequency);
                ctx.setApplyFrequency(false);
            }
            // User might have removed PHF after calling start() on receiver but before receiving
            // STARTED message.
            if (!mPhfHandler.isPhfConnected()) {
                // Pausing here and arming the PHF_REMOVED timer lets StatePaused reset the chip if
                // the PHF is not reconnected in time.
                pauseTuner();
                mTimerHandler.startTimer(TimerHandler.TimerType.PHF_REMOVED);
            } else if (mRadioStationHandler.getStations().size() == 0 && ctx.doAutoScan()) {
                scanAll(ctx);
            } else if (!mPreventNextPlayback) {
                // Bluetooth is chosen when it is connected, not already playing and the speaker is
                // not selected; the regular output is stopped first.
                if (mPhfHandler.isBtConnected() && !mAudioHandler.isPlayingBt()
                        && !mAudioHandler.isSpeakerAudio()) {
                    mAudioHandler.stop();
                    mAudioHandler.playBt(true);
                } else {
                    try {
                        mAudioHandler.play();
                    } catch (IOException e) {
                        // If local playback cannot start, the receiver is reset.
                        resetTuner();
                    }
                }
            }
            // Both one-shot flags are cleared whichever branch ran, so the next entry into this
            // state does not repeat a scan or skip playback.
            mPreventNextPlayback = false;
            ctx.setAutoScan(false);
        }

        @Override
        public void togglePower(StateContext ctx) {
            // Bluetooth audio is stopped before pausing, so nothing stays routed there.
            mAudioHandler.stopBt();

            // pause now, power off when the timer runs out
            pauseTuner();
            // The timer keeps the chip powered for a while. StatePaused.onTimeout resets it when
            // the timer fires, and StatePaused.isIdle reports true while the timer is pending.
            mTimerHandler.startTimer(TimerHandler.TimerType.POWER_OFF);
        }

        @Override
        public void nextStation(StateContext ctx) {
            scanUp();
        }

        @Override
        public void previousStation(StateContext ctx) {
            scanDown();
        }

        @Override
        public void phfStatusChanged(StateContext ctx, boolean phfConnected) {
            LogUtil.logd();
            // On PHF removal, whichever output is active is stopped. Then the tuner is paused and
            // the PHF_REMOVED timer is started.
            if (!phfConnected) {
                if (mAudioHandler.isPlayingBt()) {
                    mAudioHandler.stopBt();
                } else {
                    mAudioHandler.stop();
                }
                pauseTuner();
                mTimerHandler.startTimer(TimerHandler.TimerType.PHF_REMOVED);
            }
        }

        @Override
        public void scanAll(StateContext ctx) {
            try {
                // Results arrive later through Listener.onFullScan.
                mReceiver.startFullScan();
            } catch (IllegalStateException e) {
                // We could be receiving an async state transition to STARTING.
                LogUtil.logw("Ignored illegal state exception");
            }
        }

        @Override
        public void onMediaButtonPress(StateContext ctx, int nbrOfPresses) {
            // Computed before any skip, so it describes the frequency as it was when the buttons
            // were pressed.
            boolean isOnFavorite = getFavorites().containsKey(getFrequency());
            // Press counts: 1 powers off, 2 steps to the next favorite, 3 steps to the previous
            // one. When no favorite is found, the user is asked to add one if the current
            // frequency is a favorite; otherwise the tuner seeks up or down.
            switch (nbrOfPresses) {
                case 1:
                    togglePower(ctx);
                    break;
                case 2:
                    if (!skipToNextFavorite()) {
                        // on end of favorite list and currently on a favorite
                        if (isOnFavorite) {
                            mFeedbackProvider.requestAddFavorite();
                            break;
                        }
                        // not on favorites, just scan up:
                        scanUp();
                    }
                    break;
                case 3:
                    if (!skipToPreviousFavorite()) {
                        // on end of favorite list and currently on a favorite
                        if (isOnFavorite) {
                            mFeedbackProvider.requestAddFavorite();
                            break;
                        }
                        // not on favorites, just scan down:
                        scanDown();
                    }
                    break;
                default:
                    // ignore
                    break;
            }
        }

        @Override
        public void audioBecomingNoisy(StateContext ctx) {
            // Pauses without a power-off timer, so the chip is not reset later.
            pauseTuner();
        }

        @Override
        public void onCallStateChanged(StateContext ctx, boolean idle) {
            // Only the start of a call matters here; resuming after a call is handled by
            // StatePaused.
            if (idle) {
                return;
            }
            // a phone call is in progress
            pauseTuner();
        }
    }

    /**
     * Receiver state 3. It inherits onEnter, so entering stops audio.
     */
    private class StatePaused extends State {

        @Override
        public void togglePower(StateContext ctx) {
            // Resuming is refused while a call is in progress.
            if (!mPhoneCallInProgress) {
                resumeTuner(ctx);
            }
        }

        @Override
        public void phfStatusChanged(StateContext ctx, boolean phfConnected) {
            // On reconnect, the tuner resumes unless a call is active. On removal, the PHF_REMOVED
            // timer is started again even if it is already running.
            if (phfConnected) {
                // only resume if phone call isn't in progress
                if (!mPhoneCallInProgress) {
                    resumeTuner(ctx);
                }
            } else {
                // always set the PhfRemovedTimer when a remove event comes.
                mTimerHandler.startTimer(TimerHandler.TimerType.PHF_REMOVED);
            }
        }

        /**
         * A paused receiver counts as idle only while the power-off timer is pending.
         */
        @Override
        public boolean isIdle(StateContext ctx) {
            // If powering off, we are being shut down.
            return mTimerHandler.hasTimer(TimerHandler.TimerType.POWER_OFF);
        }

        @Override
        public void onTimeout(StateContext ctx, TimerHandler.TimerType type) {
            // Both timers end in a chip reset; a failed reset is only logged and other timer types
            // are ignored.
            switch (type) {
                case POWER_OFF:
                case PHF_REMOVED:
                    try {
                        mReceiver.reset();
                    } catch (IOException e) {
                        LogUtil.logd("Resetting Chip failed");
                    }
                    break;
                default:
            }
        }

        @Override
        public void onMediaButtonPress(StateContext ctx, int nbrOfPresses) {
            // Any number of presses resumes, subject to the call check in togglePower.
            togglePower(ctx);
        }

        @Override
        public void onExit(StateContext ctx) {
            // Cancels both timers when leaving this state, so a pending timer cannot reset the
            // chip after a resume.
            mTimerHandler.cancelTimer(TimerHandler.TimerType.POWER_OFF);
            mTimerHandler.cancelTimer(TimerHandler.TimerType.PHF_REMOVED);
        }

        @Override
        public void onCallStateChanged(StateContext ctx, boolean idle) {
            // The end of a call resumes the tuner whatever caused the pause, provided the PHF is
            // connected.
            if (!idle) {
                return;
            }
            // phone call has ended
            resumeTuner(ctx);

        }
    }

    /**
     * Receiver state 4. Other events fall back to the State defaults, so commands other than audio
     * focus loss are ignored during a scan.
     */
    private class StateScanning extends State {
        @Override
        public void onEnter(StateContext ctx) {
            // keep the audio running while scanning
        }
    }

    /**
     * Bundles event listeners from different subsystems into one inner class.
     */
    private class Listener implements FmReceiver.OnStartedListener,
            FmReceiver.OnStateChangedListener, FmReceiver.OnScanListener,
            PhfHandler.PhfListener, AudioHandler.AudioListener, TimerHandler.TimerListener,
            FmReceiver.OnRDSDataFoundListener, FmReceiver.OnSignalStrengthChangedListener,
            FmReceiver.OnPlayingInStereoListener, SystemStateHandler.SystemStateListener {

        /**
         * Once set, this stays true for the life of the Listener, so every later transition is
         * swapped.
         */
        private boolean mStatesFlipped = false;

        @Override
        public void onStarted() {
            // Reapplies forced mono and reads the threshold after each start. Failures are logged,
            // and the old threshold is kept.
            if (!isDestroyed()) {
                try {
                    mReceiver.setForceMono(mForcedMonoPlayback);
                    mThreshold = mReceiver.getThreshold();
                    LogUtil.logd("threshold: " + mThreshold);
                } catch (IOException e) {
                    LogUtil.logw("Failed to read threshold value");
                } catch (IllegalStateException e) {
                    LogUtil.logw("Ignored illegal state exception");
                }
            }
        }

        @Override
        public void onFullScan(int[] frequency, int[] signalStrength, boolean aborted) {
            // The whole station list is replaced by the scan result and saved. The tuner then
            // moves to the stored station closest to mFrequency; if there is none, it adopts the
            // receiver's current frequency unless that reads 0 or -1.
            if (!isDestroyed()) {
                LogUtil.logd(frequency.length, (aborted ? "aborted" : "done"));
                // Clearing first drops stations that the scan did not find.
                mRadioStationHandler.clearStations();
                for (int i = 0; i < frequency.length; i++) {
                    mRadioStationHandler.addStation(frequency[i]);
                }
                mRadioStationHandler.save();
                Integer closest = mRadioStationHandler.findClosestStation(mFrequency);

                if (closest != null) {
                    setFrequency(closest);
                } else {
                    try {
                        int tempFrequency = mReceiver.getFrequency();
                        if (tempFrequency == 0 || tempFrequency == -1) {
                            LogUtil.logd("returned frequency is invalid");
                        } else {
                            mFrequency = tempFrequency;
                        }
                    } catch (IOException e) {
                        LogUtil.logd("failed to get frequency");
                    }
                }
                setChanged();
                notifyObservers();
            }
        }

        @Override
        public void onScan(int tunedFrequency, int signalStrength, int scanDirection,
                           boolean aborted) {
            // Seek result handler; the scan moved from mFrequency to tunedFrequency.
            if (!isDestroyed()) {
                LogUtil.logd(tunedFrequency, signalStrength, aborted);
                // mFrequency is still the frequency the scan started from
                if (!aborted) {
                    // Stations skipped over by the seek are removed, with the lower bound passed
                    // first. For example, an upward seek (1) from 98000 to 99500 removes the range
                    // 98000 to 99500, while a downward seek (0) from 99500 to 98000 removes the
                    // same range.
                    switch (scanDirection) {
                        case 1:
                            mRadioStationHandler.removeStationRange(mFrequency, tunedFrequency);
                            break;
                        case 0:
                            mRadioStationHandler.removeStationRange(tunedFrequency, mFrequency);
                            break;
                        default:
                            break;
                    }
                }

                // Only save the station if the scan completed on a valid channel
                if (!aborted && mReceiver.isTunedToValidChannel()
                        && mRadioStationHandler.addStation(tunedFrequency)) {
                    mRadioStationHandler.save();
                }

                // Updated after the range removal, because that removal needs the starting
                // frequency.
                mFrequency = tunedFrequency;

                // Forward the signal strength to the signal quality listener(s)
                for (SignalQualityListener l : mSignalQualityListeners) {
                    l.onSignalStrengthChanged(quantifySignalStrength(signalStrength));
                }

                setChanged();
                notifyObservers();
            }
        }

        @Override
        public void onStateChanged(int oldState, int newState) {
            if (!isDestroyed()) {
                // Workaround for receivers reporting state transitions in the wrong direction:
                // once such a transition is seen, all following transitions are flipped.
                if ((oldState == 1 && newState == 0) ||
                    (oldState == 2 && newState == 1)
                    || (oldState == 0 && newState == 2)
                        ) {

                    mStatesFlipped = true;
                    LogUtil.logd("compensating for flipped state bug");
                }
                // Checks the unswapped newState, before any flip below.
                if (mAudioHandler.isPlayingBt() && newState == 2) {
                    // Don't automatically play when playback is switched over to fm radio from bt
                    mPreventNextPlayback = true;
                }

                // flip if we have detected the bug above.
                if (mStatesFlipped) {
                    int tmp = newState;
                    newState = oldState;
                    oldState = tmp;
                }

                LogUtil.logd("state " + oldState + " -> " + newState);
                // Reports that do not change the state are dropped without exit or enter calls.
                if (oldState == newState) {
                    return;
                }
                // Exit runs before enter. For example, 2→3 calls StateStarted.onExit (nothing) and
                // then StatePaused.onEnter, which stops audio. A code missing from mStateMap would
                // make get return null here.
                mStateMap.get(oldState).onExit(mStateContext);
                mStateMap.get(newState).onEnter(mStateContext);
                setChanged();
                notifyObservers();
            }
        }

        @Override
        public void onRDSDataFound(Bundle rdsData, int frequency) {
            if (!isDestroyed()) {
                // Logs the "PSN" entry of the RDS bundle; the whole bundle goes to the station
                // handler.
                LogUtil.logd(frequency, rdsData.getString("PSN"));
                mRadioStationHandler.updateRdsData(frequency, rdsData);

                setChanged();
                notifyObservers();
            }
        }

        // Called when the signal quality changes; keeps the station list in sync with
        // the current channel
        @Override
        public void onSignalStrengthChanged(int signalStrength) {
            // Adds or removes the current frequency depending on whether the channel is still
            // valid. Saving and notifying happen only when the list changed.
            if (!isDestroyed()) {
                LogUtil.logd(signalStrength);
                boolean changed;
                if (mReceiver.isTunedToValidChannel()) {
                    changed = mRadioStationHandler.addStation(mFrequency);
                } else {
                    changed = mRadioStationHandler.removeStation(mFrequency);
                }
                if (changed) {
                    mRadioStationHandler.save();
                    setChanged();
                    notifyObservers();
                }

                // Forward the signal strength to the signal quality listener(s)
                for (SignalQualityListener l : mSignalQualityListeners) {
                    l.onSignalStrengthChanged(quantifySignalStrength(signalStrength));
                }
            }
        }

        @Override
        public void onPlayingInStereo(boolean inStereo) {
            if (!isDestroyed()) {
                for (SignalQualityListener l : mSignalQualityListeners) {
                    // Logs once per listener.
                    LogUtil.logd(inStereo);
                    l.onPlayingInStereo(inStereo);
                }
            }
        }

        @Override
        public void onPhfConnected(boolean phfConnected) {
            // PHF, headset, button, focus, timer, sleep and noisy events do not check isDestroyed;
            // each is forwarded to the current state.
            getReceiverState().phfStatusChanged(mStateContext, phfConnected);

            setChanged();
            notifyObservers();
        }

        @Override
        public void onHeadsetConnectionChanged(boolean headsetConnected) {
            // The state handler runs first, turning the speaker off on connect. Then connecting
            // routes audio through playBt(true), and disconnecting stops Bluetooth and plays on
            // the regular output, resetting the receiver if that fails.
            getReceiverState().onHeadsetConnectionChanged(mStateContext, headsetConnected);
            if (headsetConnected) {
                mAudioHandler.stop();
                mAudioHandler.playBt(true);
            } else {
                mAudioHandler.stopBt();
                try {
                    mAudioHandler.play();
                } catch (IOException e) {
                    //Could not play in speaker setup
                    resetTuner();
                }
            }

            setChanged();
            notifyObservers();
        }

        @Override
        public void onMediaButtonPress(int nbrOfPresses) {
            getReceiverState().onMediaButtonPress(mStateContext, nbrOfPresses);
        }

        @Override
        public void onAudioFocusLost() {
            getReceiverState().audioFocusLost(mStateContext);
        }

        @Override
        public void onTimeout(final TimerHandler.TimerType type) {
            getReceiverState().onTimeout(mStateContext, type);
        }

        @Override
        public void onSleep() {
            // Stops RDS, signal strength and stereo callbacks until onWake registers them again.
            mReceiver.removeOnRDSDataFoundListener(mListener);
            mReceiver.removeOnSignalStrengthChangedListener(mListener);
            mReceiver.removeOnPlayingInStereoListener(mListener);
        }

        @Override
        public void onWake() {
            mReceiver.addOnRDSDataFoundListener(mListener);
            mReceiver.addOnSignalStrengthChangedListener(mListener);
            mReceiver.addOnPlayingInStereoListener(mListener);
        }

        @Override
        public void onAudioBecomingNoisy() {
            getReceiverState().audioBecomingNoisy(mStateContext);
        }
    }

    /**
     * Strategy for applying a new frequency to the receiver.
     */
    interface SetFrequencyStrategy {
        /**
         * Applies a frequency to the receiver; called from setFrequency before mFrequency is
         * stored.
         */
        void set(int frequency);
        /**
         * Called from FmRadioTuner.destroy.
         */
        void destroy();
    }

    /**
     * Creates a new FMRadioTuner instance. Call {@link #destroy(Context)} when done with it.
     *
     * @param receiver The {@link FmReceiver} to use.
     * @param frequencySetter The frequency setter to use.
     * @param phfHandler The PHF handler to use.
     * @param audioHandler The audio handler to use.
     * @param sysStateHandler The system state handler to use.
     * @param radioStore The RadioStore to use.
     * @param feedbackProvider The {@link FeedbackProvider} to use.
     * @param injectedFmBandForTest FM band to use instead of the saved one, or null.
     * @param ctx The context.
     */
    public FmRadioTuner(FmReceiver receiver, SetFrequencyStrategy frequencySetter,
            PhfHandler phfHandler, AudioHandler audioHandler, SystemStateHandler sysStateHandler,
            RadioStore radioStore, FeedbackProvider feedbackProvider,FmBand injectedFmBandForTest,
            Context ctx ) {
        // The band is set up before load, because load validates frequencies against mBand.
        // Listeners are registered after the stations are loaded.
        mReceiver = receiver;
        mFrequencySetter = frequencySetter;
        mBandForTest = injectedFmBandForTest;
        mPhfHandler = phfHandler;
        mAudioHandler = audioHandler;
        mSystemStateHandler = sysStateHandler;
        mFeedbackProvider = feedbackProvider;
        mResources = ctx.getResources();
        // Created before setupListeners so the phone listener has a handler. The no-argument
        // Handler binds to the calling thread's Looper, so construction needs a thread that has
        // one.
        mCallStateHandler = new CallStateHandler();
        mSignalQualityListeners = new HashSet<SignalQualityListener>();

        // receiver states: 0 idle, 1 starting, 2 started, 3 paused, 4 scanning
        mStateMap.put(0, mStateIdle);
        // Codes match the switch in getState.
        mStateMap.put(1, mStateStarting);
        mStateMap.put(2, mStateStarted);
        mStateMap.put(3, mStatePaused);
        mStateMap.put(4, mStateScanning);
        mRadioStationHandler = new RadioStationHandler(radioStore);

        initBandFromPrefs();

        load();
        setupListeners(ctx);

        // Reset the tuner if its not idle.
        if (mReceiver.getState() != 0) {
            try {
                mReceiver.reset();
            } catch (IOException e) {
                LogUtil.logd("failed to reset the chip");
            }
        }
    }

    private void initBandFromPrefs() {
        // An injected test band wins. Otherwise the saved region is used, or the band from
        // resources when no region was saved.
        if (mBandForTest != null) {
            mBand = mBandForTest;
        } else {
            int savedRegion = loadRegion();
            if (savedRegion == FmParams.FM_BAND_PARAMS_NOT_SET) {
                mBand = FmParams.getFmBandFromResources(mResources);
            } else {
                mBand = FmParams.createFmBandForRegion(savedRegion);
            }
        }

    }

    private void load() {
        // Starts from the saved frequency.
        load(mRadioStationHandler.loadFrequency());
    }

    private void load(int frequency) {
        LogUtil.logw();
        long startTime = System.nanoTime();

        // A frequency outside the band falls back to the band's default; the filter below drops
        // stored stations outside the band.
        mFrequency = !mBand.isFrequencyValid(frequency)
                ? mBand.getDefaultFrequency() : frequency;

        mRadioStationHandler.load(new RadioStationHandler.FrequencyFilter() {
            @Override
            public boolean isValid(int frequency) {
                return mBand.isFrequencyValid(frequency);
            }
        });
        // Nanoseconds divided by 1,000,000 gives milliseconds for the log.
        long elapsedTime = (System.nanoTime() - startTime) / 1000000;
        LogUtil.logw(elapsedTime + " ms");
    }

    @Override
    public int loadRegion() {
        return mRadioStationHandler.loadRegion();
    }

    @Override
    public void saveRegion(int region) {
        mRadioStationHandler.saveRegion(region);
    }

    @Override
    public void reset() {
        // Resets the receiver; a failure is only logged.
        resetTuner();
    }

    private void setupListeners(Context ctx) {
        // TimerHandler is created here, so it exists only after setup.
        mListener = new Listener();
        mPhfHandler.setPhfListener(mListener);
        mAudioHandler.setAudioListener(mListener);
        mSystemStateHandler.setSystemStateListener(mListener);
        mTimerHandler = new TimerHandler(mListener);
        mReceiver.addOnStartedListener(mListener);
        mReceiver.addOnStateChangedListener(mListener);
        mReceiver.addOnScanListener(mListener);
        mReceiver.addOnRDSDataFoundListener(mListener);
        mReceiver.addOnSignalStrengthChangedListener(mListener);
        mReceiver.addOnPlayingInStereoListener(mListener);
        TelephonyManager tm = (TelephonyManager)ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The current call state is read before subscribing, so a call already in progress
            // blocks start and resume.
            mPhoneCallInProgress = tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void destroy(Context ctx) {
        // The receiver is nulled only at the end, so isDestroyed stays false while cleanup runs.
        if (mListener != null) {
            mAudioHandler.setAudioListener(null);
            mAudioHandler.stop();
            mAudioHandler.release();
            mSystemStateHandler.setSystemStateListener(null);
            mTimerHandler.destroy();
            mReceiver.removeOnStartedListener(mListener);
            mReceiver.removeOnStateChangedListener(mListener);
            mReceiver.removeOnScanListener(mListener);
            mListener.onWake(); // re-adds the three that onSleep removed, if the screen is off
            mReceiver.removeOnRDSDataFoundListener(mListener);
            mReceiver.removeOnSignalStrengthChangedListener(mListener);
            mReceiver.removeOnPlayingInStereoListener(mListener);
        }
        TelephonyManager tm = (TelephonyManager)ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Drops a pending delayed resume before the handler is discarded.
        mCallStateHandler.removeMessages();
        mCallStateHandler = null;
        mFrequencySetter.destroy();
        // Saved before the station handler is destroyed.
        mRadioStationHandler.saveFrequency(getFrequency());
        mRadioStationHandler.destroy();
        mFeedbackProvider = null;
        try {
            mReceiver.reset();
        } catch (IOException e) {
            LogUtil.logd("reset failed");
        }
        // From here on getState returns DESTROYED. Observers get one last notification and are
        // then removed.
        mReceiver = null;
        setChanged();
        notifyObservers();
        deleteObservers();
    }

    private boolean isDestroyed() {
        return mReceiver == null;
    }

    public void setBackgroundMode(boolean background) {
        LogUtil.logd(background);
        // Entering background mode registers a FeedbackUpdater once and pushes the current info at
        // once. Leaving it unregisters the updater and hides the info.
        if (background) {
            if (mFeedbackUpdater == null) {
                mFeedbackUpdater = new FeedbackUpdater(mFeedbackProvider, this);
                addObserver(mFeedbackUpdater);
            }
            mFeedbackUpdater.update(null, null);
        } else {
            if (mFeedbackUpdater != null) {
                deleteObserver(mFeedbackUpdater);
                mFeedbackUpdater = null;
            }
            mFeedbackProvider.hideBackgroundInfo();
        }
    }

    public boolean isIdle() {
        return getReceiverState().isIdle(mStateContext);
    }

    public void autoStart() {
        getReceiverState().autoStart(mStateContext);
    }

    private State getReceiverState() {
        // Throws for a receiver state code with no entry in mStateMap.
        State result = mStateMap.get(mReceiver.getState());
        if (result == null) {
            throw new IllegalArgumentException("No such state");
        }
        return result;
    }

    /**
     * Quantifies the signal strength into a value from 0 to 5, where 0 should be displayed as
     * "no signal". Values below the receiver threshold count as no signal.
     *
     * @param signalStrength The signal strength from 0 to 1000.
     * @return The quantified signal strength from 0 to 5.
     */
    private int quantifySignalStrength(int signalStrength) {
        // Integer math on a 0 to 1000 scale. With threshold 100, strength 99 gives 0, strength 100
        // gives 0*5/901+1 = 1, and strength 1000 gives 4500/901 = 4, plus 1 = 5. The +1 in the
        // divisor keeps the top at 5 instead of 6.
        return (signalStrength < mThreshold) ? 0
                : ((signalStrength - mThreshold) * 5 / (1000 - mThreshold + 1)) + 1;
    }

    protected boolean skipToNextFavorite() {
        // Returns true and tunes only when the handler finds a favorite after mFrequency;
        // otherwise nothing changes.
        boolean found = false;
        Integer next = mRadioStationHandler.getNextFavorite(mFrequency);

        if (next != null) {
            LogUtil.logd(next);
            found = true;
            setFrequency(next);
            setChanged();
            notifyObservers();
        }
        return found;
    }

    protected boolean skipToPreviousFavorite() {
        // Mirror of skipToNextFavorite, looking before mFrequency.
        boolean found = false;
        Integer prev = mRadioStationHandler.getPreviousFavorite(mFrequency);

        if (prev != null) {
            LogUtil.logd(prev);
            found = true;
            setFrequency(prev);
            setChanged();
            notifyObservers();
        }
        return found;
    }

    private void scanUp() {
        // Seek results arrive through Listener.onScan.
        mReceiver.scanUp();
    }

    private void scanDown() {
        mReceiver.scanDown();
    }

    @Override
    public int getFrequency() {
        return mFrequency;
    }

    @Override
    public FmBand getFmBand() {
        return mBand;
    }

    @Override
    public void changeFmBand(FmBand band) {
        // Only replaces mBand. startTuner reloads the band from the saved region, so the saved
        // region decides the band used at the next start.
        mBand = band;
    }

    @Override
    public SortedMap<Integer, RadioStation> getStations() {
        return mRadioStationHandler.getStations();
    }

    @Override
    public SortedMap<Integer, Favorite> getFavorites() {
        return mRadioStationHandler.getFavorites();
    }

    @Override
    public void addFavorite(int frequency, String name, int color) {
        // A null name is rejected before anything is stored.
        if (name == null) {
            throw new NullPointerException("favorite name must not be null");
        }
        mRadioStationHandler.addFavorite(frequency, name, color);
        mRadioStationHandler.save();
        mFeedbackProvider.favoriteAdded();
        setChanged();
        notifyObservers();
    }

    @Override
    public void removeFavorite(int frequency) {
        mRadioStationHandler.removeFavorite(frequency);
        mRadioStationHandler.save();
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean isFavorite(int frequency) {
        return mRadioStationHandler.isFavorite(frequency);
    }

    @Override
    public String getDisplayName(int frequency) {
        return mRadioStationHandler.getDisplayName(frequency);
    }

    public void allowAutoStart(boolean allow) {
        // Enabling autostart while STOPPED calls autoStart at once. Only StateIdle acts on it; in
        // the paused state it does nothing.
        mAllowAutoStart = allow;
        if (allow && getState() == TunerState.STOPPED) {
            autoStart();
        }
    }

    @Override
    public TunerState getState() {
        // The paused state (3) is reported as STOPPED like idle (0). Any code outside 0 to 4
        // throws.
        TunerState state;
        if (mReceiver == null) {
            state = TunerState.DESTROYED;
        } else {
            switch (mReceiver.getState()) {
                case 0:
                    state = TunerState.STOPPED;
                    break;
                case 1:
                    state = TunerState.STARTING;
                    break;
                case 2:
                    state = TunerState.PLAYING;
                    break;
                case 4:
                    state = TunerState.SCANNING;
                    break;
                case 3:
                    state = TunerState.STOPPED;
                    break;
                default:
                    throw new IllegalArgumentException("No such state");
            }
        }
        return state;
    }

    @Override
    public void setFrequency(int frequency) {
        // The strategy applies the frequency before mFrequency is updated.
        mFrequencySetter.set(frequency);
        mFrequency = frequency;
    }

    @Override
    public void searchForStations() {
        getReceiverState().scanAll(mStateContext);
    }

    @Override
    public void togglePower() {
        getReceiverState().togglePower(mStateContext);
    }

    @Override
    public void toggleSpeakerAudio() {
        // Flips the speaker route and notifies observers.
        mAudioHandler.setSpeakerAudio(!mAudioHandler.isSpeakerAudio());
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean isSpeakerAudio() {
        return mAudioHandler.isSpeakerAudio();
    }

    @Override
    public boolean isForcedMonoPlayback() {
        return mForcedMonoPlayback;
    }

    @Override
    public void setForcedMonoPlayback(boolean isForcedMonoPlayback) {
        try {
            // The flag changes only if the receiver accepted the setting; on IllegalStateException
            // the old value stays.
            mReceiver.setForceMono(isForcedMonoPlayback);
            mForcedMonoPlayback = isForcedMonoPlayback;
        } catch (IllegalStateException e) {
            LogUtil.logd("ignored illegal state");
        }
    }

    @Override
    public void addSignalQualityListener(SignalQualityListener l) {
        // The listener stays registered even if reading the current values fails; it then waits
        // for the next receiver callback.
        mSignalQualityListeners.add(l);
        try {
            l.onSignalStrengthChanged(quantifySignalStrength(mReceiver.getSignalStrength()));
            l.onPlayingInStereo(mReceiver.isPlayingInStereo());
        } catch (IOException e) {
            LogUtil.logd("failed to get signal strength");
        } catch (IllegalStateException e) {
            LogUtil.logd("ignored illegal state");
        }
    }

    @Override
    public void removeSignalQualityListener(SignalQualityListener l) {
        mSignalQualityListeners.remove(l);
    }

    @Override
    public void previousStation() {
        getReceiverState().previousStation(mStateContext);
    }

    @Override
    public void nextStation() {
        getReceiverState().nextStation(mStateContext);
    }

    @Override
    public boolean canNavigateFavorites() {
        // Delegates to the station handler with the current frequency.
        return mRadioStationHandler.canNavigateFavorites(mFrequency);
    }

    @Override
    public void previousFavorite() {
        // If there is no previous favorite, the user is asked to add one.
        if (!skipToPreviousFavorite()) {
            mFeedbackProvider.requestAddFavorite();
        }
    }

    @Override
    public void nextFavorite() {
        // If there is no next favorite, the user is asked to add one.
        if (!skipToNextFavorite()) {
            mFeedbackProvider.requestAddFavorite();
        }
    }

    @Override
    public boolean isPhfMissing() {
        return !mPhfHandler.isPhfConnected();
    }

    private void startTuner(StateContext ctx) {
        // Nothing starts without a PHF. Both flags are set before the async start, so
        // StateStarted.onEnter sees them when the receiver reports state 2. The band and stations
        // are reloaded so a changed region takes effect, and mFrequency is checked again against
        // the band.
        if (mPhfHandler.isPhfConnected()) {
            ctx.setApplyFrequency(true);
            ctx.setAutoScan(true);
            try {
                initBandFromPrefs();
                load(mFrequency);
                mReceiver.startAsync(mBand);
            } catch (IOException e) {
                LogUtil.logd("Failed to start the FM Receiver");
            } catch (IllegalStateException e) {
                LogUtil.logw("Failed to start the FM Receiver");
            }
        }
    }

    private void resumeTuner(StateContext ctx) {
        // Sets only the auto-scan flag, so a resume keeps the receiver's frequency. Nothing
        // happens without a PHF.
        if (mPhfHandler.isPhfConnected()) {
            try {
                ctx.setAutoScan(true);
                mReceiver.resume();
            } catch (IOException e) {
                LogUtil.logd("Failed to resume the FM Receiver");
            }
        }
    }

    private void pauseTuner() {
        try {
            // Failures are logged, and the receiver state is left as it was.
            mReceiver.pause();
        } catch (IOException e) {
            LogUtil.logd("Failed to set FM Receiver in paused state");
        } catch (IllegalStateException e) {
            LogUtil.logd("Ignored illegal state exception");
        }
    }

    private void resetTuner() {
        try {
            mReceiver.reset();
        } catch (IOException e) {
            LogUtil.logd("Failed to reset the receiver");
        }
    }

    /**
     * This class is responsible for updating the feedback provider.
     */
    private static class FeedbackUpdater implements Observer {

        /**
         * Built from the band in use when the updater was created.
         */
        private FrequencyFormatter mFormatter;
        private Tuner mTuner;
        private Tuner.FeedbackProvider mProvider;
        /**
         * Starts at 0 and null, so the first update shows info unless the frequency is 0 and the
         * name null.
         */
        private int mOldFrequency;
        private String mOldText;

        public FeedbackUpdater(Tuner.FeedbackProvider provider, Tuner tuner) {
            mTuner = tuner;
            mProvider = provider;
            mFormatter = new FrequencyFormatter(mTuner.getFmBand());
        }

        @Override
        public void update(Observable o, Object arg) {
            int newFrequency = mTuner.getFrequency();
            String newText = mTuner.getDisplayName(newFrequency);

            // TextUtils.equals accepts null names, so a station without a display name is compared
            // safely.
            if (newFrequency != mOldFrequency || !TextUtils.equals(mOldText, newText)) {
                mProvider.showBackgroundInfo(mFormatter, newFrequency,
                        newText, mTuner.isFavorite(newFrequency));
            }
            // save old states
            mOldFrequency = newFrequency;
            mOldText = newText;
        }
    }

    /**
     * Nulled by destroy; the phone listener is unregistered before that.
     */
    CallStateHandler mCallStateHandler;

    class CallStateHandler extends Handler {
        /**
         * Delay in milliseconds for sendMessageDelayed.
         */
        static final int RESUME_DELAY = 1500;
        static final int MSG_RESUME = 0;
        static final int MSG_PAUSE = 1;

        @Override
        public void handleMessage(Message msg) {
            // no need to handle timeout, when call state is changed, message is removed
            if (msg.what == MSG_RESUME) {
                // MSG_RESUME tells the current state the call ended; MSG_PAUSE tells it a call
                // began.
                getReceiverState().onCallStateChanged(mStateContext, /* idle= */true);
            } else if (msg.what == MSG_PAUSE) {
                getReceiverState().onCallStateChanged(mStateContext, /* idle= */false);
            }
        }

        public void removeMessages() {
            // Removes only pending resume messages; pause messages are sent without delay.
            CallStateHandler.this.removeMessages(MSG_RESUME);
        }
    }

    /**
     * Read by StateIdle and StatePaused; setupListeners and the phone listener below update it.
     */
    boolean mPhoneCallInProgress = false;
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (!isDestroyed()) {
                boolean phoneCallInProgress = mPhoneCallInProgress;
                // Any state other than idle, ringing included, counts as a call in progress.
                mPhoneCallInProgress = state != TelephonyManager.CALL_STATE_IDLE;

                // Cancels a pending resume first, so a new call within 1500 ms of the previous one
                // ending pauses without a stale resume following it.
                mCallStateHandler.removeMessages();
                // resume is triggered with a delay after the call ends, pause immediately.
                if (phoneCallInProgress && !mPhoneCallInProgress) {
                    Message msg = mCallStateHandler.obtainMessage(CallStateHandler.MSG_RESUME);
                    mCallStateHandler.sendMessageDelayed(msg, CallStateHandler.RESUME_DELAY);

                } else if (mPhoneCallInProgress) {
                    Message msg = mCallStateHandler.obtainMessage(CallStateHandler.MSG_PAUSE);
                    mCallStateHandler.sendMessage(msg);
                }
            }
        }
    };
}
