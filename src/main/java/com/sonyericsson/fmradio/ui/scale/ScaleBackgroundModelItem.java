/*
 * An immutable pair of a peg type constant and a width, giving one position that
 * ScaleBackgroundAdapter reads.
 */
package com.sonyericsson.fmradio.ui.scale;

public class ScaleBackgroundModelItem {

    public static final int NO_PEG = -1;
    public static final int SMALL_PEG = 0;
    public static final int MEDIUM_PEG = 1;
    public static final int LARGE_PEG = 2;

    public final int pegType;
    public final int width;

    public ScaleBackgroundModelItem(int pegType, int width) {
        this.pegType = pegType;
        this.width = width;
    }

}
