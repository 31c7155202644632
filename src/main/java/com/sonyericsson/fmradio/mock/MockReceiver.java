/*
 * Simulates an FM radio receiver: callers register fake channels by frequency, each with a signal
 * strength and optional RDS text, and tuning, scanning and signal queries are answered from that
 * table. Work that hardware would finish later is posted to a Handler with delays from the chosen
 * DelayMode. Each posted Runnable is kept in a field so it can be cancelled or recognised as
 * stale. The state goes from idle to starting or started, between started and paused, and from
 * started or paused through scanning back to started, and every real transition is reported to the
 * state listeners. An optional inner media player mixes a music track and a noise track according
 * to the strength of the tuned channel.
 */
package com.sonyericsson.fmradio.mock;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.stericsson.hardware.fm.FmBand;
import com.stericsson.hardware.fm.FmReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockReceiver extends FmReceiver {
    /**
     * These values are what getState() returns and what onStateChanged receives, as old and new
     * state.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_SCANNING = 4;
    /**
     * Lets stopScan() run the canceled branch of a scan that has not finished, instead of its
     * normal completion.
     */
    private interface Cancellable extends Runnable { void cancel(); }
    private interface Predicate<T> { boolean apply(T t); }
    public enum DelayMode {
        /**
         * Arguments follow the Delays constructor order (fullScan, scan, startup, rds,
         * signalStrength), in milliseconds, because they go to Thread.sleep and
         * Handler.postDelayed.
         */
        REALISTIC(new Delays(5000, 750, 2000, 1000, 500)),
        FAST(new Delays(50, 50, 50, 50, 20))
        ;
        private Delays mDelays;
        DelayMode(Delays delays) { mDelays = delays; }
        public Delays getDelays() { return mDelays; }
    }
    private static class Delays {
        public int fullScan;
        public int scan;
        public int startup;
        public int rds;
        public int signalStrength;
        public Delays(int fullScan, int scan, int startup, int rds, int signalStrength) {
            this.fullScan = fullScan;
            this.scan = scan;
            this.startup = startup;
            this.rds = rds;
            this.signalStrength = signalStrength;
        }
    }
    /**
     * A channel counts as valid, and plays in stereo unless mono is forced, only when
     * signalStrength is at least the tuner threshold; rds is sent to listeners under the "PSN"
     * key.
     */
    public static class MockChannel {
        public String rds;
        public int signalStrength;
        public MockChannel(int signalStrength, String rds) {
            this.rds = rds;
            this.signalStrength = signalStrength;
        }
    }

    private FmBand mFmBand;
    private int mFrequency;
    /**
     * The only strength cut-off in the class: scan targets, isTunedToValidChannel and the stereo
     * flag all compare with it using >=.
     */
    private int mTunerThreshold = 500;
    private int mState;
    private boolean mForcedMonoPlayback;
    /**
     * Non-null only while a scan or full scan is posted and not yet run or stopped; stopScan()
     * relies on this.
     */
    private Cancellable mOngoingScan;
    private Runnable mAsyncStart;
    private Runnable mSignalQualityUpdate;
    private Runnable mRdsUpdate;

    private List<OnAutomaticSwitchListener> mAutomaticSwitchListeners =
            new ArrayList<OnAutomaticSwitchListener>();
    private List<OnErrorListener> mErrorListeners = new ArrayList<OnErrorListener>();
    private List<OnExtraCommandListener> mExtraCommandListeners =
            new ArrayList<OnExtraCommandListener>();
    private List<OnForcedPauseListener> mForcedPauseListeners =
            new ArrayList<OnForcedPauseListener>();
    private List<OnForcedResetListener> mForcedResetListeners =
            new ArrayList<OnForcedResetListener>();
    private List<OnPlayingInStereoListener> mStereoListeners =
            new ArrayList<OnPlayingInStereoListener>();
    private List<OnRDSDataFoundListener> mRDSDataFoundListeners =
            new ArrayList<OnRDSDataFoundListener>();
    private List<OnScanListener> mScanListeners = new ArrayList<OnScanListener>();
    private List<OnSignalStrengthChangedListener> mSignalStrengthListeners =
            new ArrayList<OnSignalStrengthChangedListener>();
    private List<OnStartedListener> mStartedListeners = new ArrayList<OnStartedListener>();
    private List<OnStateChangedListener> mStateChangedListeners =
            new ArrayList<OnStateChangedListener>();

    private boolean mRdsDataSupported = true;

    /**
     * Keyed by frequency in the band's own units, so a lookup only succeeds on exactly the value
     * passed to addChannel.
     */
    private Map<Integer, MockChannel> mChannels = new HashMap<Integer, MockChannel>();
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper, and every
     * delayed callback and listener call below runs on that thread.
     */
    private Handler mHandler = new Handler();
    private Delays mDelays;

    public MockReceiver(DelayMode delayMode) {
        mDelays = delayMode.getDelays();
    }

    /**
     * Replaces any channel already at that frequency. Listeners are not notified and the audio mix
     * is unchanged until the next tune.
     */
    public void addChannel(int frequency, int signalStrength, String rds) {
        mChannels.put(frequency, new MockChannel(signalStrength, rds));
    }

    public void removeChannel(int frequency) {
        mChannels.remove(frequency);
    }

    public void setRdsDataSupported(boolean supported) {
        mRdsDataSupported = supported;
    }

    /**
     * Blocks the calling thread for the startup delay; an interrupt just ends the wait early. Only
     * state listeners hear about it, and onStarted is not called here.
     */
    public void start(FmBand fmBand) throws IOException {
        throwIfNotIn(STATE_IDLE);

        mFmBand = fmBand;
        mFrequency = fmBand.getDefaultFrequency();
        try {
            Thread.sleep(mDelays.startup);
        } catch (InterruptedException e) {
        }
        changeState(STATE_STARTED);
    }

    @Override
    public void startAsync(FmBand fmBand) throws IOException {
        throwIfNotIn(STATE_IDLE);

        mFmBand = fmBand;
        mFrequency = fmBand.getDefaultFrequency();
        // The starting state makes a second startAsync or start fail the idle check until the
        // posted Runnable has run.
        changeState(STATE_STARTING);
        mAsyncStart = new Runnable() {
            public void run() {
                mAsyncStart = null;
                // reset() removes the posted Runnable, and the other public methods reject the
                // starting state, so this guard only trips if the state was changed some other
                // way.
                if (mState != STATE_STARTING)
                    throw new IllegalStateException("state modified during startAsync " + mState);
                changeState(STATE_STARTED);
                for (OnStartedListener l : mStartedListeners)
                    l.onStarted();
            }
        };
        mHandler.postDelayed(mAsyncStart, mDelays.startup);
    }

    @Override
    public void reset() throws IOException {
        // reset() is accepted from any state. A pending scan is dropped without any onScan or
        // onFullScan callback, and so is a cancel that stopScan() posted. Every pending callback
        // is removed here, so only the fields that refer to them are cleared below.
        mHandler.removeCallbacksAndMessages(null);
        mOngoingScan = null;
        mAsyncStart = null;
        cancelDelayedUpdates();
        changeState(STATE_IDLE);
    }

    @Override
    public void pause() throws IOException {
        // Only the state changes; audio from the mock media player keeps playing unless paused on
        // that player.
        throwIfNotIn(STATE_STARTED, STATE_PAUSED);
        changeState(STATE_PAUSED);
    }

    @Override
    public void resume() throws IOException {
        throwIfNotIn(STATE_STARTED, STATE_PAUSED);
        changeState(STATE_STARTED);
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public int getFrequency() throws IOException {
        throwIfNotIn(STATE_STARTED, STATE_PAUSED);
        return mFrequency;
    }

    /**
     * newFrequency must already be stored in mFrequency, because the RDS branch checks
     * isTunedToValidChannel(), which reads mFrequency, and both Runnables drop their update if
     * mFrequency has since moved.
     */
    private void scheduleDelayedUpdates(final int newFrequency) {
        MockChannel c = mChannels.get(newFrequency);
        // The strength is captured now, so a channel edited later is not seen by this update; an
        // unknown frequency reports 0.
        final int signalStrength = c == null ? 0 : c.signalStrength;

        mSignalQualityUpdate = new Runnable() {
            public void run() {
                mSignalQualityUpdate = null;
                if (mFrequency == newFrequency) {
                    for (OnSignalStrengthChangedListener l : mSignalStrengthListeners) {
                        l.onSignalStrengthChanged(signalStrength);
                    }
                    for (OnPlayingInStereoListener l : mStereoListeners) {
                        // mForcedMonoPlayback and mTunerThreshold are read when the update runs,
                        // not when it was scheduled, so setForceMono and setThreshold calls in
                        // between are reflected.
                        l.onPlayingInStereo(!mForcedMonoPlayback && signalStrength >= mTunerThreshold);
                    }
                }
            }
        };
        mHandler.postDelayed(mSignalQualityUpdate, mDelays.signalStrength);

        // RDS is only sent for channels at or above the threshold that have non-null text, after
        // the rds delay.
        if (isTunedToValidChannel()) {
            final String newRdsString = c == null ? null : c.rds;
            if (newRdsString != null) {
                mRdsUpdate = new Runnable() {
                    public void run() {
                        mRdsUpdate = null;
                        if (mFrequency == newFrequency) {
                            Bundle rdsData = new Bundle();
                            rdsData.putString("PSN", newRdsString);
                            for (OnRDSDataFoundListener l : mRDSDataFoundListeners) {
                                l.onRDSDataFound(rdsData, newFrequency);
                            }
                        }
                    }
                };
                mHandler.postDelayed(mRdsUpdate, mDelays.rds);
            }
        }
    }

    /**
     * Both fields are cleared, so a later cancel or reset does not remove a Runnable that already
     * ran or was replaced.
     */
    private void cancelDelayedUpdates() {
        if (mSignalQualityUpdate != null) {
            mHandler.removeCallbacks(mSignalQualityUpdate);
            mSignalQualityUpdate = null;
        }
        if (mRdsUpdate != null) {
            mHandler.removeCallbacks(mRdsUpdate);
            mRdsUpdate = null;
        }
    }

    @Override
    public void setFrequency(int frequency) throws IOException {
        throwIfNotIn(STATE_STARTED, STATE_PAUSED);
        // Only the band decides validity; a frequency with no registered channel is accepted and
        // simply reports strength 0.
        if (mFmBand != null && !mFmBand.isFrequencyValid(frequency))
            throw new IllegalArgumentException("Frequency is not valid in this band.");

        // The assignment comes before scheduling; otherwise the new updates would see the old
        // frequency and be dropped as stale.
        mFrequency = frequency;
        updateLowFiPlayer(frequency);
        cancelDelayedUpdates();
        scheduleDelayedUpdates(frequency);
    }

    private LoFiMediaPlayer mLoFiPlayer;
    /**
     * Any frequency without a channel, including the -1 passed during scans, gives strength 0,
     * which plays noise only.
     */
    private void updateLowFiPlayer(int frequency) {
        if (mLoFiPlayer != null) {
            final int signalStrength = mChannels.containsKey(frequency)
                    ? mChannels.get(frequency).signalStrength : 0;
            mLoFiPlayer.setSignalStrength(signalStrength);
        }
    }

    /**
     * Returns a new list in the iteration order of the source; for the HashMap key set that order
     * is unspecified, so full-scan results are not sorted.
     */
    private static <T> Collection<T> filter(Collection<T> collection, Predicate<T> predicate) {
        ArrayList<T> result = new ArrayList<T>();
        for (T element : collection)
            if (predicate.apply(element))
                result.add(element);
        return result;
    }

    private Collection<Integer> getValidScanTargets() {
        return filter(mChannels.keySet(), new Predicate<Integer>() {
            public boolean apply(Integer frequency) {
                return mChannels.get(frequency).signalStrength >= mTunerThreshold;
            }
        });
    }

    // scanDirection is 1 when scanning up and 0 when scanning down.
    private void scanHelper(final int scanDirection) {
        cancelDelayedUpdates();

        final int frequency;
        final int signalStrength;
        Collection<Integer> validChannels = getValidScanTargets();
        // With no channel at or above the threshold the scan reports back the current frequency
        // and its strength. getFrequency() passes its state check because scanUp and scanDown only
        // call this from started or paused.
        if (validChannels.size() == 0) {
            try {
                frequency = getFrequency();
                signalStrength = getSignalStrength();
            } catch (IOException e) {
                throw new IllegalStateException("IOException in scanHelper");
            }
        } else {
            // Pick the valid channel closest to the current frequency in the scan direction,
            // wrapping around at the end of the band.
            frequency = Collections.min(validChannels, new Comparator<Integer>() {
                private int freqToIndex(Integer f) {
                    return f - mFmBand.getMinFrequency() / mFmBand.getChannelOffset();
                }
                // Wraps the signed difference between the freqToIndex values of the start and the
                // target into 0 to nTotal-1. For example, with nTotal 10, scanning up from index 8
                // starts at 9, and target 2 gives (2-9)%10 = -7, then (-7+10)%10 = 3. Starting one
                // step past the current index gives the current channel distance nTotal-1, so it
                // is picked only when no other valid channel exists.
                private int scanDistance(Integer fTarget) {
                    int iTarget = freqToIndex(fTarget);
                    int iCurrent = freqToIndex(mFrequency);
                    int nTotal = freqToIndex(mFmBand.getMaxFrequency()) + 1;
                    int iStart = scanDirection == 1 ? iCurrent + 1 : iCurrent - 1;
                    return ((scanDirection == 1 ? iTarget - iStart : iStart - iTarget)
                            % nTotal + nTotal) % nTotal;
                }
                public int compare(Integer lhs, Integer rhs) {
                    // Subtraction cannot overflow because both distances lie in 0 to nTotal-1. On
                    // equal distances Collections.min keeps the element it met first.
                    return scanDistance(lhs) - scanDistance(rhs);
                }
            });
            signalStrength = mChannels.get(frequency).signalStrength;
        }

        // Scanning from paused also ends in started, because run() and cancel() both switch to
        // that state.
        changeState(STATE_SCANNING);
        // -1 matches no channel, so the mock audio plays only noise while the scan is pending.
        updateLowFiPlayer(-1);
        mOngoingScan = new Cancellable() {
            public void run() {
                mOngoingScan = null;
                // reset() removes this Runnable and pause/resume reject the scanning state, so the
                // check only guards state changed some other way.
                throwIfNotIn(STATE_SCANNING);
                // The target and signalStrength were chosen when the scan began, so channels added
                // or removed during the delay do not change the result.
                mFrequency = frequency;
                updateLowFiPlayer(frequency);
                cancelDelayedUpdates();
                scheduleDelayedUpdates(frequency);
                changeState(STATE_STARTED);
                for (OnScanListener l : mScanListeners)
                    l.onScan(frequency, signalStrength, scanDirection, /*canceled*/false);
            }
            public void cancel() {
                throwIfNotIn(STATE_SCANNING);
                changeState(STATE_STARTED);
                for (OnScanListener l : mScanListeners) {
                    try {
                        // A canceled scan leaves the frequency untouched and reports the current
                        // one with its present strength. An IOException from getSignalStrength
                        // skips only that listener.
                        l.onScan(mFrequency, getSignalStrength(), scanDirection, /*canceled*/true);
                    } catch (IOException e) {
                    }
                }
            }
        };
        mHandler.postDelayed(mOngoingScan, mDelays.scan);
    }

    @Override
    public void scanUp() {
        throwIfNotIn(STATE_STARTED, STATE_PAUSED);
        scanHelper(1);
    }

    @Override
    public void scanDown() {
        throwIfNotIn(STATE_STARTED, STATE_PAUSED);
        scanHelper(0);
    }

    @Override
    public void startFullScan() {
        throwIfNotIn(STATE_STARTED, STATE_PAUSED);
        changeState(STATE_SCANNING);
        updateLowFiPlayer(-1);
        // Pending strength and RDS updates are cancelled and not rescheduled when the full scan
        // ends, so listeners get no new updates until the next tune.
        cancelDelayedUpdates();
        mOngoingScan = new Cancellable() {
            public void run() {
                mOngoingScan = null;
                throwIfNotIn(STATE_SCANNING);
                updateLowFiPlayer(mFrequency);
                changeState(STATE_STARTED);

                // The result is computed when the scan completes, so it reflects the channel table
                // and threshold at that moment; freq and level are parallel arrays.
                Collection<Integer> results = getValidScanTargets();
                int[] freq = new int[results.size()];
                int[] level = new int[results.size()];
                int index = 0;
                for (Integer frequency : results) {
                    freq[index] = frequency;
                    level[index] = mChannels.get(frequency).signalStrength;
                    index++;
                }
                for (OnScanListener l : mScanListeners) {
                    l.onFullScan(freq, level, /*canceled*/false);
                }
            }
            public void cancel() {
                throwIfNotIn(STATE_SCANNING);
                changeState(STATE_STARTED);
                for (OnScanListener l : mScanListeners) {
                    l.onFullScan(new int[0], new int[0], /*canceled*/true);
                }
            }
        };
        mHandler.postDelayed(mOngoingScan, mDelays.fullScan);
    }

    public void stopScan() {
        // Does nothing when no scan is pending. Clearing mOngoingScan at once makes a second
        // stopScan a no-op. The cancel Runnable is posted rather than run, so canceled callbacks
        // arrive after stopScan returns and reset() can still drop them.
        if (mOngoingScan != null) {
            mHandler.removeCallbacks(mOngoingScan);
            final Cancellable c = mOngoingScan;
            mHandler.post(new Runnable() {
                public void run() {
                    c.cancel();
                }
            });
            mOngoingScan = null;
        }
    }

    public boolean isRDSDataSupported() {
        return mRdsDataSupported;
    }

    @Override
    public boolean isTunedToValidChannel() {
        // Checks the current frequency only; the threshold comparison matches the one used for
        // scan targets.
        return mChannels.containsKey(mFrequency)
                && mChannels.get(mFrequency).signalStrength >= mTunerThreshold;
    }

    /**
     * Takes effect on later checks only; no listener is told that the stereo or validity result
     * may have changed.
     */
    public void setThreshold(int threshold) throws IOException {
        mTunerThreshold = threshold;
    }

    @Override
    public int getThreshold() throws IOException {
        return mTunerThreshold;
    }

    @Override
    public int getSignalStrength() throws IOException {
        // Has no state check, so it works while idle or scanning and returns 0 for frequencies
        // with no channel.
        MockChannel c = mChannels.get(mFrequency);
        return c == null ? 0 : c.signalStrength;
    }

    @Override
    public boolean isPlayingInStereo() {
        try {
            return !mForcedMonoPlayback && getSignalStrength() >= mTunerThreshold;
        } catch (IOException e) {
            throw new RuntimeException("unexpected exception from getSignalStrength");
        }
    }

    @Override
    public void setForceMono(boolean forceMono) {
        mForcedMonoPlayback = forceMono;
        // The receiver does not need to be started for this, and the new stereo state reaches
        // listeners after the signalStrength delay. Pending updates are cancelled first, as in
        // setFrequency.
        cancelDelayedUpdates();
        scheduleDelayedUpdates(mFrequency);
    }

    public void setAutomaticAFSwitching(boolean automatic) {
        throw new RuntimeException("not implemented");
    }

    public void setAutomaticTASwitching(boolean automatic) {
        throw new RuntimeException("not implemented");
    }

    public boolean sendExtraCommand(String command, String[] extras) {
        throw new RuntimeException("not implemented");
    }

    /**
     * Every add/remove pair below follows the same rule: adding a listener that is already
     * registered does nothing, and removing one that is not registered throws
     * IllegalStateException.
     */
    @Override
    public void addOnStateChangedListener(OnStateChangedListener listener) {
        if (!mStateChangedListeners.contains(listener))
            mStateChangedListeners.add(listener);
    }

    @Override
    public void removeOnStateChangedListener(OnStateChangedListener listener) {
        if (!mStateChangedListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }

    @Override
    public void addOnStartedListener(OnStartedListener listener) {
        if (!mStartedListeners.contains(listener))
            mStartedListeners.add(listener);
    }

    @Override
    public void removeOnStartedListener(OnStartedListener listener) {
        if (!mStartedListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }

    public void addOnErrorListener(OnErrorListener listener) {
        if (!mErrorListeners.contains(listener))
            mErrorListeners.add(listener);
    }

    public void removeOnErrorListener(OnErrorListener listener) {
        if (!mErrorListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }

    @Override
    public void addOnScanListener(OnScanListener listener) {
        if (!mScanListeners.contains(listener))
            mScanListeners.add(listener);
    }

    @Override
    public void removeOnScanListener(OnScanListener listener) {
        if (!mScanListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }

    public void addOnForcedPauseListener(OnForcedPauseListener listener) {
        if (!mForcedPauseListeners.contains(listener))
            mForcedPauseListeners.add(listener);
    }

    public void removeOnForcedPauseListener(OnForcedPauseListener listener) {
        if (!mForcedPauseListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }

    public void addOnForcedResetListener(OnForcedResetListener listener) {
        if (!mForcedResetListeners.contains(listener))
            mForcedResetListeners.add(listener);
    }

    public void removeOnForcedResetListener(OnForcedResetListener listener) {
        if (!mForcedResetListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }

    @Override
    public void addOnRDSDataFoundListener(OnRDSDataFoundListener listener) {
        if (!mRDSDataFoundListeners.contains(listener))
            mRDSDataFoundListeners.add(listener);
    }

    @Override
    public void removeOnRDSDataFoundListener(OnRDSDataFoundListener listener) {
        if (!mRDSDataFoundListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }

    @Override
    public void addOnSignalStrengthChangedListener(OnSignalStrengthChangedListener listener) {
        if (!mSignalStrengthListeners.contains(listener))
            mSignalStrengthListeners.add(listener);
    }

    @Override
    public void removeOnSignalStrengthChangedListener(OnSignalStrengthChangedListener listener) {
        if (!mSignalStrengthListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }

    @Override
    public void addOnPlayingInStereoListener(OnPlayingInStereoListener listener) {
        if (!mStereoListeners.contains(listener))
            mStereoListeners.add(listener);
    }

    @Override
    public void removeOnPlayingInStereoListener(OnPlayingInStereoListener listener) {
        if (!mStereoListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }

    public void addOnExtraCommandListener(OnExtraCommandListener listener) {
        if (!mExtraCommandListeners.contains(listener))
            mExtraCommandListeners.add(listener);
    }

    public void removeOnExtraCommandListener(OnExtraCommandListener listener) {
        if (!mExtraCommandListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }

    public void addOnAutomaticSwitchListener(OnAutomaticSwitchListener listener) {
        if (!mAutomaticSwitchListeners.contains(listener))
            mAutomaticSwitchListeners.add(listener);
    }

    public void removeOnAutomaticSwitchListener(OnAutomaticSwitchListener listener) {
        if (!mAutomaticSwitchListeners.remove(listener))
            throw new IllegalStateException("listener cannot be removed");
    }


    public static boolean isApiSupported(Context context) {
        return true;
    }

    private void changeState(int newState) {
        // Setting the current state again notifies nobody, so listeners only see real transitions,
        // with the previous state first.
        if (mState != newState) {
            int oldState = mState;
            mState = newState;
            for (OnStateChangedListener l : mStateChangedListeners)
                l.onStateChanged(oldState, newState);
        }
    }

    /**
     * Passes when the current state equals any listed value. Otherwise it throws
     * IllegalStateException with the current state and a method name taken from frame 3 of the
     * current thread's stack trace.
     */
    private void throwIfNotIn(int... validStates) {
        boolean found = false;
        for (int state : validStates) {
            if (mState == state) {
                found = true;
                break;
            }
        }
        if (!found) {
            String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            throw new IllegalStateException("cannot call " + methodName + " from state " + mState);
        }
    }

    /**
     * The newest player becomes the one that tuning and scans update through updateLowFiPlayer.
     */
    public MediaPlayer getMockMediaPlayer(Context context, int resMusic, int resNoise) {
        mLoFiPlayer = new LoFiMediaPlayer(context, resMusic, resNoise);
        return mLoFiPlayer;
    }

    /**
     * Mocks FM audio by playing a combination of music and noise that gets
     * clearer with improved signal strength.
     */
    private final class LoFiMediaPlayer extends MediaPlayer {
        /**
         * Starts at 0, so until a strength is set the mix is noise at half volume and no music.
         */
        private int mSignalStrength;
        private float mVolume = 1.0f;
        private Context mContext;
        private MediaPlayer mpMusic;
        private MediaPlayer mpNoise;
        public LoFiMediaPlayer(Context context, int resMusic, int resNoise) {
            mContext = context;
            mpMusic = MediaPlayer.create(mContext, resMusic);
            mpNoise = MediaPlayer.create(mContext, resNoise);
        }

        public void setSignalStrength(int signalStrength) {
            mSignalStrength = signalStrength;
            adjustVolume();
        }

        @Override
        public void setVolume(float leftVolume, float rightVolume) {
            // It's assumed left and right will always be the same...
            mVolume = leftVolume;
            adjustVolume();
        }

        private void adjustVolume() {
            // Mix of music & noise is linear with signal strength, taken on a scale of 1000.
            float vMusic = mSignalStrength * 1.0f / 1000.0f * mVolume;
            // For example, strength 500 at volume 1.0 gives music 0.5 and noise 0.25, and strength
            // 1000 gives music 1.0 and noise 0.
            float vNoise = (1000 - mSignalStrength) * 0.5f / 1000.0f * mVolume;
            mpMusic.setVolume(vMusic, vMusic);
            mpNoise.setVolume(vNoise, vNoise);
        }

        @Override
        public void start() throws IllegalStateException {
            // Both tracks loop, so they keep playing until paused or stopped.
            mpMusic.setLooping(true);
            mpMusic.start();
            mpNoise.setLooping(true);
            mpNoise.start();
            MockReceiver.this.updateLowFiPlayer(mFrequency);  // May not be initialized yet
        }
        @Override
        public void pause() throws IllegalStateException {
            mpMusic.pause();
            mpNoise.pause();
        }
        @Override
        public void stop() throws IllegalStateException {
            mpMusic.stop();
            mpNoise.stop();
        }
        /**
         * These do nothing because the audio comes from the two resources loaded in the
         * constructor, so a caller following the usual data-source-then-prepare sequence passes
         * without error.
         */
        @Override
        public void setDataSource(Context context, Uri uri)
                throws IOException, IllegalArgumentException, SecurityException,
                IllegalStateException { }
        @Override
        public void prepare() throws IOException, IllegalStateException { }
        @Override
        public void release() {
            mpMusic.release();
            mpMusic = null;
            mpNoise.release();
            mpNoise = null;
            // Clearing the outer reference stops updateLowFiPlayer from setting volumes on the
            // released players.
            MockReceiver.this.mLoFiPlayer = null;
        }
    }
}
