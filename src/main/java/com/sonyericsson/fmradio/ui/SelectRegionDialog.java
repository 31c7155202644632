/*
 * Shows a dialog with a single-choice list of three radio regions. newInstance stores the current
 * region in the fragment arguments, and onCreateDialog reads it back. If that region equals
 * FmParams.FM_BAND_PARAMS_NOT_SET, the region from the fm_region_param resource is preselected and
 * any pick counts as a change. Picking a region dismisses the dialog and hands the chosen list
 * index to the hosting FmRadioActivity's reloadNewFmBand, unless it repeats a region that was
 * already saved.
 */
package com.sonyericsson.fmradio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.fmradio.R;
import com.sonyericsson.fmradio.service.FmParams;
import com.sonyericsson.fmradio.util.LogUtil;

public class SelectRegionDialog extends DialogFragment {
    public static final String TAG = "select_region_dialog";

    private static final String ARG_CURRENT_REGION = "current_region";

    private int mCurrentRegion;

    /**
     * The region goes into the arguments Bundle rather than a field, so it is still there when the
     * fragment is recreated and onCreateDialog runs again.
     */
    public static SelectRegionDialog newInstance(int currentRegion) {
        SelectRegionDialog regionDialog = new SelectRegionDialog();

        Bundle arguments = new Bundle();
        arguments.putInt(ARG_CURRENT_REGION, currentRegion);
        regionDialog.setArguments(arguments);

        return regionDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCurrentRegion = getArguments().getInt(ARG_CURRENT_REGION);

        // The array order is the region numbering: mCurrentRegion is used as the checked index,
        // and the clicked index is passed on as the band.
        final CharSequence[] regions = {
                getString(R.string.fmradio_strings_region_default_txt),
                getString(R.string.fmradio_strings_region_japan_txt),
                getString(R.string.fmradio_strings_region_italy_thailand_txt),
        };

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),
                R.style.BiDiEnabledDialog);
        alertDialogBuilder.setTitle(R.string.fmradio_strings_dialog_title_set_radio_region_txt);
        boolean isRegionSaved = true;
        // No region has been saved yet; fall back to the default region
        if (mCurrentRegion == FmParams.FM_BAND_PARAMS_NOT_SET) {
            mCurrentRegion = getResources().getInteger(R.integer.fm_region_param);
            isRegionSaved = false;
        }
        // This is copied into a final local so the anonymous listener can read it.
        final boolean savedAlready = isRegionSaved;
        alertDialogBuilder.setSingleChoiceItems(regions, mCurrentRegion,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // For example, if region 1 is saved and item 1 is tapped, nothing reloads.
                        // If nothing was saved and the default 0 is preselected, tapping 0 still
                        // reloads.
                        if (which == mCurrentRegion && savedAlready) {
                            // The selected region is the same as the current
                            return;
                        }

                        LogUtil.logd("FM band changed to " + which);
                        // The cast requires the host to be FmRadioActivity; any other activity
                        // throws a ClassCastException.
                        FmRadioActivity activity = (FmRadioActivity)getActivity();
                        activity.reloadNewFmBand(which);
                    }
                });

        return alertDialogBuilder.create();
    }

}
