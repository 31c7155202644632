package com.sonyericsson.fmradio.service;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.sonyericsson.fmradio.util.LogUtil;

import java.io.File;
import java.io.IOException;

/**
 * This class handles the life cycle of the audio play back from the FM radio receiver with watching BT connection
 * status.
 */
public class BtAudioHandler {

// --- Static variables ---

    /**
     * Delay before starting the BT media recorder.
     */
    private static final int BT_AUDIO_START_DELAY_MS = 200;

// --- Member variables ---

    /**
     * Indicates whether the BT media is enabled or not.
     */
    private boolean mIsBtMediaEnabled = false;

    /**
     * The Context.
     */
    private Context mContext = null;

    /**
     * The MediaRecorder for the FM to BT recording.
     */
    private MediaRecorder mBtRecorder = null;

    /**
     * The recording file for the FM to BT recording.
     */
    private File mBtRecorderFile = null;

    /**
     * The AudioHandler for the FM to BT recording.
     */
    private AudioHandler mAudioHandler = null;

    /**
     * The PhfHandler which reports the BT connection status.
     */
    private PhfHandler mPhfHandler = null;

    /**
     * Handler for delaying the start of the BT media recorder.
     */
    private Handler mMediaStartHandler = new Handler();

    /**
     * Constructor.
     *
     * @param context
     *            The Context.
     */
    public BtAudioHandler(final Context context) {
        mContext = context;
    }

    /**
     * Sets the AudioHandler.
     *
     * @param audioHandler
     *            The AudioHandler to set.
     */
    public void setAudioHandler(final AudioHandler audioHandler) {
        mAudioHandler = audioHandler;
    }

    /**
     * Listener for receiving information about BT connection status.
     *
     * @param phfHandler
     *            PhfHandler to receive information about BT connection status.
     */
    public void setPhfHandler(final PhfHandler phfHandler) {
        LogUtil.logd();
        mPhfHandler = phfHandler;
    }

    /**
     * Indicates whether the BT media is enabled or not.
     *
     * @return True if BT media is enabled, false otherwise.
     */
    public boolean isBtMediaEnabled() {
        return mIsBtMediaEnabled;
    }

    /**
     * Indicates whether the BT audio handler is connected to a BT device.
     *
     * @return
     *         True if BT audio handler is connected,
     *         false otherwise.
     */
    public boolean isBtConnected() {
        // Without a PhfHandler, "connected" falls back to whether BT media is enabled.
        return (mPhfHandler != null) ? mPhfHandler.isBtConnected() : mIsBtMediaEnabled;
    }

