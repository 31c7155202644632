/*
 * Tracks wired headset plug state and Bluetooth headset connection from broadcasts, and groups
 * media-button presses into one, two or three clicks. The constructor registers for both
 * broadcasts and seeds the state from the sticky plug broadcast and the current A2DP state, before
 * any listener can be set. Later broadcasts reach the PhfListener only when the state differs from
 * the last one seen. Clicks are counted on a Handler and reported after a pause or on the third
 * press; destroy unregisters and drops a pending report.
 */
package com.sonyericsson.fmradio.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Generic PHF handling, including Bluetooth
 */
public class PhfHandler extends BroadcastReceiver {

    private static final String TAG = "PhfHandler";

    /**
     * Milliseconds to wait for a further press before reporting the count.
     */
    public static final int CLICK_TIME_SEPARATOR = 300;

    public interface PhfListener {
        /**
         * Callback for bluetooth connection/disconnection
         * 
         * @param connected connected state
         */
        void onHeadsetConnectionChanged(boolean connected);

        /**
         * Callback when the media button is pressed.
         * 
         * @param clicks number of clicks
         */
        void onMediaButtonPress(int clicks);

        /**
         * Callback for wired headset/handsfree connection/disconnection
         * 
         * @param connected connected state
         */
        void onPhfConnected(boolean connected);
    }

    /**
     * Seeded from the adapter's A2DP state, then updated from headset connection broadcasts.
     */
    private boolean mIsBtConnected = false;

    /**
     * Raw "state" extra of the last plug broadcast; nonzero means plugged.
     */
    private int mState;

    /**
     * The previous plug state, compared to mState so a repeated value raises no callback.
     */
    private int mOldState;

    private Context mContext;

    /**
     * Presses in the current click window; set back to 0 after each report.
     */
    private int mNbrOfPresses;

    private Handler mHandler;

    private Runnable mMediaButtonEventSender = new Runnable() {
        @Override
        public void run() {
            callMediaButtonListener();
        }
    };

    private PhfListener mListener;

    public PhfHandler(Context context) {
        mContext = context;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        Intent stickyIntent;

        // registerReceiver returns the last sticky broadcast matching the filter, here the headset
        // plug intent, or null if there is none.
        stickyIntent = context.registerReceiver(this, intentFilter);
        // Detect if a BT A2DP connection already exists on device startup
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null
                && btAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
            mIsBtConnected = true;
        }

        // Take care of initial sticky broadcast.
        if (stickyIntent != null && Intent.ACTION_HEADSET_PLUG.equals(stickyIntent.getAction())) {
            // Setting the old state to the sticky value first means the handleIntent call below
            // records it without counting a change.
            mOldState = stickyIntent.getIntExtra("state", 0);
        }
        handleIntent(stickyIntent);
        // The Handler is bound to the constructing thread's looper, so delayed click reports run
        // on that thread.
        mHandler = new Handler();
    }

    public void destroy() {
        mContext.unregisterReceiver(this);
        mHandler.removeCallbacks(mMediaButtonEventSender);
        mListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(intent);
    }

    public void onMediaButtonKeyDownEvent() {
        handleMediaButton();
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                mState = intent.getIntExtra("state", 0);
                // Sticky state 1 followed by another 1 raises nothing; a change from 1 to 0 calls
                // onPhfConnected(false).
                if (mListener != null && mOldState != mState) {
                    mListener.onPhfConnected(mState != 0);
                }
                mOldState = mState;
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothHeadset.STATE_DISCONNECTED);
                // States other than connected or disconnected, such as connecting, keep the
                // previous value.
                boolean connected = mIsBtConnected;
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    connected = true;
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    connected = false;
                }

                if (mListener != null && connected != mIsBtConnected) {
                    mIsBtConnected = connected;
                    mListener.onHeadsetConnectionChanged(mIsBtConnected);
                }
            }
        }
    }

    public void setPhfListener(PhfListener listener) {
        mListener = listener;
    }

    public boolean isBtConnected() {
        return mIsBtConnected;
    }

    /**
     * Returns whether a handsfree profile device is plugged in
     * 
     * @return whether the device is plugged in
     */
    public boolean isPhfConnected() {
        return mState != 0;
    }

    /**
     * Handles single, double or triple presses on the handsfree device. The first and second press
     * are delayed for {@link #CLICK_TIME_SEPARATOR} ms, to give a further click a chance to come
     * through.
     */
    private void handleMediaButton() {
        // Trace: the first press posts a report 300 ms out; a second press within that window
        // cancels it and posts again; if it fires, the listener gets 2. A third press cancels the
        // post and reports 3 at once.
        mNbrOfPresses++;
        mHandler.removeCallbacks(mMediaButtonEventSender);

        switch (mNbrOfPresses) {
            case 1:
                mHandler.postDelayed(mMediaButtonEventSender, CLICK_TIME_SEPARATOR);
                break;
            case 2:
                mHandler.postDelayed(mMediaButtonEventSender, CLICK_TIME_SEPARATOR);
                break;
            case 3:
                callMediaButtonListener();
                break;
            default:
                throw new IllegalArgumentException(
                        "Unexpected number of Media Button Presses");
        }
    }

    private void callMediaButtonListener() {
        if (mListener != null) {
            mListener.onMediaButtonPress(mNbrOfPresses);
        }
        // The count resets even when no listener is set, so the next press starts a new group.
        mNbrOfPresses = 0;
    }
}
