/*
 * Runs the FM radio screen. It binds to the FM service, or uses a tuner injected with setTuner,
 * and registers as observer and signal listener on the Tuner. On each update() it redraws the
 * power state, scale, frequency display, favorite button and prompts from the tuner state. A
 * visualizer surface can sit under the radio view inside one FrameLayout, driven by delayed
 * VisualizerHandler messages for play state, theme and progress. onStart turns the UI off and
 * connects, initTuner brings it up, and onStop detaches and unbinds. Dialog fragments are shown or
 * removed only while mFragmentTransactionAllowed is true.
 */
package com.sonyericsson.fmradio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.sonyericsson.fmradio.R;
import com.sonyericsson.fmradio.service.FmParams;
import com.sonyericsson.fmradio.service.FmService;
import com.sonyericsson.fmradio.service.Tuner;
import com.sonyericsson.fmradio.station.Favorite;
import com.sonyericsson.fmradio.ui.scale.ScaleController;
import com.sonyericsson.fmradio.util.FrequencyFormatter;
import com.sonyericsson.fmradio.util.LikeAvailableChecker;
import com.sonyericsson.fmradio.util.LogUtil;
import com.sonyericsson.fmradio.util.SmartServiceConnection;
import com.sonyericsson.fmradio.util.TrackIdUtil;
import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition;
import com.sonyericsson.musicvisualizer.MusicVisualizerPreference;
import com.sonyericsson.musicvisualizer.UXMusicData;
import com.sonyericsson.musicvisualizer.UXVisualizerSurfaceView;
import com.sonymobile.gahelper.GaHelper;
import com.stericsson.hardware.fm.FmBand;

import java.util.Observable;
import java.util.Observer;
import java.util.SortedMap;

/**
 * The main activity class for the FM Radio.
 * <p>
 * The {@link Tuner} manages the logic of the FM Radio. The activity binds to
 * the service, registers as an observer to the tuner and updates the UI
 * according to the tuner state.
 */