    /**
     * Start the BT media recorder.
     *
     * @param doDelay
     *            Indicates whether the delay before recording should be used or not.
     * @return boolean true if the start of the recorder was scheduled, false if BT media was already enabled.
     */
    public boolean startBtMedia(final boolean doDelay) {
        boolean result = false;
        // doDelay gives 200 ms. Without it, the start is still posted and runs later on the
        // handler's looper, not within this call.
        final int delay = (doDelay) ? BT_AUDIO_START_DELAY_MS : 0;

        // Start the BT for FM audio
        if (!mIsBtMediaEnabled) {
            LogUtil.logd(delay);
            mMediaStartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Start media recorder
                    startBtMediaRecorder();
                }
            }, delay);
            // The flag is set when the start is scheduled, not when the recorder runs. Calls made
            // during the delay therefore schedule nothing more.
            mIsBtMediaEnabled = true;
            result = true;
        }
        return result;
    }

    /**
     * Request the FM_TO_BT_RECORDER to start.
     */
    @SuppressWarnings("deprecation")
    private boolean startBtMediaRecorder() {
        boolean result = false;
        LogUtil.logd();
        // The flag is checked again when the delayed task runs; if it is clear, nothing starts.
        if (mIsBtMediaEnabled) {
            mBtRecorder = new MediaRecorder();
            if (mBtRecorder == null) {

                // Recorder instance for FM to BT could not be initialised
                LogUtil.logw("Could not instantiate recorder for FM radio on BT use case");

            } else {
                try {
                    final File tempFileDir = new File(mContext.getFilesDir().getAbsolutePath());

                    // Create a file for recording and store the file name
                    try {
                        // Each start makes a new temporary file in the app's files directory;
                        // stopBtMedia() deletes it.
                        mBtRecorderFile = File.createTempFile("FmOnBTRec", ".3gpp", tempFileDir);
                    } catch (IOException e) {

                        LogUtil.logw("Could not create file for FM radio on BT use case");
                        stopBtMedia();
                        return result;
                    }

                    // Set all the necessary listeners
                    mBtRecorder.setOnErrorListener(mOnErrorListener);
                    mBtRecorder.setOnInfoListener(mOnInfoListener);

                    // Initialize the recorder; audio source 10 is the platform's FM to BT source
                    mBtRecorder.setAudioSource(10);
                    // MediaRecorder needs this order: audio source, output format, output file and
                    // encoder, then prepare() and start().
                    mBtRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    mBtRecorder.setOutputFile(mBtRecorderFile.getAbsolutePath());
                    mBtRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                    // Prepare and start the recorder
                    mBtRecorder.prepare();
                    mBtRecorder.start();
                } catch (Exception re) {
                    System.out.println("Exception occurred! Resetting recorder... - " + re);
                    // Any failure during setup or start passes cleanup to stopBtMedia() and
                    // returns false.
                    stopBtMedia();
                    return result;
                }
                LogUtil.logd("FM to BT recorder started");
                result = true;
            }
        }
        return result;
    }

    /**
     * Stop the BT media recorder.
     *
     * @return boolean true if the recorder was successfully stopped, false otherwise.
     */
    public boolean stopBtMedia() {
        boolean result = false;
        LogUtil.logd();
        // Callbacks are removed first to cancel a start still waiting out its delay, so it cannot
        // run after this stop.
        mMediaStartHandler.removeCallbacksAndMessages(null);
        // Reset BT recording
        if (mBtRecorder == null) {
            // With no recorder, the pending start is cancelled, BT media counts as disabled again
            // and false is returned.
            LogUtil.logw("Trying to turn off BT via FM without it being initialised");
            mIsBtMediaEnabled = false;
        } else {
            try {
                // If stop fails, for example on a recorder that never started, the recorder is
                // still released, the flag cleared and the file deleted.
                if (mIsBtMediaEnabled) {
                    mBtRecorder.stop();
                    mBtRecorder.reset();
                    mBtRecorder.release();
                    mBtRecorder = null;
                    mIsBtMediaEnabled = false;
                }
            } catch (IllegalStateException ie) {
                LogUtil.logw("Could not stop FM recorder for BT usecase: " + ie.toString());
                mBtRecorder.release();
                mBtRecorder = null;
                mIsBtMediaEnabled = false;
            }

            if (mBtRecorderFile != null) {
                try {
                    mBtRecorderFile.delete();
                } catch (Exception e) {

                    LogUtil.logw("Could not create file for FM radio on BT use case");

                    return result;
                }
            }

            LogUtil.logd("FM to BT recorder has been reset.");
            result = true;
        }
        return result;
    }

    /**
     * Listens for error info when recording.
     */
    private MediaRecorder.OnErrorListener mOnErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(final MediaRecorder mediaRecorder, final int what,
                final int extra) {
            if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
                LogUtil.logd("MediaRecorder error: MediaServer died (" + extra + ")");
            } else {
                LogUtil.logd("MediaRecorder error: Unknown error (" + extra + ")");
            }
        }
    };

    /**
     * Listens for info when recording.
     */
    private MediaRecorder.OnInfoListener mOnInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(final MediaRecorder mediaRecorder, final int what,
                final int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                LogUtil.logd("MediaRecorder info: Max duration reached (" + extra + ")");
            } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                LogUtil.logd("MediaRecorder info: Max filesize reached (" + extra + ")");
            } else {
                LogUtil.logd("MediaRecorder info: Other info (" + extra + ")");
            }
        }
    };
}
