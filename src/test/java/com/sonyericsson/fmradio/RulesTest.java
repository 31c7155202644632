/*
 * Unit checks on classes below the screen, driven directly without an activity. SpringDynamics
 * must settle on a pinned position and let friction stop a push, and WidgetUtils.wrapPosition must
 * map negative positions onto the scale. RadioStationHandler, backed by MockRadioStore, must
 * handle favorite navigation, nearest-station ties and range removal. settle is the shared helper
 * that steps the motion the way the scale does.
 */
package com.sonyericsson.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.fmradio.mock.MockRadioStore;
import com.sonyericsson.fmradio.service.RadioStationHandler;
import com.sonyericsson.fmradio.ui.widget.SpringDynamics;
import com.sonyericsson.fmradio.ui.widget.WidgetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.ArrayList;

/**
 * The rules the jobs rest on: the scale's motion, favorite navigation and the station list.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Runs the motion in 15 ms steps, as the scale does, until it rests; returns the time. */
    private static long settle(SpringDynamics dynamics) {
        long now = 0;
        while (!dynamics.isAtRest(0.5f, 0.5f)) {
            now += 15;
            dynamics.update(now);
            // Fails after 10 s of simulated time, about 666 steps, so a motion that never settles
            // ends the test instead of looping forever.
            assertTrue("never rests", now < 10000);
        }
        // Called once at rest so the final position and speed can be compared exactly, as the
        // zero-tolerance asserts below do.
        dynamics.adjustPositionAndVelocity();
        return now;
    }

    @Test
    public void springEndsExactlyOnThePinnedPositionAndFrictionStopsAFling() {
        SpringDynamics dynamics = new SpringDynamics();
        dynamics.setFriction(3.0f);
        dynamics.setSpring(100, 0.5f);
        // Equal min and max pin the spring's target at -210, so from 0 with no speed the spring
        // has to pull all the way there.
        dynamics.setMinPosition(-210);
        dynamics.setMaxPosition(-210);
        dynamics.setState(0, 0, 0);
        settle(dynamics);
        assertEquals(-210f, dynamics.getPosition(), 0f);
        assertEquals(0f, dynamics.getVelocity(), 0f);

        // With the bounds opened wide the spring has nothing to pull against, so only friction
        // stops the state started with 900 as its second argument; it must come to rest beyond 100
        // but short of 900.
        dynamics.setMinPosition(-Integer.MAX_VALUE);
        dynamics.setMaxPosition(Integer.MAX_VALUE);
        dynamics.setState(0, 900, 0);
        settle(dynamics);
        assertTrue(dynamics.getPosition() > 100 && dynamics.getPosition() < 900);
    }

    @Test
    public void aPositionLeftOfTheScaleWrapsOntoIt() {
        // -3 on a scale of 10 becomes 7, and -10 lands exactly on 0 rather than on 10.
        assertEquals(7, WidgetUtils.wrapPosition(-3, 10));
        assertEquals(0, WidgetUtils.wrapPosition(-10, 10));
    }

    @Test
    public void favoriteNavigationWrapsAndNeverReturnsTheCurrentOne() {
        RadioStationHandler handler = new RadioStationHandler(new MockRadioStore());
        handler.addFavorite(88000, "A", 0);
        assertNull(handler.getNextFavorite(88000));
        assertNull(handler.getPreviousFavorite(88000));
        // With one favorite there is nowhere to go from it, but from any other frequency it is a
        // target.
        assertFalse(handler.canNavigateFavorites(88000));
        assertTrue(handler.canNavigateFavorites(90000));

        handler.addFavorite(95000, "B", 0);
        handler.addFavorite(101000, "C", 0);
        assertEquals(Integer.valueOf(101000), handler.getNextFavorite(95000));
        // Past the highest favorite, next wraps to the lowest; previous from a non-favorite such
        // as 100000 gives the nearest lower one, 95000.
        assertEquals(Integer.valueOf(88000), handler.getNextFavorite(101000));
        assertEquals(Integer.valueOf(101000), handler.getPreviousFavorite(88000));
        assertEquals(Integer.valueOf(95000), handler.getPreviousFavorite(100000));
    }

    @Test
    public void passedOverStationsAreDroppedAcrossTheBandEndAndTiesGoLow() {
        RadioStationHandler handler = new RadioStationHandler(new MockRadioStore());
        for (int frequency : new int[] {88000, 92000, 95000, 101000, 107000}) {
            handler.addStation(frequency);
        }
        // 90000 is 2000 away from both 88000 and 92000; the tie goes to the lower one.
        assertEquals(Integer.valueOf(88000), handler.findClosestStation(90000));

        // The range from 101000 up to 92000 runs across the band end, so 107000 and 88000 go while
        // both endpoints stay; the plain range 92000 to 101000 then drops only 95000.
        handler.removeStationRange(101000, 92000);
        assertEquals(Arrays.asList(92000, 95000, 101000),
                new ArrayList<Integer>(handler.getStations().keySet()));
        handler.removeStationRange(92000, 101000);
        assertEquals(Arrays.asList(92000, 101000),
                new ArrayList<Integer>(handler.getStations().keySet()));
    }
}
