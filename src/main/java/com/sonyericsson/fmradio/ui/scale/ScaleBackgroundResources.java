package com.sonyericsson.fmradio.ui.scale;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.sonyericsson.fmradio.R;

/**
 * This class contains the drawables that the Scale Background
 * are composed of and the width of a single drawable.
 */
public class ScaleBackgroundResources {

    private Drawable mLargePegDrawable;
    private Drawable mMediumPegDrawable;
    private Drawable mSmallPegDrawable;
    private Drawable mEmptyDrawable;

    /***
     * Creates a new background resources object with the peg drawables.
     * @param res the resources from which to load the background images
     */
    public ScaleBackgroundResources(Resources res) {
        mLargePegDrawable = res.getDrawable(R.drawable.radio_scale_peg);
        mMediumPegDrawable = res.getDrawable(R.drawable.radio_scale_peg_medium);
        mSmallPegDrawable = res.getDrawable(R.drawable.radio_scale_peg_small);
        mEmptyDrawable = res.getDrawable(R.drawable.radio_scale_peg_empty);

        // All four drawables must share one width, because getDrawableWidth reports a single value
        // for every block. Comparing small with medium, medium with large and large with empty
        // covers all pairs. A mismatch fails at construction instead of misaligning the scale.
        if ((mSmallPegDrawable.getIntrinsicWidth() != mMediumPegDrawable.getIntrinsicWidth())
                || (mMediumPegDrawable.getIntrinsicWidth() != mLargePegDrawable
                                                                    .getIntrinsicWidth())
                || (mLargePegDrawable.getIntrinsicWidth() != mEmptyDrawable.getIntrinsicWidth())) {
            throw new RuntimeException("All peg drawables must have the same width");
        }
    }

    /***
     * The drawable representing the large peg
     * @return the large peg drawable
     */
    public Drawable getLargePegDrawable() {
        return mLargePegDrawable;
    }

    /***
     * The drawable representing the medium peg
     * @return the medium peg drawable
     */
    public Drawable getMediumPegDrawable() {
        return mMediumPegDrawable;
    }

    /***
     * The drawable representing the small peg
     * @return the small peg drawable
     */
    public Drawable getSmallPegDrawable() {
        return mSmallPegDrawable;
    }

    /***
     * Returns a drawable representing an empty scale block
     * @return the empty drawable
     */
    public Drawable getEmptyDrawable() {
        return mEmptyDrawable;
    }

    /***
     * This method returns the intrinsic width of all drawables.
     * @return the width of all drawables
     */
    public int getDrawableWidth() {
        // The small peg stands in for all four drawables; this is valid only because the
        // constructor enforced equal widths.
        return mSmallPegDrawable.getIntrinsicWidth();
    }

}
