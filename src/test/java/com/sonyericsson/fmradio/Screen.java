/*
 * Static helpers that read the running activity's views: text, visibility, the sorted mark
 * frequencies of a scale row, one mark by frequency, a freshly built options menu and the output
 * indicator. describe combines them, plus the latest alert dialog, into a plain-text summary that
 * Start prints.
 */
package com.sonyericsson.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the radio screen shows, the way a person looking at it would.
 */
public final class Screen {

    private Screen() {
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The station name, which shows in place of the frequency while there is one. */
    public static String station(Activity activity) {
        View view = activity.findViewById(R.id.frequency_text_indicator);
        // An alpha of 0 counts as no station, so a hidden name with stale text reads as the empty
        // string.
        return view.getAlpha() > 0 ? ((TextView) view).getText().toString() : "";
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The frequencies of the marks on the stations or favorites row of the scale. */
    public static List<Integer> marks(Activity activity, int row) {
        ViewGroup group = (ViewGroup) activity.findViewById(row);
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Each mark carries its frequency as an Integer tag; a view with another tag type
            // would fail this cast.
            result.add((Integer) group.getChildAt(i).getTag());
        }
        // Sorted so callers can compare with a fixed ascending list, whatever order the row holds
        // its children in.
        java.util.Collections.sort(result);
        return result;
    }

    /** The mark of the given frequency on the stations or favorites row of the scale. */
    public static View mark(Activity activity, int row, int frequency) {
        ViewGroup group = (ViewGroup) activity.findViewById(row);
        for (int i = 0; i < group.getChildCount(); i++) {
            // The int is boxed, so Integer.equals matches tags of equal value; a child with no tag
            // would throw here.
            if (group.getChildAt(i).getTag().equals(frequency)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no mark for " + frequency);
    }

    /** The options menu, created and prepared as the action bar does. */
    public static Menu menu(Activity activity) {
        // A new menu on each call, so it reflects the activity's state at the moment
        // onPrepareOptionsMenu runs; callers keep and re-read the same object.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static boolean speaker(Activity activity) {
        // True when the indicator's content description equals that string; String.valueOf turns a
        // missing description into "null", which reads as headphones.
        return activity.getString(R.string.fmradio_strings_menu_play_in_headphones_ics_txt)
                .equals(String.valueOf(activity.findViewById(R.id.audio_output_indicator)
                        .getContentDescription()));
    }

    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("Frequency: ").append(text(activity, R.id.frequency_indicator)).append('\n');
        sb.append("Station: ").append(station(activity)).append('\n');
        sb.append("Sound: ").append(text(activity, R.id.stereo_indicator)).append('\n');
        sb.append("Output: ").append(speaker(activity) ? "speaker" : "headphones").append('\n');
        sb.append("Stations on the scale: ").append(marks(activity, R.id.scale_stations_view))
                .append('\n');
        sb.append("Favorites on the scale: ").append(marks(activity, R.id.scale_favorites_view))
                .append('\n');
        sb.append("Power-off layer: ")
                .append(visible(activity, R.id.fmradio_off_mode) ? "covers the screen" : "gone")
                .append('\n');
        // Only the most recent alert dialog is checked, and it is listed only while it is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("Dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
        }
        return sb.toString();
    }
}
