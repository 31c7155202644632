/*
 * Exercises favorites through the UI: the favorite button's dialog for adding, editing and
 * removing; the marks that favorites draw on the scale; the favorites menu list; and the content
 * description announced when a tune changes the frequency. addFavorite is shared with
 * BackgroundTest. It fills and saves the dialog on whatever station is current, so the tests tune
 * first and then call it. A null name keeps the dialog's prefilled name, while an empty string
 * replaces it.
 */
package com.sonyericsson.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sonyericsson.fmradio.ui.FavoriteUtils;
import com.sonyericsson.fmradio.ui.FmRadioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Jobs 4, 5 and 19: favorites from the screen, the favorites list and the announced frequency.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /** Opens the favorite dialog on the current station, types a name, picks a colour, saves. */
    static void addFavorite(FmRadioActivity activity, String name, int colorId) {
        activity.findViewById(R.id.btn_favorite).performClick();
        Host.run(100);
        // The latest alert dialog is whichever dialog opened last. The 100 ms wait before this
        // line lets the click open the favorite dialog first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.favorite_details_name)).setText(name);
        }
        ((RadioGroup) dialog.findViewById(R.id.favorite_color_selector)).check(colorId);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The 500 ms wait is eleven 50 ms clock steps, which lets the save update the button and
        // the scale before the caller goes on.
        Host.run(500);
    }

    @Test
    public void favoriteButtonAddsEditsAndRemovesTheCurrentStation() {
        FmRadioActivity activity = Host.radio();
        View button = activity.findViewById(R.id.btn_favorite);
        assertFalse(button.isSelected());

        button.performClick();
        Host.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.favorite_details_name);
        TextView charsLeft = (TextView) dialog.findViewById(R.id.chars_left_indicator);
        assertEquals("SR P1", name.getText().toString());
        // The name field starts with the station name, and the counter shows what is left: "SR P1"
        // is 5 characters, which leaves 3 of 8.
        assertEquals("3", charsLeft.getText().toString());
        name.setText("Radio One Classic");
        // The 17-character text is cut to its first 8 characters, "Radio On", and the counter
        // drops to 0.
        assertEquals("Radio On", name.getText().toString());
        assertEquals("0", charsLeft.getText().toString());
        ((RadioGroup) dialog.findViewById(R.id.favorite_color_selector)).check(R.id.color_3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(500);

        assertEquals("Favorite added", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isSelected());
        View mark = Screen.mark(activity, R.id.scale_favorites_view, 88800);
        assertEquals("Radio On",
                ((TextView) mark.findViewById(R.id.scale_favorite_text)).getText().toString());
        // The chosen colour is applied to the mark's bar as a MULTIPLY colour filter, so the test
        // compares against exactly that filter.
        assertEquals(new PorterDuffColorFilter(FavoriteUtils.COLOR_3, PorterDuff.Mode.MULTIPLY),
                ((ImageView) mark.findViewById(R.id.scale_favorite_bar)).getColorFilter());

        // Clicking the button on a station that is already a favorite reopens the dialog with the
        // saved name and colour. Its negative button removes the favorite along with its scale
        // mark.
        button.performClick();
        Host.run(100);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Radio On", ((EditText) dialog.findViewById(R.id.favorite_details_name))
                .getText().toString());
        assertEquals(R.id.color_3, ((RadioGroup) dialog.findViewById(
                R.id.favorite_color_selector)).getCheckedRadioButtonId());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(500);
        assertFalse(button.isSelected());
        assertTrue(Screen.marks(activity, R.id.scale_favorites_view).isEmpty());
    }

    @Test
    public void favoritesMenuListsThemAndPickingOneTunesToIt() {
        FmRadioActivity activity = Host.radio();
        // With no favorites yet, the favorites menu item is disabled.
        assertFalse(Screen.menu(activity).findItem(R.id.menu_favorites).isEnabled());

        addFavorite(activity, null, R.id.color_2);
        activity.findViewById(R.id.scale_next).performClick();
        Host.run(2000);
        addFavorite(activity, "", R.id.color_1);
        assertTrue(Screen.menu(activity).findItem(R.id.menu_favorites).isEnabled());
        // An empty name is kept as typed; the scale shows the frequency instead.
        assertEquals("89.5", ((TextView) Screen.mark(activity, R.id.scale_favorites_view, 89500)
                .findViewById(R.id.scale_favorite_text)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        Host.run(100);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        ListAdapter adapter = list.getAdapter();
        // Each row reads the frequency, a space and then the name, so the favorite with the empty
        // name shows "89.5 " with a trailing space.
        assertEquals("88.8 SR P1", ((TextView) adapter.getView(0, null, list)).getText());
        assertEquals("89.5 ", ((TextView) adapter.getView(1, null, list)).getText());
        // Clicking row 0 tunes to 88.8. The marks stay in ascending order no matter which favorite
        // is picked.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        Host.run(2000);
        assertEquals("88.8", Screen.text(activity, R.id.frequency_indicator));
        assertEquals(Arrays.asList(88800, 89500),
                Screen.marks(activity, R.id.scale_favorites_view));
    }

    @Test
    public void aTunedFrequencyChangeIsAnnounced() {
        FmRadioActivity activity = Host.radio();

        activity.findViewById(R.id.scale_next).performClick();
        Host.run(2000);
        // A tune changes the frequency indicator's content description to this sentence, so the
        // new frequency is announced.
        assertEquals("Frequency changed to 89.5 MHz",
                activity.findViewById(R.id.frequency_indicator).getContentDescription());
    }
}
