/*
 * Supplies a width and a peg drawable for each position of the scale background. Each position is
 * looked up in the model list, and its peg type is translated into one of the drawables held by
 * the shared ScaleBackgroundResources.
 */
package com.sonyericsson.fmradio.ui.scale;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ScaleBackgroundAdapter {

    /**
     * The list reference is kept as passed, so later changes to it appear in getCount and the
     * lookups.
     */
    private List<ScaleBackgroundModelItem> mModel;
    private ScaleBackgroundResources mBackgroundResources;

    public ScaleBackgroundAdapter(ArrayList<ScaleBackgroundModelItem> backgroundModel,
                                                                ScaleBackgroundResources resources) {
        mModel = backgroundModel;
        mBackgroundResources = resources;
    }

    public int getWidth(int position) {
        return mModel.get(position).width;
    }

    public Drawable getDrawable(int position) {
        int pegType = mModel.get(position).pegType;
        Drawable drawable = null;
        // NO_PEG returns null. A pegType of 1 gives the medium drawable, and an unknown value such
        // as 5 throws.
        switch (pegType) {
            case ScaleBackgroundModelItem.NO_PEG:
                break;
            case ScaleBackgroundModelItem.SMALL_PEG:
                drawable = mBackgroundResources.getSmallPegDrawable();
                break;
            case ScaleBackgroundModelItem.MEDIUM_PEG:
                drawable = mBackgroundResources.getMediumPegDrawable();
                break;
            case ScaleBackgroundModelItem.LARGE_PEG:
                drawable = mBackgroundResources.getLargePegDrawable();
                break;
            default:
                throw new IllegalArgumentException("invalid peg type: " + pegType);
        }

        return drawable;
    }

    public int getCount() {
        return mModel.size();
    }

}
