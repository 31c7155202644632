package com.sonyericsson.fmradio.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.stericsson.hardware.fm.FmBand;

import java.util.Locale;

/**
 * Utility class for formatting frequencies.
 */
public class FrequencyFormatter implements Parcelable {

    private int mNbrDecimals;

    /**
     * Constructs a formatter for a certain band.
     * 
     * @param band the band to format frequencies for
     */
    public FrequencyFormatter(FmBand band) {
        // A channel offset below 100, such as 50, needs two decimals to tell neighbouring channels
        // apart. Larger offsets use one decimal.
        mNbrDecimals = band.getChannelOffset() < 100 ? 2 : 1;
    }

    /**
     * Formats a frequency to a String, according to the formatter settings. If the band has 50kHz
     * spacing, 2 decimals will be used for a frequency such as 87.70 MHz. For bands with 100kHz
     * spacing, only 1 decimals will be used for the same frequency, showing 87.7 MHz instead.
     * 
     * @param frequency the frequency to format
     * @return the formatted string
     */
    public String format(int frequency) {
        // The frequency is in kHz: 87500 becomes 87.5, shown as "87.50" or "87.5". Locale.US keeps
        // '.' as the separator on every device locale.
        return String.format(Locale.US, "%." + mNbrDecimals + "f", frequency / 1000f);
    }

    /**
     * Returns the number of decimals that are used to format frequencies. For example, if
     * this method returns 2, a frequency value of 87500 will be formatted as 87.50 for formatters
     * using this value.
     * 
     * @return the number of decimals
     */
    public int getNumberOfDecimals() {
        return mNbrDecimals;
    }

    /**
     * Toggles the number of decimals that will be used for formatted frequency strings. This method
     * is only used for test purposes.
     */
    public void toggleNbrDecimalsForTest() {
        // Alternates between the two valid values: 2 gives 1, and 1 gives 2.
        mNbrDecimals = (mNbrDecimals % 2) + 1;
    }

    // <--- Parcelable implementation --->
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the decimal count is written. The Parcel constructor must read the same single int.
        out.writeInt(mNbrDecimals);
    }

    public static final Parcelable.Creator<FrequencyFormatter> CREATOR =
            new Parcelable.Creator<FrequencyFormatter>() {
        public FrequencyFormatter createFromParcel(Parcel in) {
            return new FrequencyFormatter(in);
        }

        public FrequencyFormatter[] newArray(int size) {
            return new FrequencyFormatter[size];
        }
    };

    private FrequencyFormatter(Parcel in) {
        mNbrDecimals = in.readInt();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = this == obj;
        if (!equal && obj instanceof FrequencyFormatter) {
            FrequencyFormatter that = (FrequencyFormatter) obj;
            equal = that.mNbrDecimals == this.mNbrDecimals;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // A constant hash is consistent with equals, which compares only mNbrDecimals.
        return (42);
    }
}
