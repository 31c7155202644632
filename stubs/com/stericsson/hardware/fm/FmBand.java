// Stand-in for the FM chip API's band description (a device API, not to be had here): a band from
// minFrequency to maxFrequency in kHz with one channel every channelOffset kHz.
package com.stericsson.hardware.fm;

public class FmBand {

    private final int mMinFrequency;
    private final int mMaxFrequency;
    private final int mChannelOffset;
    private final int mDefaultFrequency;

    public FmBand(int minFrequency, int maxFrequency, int channelOffset, int defaultFrequency) {
        mMinFrequency = minFrequency;
        mMaxFrequency = maxFrequency;
        mChannelOffset = channelOffset;
        mDefaultFrequency = defaultFrequency;
    }

    public int getMinFrequency() {
        return mMinFrequency;
    }

    public int getMaxFrequency() {
        return mMaxFrequency;
    }

    public int getChannelOffset() {
        return mChannelOffset;
    }

    public int getDefaultFrequency() {
        return mDefaultFrequency;
    }

    /**
     * True only inside [min, max] and on the channel grid counted from min.
     */
    public boolean isFrequencyValid(int frequency) {
        return frequency >= mMinFrequency && frequency <= mMaxFrequency
                && (frequency - mMinFrequency) % mChannelOffset == 0;
    }
}
