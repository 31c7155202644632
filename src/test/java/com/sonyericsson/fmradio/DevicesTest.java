/*
 * Checks how the running radio reacts to outside events: wired headset plug and unplug through
 * Host.headset's sticky broadcast, Bluetooth headset connection-state broadcasts, call states set
 * on the TelephonyManager shadow, and screen and noisy-audio broadcasts. Each test starts from
 * Host.radio, which is already playing 88.8. off() reads the power-off overlay. broadcast() sends
 * an intent and idles the clock so that receivers have run before the test asserts.
 */
package com.sonyericsson.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.sonyericsson.fmradio.ui.FmRadioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Jobs 15 to 17: wired and Bluetooth headsets, phone calls, the screen and noisy audio.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private static boolean off(FmRadioActivity activity) {
        return Screen.visible(activity, R.id.fmradio_off_mode);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Host.run(100) idles at t = 0, 50 and 100, which is 150 ms of clock in total.
        Host.run(100);
    }

    @Test
    public void unpluggingTheHeadsetPausesAndPluggingItBackResumes() {
        FmRadioActivity activity = Host.radio();

        Host.headset(false);
        Host.run(100);
        assertTrue(off(activity));
        // Five seconds unplugged is still short of the 11 seconds used elsewhere to power off.
        // Plugging back in therefore resumes at once on the same 88.8.
        Host.run(5000);
        Host.headset(true);
        Host.run(100);
        assertFalse(off(activity));
        assertFalse(activity.isFinishing());
        assertEquals("88.8", Screen.text(activity, R.id.frequency_indicator));
    }

    private static File[] recordings(FmRadioActivity activity) {
        // Bluetooth audio shows up as a file in the app's files directory whose name starts with
        // FmOnBTRec. Counting these files tells whether that path is active.
        return activity.getFilesDir().listFiles((dir, name) -> name.startsWith("FmOnBTRec"));
    }

    private static Intent bluetooth(int state) {
        return new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state);
    }

    @Test
    public void aBluetoothHeadsetTakesTheAudioWhileItIsConnected() {
        FmRadioActivity activity = Host.radio();

        broadcast(bluetooth(BluetoothHeadset.STATE_CONNECTED));
        Host.run(500);
        assertEquals(1, recordings(activity).length);

        broadcast(bluetooth(BluetoothHeadset.STATE_DISCONNECTED));
        assertEquals(0, recordings(activity).length);
        assertFalse(off(activity));

        // A headset that drops before its audio started still lets the next one take it.
        RuntimeEnvironment.getApplication()
                .sendBroadcast(bluetooth(BluetoothHeadset.STATE_CONNECTED));
        broadcast(bluetooth(BluetoothHeadset.STATE_DISCONNECTED));
        broadcast(bluetooth(BluetoothHeadset.STATE_CONNECTED));
        Host.run(500);
        assertEquals(1, recordings(activity).length);
    }

    @Test
    public void aCallPausesTheRadioUntilOneAndAHalfSecondsAfterItEnds() {
        FmRadioActivity activity = Host.radio();
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.run(100);
        assertTrue(off(activity));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Host.run(1000) is 1050 ms of clock. The radio is still off 1.05 s after the call ends
        // and back on by 2.1 s, which brackets the one-and-a-half-second delay.
        Host.run(1000);
        assertTrue(off(activity));
        Host.run(1000);
        assertFalse(off(activity));

        // Plugging the headset in during a call does not start a radio that is off.
        Host.headset(false);
        // Eleven seconds unplugged is long enough to power off. A headset plugged in during an
        // off-hook call then leaves the radio off even after three seconds.
        Host.run(11000);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Host.headset(true);
        Host.run(3000);
        assertTrue(off(activity));
    }

    @Test
    public void screenOffDetachesTheStationInfoUntilTheScreenIsOnAgain() {
        FmRadioActivity activity = Host.radio();

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        activity.findViewById(R.id.scale_next).performClick();
        Host.run(2000);
        assertEquals("89.5", Screen.text(activity, R.id.frequency_indicator));
        // While the screen is off, tuning still updates the frequency, but the station name stays
        // empty. Once the screen is on again, tuning to the next station shows its name.
        assertEquals("", Screen.station(activity));

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        activity.findViewById(R.id.scale_next).performClick();
        Host.run(2000);
        assertEquals("SR P2", Screen.station(activity));
    }

    @Test
    public void noisyAudioPauses() {
        FmRadioActivity activity = Host.radio();

        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The becoming-noisy broadcast alone is enough to show the power-off overlay.
        assertTrue(off(activity));
    }
}
