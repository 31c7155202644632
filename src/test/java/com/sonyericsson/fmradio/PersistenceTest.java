/*
 * Checks that stored radio state outlives the service. The test tunes, marks two favorites, then
 * powers off and tears down the activity until no FmService instance is left. It then relaunches
 * and reads the screen. A second round switches region and restarts again to show which stored
 * entries the new band keeps. restart is the shared step; its null-service check ensures that what
 * is seen afterwards came back from storage rather than from a still-running service.
 */
package com.sonyericsson.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.sonyericsson.fmradio.service.FmService;
import com.sonyericsson.fmradio.ui.FmRadioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * Job 18: stations, favorites, the last frequency and the region survive a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    /** Powers the radio off and closes the screen, so the service ends; then launches again. */
    private static ActivityController<FmRadioActivity> restart(
            ActivityController<FmRadioActivity> controller) {
        shadowOf(controller.get()).clickMenuItem(R.id.menu_toggle_power);
        Host.run(100);
        controller.pause().stop().destroy();
        Host.run(500);
        // Without this check, a service surviving the teardown could hand back its in-memory
        // state, and the test would pass without anything having been persisted.
        assertNull(PhoneContextImpl.service(FmService.class));
        controller = Host.launch(true);
        Host.run(4000);
        return controller;
    }

    @Test
    public void stationsFavoritesFrequencyAndRegionSurviveARestart() {
        ActivityController<FmRadioActivity> controller = Host.launch(true);
        Host.run(8000);
        // The first favorite is taken at the frequency tuned after start-up, which the later
        // assertions show to be 88.8 MHz.
        FavoritesTest.addFavorite(controller.get(), null, R.id.color_1);
        // Stepping back from the lowest station wraps to the top of the band, 107.0 MHz, where the
        // second favorite goes.
        controller.get().findViewById(R.id.scale_previous).performClick();
        Host.run(2000);
        FavoritesTest.addFavorite(controller.get(), null, R.id.color_4);

        controller = restart(controller);
        FmRadioActivity activity = controller.get();
        assertEquals("107.0", Screen.text(activity, R.id.frequency_indicator));
        assertEquals("Mix Mega", Screen.station(activity));
        assertEquals(20, Screen.marks(activity, R.id.scale_stations_view).size());
        assertEquals(Arrays.asList(88800, 107000),
                Screen.marks(activity, R.id.scale_favorites_view));

        // Japan's band ends at 90 MHz: the entries above it are dropped.
        MenuTest.chooseRegion(activity, 1);
        controller = restart(controller);
        activity = controller.get();
        // After the switch the scale starts at 76 and 107.0 lies outside the band, so the tuned
        // frequency falls back to 76.0 while 88.8 and 89.5 remain.
        assertEquals("76", MenuTest.scaleText(activity, 0));
        assertEquals("76.0", Screen.text(activity, R.id.frequency_indicator));
        assertEquals(Arrays.asList(88800, 89500),
                Screen.marks(activity, R.id.scale_stations_view));
        assertEquals(Arrays.asList(88800), Screen.marks(activity, R.id.scale_favorites_view));
    }
}
