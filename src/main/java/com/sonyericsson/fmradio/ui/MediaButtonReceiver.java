/*
 * Handles media-button broadcasts. A first press of the headset hook starts the FM service when
 * the service does not take the key itself. Every media-button event also holds a short partial
 * wake lock and, for ordered broadcasts, stops delivery to other receivers.
 */
package com.sonyericsson.fmradio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import com.sonyericsson.fmradio.service.FmService;

/**
 * Receiver for media button presses. This receiver will start the radio FM
 * service if it is not running.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    private static final String TAG = "MediaButtonReceiver";

    private static final int ESTIMATED_MAX_STARTUP_MILLIS = 5000;

    private static PowerManager.WakeLock sWakeLock = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {

        KeyEvent keyEvent =
            intent.<KeyEvent> getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (keyEvent != null
                && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

            // On a headset hook press, start the service if it did not
            // handle the key itself
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                    && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                    && keyEvent.getRepeatCount() == 0) {

                // The mock setup installs a mock receiver only when the device has no fm_receiver
                // system service. A feedback provider is set before the service is started.
                if (!FmService.onMediaButtonKeyDownEvent()) {
                    // Installs a mock receiver when no FM hardware is present
                    MockUtil.setupFmService(context);
                    FmService.setFeedbackProvider(new FmRadioFeedback(context));
                    Intent launch = new Intent(context, FmService.class);
                    launch.putExtra(FmService.USER_INITIATED_START, true);
                    context.startService(launch);
                }
            }

            // Keeps the CPU running for up to 5 seconds so the service can start. The timed
            // acquire releases itself, and one static lock is shared by all broadcasts.
            acquireTimedWakeLock(context, ESTIMATED_MAX_STARTUP_MILLIS);

            if (isOrderedBroadcast()) {
                // Aborting stops lower-priority receivers from also acting on the same button
                // press.
                abortBroadcast();
            }
        }
    }
    }

    private static void acquireTimedWakeLock(Context context, int timeout) {
        if (sWakeLock == null) {
            PowerManager pm =
                    (PowerManager) context.getSystemService(
                            Context.POWER_SERVICE);
            sWakeLock =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            MediaButtonReceiver.class.getName());
        }
        if (sWakeLock != null) {
            sWakeLock.acquire(timeout);
        } else {
            Log.w(TAG, "Failed to acquire wake lock");
        }
    }
}
