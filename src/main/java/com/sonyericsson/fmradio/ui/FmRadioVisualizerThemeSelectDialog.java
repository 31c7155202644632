/*
 * Lets the user pick one of five music-visualizer themes from a single-choice list and saves the
 * choice to the visualizer preferences. initialize builds the dialog with the stored theme checked
 * and must run before show. Tapping a list item stores the theme, tells the listener and closes
 * the dialog, while Cancel only cancels it.
 */
package com.sonyericsson.fmradio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sonyericsson.fmradio.R;
import com.sonyericsson.fmradio.util.LogUtil;
import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXTheme;
import com.sonyericsson.musicvisualizer.MusicVisualizerPreference;
import com.sonyericsson.musicvisualizer.UXMusicData;

/**
 * Music Visualizer Theme Select Dialog.
 * {@link MusicVisualizerPreference}
 */
class FmRadioVisualizerThemeSelectDialog implements
        DialogInterface.OnClickListener {
    /** Debug category */
    private static final String TAG = "FmRadioVisualizerThemeSelectDialog";

    /**
     * Kept in the same order as mThemes, because the list position the user taps is used directly
     * as an index into mThemes.
     */
    private final int[] STRING_RESID_ARRAY = {
            R.string.fmradio_strings_visualizer_dialog_off_txt,
            R.string.fmradio_strings_visualizer_dialog_gate_txt,
            R.string.fmradio_strings_visualizer_dialog_glow_txt,
            R.string.fmradio_strings_visualizer_dialog_animal_txt,
            R.string.fmradio_strings_visualizer_dialog_balloon_txt};

    private final UXTheme[] mThemes = { UXTheme.Off, UXTheme.Gate, UXTheme.Glow, UXTheme.Animal, UXTheme.Balloon };

    private Context mContext = null;
    private AlertDialog mDialog = null;
    private UXThemeSelectDialogListener mListener = null;

    /**
     * Builds the dialog with the current theme preselected.
     */
    public void initialize(Context context, UXThemeSelectDialogListener listener) {
        LogUtil.logd(TAG, "initialize");

        mContext = context;
        mListener = listener;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        alertDialogBuilder.setTitle(R.string.fmradio_strings_visualizer_dialog_title_txt);

        String[] stringArray = new String[STRING_RESID_ARRAY.length];
        for (int ct = 0; ct < stringArray.length; ct++) {
            stringArray[ct] = mContext.getResources().getString(STRING_RESID_ARRAY[ct]);
        }

        UXTheme currentTheme = MusicVisualizerPreference.getVisualizeTheme(mContext);
        LogUtil.logd(TAG, "currentTheme: " + currentTheme.ordinal());
        // A stored theme that matches none of the five leaves the first entry, Off, checked.
        int selectedItem = 0;
        if (currentTheme == UXTheme.Off) {
            selectedItem = 0;
        } else if (currentTheme == UXTheme.Gate) {
            selectedItem = 1;
        } else if (currentTheme == UXTheme.Glow) {
            selectedItem = 2;
        } else if (currentTheme == UXTheme.Animal) {
            selectedItem = 3;
        } else if (currentTheme == UXTheme.Balloon) {
            selectedItem = 4;
        }
        // This object is registered as the listener for both list taps and the Cancel button.
        // onClick tells them apart by the value it receives.
        alertDialogBuilder.setSingleChoiceItems(stringArray, selectedItem, this);
        mDialog = alertDialogBuilder.create();
        mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), this);
    }

    /**
     * Show dialog.
     */
    public void show() {
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // List taps arrive as the non-negative item position, so for example 2 selects Glow. The
        // negative-button constant is negative, so the two branches cannot overlap.
        if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            // Cancel button
            mDialog.cancel();
        } else if (whichButton >= 0) {
            // List button
            UXTheme selectedTheme = mThemes[whichButton];
            LogUtil.logd(TAG, "selectedTheme:" + selectedTheme.ordinal());
            MusicVisualizerPreference.setVisualizerTheme(mContext, selectedTheme);
            // The listener receives null for the music data, so only the theme is passed on. It is
            // called after the preference is saved, so it can read the new value.
            mListener.onNotifyUXThemeChanged(null, selectedTheme);
            mDialog.dismiss();
        }
    }

    public void setUXThemeSelectDialogListener(UXThemeSelectDialogListener listener) {
        mListener = listener;
    }

    /**
     * Listener
     */
    public interface UXThemeSelectDialogListener {
        public void onNotifyUXThemeChanged(UXMusicData music, UXTheme theme);
    }
}
