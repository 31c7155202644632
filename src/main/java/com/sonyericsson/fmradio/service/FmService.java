/*
 * Runs the FM radio as an Android service that owns one FmRadioTuner and decides when to stop
 * itself. onCreate builds the tuner from its collaborators, taking each from a static setter if
 * one was called and building a default otherwise; with no feedback provider set it stops at once.
 * Binding takes the tuner out of background mode and also starts the service, so it keeps running
 * after clients leave. Unbinding and every tuner notification (through Observer) call stopIfIdle,
 * which stops the service once the tuner is idle and no client is bound. The static setters only
 * take effect if called before the service is created.
 */
package com.sonyericsson.fmradio.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.sonyericsson.fmradio.station.RadioStore;
import com.sonyericsson.fmradio.station.SqLiteRadioStore;
import com.sonyericsson.fmradio.util.LogUtil;
import com.stericsson.hardware.fm.FmBand;
import com.stericsson.hardware.fm.FmReceiver;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * General FM receive service.
 * <p>
 * Contains an instance of the tuner.
 * The service implements the Observer interface and will get notified whether it
 * should start or stop itself.
 */
public class FmService extends Service implements Observer {

    private static final String TAG = FmService.class.getSimpleName();

    public static final String USER_INITIATED_START = "user-initiated-start";

    private PhfHandler mPhfHandler;

    private SystemStateHandler mSystemStateHandler;

    LocalBinder mLocalBinder = new LocalBinder();

    private FmRadioTuner mTuner;

    /**
     * The injected receiver, frequency setter, PHF handler, audio wrapper, state handler, radio
     * store and BT handler are read only in onCreate; a non-null value is used in place of the
     * object onCreate would otherwise build.
     */
    private static FmReceiver sInjectedReceiver;

    /**
     * Passed to the tuner as is, null included; there is no default band here.
     */
    private static FmBand sInjectedBand;

    private static PhfHandler sInjectedPhfHandler;

    private static AudioMediaWrapper sInjectedAudioMediaWrapper;

    private static SystemStateHandler sInjectedSystemStateHandler;

    private static FmRadioTuner.SetFrequencyStrategy sInjectedFrequencySetter;

    private static RadioStore sInjectedRadioStore;

    private static BtAudioHandler sInjectedBtAudioHandler;

    /**
     * Required: when it is null, onCreate stops the service before any tuner is built.
     */
    private static Tuner.FeedbackProvider sFeedbackProvider;

    /**
     * When true, onBindInternal skips stopForeground.
     */
    private static boolean sSuppressForegroundCalls = false;

    /**
     * A single flag, not a count: each bind or rebind sets it and each unbind clears it.
     */
    private boolean mBoundClients;

    /**
     * Set by multiUserReceiver and never set back to false in this class; once true, binding no
     * longer starts the service or auto-starts the tuner.
     */
    private boolean mUserBackground = false;

    /**
     * The value last passed to getTuner, replayed to the tuner when a start command carries
     * USER_INITIATED_START.
     */
    private boolean mDoAutoStart = true;

    /**
     * Boot-relative start time, read in onDestroy to report the session length.
     */
    private long mLaunchTime;

    /**
     * The live service for the static media-button entry point; null before a full onCreate and
     * after onDestroy.
     */
    private static FmService sInstance;

    @Override
    public void onCreate() {
        LogUtil.logd();
        super.onCreate();

        // Registered before the early-abort branch, so the unregister in onDestroy always has a
        // matching registration.
        registerReceiver(multiUserReceiver, new IntentFilter("android.intent.action.USER_BACKGROUND"));

        if (sFeedbackProvider == null) {
            Log.w(TAG, "Service startup aborted - no feedback provider set");
            // stopSelf only requests the stop; mTuner stays null, which the null checks in
            // onStartCommand and onDestroy cover.
            stopSelf();
        } else {

            FmReceiver receiver;
            if (null != sInjectedReceiver) {
                receiver = sInjectedReceiver;
            } else {
                // Platform system service looked up by the name "fm_receiver".
                receiver = (FmReceiver)getSystemService("fm_receiver");
            }

            FmRadioTuner.SetFrequencyStrategy frequencySetter;
            if (null != sInjectedFrequencySetter) {
                frequencySetter = sInjectedFrequencySetter;
            } else {
                frequencySetter = new AsyncSetFrequencyStrategy(receiver);
            }

            if (null != sInjectedPhfHandler) {
                mPhfHandler = sInjectedPhfHandler;
            } else {
                mPhfHandler = new PhfHandler(this);
            }

            BtAudioHandler btAudioHandler;
            if (null != sInjectedBtAudioHandler) {
                btAudioHandler = sInjectedBtAudioHandler;
            } else {
                btAudioHandler = new BtAudioHandler(this);
            }

            AudioHandler audioHandler;
            if (null != sInjectedAudioMediaWrapper) {
                audioHandler =
                        new AudioHandler(this, sInjectedAudioMediaWrapper, btAudioHandler);
            } else {
                audioHandler =
                        new AudioHandler(this, new AndroidAudioMediaWrapper(this), btAudioHandler);
            }

            // The two audio handlers refer to each other, so they are linked only after both
            // exist.
            btAudioHandler.setAudioHandler(audioHandler);
            btAudioHandler.setPhfHandler(mPhfHandler);

            if (null != sInjectedSystemStateHandler) {
                mSystemStateHandler = sInjectedSystemStateHandler;
            } else {
                mSystemStateHandler = new SystemStateHandler(this);
            }

            RadioStore radioStore;
            if (null != sInjectedRadioStore) {
                radioStore = sInjectedRadioStore;
            } else {
                radioStore = new SqLiteRadioStore(this);
            }

            mTuner =
                    new FmRadioTuner(receiver, frequencySetter, mPhfHandler, audioHandler,
                            mSystemStateHandler, radioStore, sFeedbackProvider, sInjectedBand, this);
            // From here on, each tuner notification reaches update(), which may stop the service.
            mTuner.addObserver(this);

            mLaunchTime = SystemClock.elapsedRealtime();

            // Must follow the mPhfHandler assignment, because setInstance rejects an instance
            // whose mPhfHandler is null.
            setInstance(this);

            sFeedbackProvider.setFmService(this);
        }
    }