public class FmRadioActivity extends Activity implements Observer,
        Tuner.SignalQualityListener, FmRadioVisualizerThemeSelectDialog.UXThemeSelectDialogListener {

    private static final String TAG = "FMRadioActivity";

    /**
     * Bundle key under which isPowerOn is saved in onSaveInstanceState and read back in onCreate,
     * defaulting to true.
     */
    private static final String KEY_POWER_STATE = "keyPowerState";

    /**
     * Set by initTuner and cleared to null by onTunerUnavailable; menu and dialog paths test it
     * for null before using it.
     */
    private Tuner mTuner;

    // UI
    ScaleController mScaleController;
    /**
     * Non-null only while the spinner is showing. It stays null when accessibility is enabled,
     * because show() then returns null. update() waits for it to be null before prompting for a
     * region.
     */
    private StartupAndScanProgressDialog mStartupAndScanProgressDialog;
    private View mRadioView;
    private ImageButton mFavoritesButton;
    private ImageButton mPrevStationButton;
    private ImageButton mNextStationButton;
    /**
     * Overlay made visible by setUiOff and hidden by setUiOn to mark the powered-off state.
     */
    private View mPowerOffLayer;
    private View mFrequencyContainer;
    private TextView mStereoIndicator;
    private ImageView mOutputIndicator;
    private FrequencyFormatter mFrequencyFormatter;
    private FrequencyDisplay mFrequencyDisplay;
    /**
     * Kept so onTunerUnavailable can remove exactly the listener instance that onTunerAvailable
     * added.
     */
    private ScaleController.ScaleControllerListener mScaleControllerListener;
    /**
     * The one pending like-availability check; it is cancelled before a new one starts and cleared
     * when its callback fires.
     */
    private LikeAvailableChecker mLikeAvailableChecker;
    /**
     * Last answer from the like-availability check; onPrepareOptionsMenu uses it for the item's
     * visibility until the next answer arrives.
     */
    protected boolean mFbAvailable;
    /**
     * Set only by setUiOn and setUiOff. It gates which menu items are enabled and whether the
     * favorite button can appear selected.
     */
    private boolean mUiIsOn = true;
    /**
     * Local mirror of the power state. It flips on each power toggle from the menu, survives
     * recreation through the saved state, and is passed to FmService.getTuner on connect.
     */
    private boolean isPowerOn = true;

    // MusicVisualizer
    private FrameLayout mBaseLayout;
    /**
     * Created by addVisualizer and set to null by removeVisualizer; every handler message checks
     * it for null first.
     */
    UXVisualizerSurfaceView mUXSurfaceView;
    private VisualizerHandler mVisualizerHandler;
    /**
     * One-shot flag for the spoken frequency announcement. It is set when the menu turns power
     * back on and cleared once update() announces while PLAYING.
     */
    private boolean triggerAccessibilityEventIfAvailable = true;
    /**
     * True until the first PLAYING update after launch, which clears it instead of announcing.
     */
    private boolean appStart = true;
    /**
     * Guards addVisualizer and removeVisualizer so each only acts once per add/remove cycle. It
     * also tells update() and onTunerAvailable whether visualizer messages are worth posting.
     */
    private boolean mVisualizerAdded = false;
    /**
     * Feeds the playback position that MSG_UPDATE_PROGRESS pushes to the surface; it is reset and
     * restarted by each MSG_START_VISUALIZER.
     */
    private TrackPositionTimer mPositionTimer;
    private FmRadioVisualizerThemeSelectDialog mThemeSelectDialog;
    /**
     * Null until the background theme load in onResume finishes or the theme dialog reports a
     * choice. hideVisualizer and unhideVisualizer do nothing while it is null.
     */
    private MusicVisualizerDefinition.UXTheme mCurrentTheme = null;
    /**
     * True before the first onResume and after each onPause. The background theme loader checks it
     * so views are not added after the activity has paused.
     */
    private boolean mOnPaused = true;

    // Service connection
    private FmServiceConnection mServiceConnection;
    /**
     * True only when onCreate had no saved state. It is sent once with the first bind and then
     * cleared, so later rebinds report a start that was not user-initiated.
     */
    private boolean mUserInitiatedStart;

    // Dialogs
    private boolean mFragmentTransactionAllowed;

    // Analytics
    private static final int ANALYTICS_MODEL_CUSTOM_VAR_IDX = 1;
    /**
     * Analytics custom-dimension slots. The model, build and sample-rate slots are filled once in
     * setupAnalytics; the favorites-count slot is updated when a favorite is saved or removed.
     */
    private static final int ANALYTICS_BUILD_CUSTOM_VAR_IDX = 2;
    private static final int ANALYTICS_APPVERSION_CUSTOM_VAR_IDX = 3;
    private static final int ANALYTICS_NBRFAVORITES_CUSTOM_VAR_IDX = 4;
    private static final int ANALYTICS_SAMPLE_RATE_CUSTOM_VAR_IDX = 5;
    /**
     * Created in setupAnalytics. onStart subscribes it to setting changes and onStop unsubscribes
     * it.
     */
    private GaHelper mGaHelper;

    /**
     * When non-null, connectToFmService skips binding and hands this tuner straight to initTuner,
     * and onStop and reloadNewFmBand skip unbinding. Being static, it applies to every later
     * instance until it is reset.
     */
    private static Tuner sInjectedTuner;

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured. Always followed by onStart().
     *
     * @param savedInstanceState Bundle object containing the activity's previous state,
     *                           or null if the activity is being started for the first time
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics is configured before the UI so the tracker context and dimensions exist before
        // onStart reports the first view.
        setupAnalytics();

        // Builds the views but does not attach the radio view; addRadioUI does that later, after
        // the theme is known.
        initUi();

        // A null bundle means a fresh launch rather than a recreation, so the first bind tells the
        // service the user started it.
        if (savedInstanceState == null) {
            mUserInitiatedStart = true;
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mVisualizerHandler = new VisualizerHandler();
        mPositionTimer = new TrackPositionTimer();
        // Dialog fragments may be shown from here until onSaveInstanceState or onStop clears the
        // flag.
        mFragmentTransactionAllowed = true;

        if (savedInstanceState != null) {
            // A recreated activity keeps the power state it had, so the service is asked for a
            // tuner in the same state.
            isPowerOn = savedInstanceState.getBoolean(KEY_POWER_STATE, true);
        }
    }

    /**
     * Creates a fresh FrameLayout as content view and inflates the radio layout. Because it also
     * runs from reloadNewFmBand, every view field is reassigned here rather than reused.
     */
    private void initUi() {
        mBaseLayout = new FrameLayout(this);
        // The base layout holds the visualizer surface, if any, below the radio view;
        // addVisualizer and addRadioUI set the stacking order.
        setContentView(mBaseLayout);

        mRadioView = getLayoutInflater().inflate(R.layout.fmradio, null);
        mPowerOffLayer = mRadioView.findViewById(R.id.fmradio_off_mode);
        mStereoIndicator = (TextView) mRadioView.findViewById(R.id.stereo_indicator);
        mFrequencyContainer = mRadioView.findViewById(R.id.display);
        mOutputIndicator = (ImageView) mRadioView.findViewById(R.id.audio_output_indicator);
        mPrevStationButton = (ImageButton) mRadioView.findViewById(R.id.scale_previous);
        mNextStationButton = (ImageButton) mRadioView.findViewById(R.id.scale_next);
        mFavoritesButton = (ImageButton) mRadioView.findViewById(R.id.btn_favorite);
        // Hidden until a tuner exists; updateRdsInfo makes it visible.
        mFavoritesButton.setVisibility(View.INVISIBLE);
        TextView freq = (TextView) mRadioView.findViewById(R.id.frequency_indicator);
        TextView text = (TextView) mRadioView.findViewById(R.id.frequency_text_indicator);
        mFrequencyDisplay = new FrequencyDisplay(this, freq, text);

        // The listeners read mTuner when clicked, not now, so they can be attached before any
        // tuner is connected.
        setButtonListeners();
    }

    /**
     * Updates the stereo indicator in the UI according to the given boolean.
     *
     * @param isInStereo Whether to indicate stereo or mono.
     */
    private void updateStereoIndicatorText(boolean isInStereo) {
        // Driven by the tuner's onPlayingInStereo callback.
        mStereoIndicator.setText(isInStereo ? "STEREO" : "MONO");
    }

    /**
     * Updates the favorite button and the station info for the given frequency.
     *
     * @param frequency The frequency of the current station
     */
    private void updateRdsInfo(int frequency) {
        // Does nothing until a tuner is connected, so the button stays hidden.
        if (mTuner != null) {
            mFavoritesButton.setVisibility(View.VISIBLE);
            // Shown as selected only for a stored favorite while the UI is on, so a powered-off
            // screen never shows the button highlighted.
            mFavoritesButton.setSelected(mTuner.isFavorite(frequency) && mUiIsOn);
            mFrequencyDisplay.setInfo(mTuner.getDisplayName(frequency));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The UI starts off with the spinner showing until the tuner reports a state through
        // update().
        setUiOff();
        showStartupAndScanProgressDialog();
        // With the real service the tuner arrives asynchronously in
        // FmServiceConnection.onConnected; an injected tuner is attached at once.
        connectToFmService();
        if (mGaHelper != null) {
            mGaHelper.subscribeGaSettingChanges();
        }
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getTracker().sendView("/main");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the loader starts so its UI-thread step is allowed to add views.
        mOnPaused = false;
        mFragmentTransactionAllowed = true;
        // The theme preference is read on a worker thread; the views are added later from the UI
        // thread.
        new Thread(mAddVisualizerAndRadioUi).start();
        // Rebuilds the menu because tuner and UI state may have changed while paused.
        invalidateOptionsMenu();
    }

    /**
     * Reads the stored theme off the UI thread, then applies it on the UI thread. If the activity
     * paused in between, the theme is stored but no views are added. With Off, the radio view is
     * added alone on its composite background. Otherwise the visualizer is added first, the radio
     * view goes on top with no background, and then the theme's dim color is set.
     */
    private final Runnable mAddVisualizerAndRadioUi = new Runnable() {

        @Override
        public void run() {
            final MusicVisualizerDefinition.UXTheme theme =
                    MusicVisualizerPreference.getVisualizeTheme(FmRadioActivity.this);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mCurrentTheme = theme;
                    if (!mOnPaused) {
                        if (mCurrentTheme != MusicVisualizerDefinition.UXTheme.Off) {
                            addVisualizer();
                            addRadioUI(false);
                            addBackgroundDim(mCurrentTheme);
                        } else {
                            addRadioUI(true);
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onPause() {
        // Set first, so a theme load still in flight will not add views after this point.
        mOnPaused = true;
        if (mVisualizerHandler != null) {
            // Drops all queued play-state, start, progress and theme messages, including the two
            // self-reposting loops, before the surface is torn down.
            mVisualizerHandler.removeMessages();
        }
        // Dialogs are removed here while fragment transactions are still allowed, which ends in
        // onSaveInstanceState.
        dismissPhfMissingDialog();
        dismissSelectRegionDialog();
        removeVisualizer();
        // An unfinished like check must not update a menu after the activity is in the background.
        cancelLikeAvailableCheck();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Committing fragment transactions after the state is saved throws IllegalStateException,
        // so every show and dismiss path checks this flag.
        mFragmentTransactionAllowed = false;
        outState.putBoolean(KEY_POWER_STATE, isPowerOn);
        super.onSaveInstanceState(outState);
    }

    /**
     * The icon shows the current output, while the content description names the action a tap
     * performs: switching to the other output. It dereferences mTuner, so callers must have a
     * tuner.
     */
    private void updateOutputIndicator() {
        if (mTuner.isSpeakerAudio()) {
            mOutputIndicator.setImageResource(R.drawable.output_speaker_selector);
            mOutputIndicator.setContentDescription(
                    getText(R.string.fmradio_strings_menu_play_in_headphones_ics_txt));
        } else {
            mOutputIndicator.setImageResource(R.drawable.output_headphones_selector);
            mOutputIndicator.setContentDescription(
                    getText(R.string.fmradio_strings_menu_play_in_speaker_ics_txt));
        }
    }

    private void cancelLikeAvailableCheck() {
        if (mLikeAvailableChecker != null) {
            // Cancelled and forgotten, so a late answer cannot reach this activity.
            mLikeAvailableChecker.cancel();
            mLikeAvailableChecker = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop may follow without onSaveInstanceState, so transactions are disallowed here as
        // well.
        mFragmentTransactionAllowed = false;
        // Detaches the scale and tuner observers and blanks the display; the next onStart
        // reconnects and builds them anew.
        onTunerUnavailable();
        // Only a binding this activity made is released; with an injected tuner there is none.
        if (sInjectedTuner == null && mServiceConnection != null) {
            mServiceConnection.unbind();
            mServiceConnection = null;
        }
        EasyTracker.getInstance().activityStop(this);
        if (mGaHelper != null) {
            mGaHelper.unsubscribeGaSettingChanges();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is a plain Dialog owned by this activity, so it is dismissed
        // explicitly rather than left to the fragment manager.
        dismissStartupAndScanProgressDialog();
        // Detaches the radio view and drops references to views and the handler.
        mBaseLayout.removeView(mRadioView);
        mRadioView = null;
        mBaseLayout = null;
        mVisualizerHandler = null;
    }

    private void setupAnalytics() {
        mGaHelper = new GaHelper(getApplicationContext());
        // GaHelper decides from stored settings whether tracking is enabled before any view or
        // event is sent.
        mGaHelper.readAndSetGaEnabled();
        mGaHelper.enableDetailedExceptionTrackingEasyTracker();
        EasyTracker.getInstance().setContext(getApplicationContext());
        // Device model, build ID and the configured sample frequency are attached as custom
        // dimensions to everything sent later.
        EasyTracker.getTracker().setCustomDimension(ANALYTICS_MODEL_CUSTOM_VAR_IDX, Build.MODEL);
        EasyTracker.getTracker().setCustomDimension(ANALYTICS_BUILD_CUSTOM_VAR_IDX, Build.ID);
        EasyTracker.getTracker().setCustomDimension(
                ANALYTICS_SAMPLE_RATE_CUSTOM_VAR_IDX,
                getResources().getString(R.string.ga_sampleFrequency));
    }

    private void setButtonListeners() {
        mFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the button's screen position to the visualizer so the tap shows up in
                // the animation.
                triggerTouchEvent(v);
                final int frequency = mTuner.getFrequency();
                boolean editMode = false;
                Favorite favorite;
                // A stored favorite opens the dialog in edit mode with its saved name and color;
                // otherwise a new Favorite is built from the current display name with color 0.
                if (mTuner.isFavorite(frequency)) {
                    editMode = true;
                    favorite = mTuner.getFavorites().get(frequency);
                } else {
                    editMode = false;
                    favorite = new Favorite(mTuner.getDisplayName(frequency), 0);
                }
                // The item carries the formatter, so the dialog can format the frequency for its
                // title without asking the activity.
                FavoriteUtils.FavItem item = new FavoriteUtils.FavItem(mFrequencyFormatter, frequency, favorite);
                // Skipped silently when fragment transactions are not allowed.
                showFavoriteDetailsDialog(item, editMode);
            }
        });

        mPrevStationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTuner.previousStation();
            }
        });

        mNextStationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTuner.nextStation();
            }
        });

        // Audio output indicator
        mOutputIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The visible toggle is also forwarded to the visualizer.
                triggerTouchEvent(v);
                mTuner.toggleSpeakerAudio();
                // Refreshes the icon and its description to match the new output.
                updateOutputIndicator();
            }
        });
    }

    protected void showFavoriteListDialog() {
        // The favorites and the formatter are copied into the fragment arguments, so the list
        // shows a snapshot taken at this moment.
        if (mTuner != null && mFragmentTransactionAllowed) {
            DialogFragment df = FavoriteListDialog.newInstance(
                    mTuner.getFavorites(), mFrequencyFormatter);
            df.show(getFragmentManager(), null);
        }
    }

    protected void showFavoriteDetailsDialog(FavoriteUtils.FavItem fi, boolean editMode) {
        // The dialog reads its item and mode from arguments, so it can be recreated without this
        // activity's fields.
        if (mFragmentTransactionAllowed) {
            DialogFragment df = FavoriteDetailsDialog.newInstance(fi, editMode);
            df.show(getFragmentManager(), null);
        }
    }

    /**
     * Routes media button presses to MediaButtonReceiver. update() registers it whenever the
     * headset is present and unregisters it when the tuner reports it missing.
     */
    private void registerForMediaButtonEvents() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName mediaButtonResponder = new ComponentName(this, MediaButtonReceiver.class);
        audioManager.registerMediaButtonEventReceiver(mediaButtonResponder);
    }

    private void unregisterForMediaButtonEvents() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName mediaButtonResponder = new ComponentName(this, MediaButtonReceiver.class);
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonResponder);
    }

    private void connectToFmService() {
        if (sInjectedTuner == null) {
            // The feedback provider is installed before binding so the service can use it as soon
            // as it starts.
            FmService.setFeedbackProvider(new FmRadioFeedback(this));

            MockUtil.setupFmService(this);

            Intent i = new Intent(this, FmService.class);
            // The flag is sent once and then cleared, so a rebind after onStop/onStart is reported
            // as not user-initiated.
            i.putExtra(FmService.USER_INITIATED_START, mUserInitiatedStart);
            mUserInitiatedStart = false;
            mServiceConnection = new FmServiceConnection(this);
            // BIND_AUTO_CREATE starts the service if needed; the tuner is handed over later in
            // onConnected.
            mServiceConnection.bind(i, Context.BIND_AUTO_CREATE);
        } else {
            // Tests get the injected tuner synchronously inside onStart.
            initTuner(sInjectedTuner);
        }
    }

    /**
     * Observers are registered first, onTunerAvailable then builds the formatter and scale
     * controller that update() relies on, and update(null, null) draws the current state without
     * waiting for the tuner to change.
     */
    private void initTuner(Tuner tuner) {
        mTuner = tuner;
        mTuner.addObserver(this);
        mTuner.addSignalQualityListener(this);
        onTunerAvailable();
        update(null, null);
    }

    private void onTunerAvailable() {
        // The band fixes the formatter, the display width and the scale range, so all three are
        // rebuilt for each tuner.
        FmBand fmBand = mTuner.getFmBand();
        mFrequencyFormatter = new FrequencyFormatter(fmBand);
        mFrequencyDisplay.updateWidth(fmBand, mFrequencyFormatter);
        ViewGroup scaleView = (ViewGroup) mRadioView.findViewById(R.id.frequency_scale);
        // The scale starts at the tuner's current frequency instead of animating to it from
        // elsewhere.
        mScaleController = new ScaleController(scaleView, fmBand,
                mTuner.getFrequency(), mFrequencyFormatter);

        // Bridges user drags on the scale to the tuner. Each frequency the scale reports is tuned,
        // shown and checked for a favorite name. The display enters its interacting state only
        // once a touch actually moves the frequency, and leaves it as soon as the touch ends.
        mScaleControllerListener = new ScaleController.ScaleControllerListener() {

            /**
             * Whether or not to start an {@link FrequencyDisplay}
             * interaction on the next frequency change.
             */
            private boolean mPendingActive;

            @Override
            public void onFrequencyChanged(int frequency) {
                // Tunes first, so updateRdsInfo below sees the new frequency as current.
                mTuner.setFrequency(frequency);
                mFrequencyDisplay.setFrequency(mFrequencyFormatter.format(frequency));
                updateRdsInfo(frequency);
                onSignalStrengthChanged(0);
                // A touch that began without a frequency change turns on the interacting display
                // at the first change, once per touch.
                if (mPendingActive) {
                    mFrequencyDisplay.setInteracting(true);
                    mPendingActive = false;
                }
            }

            @Override
            public void onTouchState(boolean isActive) {
                if (isActive) {
                    // go to active, wait for a frequency change to do so.
                    mPendingActive = true;
                } else {
                    // go inactive directly
                    mFrequencyDisplay.setInteracting(isActive);
                    // Clearing the pending flag stops a late frequency change from turning the
                    // interacting display back on after release.
                    mPendingActive = false;
                }
            }
        };
        mScaleController.addScaleControllerListener(mScaleControllerListener);
        // If the visualizer was added before the tuner arrived, its start was skipped; it is
        // started now. Removing first leaves a single queued start.
        if (mVisualizerAdded) {
            mVisualizerHandler.removeMessages(VisualizerHandler.MSG_START_VISUALIZER);
            mVisualizerHandler.sendEmptyMessage(VisualizerHandler.MSG_START_VISUALIZER);
        }
    }

    /**
     * Undoes initTuner and onTunerAvailable. Each step is guarded by a null check, so a second
     * call, or a call before any tuner arrived, only blanks the display and hides the favorite
     * button.
     */
    private void onTunerUnavailable() {
        if (mScaleController != null) {
            mScaleController.removeScaleControllerListener(mScaleControllerListener);
            mScaleController.onDestroy();
            mScaleController = null;
        }
        if (mTuner != null) {
            mTuner.deleteObserver(this);
            mTuner.removeSignalQualityListener(this);
            mTuner = null;
        }
        // Empty strings clear the frequency and station name so stale values are not shown while
        // disconnected.
        mFrequencyDisplay.setFrequency("");
        mFrequencyDisplay.setInfo("");
        mFavoritesButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Called by the Tuner whenever some aspect has changed that the UI might
     * be interested in.
     *
     * @param observable instance calling the method (unused).
     * @param data object containing data about the change (unused).
     */
    @Override
    public void update(Observable observable, Object data) {
        // Reached from the tuner's observer notifications, from initTuner and from the favorites
        // list; it reads the state itself and ignores both arguments.
        final Tuner.TunerState tunerState = mTuner.getState();
        LogUtil.logd(TAG, "update: Tuner state = " + tunerState.toString());

        switch (tunerState) {
            case DESTROYED:
                // A destroyed tuner must never still have this activity as observer, so that case
                // fails loudly.
                throw new IllegalStateException("Received update from destroyed Tuner");

            case STARTING:
                // Powering up hides the controls and shows the spinner until the tuner reports
                // PLAYING or STOPPED.
                setUiOff();
                showStartupAndScanProgressDialog();
                break;

            case STOPPED:
                setUiOff();
                dismissStartupAndScanProgressDialog();
                // The pause is posted after VISUALIZER_CALL_DELAY ms. Any pending play-state
                // message is removed first, so only the latest state is applied.
                if (mVisualizerAdded) {
                    Message msg = mVisualizerHandler.obtainMessage(
                            VisualizerHandler.MSG_CHANGE_PLAY_STATE,
                            MusicVisualizerDefinition.UXPlayState.Pause);
                    mVisualizerHandler.removeMessages(VisualizerHandler.MSG_CHANGE_PLAY_STATE);
                    mVisualizerHandler.sendMessageDelayed(
                            msg, VisualizerHandler.VISUALIZER_CALL_DELAY);
                }
                break;

            case PLAYING:
                setUiOn();
                dismissStartupAndScanProgressDialog();

                // Play is posted only if the surface is not already playing, so repeated PLAYING
                // updates such as frequency changes do not reset it.
                if (mVisualizerAdded && mUXSurfaceView != null
                        && mUXSurfaceView.getPlayState() != MusicVisualizerDefinition.UXPlayState.Play) {
                    Message msg = mVisualizerHandler.obtainMessage(
                            VisualizerHandler.MSG_CHANGE_PLAY_STATE,
                            MusicVisualizerDefinition.UXPlayState.Play);
                    mVisualizerHandler.removeMessages(VisualizerHandler.MSG_CHANGE_PLAY_STATE);
                    mVisualizerHandler.sendMessageDelayed(
                            msg, VisualizerHandler.VISUALIZER_CALL_DELAY);
                    // Moves focus back to the frequency display once the visualizer is asked to
                    // resume.
                    mFrequencyContainer.requestFocus();
                }

                // Announces the frequency once per power-on, but never on the first PLAYING after
                // launch. At launch appStart is true, so the first PLAYING only clears it; the
                // flag starts true, so the next PLAYING does announce. After a menu power-on the
                // flag is set again and the next PLAYING announces and clears it.
                if ((isPowerOn && triggerAccessibilityEventIfAvailable)
                        && (!appStart)) {
                    mFrequencyDisplay.accessibilitySayCurrentFrequency(null);
                    triggerAccessibilityEventIfAvailable = false;
                } else if (appStart) {
                    appStart = false;
                }
                break;

            case SCANNING:
                // The controls stay on during a scan, with the spinner shown over them.
                setUiOn();
                showStartupAndScanProgressDialog();
                onSignalStrengthChanged(0);
                break;

            default:
                break;
        }

        // While stopped the scale and display are left untouched; every other state re-syncs the
        // scale, its station and favorite marks, the frequency text and the name.
        if (tunerState != Tuner.TunerState.STOPPED) {
            int frequency = mTuner.getFrequency();
            // CLOSEST animation lets the scale take the shorter path to the tuner's frequency.
            mScaleController.moveScaleToFrequency(frequency, ScaleController.AnimationType.CLOSEST);
            mScaleController.updateStationsAndFavorites(mTuner.getStations(),
                    mTuner.getFavorites());
            mFrequencyDisplay.setFrequency(mFrequencyFormatter.format(frequency));
            updateRdsInfo(frequency);
        }

        if (mTuner.isPhfMissing()) {
            // Without the headset the prompt is shown and media buttons are released; the tuner is
            // left as is.
            showPhfMissingDialog();
            unregisterForMediaButtonEvents();
        } else {
            dismissPhfMissingDialog();

            // Speaker output is reapplied on every update without the headset problem, keeping the
            // audio route in line with the tuner's setting.
            if (mTuner.isSpeakerAudio()) {
                final AudioManager audioManager = (AudioManager) getSystemService(
                        Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(true);
            }

            // Ask for the region when none is stored and there is no SIM card
            if (mTuner.loadRegion() == FmParams.FM_BAND_PARAMS_NOT_SET
                    && mStartupAndScanProgressDialog == null
                    && !dialogIsDisplayed(SelectRegionDialog.TAG) && simCardUnavailable()) {
                // Shown non-cancelable only when no region is stored, no spinner is up, no region
                // dialog exists yet, and the SIM is absent. A device with a SIM never gets this
                // automatic prompt.
                showSelectRegionDialog(false);
            }

            // Registered again on each qualifying update.
            registerForMediaButtonEvents();
        }
    }

    private boolean simCardUnavailable() {
        final TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_ABSENT counts as unavailable; other states, such as unknown or locked,
        // return false.
        return tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Marks the UI off, covers the controls with the power-off layer and makes the buttons
     * unfocusable so key navigation skips them.
     */
    private void setUiOff() {
        mUiIsOn = false;
        mPowerOffLayer.setVisibility(View.VISIBLE);
        mPrevStationButton.setFocusable(false);
        mNextStationButton.setFocusable(false);
        mFavoritesButton.setFocusable(false);
        mFavoritesButton.setVisibility(View.INVISIBLE);
        mFrequencyContainer.setVisibility(View.INVISIBLE);
        mStereoIndicator.setVisibility(View.INVISIBLE);
        mOutputIndicator.setVisibility(View.INVISIBLE);
        // With a visualizer theme, the radio view's background switches to the power-off color.
        hideVisualizer();
        // Rebuilds the menu so onPrepareOptionsMenu disables the items that depend on mUiIsOn.
        invalidateOptionsMenu();
    }

    /**
     * Mirror of setUiOff. It reads the speaker setting through updateOutputIndicator, so it is
     * only reached while a tuner is attached.
     */
    private void setUiOn() {
        mUiIsOn = true;
        mPowerOffLayer.setVisibility(View.INVISIBLE);
        mPrevStationButton.setFocusable(true);
        mNextStationButton.setFocusable(true);
        mFavoritesButton.setFocusable(true);
        mFavoritesButton.setVisibility(View.VISIBLE);
        mFrequencyContainer.setVisibility(View.VISIBLE);
        mStereoIndicator.setVisibility(View.VISIBLE);
        // The icon is set before being shown, so it never appears with the wrong output.
        updateOutputIndicator();
        mOutputIndicator.setVisibility(View.VISIBLE);
        // Restores the theme's dim color over the visualizer.
        unhideVisualizer();
        invalidateOptionsMenu();
    }

    /**
     * Displays the startup progress dialog, if allowed by system.
     */
    private void showStartupAndScanProgressDialog() {
        // At most one spinner exists. With accessibility on, show() returns null, so each later
        // call simply asks again and still shows nothing.
        if (mStartupAndScanProgressDialog == null) {
            mStartupAndScanProgressDialog = StartupAndScanProgressDialog.show(this);
        }
    }

    /**
     * Hides the startup progress dialog and releases the instance.
     */
    private void dismissStartupAndScanProgressDialog() {
        // Dismissing a spinner that is not showing is a no-op, so it can be called from every
        // state change.
        if (mStartupAndScanProgressDialog != null) {
            mStartupAndScanProgressDialog.dismiss();
            mStartupAndScanProgressDialog = null;
        }
    }

    private void showPhfMissingDialog() {
        if (mFragmentTransactionAllowed) {
            // The tag lookup keeps a second prompt from stacking when update() runs repeatedly
            // with the headset still missing.
            if (!dialogIsDisplayed(PhfMissingDialog.TAG)) {
                DialogFragment dialog = PhfMissingDialog.newInstance();
                dialog.show(getFragmentManager(), PhfMissingDialog.TAG);
            }
        }
    }

    private void dismissPhfMissingDialog() {
        // Removed by tag; if nothing with that tag exists, no transaction is committed.
        dismissDialog(PhfMissingDialog.TAG);
    }

    private void showSelectRegionDialog(boolean cancelIsAllowed) {
        if (mFragmentTransactionAllowed) {
            if (!dialogIsDisplayed(SelectRegionDialog.TAG)) {
                // The dialog is created with the currently stored region, so it can start from
                // that choice.
                DialogFragment dialog =
                        SelectRegionDialog.newInstance(mTuner.loadRegion());
                // false when prompted automatically, so the user must pick a region; true from the
                // menu, where the current band can be kept.
                dialog.setCancelable(cancelIsAllowed);
                FragmentManager fragMan = getFragmentManager();
                dialog.show(fragMan, SelectRegionDialog.TAG);
                // Runs the add at once, so the tag lookup in the next update() finds the dialog
                // and no duplicate is shown.
                fragMan.executePendingTransactions();
            }
        }
    }

    private void dismissSelectRegionDialog() {
        dismissDialog(SelectRegionDialog.TAG);
    }

    /**
     * True only when a fragment with this tag is in the fragment manager.
     */
    private boolean dialogIsDisplayed(String fragmentTag) {
        FragmentManager fragMan = getFragmentManager();
        Fragment fragment = fragMan.findFragmentByTag(fragmentTag);

        return fragment != null;
    }

    /**
     * Removes the tagged fragment at once. When transactions are not allowed, the dialog is left
     * in place. Executing pending transactions makes the removal visible to a following
     * dialogIsDisplayed check.
     */
    private void dismissDialog(String fragmentTag) {
        if (mFragmentTransactionAllowed) {
            FragmentManager fragMan = getFragmentManager();
            FragmentTransaction ft = fragMan.beginTransaction();
            boolean commit = false;
            Fragment frag = fragMan.findFragmentByTag(fragmentTag);
            if (frag != null) {
                ft.remove(frag);
                commit = true;
            }
            if (commit) {
                ft.commit();
                fragMan.executePendingTransactions();
            }
        }
    }

    /**
     * A dialog for the PHF missing info.
     * It is shown when the tuner reports that the PHF is not plugged in.
     */
    public static class PhfMissingDialog extends DialogFragment {

        /**
         * Used both when showing the prompt and when finding or removing it.
         */
        public static final String TAG = "phf_missing_dialog";

        /**
         * Static function to create the dialog.
         *
         * @return PhfMissingDialog instance.
         */
        public static PhfMissingDialog newInstance() {
            return new PhfMissingDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Only the title and an inflated content view; the dialog has no buttons of its own.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BiDiEnabledDialog);
            builder.setTitle(R.string.fmradio_strings_connect_phf_title_txt);
            View content = getActivity().getLayoutInflater().inflate(
                    R.layout.insert_headphones_dialog_title, null);
            builder.setView(content);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs for every dismissal, including one caused by back or an outside touch.
            super.onDismiss(dialog);
            // Leave the activity when the dialog is dismissed
            Activity activity = getActivity();
            if (activity != null) {
                // The activity may already be detached during teardown, in which case nothing is
                // forwarded.
                activity.onBackPressed();
            }
        }
    }

    /**
     * A progress dialog that is being used when Tuner is starting up or
     * scanning. In case accessibility is enabled, no dialog is shown.
     */
    private static class StartupAndScanProgressDialog extends Dialog {

        /**
         * Uses a dedicated style; instances come only from show().
         */
        public StartupAndScanProgressDialog(Context context) {
            super(context, R.style.StartupProgressDialog);
        }

        /**
         * Returns null when accessibility is enabled, so no modal spinner covers the screen for
         * assistive users. Callers treat null as no dialog.
         */
        private static StartupAndScanProgressDialog show(Activity context) {
            StartupAndScanProgressDialog dialog = null;
            final AccessibilityManager am = (AccessibilityManager) context.getSystemService(
                    Context.ACCESSIBILITY_SERVICE);
            if (!am.isEnabled()) {
                dialog = new StartupAndScanProgressDialog(context);
                ProgressBar bar = new ProgressBar(context);
                // Gives the spinner an empty content description.
                bar.setContentDescription("");
                dialog.addContentView(bar, new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT));
                // Back cannot close it; only dismissStartupAndScanProgressDialog removes it.
                dialog.setCancelable(false);
                // Ties the dialog to the activity that created it.
                dialog.setOwnerActivity(context);
                dialog.show();
            }
            return dialog;
        }
    }

    /**
     * Dialog that allows user to store the current selected station as favorite.
     */
    public static class FavoriteDetailsDialog extends DialogFragment {

        /**
         * Argument keys for the favorite item and edit mode.
         */
        private static final String DLG_PARAM_FAV_ITEM = "fav-item";
        private static final String DLG_PARAM_EDIT_MODE = "edit-mode";
        /**
         * Name limit, enforced by the input filter and shown as a characters-left counter.
         */
        private static final int DLG_FAVORITES_MAX_NAME_LENGTH = 8;

        /**
         * Static function to create the dialog.
         *
         * @param fi        favorite item
         * @param editMode  whether an existing favorite is edited
         * @return FavoriteDetailsDialog instance
         */
        public static FavoriteDetailsDialog newInstance(FavoriteUtils.FavItem fi, boolean editMode) {
            // Data goes into the arguments bundle, so the framework can rebuild the fragment after
            // recreation with the same item and mode.
            FavoriteDetailsDialog d = new FavoriteDetailsDialog();
            Bundle args = new Bundle();
            args.putParcelable(DLG_PARAM_FAV_ITEM, fi);
            args.putBoolean(DLG_PARAM_EDIT_MODE, editMode);
            d.setArguments(args);

            return d;
        }

        private FmRadioActivity getFmRadioActivity() {
            // Null once the fragment is detached; the button handlers check for that.
            return (FmRadioActivity) getActivity();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            EasyTracker.getTracker().sendView("/main/favorite_details");
            // The item and mode come only from arguments, so a recreated dialog shows the same
            // station.
            final FavoriteUtils.FavItem fi = getArguments().getParcelable(DLG_PARAM_FAV_ITEM);
            boolean editMode = getArguments().getBoolean(DLG_PARAM_EDIT_MODE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BiDiEnabledDialog);
            // The title is the formatted frequency, using the formatter carried in the item.
            builder.setTitle(fi.getFormatter().format(fi.getFrequency()));
            View content = getActivity().getLayoutInflater().inflate(
                    R.layout.favorite_details, null);

            final EditText editText = (EditText) content.findViewById(R.id.favorite_details_name);

            final TextView charsLeftIndicator = (TextView)
                    content.findViewById(R.id.chars_left_indicator);

            final RadioGroup colorSelector = (RadioGroup)
                    content.findViewById(R.id.favorite_color_selector);

            String name = fi.getFavorite().getName();
            int color = fi.getFavorite().getColor();
            // Maps the stored color to its radio button, so the current color is preselected.
            int checkId = FavoriteUtils.favoriteColorToId(color);
            colorSelector.check(checkId);

            // The filter is installed before setText, so a longer stored name is cut on display. A
            // 10-character name shows its first 8 and the counter reads 0.
            InputFilter[] filter = new InputFilter[] {
                new InputFilter.LengthFilter(DLG_FAVORITES_MAX_NAME_LENGTH)
            };
            editText.setFilters(filter);

            if (name != null) {
                // The stored name is trimmed before display. For "Rock" the counter starts at 8 -
                // 4 = 4.
                name = name.trim();
                editText.setText(name);
                charsLeftIndicator.setText(String.valueOf(DLG_FAVORITES_MAX_NAME_LENGTH
                        - editText.getText().length()));
            } else {
                // With no name, the counter shows the full limit of 8.
                charsLeftIndicator.setText(String.valueOf(DLG_FAVORITES_MAX_NAME_LENGTH));
            }

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // s is the whole current text, so the counter is always the limit minus its
                    // length; typing a fifth character shows 3.
                    charsLeftIndicator.setText(String.valueOf(DLG_FAVORITES_MAX_NAME_LENGTH
                            - s.length()));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Forces the inverted background on the dialog.
            builder.setInverseBackgroundForced(true);
            builder.setView(content);
            builder.setPositiveButton(R.string.gui_save_txt, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saves whatever is in the field, including an empty name, together with the
                    // checked color.
                    String name = editText.getText().toString();
                    final int checkedId = colorSelector.getCheckedRadioButtonId();
                    final int color = FavoriteUtils.favoriteIdToColor(checkedId);

                    FmRadioActivity activity = getFmRadioActivity();
                    // Nothing is saved if the fragment is detached or the tuner has disconnected.
                    if (activity != null && activity.mTuner != null && name != null) {
                        activity.mTuner.addFavorite(fi.getFrequency(), name, color);
                        // The favorites-count dimension is set after the add, so it includes the
                        // new entry.
                        EasyTracker.getTracker().setCustomDimension(
                                ANALYTICS_NBRFAVORITES_CUSTOM_VAR_IDX,
                                String.valueOf(activity.mTuner.getFavorites().size()));
                        // Reports the chosen color as the event label; any color other than the
                        // four listed is reported as White.
                        switch (color) {
                            case FavoriteUtils.COLOR_5:
                                EasyTracker.getTracker().sendEvent(
                                        "favorite_added", "Pink", "", 0L);
                                break;

                            case FavoriteUtils.COLOR_4:
                                EasyTracker.getTracker().sendEvent(
                                        "favorite_added", "Purple", "", 0L);
                                break;

                            case FavoriteUtils.COLOR_3:
                                EasyTracker.getTracker().sendEvent(
                                        "favorite_added", "Blue", "", 0L);
                                break;

                            case FavoriteUtils.COLOR_2:
                                EasyTracker.getTracker().sendEvent(
                                        "favorite_added", "Yellow", "", 0L);
                                break;

                            default:
                                EasyTracker.getTracker().sendEvent(
                                        "favorite_added", "White", "", 0L);
                                break;
                        }
                    }
                }
            });
            // A null listener makes Cancel simply close the dialog.
            builder.setNeutralButton(R.string.gui_cancel_txt, null);

            // Remove is offered only for an existing favorite.
            if (editMode) {
                builder.setNegativeButton(R.string.gui_remove_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FmRadioActivity parent = getFmRadioActivity();
                        if (parent != null && parent.mTuner != null) {
                            // Removed by frequency, the key the favorites map uses.
                            parent.mTuner.removeFavorite(fi.getFrequency());

                            // Track the number of remaining favorites
                            EasyTracker.getTracker().setCustomDimension(
                                    ANALYTICS_NBRFAVORITES_CUSTOM_VAR_IDX,
                                    String.valueOf(parent.mTuner.getFavorites().size()));
                            EasyTracker.getTracker().sendEvent(
                                    "favorite_deleted", "favorite_deleted", "", 0L);
                        }
                    }
                });
            }
            return builder.create();
        }
    }

    /**
     * Simple dialog for showing all favorites as a list and allowing the user
     * to jump to the selected station.
     */
    public static class FavoriteListDialog extends DialogFragment {
        /**
         * Argument keys for the favorites bundle and the formatter.
         */
        private static final String DLG_PARAM_FAVORITES = "favorites";
        private static final String DLG_PARAM_FORMATTER = "formatter";

        /**
         * Static function to create the dialog.
         *
         * @param favorites the favorites to list
         * @param formatter formatter for the frequencies
         * @return FavoriteListDialog instance
         */
        public static DialogFragment newInstance(
                SortedMap<Integer, Favorite> favorites, FrequencyFormatter formatter) {
            // The favorites map is converted to a Bundle and the formatter is parcelled; later
            // changes to the favorites do not reach an open dialog.
            FavoriteListDialog d = new FavoriteListDialog();
            Bundle args = new Bundle();
            args.putBundle(DLG_PARAM_FAVORITES, FavoriteUtils.toBundle(favorites));
            args.putParcelable(DLG_PARAM_FORMATTER, formatter);
            d.setArguments(args);
            return d;
        }

        private FmRadioActivity getFmRadioActivity() {
            return (FmRadioActivity) getActivity();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Each creation reports the favorites list view to analytics.
            EasyTracker.getTracker().sendView("/main/favorite_list");
            Bundle favBundle = getArguments().getBundle(DLG_PARAM_FAVORITES);
            SortedMap<Integer, Favorite> favorites = FavoriteUtils.getFavorites(favBundle);
            FrequencyFormatter formatter = getArguments().getParcelable(DLG_PARAM_FORMATTER);
            // Rows are rebuilt from the argument bundle, so the list matches the snapshot taken
            // when the dialog was requested.
            ArrayAdapter<FavoriteUtils.FavItem> adapter = FavoriteUtils.createFavoritesAdapter(
                    getActivity(), formatter, favorites);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BiDiEnabledDialog);
            builder.setTitle(R.string.fmradio_strings_favorites_list_title_txt);
            // No click listener is passed here; taps are handled by the list view listener
            // installed after create().
            builder.setAdapter(adapter, null);
            builder.setPositiveButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The dialog is created before the listener is attached, because its ListView is only
            // reachable from the built dialog.
            final AlertDialog dialog = builder.create();
            ListView listView = dialog.getListView();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only rows whose view tag is a FavItem act; other taps do nothing.
                    Object tag = view.getTag();
                    FmRadioActivity activity = getFmRadioActivity();
                    if (parent != null && tag instanceof FavoriteUtils.FavItem && activity.mTuner != null) {
                        FavoriteUtils.FavItem fi = (FavoriteUtils.FavItem) tag;
                        // The tuner is tuned first, then update() redraws scale and display at
                        // once instead of waiting for a notification.
                        activity.mTuner.setFrequency(fi.getFrequency());
                        activity.update(null, null);
                        dialog.dismiss();
                    }
                }
            });
            return dialog;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The items in this block depend on the tuner; without one they keep their current state.
        if (mTuner != null) {
            final boolean mono = mTuner.isForcedMonoPlayback();
            final boolean speakerAudio = mTuner.isSpeakerAudio();
            // Paired items show only the option that switches away from the current mode, such as
            // stereo while forced mono is on. Each is enabled only while the UI is on.
            menu.findItem(R.id.menu_play_in_mono).setVisible(!mono);
            menu.findItem(R.id.menu_play_in_mono).setEnabled(mUiIsOn);
            menu.findItem(R.id.menu_play_in_stereo).setVisible(mono);
            menu.findItem(R.id.menu_play_in_stereo).setEnabled(mUiIsOn);
            menu.findItem(R.id.menu_play_in_speaker).setVisible(!speakerAudio);
            menu.findItem(R.id.menu_play_in_speaker).setEnabled(mUiIsOn);
            menu.findItem(R.id.menu_play_in_headphones).setVisible(speakerAudio);
            menu.findItem(R.id.menu_play_in_headphones).setEnabled(mUiIsOn);
            menu.findItem(R.id.menu_rescan).setEnabled(mUiIsOn);
            // TrackID is listed only when TrackIdUtil reports it available.
            menu.findItem(R.id.menu_trackid).setVisible(TrackIdUtil.trackIdAvailable(this));
            menu.findItem(R.id.menu_trackid).setEnabled(mUiIsOn);
            menu.findItem(R.id.menu_facebook_like).setVisible(mFbAvailable);
            menu.findItem(R.id.menu_facebook_like).setEnabled(mUiIsOn);
            // The favorites list is enabled only while the UI is on and at least one favorite
            // exists.
            menu.findItem(R.id.menu_favorites).setEnabled(mUiIsOn
                    && !mTuner.getFavorites().isEmpty());
            menu.findItem(R.id.menu_select_region).setEnabled(mUiIsOn);
            menu.findItem(R.id.menu_visualizer).setEnabled(mUiIsOn);
        }

        // Power toggle stays visible even without a tuner.
        menu.findItem(R.id.menu_toggle_power).setVisible(true);
        // Any earlier check is cancelled, so only the newest callback changes the like item.
        cancelLikeAvailableCheck();
        // The callback updates this MenuItem directly, since the check finishes after this method
        // has returned.
        final MenuItem fbLike = menu.findItem(R.id.menu_facebook_like);
        mLikeAvailableChecker = new LikeAvailableChecker(this,
                new LikeAvailableChecker.LikeListener() {

                    @Override
                    public void onLikeAvailable(boolean available) {
                        // The result is kept for the next onPrepareOptionsMenu; enabled still
                        // follows mUiIsOn.
                        mFbAvailable = available;
                        if (mFbAvailable) {
                            fbLike.setVisible(true);
                            if (mUiIsOn) {
                                fbLike.setEnabled(true);
                            } else {
                                fbLike.setEnabled(false);
                            }
                        } else {
                            fbLike.setVisible(false);
                        }
                        // Clears the reference so cancelLikeAvailableCheck has nothing to cancel
                        // after completion.
                        mLikeAvailableChecker = null;
                    }
                });
        mLikeAvailableChecker.start();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are only inflated here; onPrepareOptionsMenu sets their visibility and enabled
        // state.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled ids and false when no tuner is attached or the id is unknown,
        // letting the framework continue processing.
        boolean retVal = true;

        if (mTuner == null) {
            retVal = false;
        } else {
            AudioManager audioManager;

            switch (item.getItemId()) {
                case R.id.menu_favorites:
                    showFavoriteListDialog();
                    break;

                case R.id.menu_trackid:
                    TrackIdUtil.launchTrackId(this);
                    break;

                case R.id.menu_facebook_like:
                    TrackIdUtil.launchLike(this);
                    break;

                case R.id.menu_toggle_power:
                    // With speaker output chosen, the speakerphone is switched on before toggling
                    // power.
                    if (mTuner.isSpeakerAudio()) {
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setSpeakerphoneOn(true);
                    }
                    mTuner.togglePower();
                    // Mirrors the toggle locally; a switch back on arms the one-shot spoken
                    // frequency announcement handled in update().
                    isPowerOn = !isPowerOn;
                    if (isPowerOn) {
                        triggerAccessibilityEventIfAvailable = true;
                    }
                    break;

                case R.id.menu_rescan:
                    // Starts a station scan; the tuner reports SCANNING through update().
                    mTuner.searchForStations();
                    break;

                case R.id.menu_play_in_speaker:
                case R.id.menu_play_in_headphones:
                    mTuner.toggleSpeakerAudio();
                    // Refreshes the output icon right away instead of waiting for a tuner
                    // notification.
                    updateOutputIndicator();
                    break;

                case R.id.menu_play_in_mono:
                    // Forced mono is set on the tuner and reported to analytics; the menu switches
                    // to the stereo item on the next prepare.
                    mTuner.setForcedMonoPlayback(true);
                    EasyTracker.getTracker().sendEvent(
                            "force_mono", "force_mono", "", 0L);
                    break;

                case R.id.menu_play_in_stereo:
                    mTuner.setForcedMonoPlayback(false);
                    EasyTracker.getTracker().sendEvent(
                            "allow_stereo", "allow_stereo", "", 0L);
                    break;

                case R.id.menu_select_region:
                    // Opened cancelable, unlike the automatic prompt in update().
                    showSelectRegionDialog(true);
                    break;

                case R.id.menu_visualizer:
                    // A new dialog each time; its choice comes back through
                    // onNotifyUXThemeChanged.
                    mThemeSelectDialog = new FmRadioVisualizerThemeSelectDialog();
                    mThemeSelectDialog.initialize(this, this);
                    mThemeSelectDialog.show();
                    break;

                case R.id.menu_debug_toggle_frequency_precision:
                    // Consumed without action, so it still returns true.
                    break;

                default:
                    retVal = false;
            }
        }

        return retVal;
    }

    @Override
    public void onSignalStrengthChanged(int signalStrength) {
        // Not used.
    }

    @Override
    public void onPlayingInStereo(boolean isPlayingInStereo) {
        // The tuner reports stereo reception through this callback; the label follows it.
        updateStereoIndicatorText(isPlayingInStereo);
    }

    /**
     * Set a tuner to inject in the FmRadioActivity (use for testing).
     *
     * @param tuner Mock Tuner instance to inject
     */
    public static void setTuner(Tuner tuner) {
        // Must be set before onStart, where connectToFmService reads it.
        sInjectedTuner = tuner;
    }

    /**
     * Saves the region and switches the tuner to its band, then rebuilds the screen: the
     * visualizer is removed, the tuner detached, the service unbound and the views recreated. The
     * band affects the formatter, scale and display width, so the views are built again rather
     * than adjusted.
     */
    void reloadNewFmBand(int regionIndex) {
        final FmBand fmBand = FmParams.createFmBandForRegion(regionIndex);
        // Region is saved before the band change so a later loadRegion returns the new index.
        mTuner.saveRegion(regionIndex);
        mTuner.changeFmBand(fmBand);
        mTuner.reset();

        if (mVisualizerHandler != null) {
            // Pending visualizer messages are dropped before the surface they target is removed.
            mVisualizerHandler.removeMessages();
        }

        // Must come before initUi, because it removes the surface from the current base layout,
        // which initUi replaces.
        removeVisualizer();
        onTunerUnavailable();
        if (sInjectedTuner == null) {
            mServiceConnection.unbind();
            mServiceConnection = null;
        }

        initUi();
        // Binds again; the rebuilt views are filled once onConnected delivers the tuner.
        connectToFmService();

        // The visualizer and radio view are added to the new base layout the same way onResume
        // does it.
        new Thread(mAddVisualizerAndRadioUi).start();
        invalidateOptionsMenu();
    }

    /**
     * The service connection
     */
    private class FmServiceConnection extends SmartServiceConnection {

        public FmServiceConnection(Context ctx) {
            super(ctx);
        }

        @Override
        public void onConnected(ComponentName name, IBinder service) {
            // The binder is the service's local binder, so the service object is used directly in
            // this process.
            FmService fmService = ((FmService.LocalBinder) service).getService();
            // When the service reports a background user, the binding is dropped and no tuner is
            // attached, so the UI stays off.
            if (!fmService.isUserBackground()) {
                // The tuner is requested in the power state this activity last recorded.
                initTuner(fmService.getTuner(isPowerOn));
            } else {
                mServiceConnection.unbind();
                mServiceConnection = null;
            }
        }
    }

    @Override
    public void onNotifyUXThemeChanged(UXMusicData vizdef, MusicVisualizerDefinition.UXTheme nextTheme) {
        LogUtil.logd(TAG, "onNotifyUXThemeChanged: theme = " + nextTheme);
        // Stored first, so the handler's theme messages and the dim color use the new theme.
        mCurrentTheme = nextTheme;

        // Off removes the surface and gives the radio view its composite background again.
        if (nextTheme.equals(MusicVisualizerDefinition.UXTheme.Off)) {
            removeVisualizer();
            addRadioUI(true);
            EasyTracker.getTracker().sendEvent(
                    "visualizer_changed", "Off", "", 0L);
        } else {
            // The surface is added only if not present; switching between visualizer themes keeps
            // the existing surface.
            if (!mVisualizerAdded)  {
                addVisualizer();
                addRadioUI(false);
            }

            // Each visualizer theme has its own dim color behind the controls.
            addBackgroundDim(nextTheme);

            switch (nextTheme) {
                case Gate:
                    EasyTracker.getTracker().sendEvent(
                            "visualizer_changed", "Gate", "", 0L);
                    break;

                case Glow:
                    EasyTracker.getTracker().sendEvent(
                            "visualizer_changed", "Glow", "", 0L);
                    break;

                case Animal:
                    EasyTracker.getTracker().sendEvent(
                            "visualizer_changed", "Animal", "", 0L);
                    break;

                case Balloon:
                    EasyTracker.getTracker().sendEvent(
                            "visualizer_changed", "Balloon", "", 0L);
                    break;

                default:
                    EasyTracker.getTracker().sendEvent(
                            "visualizer_changed", "Unknown", "", 0L);
                    break;
            }
            // Apply the new theme and restart the visualizer after a delay
            mVisualizerHandler.removeMessages(VisualizerHandler.MSG_CHANGE_THEME);
            // The periodic restart is rescheduled to one track duration from now.
            mVisualizerHandler.sendMessageDelayed(
                    mVisualizerHandler.obtainMessage(VisualizerHandler.MSG_CHANGE_THEME),
                    VisualizerHandler.VISUALIZER_CALL_DELAY);
            mVisualizerHandler.removeMessages(VisualizerHandler.MSG_START_VISUALIZER);
            mVisualizerHandler.sendMessageDelayed(
                    mVisualizerHandler.obtainMessage(VisualizerHandler.MSG_START_VISUALIZER),
                    MusicVisualizerDefinition.DEFAULT_DURATION);
            // The surface receives the play state that matches the tuner, after the usual delay.
            if (mTuner != null) {
                updateVisualizerState(mTuner.getState());
            }
        }
    }

    /**
     * Sets the radio view's background to the theme's dim color. Glow and any theme not listed
     * fall through to the glow color.
     */
    private void addBackgroundDim(MusicVisualizerDefinition.UXTheme currentTheme) {
        int color;

        if (currentTheme.equals(MusicVisualizerDefinition.UXTheme.Animal)) {
            color = getResources().getColor(R.color.radio_visualizer_animal_theme_bg_color);
        } else if (currentTheme.equals(MusicVisualizerDefinition.UXTheme.Gate)) {
            color = getResources().getColor(R.color.radio_visualizer_gate_theme_bg_color);
        } else if (currentTheme.equals(MusicVisualizerDefinition.UXTheme.Balloon)) {
            color = getResources().getColor(R.color.radio_visualizer_balloon_theme_bg_color);
        } else {
            color = getResources().getColor(R.color.radio_visualizer_glow_theme_bg_color);
        }
        mRadioView.setBackgroundColor(color);
    }

    /**
     * Only with a visualizer theme is the background replaced by the power-off color; with Off or
     * no theme it is left alone.
     */
    private void hideVisualizer() {
        if (mCurrentTheme != null && !mCurrentTheme.equals(MusicVisualizerDefinition.UXTheme.Off)) {
            int color = getResources().getColor(R.color.radio_power_off_visualizer_bg_color);
            mRadioView.setBackgroundColor(color);
        }
    }

    /**
     * Reverses hideVisualizer by restoring the theme's dim color.
     */
    private void unhideVisualizer() {
        if (mCurrentTheme != null && !mCurrentTheme.equals(MusicVisualizerDefinition.UXTheme.Off)) {
            addBackgroundDim(mCurrentTheme);
        }
    }

    /**
     * Creates the surface with the current theme, adds it to the base layout and starts it. The
     * mVisualizerAdded flag makes repeat calls no-ops. The view is appended last, so addRadioUI
     * must follow to bring the radio view back on top.
     */
    private void addVisualizer() {
        if (!mVisualizerAdded) {
            if (mUXSurfaceView == null) {
                LogUtil.logd(TAG, "Create UXSurfaceView");
                mUXSurfaceView = new UXVisualizerSurfaceView(this);
                mUXSurfaceView.start(mCurrentTheme);
                mUXSurfaceView.onResume();
            }

            if (mUXSurfaceView != null) {
                if (mBaseLayout != null) {
                    LogUtil.logd(TAG, "UXSurfaceView, indexOfChild: "
                                      + mBaseLayout.indexOfChild(mUXSurfaceView));
                    // indexOfChild returns -1 when the view is not a child, so the surface is
                    // added once.
                    if (mBaseLayout.indexOfChild(mUXSurfaceView) == -1) { // not yet added
                        mBaseLayout.addView(
                                mUXSurfaceView,
                                new WindowManager.LayoutParams(
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.MATCH_PARENT));
                        // The surface never takes key focus away from the radio controls.
                        mUXSurfaceView.setFocusable(false);
                    }
                }
            }

            mVisualizerAdded = true;
            // Without a tuner the start is deferred to onTunerAvailable.
            if (mTuner != null) {
                mVisualizerHandler.removeMessages(VisualizerHandler.MSG_START_VISUALIZER);
                Message msg = mVisualizerHandler.obtainMessage(VisualizerHandler.MSG_START_VISUALIZER);
                // Delivered without delay, so the theme and position timer start at once.
                msg.sendToTarget();
                updateVisualizerState(mTuner.getState());
            }
        }
    }

    /**
     * true uses the composite drawable as background when no visualizer is present. false clears
     * the background so the surface below shows through, and the caller then sets a dim color.
     */
    private void addRadioUI(boolean useCompositeBackground) {
        if (useCompositeBackground) {
            mRadioView.setBackgroundResource(R.drawable.background_composite);
        } else {
            mRadioView.setBackgroundDrawable(null);
        }

        // The first call adds the radio view full size; later calls only move it in front of a
        // newly added surface.
        if (mBaseLayout.indexOfChild(mRadioView) == -1) { // not yet added
            mBaseLayout.addView(
                    mRadioView,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        } else { // already added
            mBaseLayout.bringChildToFront(mRadioView);
        }
    }

    private void removeVisualizer() {
        if (mVisualizerAdded) {
            if (mUXSurfaceView != null) {
                // The surface is paused before removal; the next addVisualizer creates a new one.
                mUXSurfaceView.onPause();
                mBaseLayout.removeView(mUXSurfaceView);
                mUXSurfaceView = null;
            }
            mVisualizerAdded = false;
        }
    }

    /**
     * Maps tuner state to visualizer play state: STARTING and STOPPED give Pause, PLAYING gives
     * Play, SCANNING gives Seek, and any other state or a missing tuner gives Pause.
     */
    private void updateVisualizerState(Tuner.TunerState tunerState) {
        MusicVisualizerDefinition.UXPlayState playState = MusicVisualizerDefinition.UXPlayState.Pause;
        if (mTuner != null) {
            switch (tunerState) {
                case STARTING:
                case STOPPED:
                    playState = MusicVisualizerDefinition.UXPlayState.Pause;
                    break;

                case PLAYING:
                    playState = MusicVisualizerDefinition.UXPlayState.Play;
                    break;

                case SCANNING:
                    playState = MusicVisualizerDefinition.UXPlayState.Seek;
                    break;

                default:
                    break;
            }
        } else { // default
            playState = MusicVisualizerDefinition.UXPlayState.Pause;
        }

        Message msg = mVisualizerHandler.obtainMessage(
                VisualizerHandler.MSG_CHANGE_PLAY_STATE, playState);
        // Replaces any pending play-state message, so a burst of changes leaves only the last one
        // after the 500 ms delay.
        mVisualizerHandler.removeMessages(VisualizerHandler.MSG_CHANGE_PLAY_STATE);
        mVisualizerHandler.sendMessageDelayed(msg, VisualizerHandler.VISUALIZER_CALL_DELAY);
    }

    /**
     * Sends the view's top-left screen position, not the touch point, to the visualizer.
     */
    private void triggerTouchEvent(View v) {
        if (mUXSurfaceView != null) {
            final int[] loc = new int[2];
            // loc receives x in index 0 and y in index 1, in screen coordinates.
            v.getLocationOnScreen(loc);
            mUXSurfaceView.handleTouchEvent(loc[0], loc[1]);
        }
    }

    /**
     * Created in onCreate without a Looper argument, so it runs on the main thread and may touch
     * the surface and views directly.
     */
    final class VisualizerHandler extends Handler {
        /**
         * Delays in milliseconds: 500 before play-state and theme changes, and 1000 between
         * progress pushes.
         */
        final static int VISUALIZER_CALL_DELAY = 500;
        final static int UPDATE_PROGRESS_INTERVAL = 1000;

        /**
         * Message codes; msg.obj carries a UXPlayState only for MSG_CHANGE_PLAY_STATE.
         */
        static final int MSG_CHANGE_PLAY_STATE = 0;
        static final int MSG_START_VISUALIZER = 1;
        static final int MSG_UPDATE_PROGRESS = 2;
        static final int MSG_CHANGE_THEME = 3;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHANGE_PLAY_STATE) {
                // The state travels in msg.obj; the message is ignored once the surface is gone.
                MusicVisualizerDefinition.UXPlayState state = (MusicVisualizerDefinition.UXPlayState) msg.obj;
                if (mUXSurfaceView != null) {
                    mUXSurfaceView.setPlayState(state);
                }
            } else if (msg.what == MSG_START_VISUALIZER) {
                if (mUXSurfaceView != null) {
                    mUXSurfaceView.changeTheme(mCurrentTheme);
                    // Reposts itself, so while a surface view exists the theme is reapplied and
                    // the position timer restarted every track duration (five minutes).
                    sendMessageDelayed(obtainMessage(MSG_START_VISUALIZER),
                            MusicVisualizerDefinition.DEFAULT_DURATION);
                    // Pending progress messages are removed before a new one is posted, so only
                    // one progress loop runs after each start.
                    removeMessages(MSG_UPDATE_PROGRESS);
                    mPositionTimer.reset();
                    mPositionTimer.start();
                    sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS),
                            UPDATE_PROGRESS_INTERVAL);
                }
            } else if (msg.what == MSG_UPDATE_PROGRESS) {
                // The position is pushed only while a surface exists, but the message reposts
                // every 1000 ms regardless, until removeMessages() stops it.
                if (mUXSurfaceView != null) {
                    mUXSurfaceView.setPlaybackPosition(
                            mPositionTimer.getCurrentPosition());
                }
                sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS),
                        UPDATE_PROGRESS_INTERVAL);
            } else if (msg.what == MSG_CHANGE_THEME) {
                if (mUXSurfaceView != null) {
                    // Applies mCurrentTheme as it is when the message runs, not when it was
                    // posted.
                    mUXSurfaceView.changeTheme(mCurrentTheme);
                }
            }
        }

        /**
         * Clears all four message types, stopping both the start and progress loops; used by
         * onPause and reloadNewFmBand before the surface is removed.
         */
        public void removeMessages() {
            removeMessages(MSG_CHANGE_PLAY_STATE);
            removeMessages(MSG_START_VISUALIZER);
            removeMessages(MSG_UPDATE_PROGRESS);
            removeMessages(MSG_CHANGE_THEME);
        }
    }
}
