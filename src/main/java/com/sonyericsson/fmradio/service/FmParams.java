/*
 * Turns an integer region code into an FmBand that carries the lowest frequency, the highest
 * frequency and the channel offset for that region. getFmBandFromResources reads the region code
 * from the app resources and hands it to createFmBandForRegion, so the resource value decides the
 * band.
 */
package com.sonyericsson.fmradio.service;

import android.content.res.Resources;

import com.sonyericsson.fmradio.R;
import com.stericsson.hardware.fm.FmBand;

public class FmParams {

    public static final int FM_BAND_PARAMS_NOT_SET               = -1;

    public static final int FM_BAND_PARAMS_DEFAULT               = 0;
    public static final int FM_BAND_PARAMS_MIN_FREQ_DEFAULT      = 87500;
    public static final int FM_BAND_PARAMS_MAX_FREQ_DEFAULT      = 108000;
    public static final int FM_BAND_PARAMS_CHANNEL_OFFSET_DEFAULT = 100;

    public static final int FM_BAND_PARAMS_JAPAN                 = 1;
    public static final int FM_BAND_PARAMS_MIN_FREQ_JAPAN        = 76000;
    public static final int FM_BAND_PARAMS_MAX_FREQ_JAPAN        = 90000;
    public static final int FM_BAND_PARAMS_CHANNEL_OFFSET_JAPAN  = 100;

    public static final int FM_BAND_PARAMS_ITALY_THAILAND        = 2;
    public static final int FM_BAND_PARAMS_MIN_FREQ_ITALY_THAILAND = 87500;
    public static final int FM_BAND_PARAMS_MAX_FREQ_ITALY_THAILAND = 108000;
    public static final int FM_BAND_PARAMS_CHANNEL_OFFSET_ITALY_THAILAND = 50;

    /**
     * Only codes 1 and 2 have their own cases; any other value, including FM_BAND_PARAMS_NOT_SET
     * (-1) and 0, falls to the default band.
     */
    public static FmBand createFmBandForRegion(final int region) {
        int minFreq;
        int maxFreq;
        int channelOffset;
        switch (region) {
            case FM_BAND_PARAMS_JAPAN:
                minFreq = FM_BAND_PARAMS_MIN_FREQ_JAPAN;
                maxFreq = FM_BAND_PARAMS_MAX_FREQ_JAPAN;
                channelOffset = FM_BAND_PARAMS_CHANNEL_OFFSET_JAPAN;
                break;
            case FM_BAND_PARAMS_ITALY_THAILAND:
                minFreq = FM_BAND_PARAMS_MIN_FREQ_ITALY_THAILAND;
                maxFreq = FM_BAND_PARAMS_MAX_FREQ_ITALY_THAILAND;
                channelOffset = FM_BAND_PARAMS_CHANNEL_OFFSET_ITALY_THAILAND;
                break;
            default:
                minFreq = FM_BAND_PARAMS_MIN_FREQ_DEFAULT;
                maxFreq = FM_BAND_PARAMS_MAX_FREQ_DEFAULT;
                channelOffset = FM_BAND_PARAMS_CHANNEL_OFFSET_DEFAULT;
                break;
        }
        // minFreq is passed again as the fourth argument, so region 1 gives FmBand(76000, 90000,
        // 100, 76000).
        return new FmBand(minFreq, maxFreq, channelOffset, minFreq);
    }

    public static FmBand getFmBandFromResources(final Resources resources) {
        // Resources.getInteger throws Resources.NotFoundException if fm_region_param is not
        // defined.
        final int region = resources.getInteger(R.integer.fm_region_param);
        return createFmBandForRegion(region);
    }
}