    /**
     * Null clears the instance; a non-null service is accepted only if onCreate got as far as
     * creating its PHF handler.
     */
    private void setInstance(FmService service) {

        /**
         * Check that we are using a real service instance before storing it
         */
        if (service != null && service.mPhfHandler == null) {
            throw new IllegalStateException("attempt to store invalid instance");
        }

        sInstance = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logd(intent);

        /**
         * If no Activity is bound, then this service is not running as a foreground service so
         * instruct tuner of this.
         */
        if (!mBoundClients && (mTuner != null)) {
            // A start command while no client is bound means nothing is showing the tuner, so it
            // is told to run in background mode.
            mTuner.setBackgroundMode(true);
        }

        if ((mTuner != null)
                && (intent != null)
                && intent.getBooleanExtra(USER_INITIATED_START, false)) {
            // Repeats the auto-start choice from the last getTuner call, true by default.
            mTuner.allowAutoStart(mDoAutoStart);
        }

        // Handle intents from notification
        if (mTuner != null && intent != null) {
            // A missing extra reads as 0 and does nothing.
            int action = intent.getIntExtra(Tuner.FeedbackProvider.RICH_NOTIFICATION_ACTION, 0);
            switch (action) {
                case Tuner.FeedbackProvider.RICH_NOTIFICATION_ACTION_PREV_STATION:
                    mTuner.previousStation();
                    break;
                case Tuner.FeedbackProvider.RICH_NOTIFICATION_ACTION_SHUT_DOWN:
                    mTuner.togglePower();
                    break;
                case Tuner.FeedbackProvider.RICH_NOTIFICATION_ACTION_NEXT_STATION:
                    mTuner.nextStation();
                    break;
                default:
                    break;
            }
        }

        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        long elapsedTime = SystemClock.elapsedRealtime() - mLaunchTime;
        // Whole seconds, truncated: 125400 ms gives 125.
        long secondsAlive = TimeUnit.MILLISECONDS.toSeconds(elapsedTime);
        LogUtil.logd("Session duration: " + String.format("%d seconds", secondsAlive));
        // EasyTracker throws IllegalStateException when its context is not usable; catching it
        // lets the rest of the teardown run.
        try {
            EasyTracker.getTracker().sendEvent("session_duration", "", "", secondsAlive);
        } catch (IllegalStateException e) {
            LogUtil.logd("Ignoring IllegalStateException due to invalid context in EasyTracker");
        }
        super.onDestroy();

        unregisterReceiver(multiUserReceiver);

        // Each collaborator is destroyed only if onCreate created it, then nulled.
        if (mPhfHandler != null) {
            mPhfHandler.destroy();
            mPhfHandler = null;
        }
        if (mSystemStateHandler != null) {
            mSystemStateHandler.destroy();
            mSystemStateHandler = null;
        }
        if (mTuner != null) {
            // Detaching first keeps notifications raised while the tuner shuts down from reaching
            // update().
            mTuner.deleteObserver(this);
            mTuner.destroy(this);
            mTuner = null;
        }

        // After this, onMediaButtonKeyDownEvent returns false.
        setInstance(null);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the service even while the radio is playing.
        stopSelf();
    }

    @Override
    public void onRebind(Intent intent) {
        // onUnbind returns true, so later binds arrive here instead of onBind and need the same
        // handling.
        onBindInternal(intent);
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        onBindInternal(intent);
        return mLocalBinder;
    }

