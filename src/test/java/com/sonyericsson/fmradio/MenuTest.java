/*
 * Covers the options menu's rescan, power, speaker or headphone output, mono or stereo, and region
 * items, plus the region dialog that opens by itself. Menu items are clicked through the activity
 * shadow, and dialogs are reached through the Robolectric dialog shadows. Saved state is read back
 * through SqLiteRadioStore, which the rescan test also uses to seed stations before launch.
 * chooseRegion picks a region by its index in the list and waits for the rebuild. scaleText reads
 * a frequency label off the scale.
 */
package com.sonyericsson.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.fmradio.station.RadioStation;
import com.sonyericsson.fmradio.station.SqLiteRadioStore;
import com.sonyericsson.fmradio.ui.FmRadioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Jobs 6 to 10: the menu's rescan, power, output, mono and region items.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void rescanReplacesAndSavesTheStationListThatScanningThinsOut() throws Exception {
        // The store is seeded before the activity starts, so the radio opens on the saved 92.4
        // with both stored stations, including 95.0, marked on the scale.
        Map<Integer, RadioStation> stored = new HashMap<Integer, RadioStation>();
        stored.put(92400, new RadioStation("SR P2"));
        stored.put(95000, new RadioStation("Gone"));
        SqLiteRadioStore store = new SqLiteRadioStore(RuntimeEnvironment.getApplication());
        store.writeStations(stored);
        store.saveFrequency(92400);
        FmRadioActivity activity = Host.radio();
        assertEquals("92.4", Screen.text(activity, R.id.frequency_indicator));
        assertTrue(Screen.marks(activity, R.id.scale_stations_view).contains(95000));

        activity.findViewById(R.id.scale_next).performClick();
        Host.run(2000);
        // Next from 92.4 skips 95.0 and lands on 97.0, and 95.0 then drops off the scale: tuning
        // past a stored frequency removes it.
        assertEquals("97.0", Screen.text(activity, R.id.frequency_indicator));
        assertFalse(Screen.marks(activity, R.id.scale_stations_view).contains(95000));

        shadowOf(activity).clickMenuItem(R.id.menu_rescan);
        Host.run(100);
        // Rescan shows a dialog at once. After six more seconds the scale holds 20 marks, and the
        // radio stays on 97.0.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.run(6000);
        assertEquals(20, Screen.marks(activity, R.id.scale_stations_view).size());
        assertEquals("97.0", Screen.text(activity, R.id.frequency_indicator));
        // Thread.sleep waits in real time, not on the looper clock, so it only gives work running
        // on another thread time to finish before the store is read again.
        Thread.sleep(300);
        Map<Integer, RadioStation> saved =
                new SqLiteRadioStore(RuntimeEnvironment.getApplication()).readStations();
        assertEquals(20, saved.size());
        // The saved keys are sorted through a TreeSet before comparing, so the scale marks must be
        // ascending and must match the saved stations one for one.
        assertEquals(Screen.marks(activity, R.id.scale_stations_view),
                new java.util.ArrayList<Integer>(new java.util.TreeSet<Integer>(saved.keySet())));
    }

    @Test
    public void powerTogglePausesAtOnceAndPowersOffAfterTenSeconds() {
        FmRadioActivity activity = Host.radio();

        shadowOf(activity).clickMenuItem(R.id.menu_toggle_power);
        Host.run(100);
        // The first toggle shows the overlay at once and disables rescan. A second toggle five
        // seconds later brings the radio back immediately.
        assertTrue(Screen.visible(activity, R.id.fmradio_off_mode));
        assertFalse(Screen.menu(activity).findItem(R.id.menu_rescan).isEnabled());
        Host.run(5000);
        shadowOf(activity).clickMenuItem(R.id.menu_toggle_power);
        Host.run(100);
        assertFalse(Screen.visible(activity, R.id.fmradio_off_mode));
        assertTrue(Screen.menu(activity).findItem(R.id.menu_rescan).isEnabled());

        shadowOf(activity).clickMenuItem(R.id.menu_toggle_power);
        // After 11 seconds off the receiver has powered down. Turning it back on keeps the overlay
        // for its start-up time, and three seconds later it is playing 88.8 again.
        Host.run(11000);
        shadowOf(activity).clickMenuItem(R.id.menu_toggle_power);
        Host.run(100);
        // Powered off, the receiver needs its start-up time again.
        assertTrue(Screen.visible(activity, R.id.fmradio_off_mode));
        Host.run(3000);
        assertFalse(Screen.visible(activity, R.id.fmradio_off_mode));
        assertEquals("88.8", Screen.text(activity, R.id.frequency_indicator));
    }

    @Test
    public void poweredOffOnARecreatedScreenStaysOffAfterAVisitHome() {
        ActivityController<FmRadioActivity> controller = Host.launch(true);
        Host.run(8000);
        // The toggle is clicked on the recreated activity. After a stop and a start, four seconds
        // later the overlay is still showing.
        controller.recreate();
        Host.run(1000);

        shadowOf(controller.get()).clickMenuItem(R.id.menu_toggle_power);
        Host.run(100);
        controller.pause().stop();
        Host.run(500);
        controller.start().resume();
        Host.run(4000);
        assertTrue(Screen.visible(controller.get(), R.id.fmradio_off_mode));
    }

    @Test
    public void outputIndicatorAndMenuSwitchBetweenSpeakerAndHeadphones() {
        FmRadioActivity activity = Host.radio();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        assertTrue(Screen.menu(activity).findItem(R.id.menu_play_in_speaker).isVisible());

        // Clicking the output indicator turns the speakerphone on and swaps the menu to offer
        // headphones. The headphones item switches the output back.
        activity.findViewById(R.id.audio_output_indicator).performClick();
        Host.run(100);
        assertTrue(Screen.speaker(activity));
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(Screen.menu(activity).findItem(R.id.menu_play_in_headphones).isVisible());
        assertFalse(Screen.menu(activity).findItem(R.id.menu_play_in_speaker).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_play_in_headphones);
        Host.run(100);
        assertFalse(Screen.speaker(activity));
    }

    @Test
    public void monoIsForcedAndStereoAllowedAgain() {
        FmRadioActivity activity = Host.radio();

        shadowOf(activity).clickMenuItem(R.id.menu_play_in_mono);
        Host.run(1000);
        // Forcing mono changes the stereo indicator to MONO and shows the stereo item. Allowing
        // stereo brings the indicator back within a second.
        assertEquals("MONO", Screen.text(activity, R.id.stereo_indicator));
        assertTrue(Screen.menu(activity).findItem(R.id.menu_play_in_stereo).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_play_in_stereo);
        Host.run(1000);
        assertEquals("STEREO", Screen.text(activity, R.id.stereo_indicator));
    }

    static void chooseRegion(FmRadioActivity activity, int region) {
        shadowOf(activity).clickMenuItem(R.id.menu_select_region);
        Host.run(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(region);
        // Six seconds covers the rebuild that follows a region change.
        Host.run(6000);
    }

    static String scaleText(FmRadioActivity activity, int index) {
        ViewGroup texts = (ViewGroup) activity.findViewById(R.id.scale_frequency_texts);
        // A negative index counts from the end: with 8 labels, -1 picks child 7, the last one.
        return ((TextView) texts.getChildAt(index < 0 ? texts.getChildCount() + index : index))
                .getText().toString();
    }

    @Test
    public void regionChangeRebuildsBandScaleAndFormatterAndIsSaved() {
        FmRadioActivity activity = Host.radio();

        // Region 1 rebuilds the scale from 76 to 90, keeps 88.8 tuned, and saves 1 in the store.
        chooseRegion(activity, 1);
        assertEquals("76", scaleText(activity, 0));
        assertEquals("90", scaleText(activity, -1));
        assertEquals("88.8", Screen.text(activity, R.id.frequency_indicator));
        assertEquals(1, new SqLiteRadioStore(activity).loadRegion());

        chooseRegion(activity, 2);
        // Region 2 starts its scale at 88 and formats frequencies with two decimals, both for the
        // current station and after tuning next to 89.50.
        assertEquals("88", scaleText(activity, 0));
        assertEquals("88.80", Screen.text(activity, R.id.frequency_indicator));
        activity.findViewById(R.id.scale_next).performClick();
        Host.run(2000);
        assertEquals("89.50", Screen.text(activity, R.id.frequency_indicator));
    }

    @Test
    public void withNoSavedRegionAndNoSimCardTheRegionDialogOpensByItself() {
        // With the SIM absent and no region saved, the region dialog opens without any menu click.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Host.radio();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Set radio region", shadowOf(dialog).getTitle().toString());
    }
}
