/*
 * Drives the scale of a started FmRadioActivity with clicks on scale_next and scale_previous, a
 * synthetic drag, and taps on marks. It then checks the frequency text, the station name and,
 * through centred, that the scale stopped with the tuned frequency under its centre. The last test
 * also opens the list shown for marks too close together to tell apart, and picks from it through
 * the window manager's newest view.
 */
package com.sonyericsson.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.sonyericsson.fmradio.ui.FmRadioActivity;
import com.sonyericsson.fmradio.ui.widget.VernissageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * Jobs 2 and 3: stepping through stations and tuning on the scale.
 */
@RunWith(RobolectricTestRunner.class)
public class TuningTest {

    private static String frequency(FmRadioActivity activity) {
        return Screen.text(activity, R.id.frequency_indicator);
    }

    @Test
    public void nextAndPreviousScanToTheNeighbouringStationsWrappingAtTheBandEnds() {
        FmRadioActivity activity = Host.radio();

        // Starting from 88.8, next moves to 89.5; two previous steps go back to 88.8 and then wrap
        // past the band start to the highest station, 107.0.
        activity.findViewById(R.id.scale_next).performClick();
        Host.run(2000);
        assertEquals("89.5", frequency(activity));
        assertEquals("SR P4", Screen.station(activity));
        assertTrue(centred(activity, 89500));

        activity.findViewById(R.id.scale_previous).performClick();
        Host.run(2000);
        activity.findViewById(R.id.scale_previous).performClick();
        Host.run(2000);
        assertEquals("107.0", frequency(activity));
        assertEquals("Mix Mega", Screen.station(activity));
        assertTrue(centred(activity, 107000));
    }

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Where the scale must stand to have the frequency under its centre (default band). */
    private static boolean centred(FmRadioActivity activity, int frequency) {
        VernissageView scale = (VernissageView) activity.findViewById(R.id.scale_background);
        // For 89500: (89500 - 87452) × 21 / 100 = 430.08, rounded to 430 px.
        int pixel = Math.round((frequency - 87452) * 21 / 100f);
        // Accepts any scale position that differs from the exact one by a whole multiple of 21 ×
        // 206 + 40 = 4366 px; any other offset leaves a non-zero remainder.
        return (scale.getWidth() / 2 - scale.getPosition() - pixel) % (21 * 206 + 40) == 0;
    }

    @Test
    public void draggingTheScaleTunesToTheChannelItSettlesOn() {
        FmRadioActivity activity = Host.radio();
        View scale = activity.findViewById(R.id.frequency_scale);

        // Seven channels of 21 px lie between 88.8 and 89.5; the scale moves half the finger.
        touch(scale, MotionEvent.ACTION_DOWN, 305);
        // The finger travels from 305 to 11, 294 px in 10 px steps with 10 ms between them; half
        // of that, 147 px, is seven 21 px channels.
        for (int x = 295; x >= 11; x -= 10) {
            Host.run(10);
            touch(scale, MotionEvent.ACTION_MOVE, Math.max(x, 11));
        }
        // The finger rests at its last point for 300 ms before the final move and release; the 3 s
        // run afterwards lets the scale settle and tune.
        Host.run(300);
        touch(scale, MotionEvent.ACTION_MOVE, 11);
        touch(scale, MotionEvent.ACTION_UP, 11);
        Host.run(3000);

        assertEquals("89.5", frequency(activity));
        assertEquals("SR P4", Screen.station(activity));
        assertTrue(centred(activity, 89500));
    }

    /** Taps a row of the scale (stations or favorites) at the given x, near the row's top. */
    private static void tap(FmRadioActivity activity, int row, float x) {
        View scale = activity.findViewById(R.id.frequency_scale);
        View view = activity.findViewById(row);
        // The row's top plus its parent's top, then 8 px further down, gives a y just inside the
        // row in the coordinates of frequency_scale, which receives the events.
        float y = ((View) view.getParent()).getTop() + view.getTop() + 8;
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and one point: a tap with no movement or delay.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            scale.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void tappingAStationOrFavoriteMarkTunesToItAndCloseMarksOpenTheClusterList() {
        FmRadioActivity activity = Host.radio();
        // The favorite goes on 88.8, the frequency tuned at start, which gives the favorites row a
        // mark to tap.
        FavoritesTest.addFavorite(activity, null, R.id.color_1);
        View p4 = Screen.mark(activity, R.id.scale_stations_view, 89500);
        tap(activity, R.id.scale_stations_view, p4.getLeft() + p4.getWidth() / 2f);
        Host.run(2000);
        assertEquals("89.5", frequency(activity));
        assertTrue(centred(activity, 89500));
        View p1 = Screen.mark(activity, R.id.scale_favorites_view, 88800);
        // A point 2 px inside the mark's left edge still hits it.
        tap(activity, R.id.scale_favorites_view, p1.getLeft() + 2);
        Host.run(2000);
        assertEquals("88.8", frequency(activity));

        // Scroll Ch1 and Ch2 (98.1 and 98.2, one channel apart) into view and tap between them.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.scale_next).performClick();
            Host.run(2000);
        }
        // Four next steps from 88.8 end on 98.0, which brings 98.1 and 98.2 onto the scale.
        assertEquals("98.0", frequency(activity));
        View ch1 = Screen.mark(activity, R.id.scale_stations_view, 98100);
        View ch2 = Screen.mark(activity, R.id.scale_stations_view, 98200);
        Host.run(800);
        // The point halfway between the two marks' facing edges is close to both, which opens a
        // list instead of tuning.
        tap(activity, R.id.scale_stations_view, (ch1.getRight() + ch2.getLeft()) / 2f);

        ShadowWindowManagerImpl windowManager =
                Shadow.extract(activity.getSystemService(WindowManager.class));
        List<View> windows = windowManager.getViews();
        // The list is the first child of the most recently added window.
        ListView list = (ListView) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter holds the mark views themselves, so the row is found by comparing with ch2
        // rather than by assuming an order.
        int row = list.getAdapter().getItem(0) == ch2 ? 0 : 1;
        list.performItemClick(null, row, row);
        Host.run(2000);
        assertEquals("98.2", frequency(activity));
        assertEquals("Ch2", Screen.station(activity));
    }
}
