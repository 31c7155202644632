/*
 * Drives the options menu of a started FmRadioActivity to check two things. First, the visualizer
 * theme chosen from a dialog is stored, and it decides whether a UXVisualizerSurfaceView sits next
 * to radio_main and what background radio_main gets. Second, menu_trackid and menu_facebook_like
 * show only when a matching activity and a bindable service are registered with the shadow package
 * manager and application. When they show, they start activities with the expected actions and
 * extras. Host starts the radio and Screen builds the menu.
 */
package com.sonyericsson.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.ViewGroup;

import com.sonyericsson.fmradio.ui.FmRadioActivity;
import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXTheme;
import com.sonyericsson.musicvisualizer.MusicVisualizerPreference;
import com.sonyericsson.musicvisualizer.UXVisualizerSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 11 and 12: the visualizer theme and the TrackID items.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenExtrasTest {

    private static boolean visualizerShown(FmRadioActivity activity) {
        // The visualizer view is looked for among the siblings of radio_main, in the parent they
        // share.
        ViewGroup base = (ViewGroup) activity.findViewById(R.id.radio_main).getParent();
        for (int i = 0; i < base.getChildCount(); i++) {
            if (base.getChildAt(i) instanceof UXVisualizerSurfaceView) {
                return true;
            }
        }
        return false;
    }

    private static void chooseTheme(FmRadioActivity activity, int row) {
        // The item opens the theme dialog; the 100 ms run lets it appear before the latest dialog
        // is fetched, and the 1000 ms run after the click lets the view and background change.
        shadowOf(activity).clickMenuItem(R.id.menu_visualizer);
        Host.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(row);
        Host.run(1000);
    }

    @Test
    public void visualizerThemeIsSavedAndTheViewAndBackgroundFollowIt() {
        FmRadioActivity activity = Host.radio();
        assertTrue(visualizerShown(activity));

        chooseTheme(activity, 0);
        // Row 0 selects Off and row 1 Gate; the choice is read back from the stored preference,
        // not from the screen.
        assertEquals(UXTheme.Off, MusicVisualizerPreference.getVisualizeTheme(activity));
        assertFalse(visualizerShown(activity));
        // Off removes the view and leaves radio_main without a plain colour background; Gate
        // restores the view and paints the background with the theme's colour resource.
        assertFalse(activity.findViewById(R.id.radio_main).getBackground()
                instanceof ColorDrawable);

        chooseTheme(activity, 1);
        assertEquals(UXTheme.Gate, MusicVisualizerPreference.getVisualizeTheme(activity));
        assertTrue(visualizerShown(activity));
        assertEquals(activity.getColor(R.color.radio_visualizer_gate_theme_bg_color),
                ((ColorDrawable) activity.findViewById(R.id.radio_main).getBackground())
                        .getColor());
    }

    @Test
    public void withoutTrackIdItsItemsStayHidden() {
        FmRadioActivity activity = Host.radio();
        Menu menu = Screen.menu(activity);
        // Runs the looper so that any update posted while the menu was prepared has reached the
        // items before they are checked.
        Host.run(100);
        assertFalse(menu.findItem(R.id.menu_trackid).isVisible());
        assertFalse(menu.findItem(R.id.menu_facebook_like).isVisible());
    }

    @Test
    public void withTrackIdItsItemsShowAndLaunchItWithTheRadioAsSource() {
        // The TrackID app: an activity for its launch action and a like-service that allows.
        ComponentName trackId = new ComponentName("com.sonyericsson.trackid", "TrackId");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(trackId);
        // The filter needs CATEGORY_DEFAULT for an implicit startActivity with the launch action
        // to resolve to this activity.
        IntentFilter filter = new IntentFilter("com.sonyericsson.trackid.intent.action.LAUNCH");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(trackId, filter);
        Messenger likeService = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Answers each message by sending a message with what = 1 back to its replyTo.
                    msg.replyTo.send(Message.obtain(null, 1));
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Binding with this action now connects to the Messenger's binder under the trackId
        // component.
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(new Intent(
                        "com.sonyericsson.trackid.intent.FB_LIKE_ALLOWED_SERVICE"), trackId,
                        likeService.getBinder());
        // The activity is built only after the registrations above, so anything it looks up during
        // set-up already finds them.
        Host.phone(true, true);
        FmRadioActivity activity = Robolectric.buildActivity(FmRadioActivity.class).setup().get();
        Host.run(8000);

        Menu menu = Screen.menu(activity);
        Host.run(100);
        assertTrue(menu.findItem(R.id.menu_trackid).isVisible());
        assertTrue(menu.findItem(R.id.menu_facebook_like).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_trackid);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sonyericsson.trackid.intent.action.LAUNCH", launched.getAction());
        // The source extra carries the app's own package name; audiosource is read with 0 as its
        // default, so a missing extra fails the check against 9.
        assertEquals("com.sonyericsson.fmradio", launched.getStringExtra("source"));
        assertEquals(9, launched.getIntExtra("audiosource", 0));
        shadowOf(activity).clickMenuItem(R.id.menu_facebook_like);
        launched = shadowOf(activity).getNextStartedActivity();
        // The like item starts a different action but carries the same audiosource.
        assertEquals("com.sonyericsson.trackid.intent.action.LIKE", launched.getAction());
        assertEquals(9, launched.getIntExtra("audiosource", 0));
    }
}