    public void startServiceInForeground(Notification notification) {

        // A fixed notification id, so each call replaces the previous foreground notification.
        startForeground(1, notification);
    }

    /**
     * Shared by onBind and onRebind: marks a client as bound, leaves background mode, drops
     * foreground status and, unless the user is in the background, starts the service and may
     * auto-start the tuner.
     */
    private void onBindInternal(Intent intent) {
        LogUtil.logd();

        mBoundClients = true;
        mTuner.setBackgroundMode(false);

        if (!sSuppressForegroundCalls) {
            // true also removes the notification, since a bound client is now showing the radio.
            stopForeground(true);
        }

        if (!mUserBackground) {
            /**
             * We need to start the service (not only bind) in order for the service to continue to
             * run after all bound clients go away
             */
            startService(new Intent(this, FmService.class));

            // Only the intent of the binding client is checked, so auto-start happens per bind
            // that asks for it.
            if (intent.getBooleanExtra(USER_INITIATED_START, false)) {
                mTuner.autoStart();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.logd();
        mBoundClients = false;

        // If the service keeps running because the tuner is busy, the tuner switches to background
        // mode.
        if (!stopIfIdle()) {
            mTuner.setBackgroundMode(true);
        }

        // true asks the system to call onRebind for later bindings.
        return true;
    }

    @Override
    public void update(Observable observable, Object data) {
        // When this notification makes the service stop, the tuner is set out of background mode.
        if (stopIfIdle()) {
            mTuner.setBackgroundMode(false);
        }
    }

    /**
     * Returns true when a stop was requested; stopSelf does not end the service synchronously.
     */
    private boolean stopIfIdle() {
        boolean isIdle = mTuner.isIdle() && !mBoundClients;
        if (isIdle) {
            stopSelf();
        }

        return isIdle;
    }

    /**
     * Gets the Tuner interface that an activity at startup will use to control this service
     * 
     * @param doAutoStart if set to true, the tuner will be turned on as soon as possible if it is
     *            not already on. If set to false, the tuner will not be turned on unless there is
     *            motivation from the user (button click).
     */
    public Tuner getTuner(boolean doAutoStart) {
        LogUtil.logd();
        // Stored so onStartCommand can replay it for user-initiated starts.
        mDoAutoStart = doAutoStart;
        mTuner.allowAutoStart(doAutoStart);
        return mTuner;
    }

    /**
     * Checks the background state of current user if multi user feature is supported
     */
    private BroadcastReceiver multiUserReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is registered, so the check just guards the flag.
            if ("android.intent.action.USER_BACKGROUND".equals(intent.getAction())) {
                mUserBackground = true;
            }
        }
    };

    public boolean isUserBackground() {
        return mUserBackground;
    }

    public static void setFeedbackProvider(Tuner.FeedbackProvider feedbackProvider) {
        sFeedbackProvider = feedbackProvider;
    }

    /**
     * Returns false when no service is live; otherwise hands the press to the PHF handler's click
     * counting and reports it handled.
     */
    public static boolean onMediaButtonKeyDownEvent() {
        boolean handled = false;

        if (sInstance != null) {
            sInstance.mPhfHandler.onMediaButtonKeyDownEvent();
            handled = true;
        }
        return handled;
    }

    public static void setReceiver(FmReceiver injectedReceiver) {
        sInjectedReceiver = injectedReceiver;
    }

    public static void setFmBand(FmBand injectedFmBand) {
        sInjectedBand = injectedFmBand;
    }

    public static void setPhfHandler(PhfHandler injectedPhfHandler) {
        sInjectedPhfHandler = injectedPhfHandler;
    }

    public static void setAudioMediaWrapper(AudioMediaWrapper audioMediaWrapper) {
        sInjectedAudioMediaWrapper = audioMediaWrapper;
    }

    public static void setSystemStateHandler(SystemStateHandler systemStateHandler) {
        sInjectedSystemStateHandler = systemStateHandler;
    }

    public static void setFrequencySetter(FmRadioTuner.SetFrequencyStrategy injectedFrequencySetter) {
        sInjectedFrequencySetter = injectedFrequencySetter;
    }

    public static void setRadioStore(RadioStore injectedRadioStore) {
        sInjectedRadioStore = injectedRadioStore;
    }

    public static void setBtAudioHandler(BtAudioHandler injectedBtAudioHandler) {
        sInjectedBtAudioHandler = injectedBtAudioHandler;
    }

    /**
     * Lets callers keep onBindInternal from calling stopForeground.
     */
    public static void setSuppressForegroundRequests(boolean suppress) {
        sSuppressForegroundCalls = suppress;
    }

    /**
     * Lets in-process clients reach this service object from the binder returned by onBind.
     */
    public class LocalBinder extends Binder {
        public FmService getService() {
            return FmService.this;
        }
    }

}
