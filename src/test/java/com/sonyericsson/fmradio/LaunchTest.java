/*
 * Checks the first start. With a headset plugged in, ten seconds after launch the radio has
 * scanned and is playing 88.8 in stereo, with twenty station marks on the scale. Without a
 * headset, a connect dialog shows over the power-off overlay, and dismissing it finishes the
 * activity.
 */
package com.sonyericsson.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sonyericsson.fmradio.ui.FmRadioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 1: the launch.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchScansAndPlaysTheStationClosestToTheBandMinimum() {
        FmRadioActivity activity = Host.launch(true).get();
        Host.run(10000);

        assertEquals("88.8", Screen.text(activity, R.id.frequency_indicator));
        assertEquals("SR P1", Screen.station(activity));
        assertEquals("STEREO", Screen.text(activity, R.id.stereo_indicator));
        // A false value means the output indicator shows headphones rather than the speaker.
        assertFalse(Screen.speaker(activity));
        assertEquals(20, Screen.marks(activity, R.id.scale_stations_view).size());
        assertFalse(Screen.visible(activity, R.id.fmradio_off_mode));
        // This checks that the activity's resources resolve the name "fmradio" to the same layout
        // id that R holds.
        assertEquals(R.layout.fmradio, activity.getResources().getIdentifier(
                "fmradio", "layout", activity.getPackageName()));
    }

    @Test
    public void withoutHeadsetTheConnectDialogShowsAndDismissingItLeaves() {
        FmRadioActivity activity = Host.launch(false).get();
        Host.run(3000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connect headphones", shadowOf(dialog).getTitle().toString());
        assertTrue(Screen.visible(activity, R.id.fmradio_off_mode));
        // Dismissing the dialog, rather than clicking one of its buttons, is enough to finish the
        // activity.
        dialog.dismiss();
        Host.run(100);
        assertTrue(activity.isFinishing());
    }
}
