/*
 * Drives the radio in Robolectric and checks how it behaves away from its screen: the foreground
 * notification that FmService posts once the activity stops, that notification's next, previous
 * and shut-down buttons, and headset-button broadcasts. Each test builds a fresh phone through
 * Host, advances the clock with Host.run so the main looper and background threads make progress,
 * and then reads either the inflated notification or the activity's widgets. notification() and
 * rds() read the notification, and press() sends bursts of headset-hook key events that the tests
 * count as one gesture.
 */
package com.sonyericsson.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sonyericsson.fmradio.service.FmService;
import com.sonyericsson.fmradio.ui.FmRadioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 13 and 14: playing in the background with a notification, and the headset button.
 * The service also ends cleanly after the screen went off (jobs 15 and 17 share that end).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /** The foreground notification's content, as the status bar shows it. */
    private static View notification() {
        // This reads the last foreground notification from the running service's shadow. It needs
        // the service to exist and to have gone foreground; otherwise the next line has nothing to
        // inflate.
        Notification notification =
                shadowOf(PhoneContextImpl.service(FmService.class)).getLastForegroundNotification();
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so that its
        // views can be found and clicked like ordinary ones.
        return notification.contentView.apply(RuntimeEnvironment.getApplication(),
                new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static String rds(View notification) {
        return ((TextView) notification.findViewById(R.id.rds)).getText().toString();
    }

    @Test
    public void leavingThePlayingScreenKeepsTheServiceInTheForegroundWithItsButtons() {
        ActivityController<FmRadioActivity> controller = Host.launch(true);
        Host.run(8000);
        FavoritesTest.addFavorite(controller.get(), null, R.id.color_1);
        // Stopping the activity is what puts the service in the foreground. The 100 ms wait runs
        // three 50 ms clock steps so the notification has been posted before it is read.
        controller.pause().stop();
        Host.run(100);

        FmService service = PhoneContextImpl.service(FmService.class);
        View view = notification();
        // The favorite added before stopping is on 88.8, so its indicator shows. Next tunes to
        // 89.5, which is no favorite, so the indicator is gone there.
        assertEquals("88.8 MHz SR P1", rds(view));
        assertEquals(View.VISIBLE, view.findViewById(R.id.favorite_indicator).getVisibility());
        view.findViewById(R.id.next).performClick();
        Host.run(2000);
        view = notification();
        assertEquals("89.5 MHz SR P4", rds(view));
        assertEquals(View.GONE, view.findViewById(R.id.favorite_indicator).getVisibility());
        view.findViewById(R.id.prev).performClick();
        Host.run(2000);
        assertEquals("88.8 MHz SR P1", rds(notification()));

        // Returning to the screen takes the service out of the foreground. The activity must be
        // stopped again before there is a fresh notification whose shut-down button can be
        // clicked.
        controller.restart().resume();
        Host.run(100);
        assertTrue(shadowOf(service).isForegroundStopped());
        controller.pause().stop();
        Host.run(100);
        notification().findViewById(R.id.shutDown).performClick();
        // After shut-down, 11 seconds of clock pass before the test checks that the service no
        // longer exists.
        Host.run(11000);
        assertNull(PhoneContextImpl.service(FmService.class));
    }

    /**
     * Each press is an ACTION_DOWN headset-hook key event inside a media-button broadcast.
     * Host.run(50) idles twice (t = 0 and 50), so presses land about 100 ms apart. The closing
     * two-second wait lets the whole burst be handled as one gesture before the test asserts.
     */
    private static void press(int times) {
        for (int i = 0; i < times; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
            Host.run(50);
        }
        Host.run(2000);
    }

    @Test
    public void headsetButtonTogglesPowerAndStepsThroughFavorites() {
        FmRadioActivity activity = Host.radio();
        // Two favorites are set up, one on 88.8 and one on the station that previous tunes to from
        // there, which the later assertions show is 107.0.
        FavoritesTest.addFavorite(activity, null, R.id.color_1);
        activity.findViewById(R.id.scale_previous).performClick();
        Host.run(2000);
        FavoritesTest.addFavorite(activity, null, R.id.color_1);

        // From 107.0 a double press lands on 88.8, a triple press lands back on 107.0, and a
        // single press toggles the power-off overlay.
        press(2);
        assertEquals("88.8", Screen.text(activity, R.id.frequency_indicator));
        press(3);
        assertEquals("107.0", Screen.text(activity, R.id.frequency_indicator));
        press(1);
        assertTrue(Screen.visible(activity, R.id.fmradio_off_mode));
        press(1);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fmradio_off_mode).getVisibility());

        // Removing 107.0 leaves 88.8 as the only favorite: once on it, there is none further.
        activity.findViewById(R.id.btn_favorite).performClick();
        Host.run(100);
        // The favorite dialog's negative button removes the current station from the favorites.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        press(2);
        assertEquals("88.8", Screen.text(activity, R.id.frequency_indicator));
        press(2);
        assertEquals("88.8", Screen.text(activity, R.id.frequency_indicator));
        // Repeating the double press on the only favorite leaves the tuning unchanged and shows
        // this toast.
        assertEquals("No more favorites. Add the station as a favorite.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTheScreenWentOffThePausedServiceEndsQuietlyAndAPressStartsItAgain() {
        ActivityController<FmRadioActivity> controller = Host.launch(true);
        Host.run(8000);
        controller.pause().stop();
        Host.run(100);
        // The screen-off broadcast is sent while the activity is stopped. The press then pauses
        // the radio, and 11 seconds later the service has ended on its own.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        press(1);
        Host.run(11000);
        assertNull(PhoneContextImpl.service(FmService.class));
        press(1);
        assertNotNull(PhoneContextImpl.service(FmService.class));
    }

    @Test
    public void withNoServiceRunningAPressStartsTheServiceAndTheRadio() {
        // The phone is prepared with a headset and without TrackID, but no activity is launched,
        // so no service runs until the press.
        Host.phone(true, false);
        assertNull(PhoneContextImpl.service(FmService.class));
        press(1);
        // Eight seconds is the same wait Host.radio uses to cover the first start and scan.
        Host.run(8000);
        assertNotNull(PhoneContextImpl.service(FmService.class));
        assertEquals("88.8 MHz SR P1", rds(notification()));
    }
}
