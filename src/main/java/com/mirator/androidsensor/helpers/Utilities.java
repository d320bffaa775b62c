/*
 * Turns a byte count into short text with a 1024-based unit.
 */
package com.mirator.androidsensor.helpers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utilities {

    /**
     * Prints up to two decimals with a dot and drops trailing zeros, so 1.50 prints as "1.5".
     */
    private static String floatForm(double d) {
        return new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(d);
    }

    /**
     * Picks the largest unit not above size and divides by it, so 1536 gives "1.5 Kb" and 500
     * gives "500 byte". Negative sizes fall into the byte case.
     */
    public static String bytesToHuman(long size) {
        long Kb = 1024;
        long Mb = Kb  * 1024;
        long Gb = Mb  * 1024;
        long Tb = Gb  * 1024;
        long Pb = Tb  * 1024;
        // 1024 to the sixth power is 2^60, which still fits in a long.
        long Eb = Pb  * 1024;

        if (size <  Kb) return floatForm(        size     ) + " byte";
        if (size >= Kb && size < Mb) return floatForm((double)size / Kb) + " Kb";
        if (size >= Mb && size < Gb) return floatForm((double)size / Mb) + " Mb";
        if (size >= Gb && size < Tb) return floatForm((double)size / Gb) + " Gb";
        if (size >= Tb && size < Pb) return floatForm((double)size / Tb) + " Tb";
        if (size >= Pb && size < Eb) return floatForm((double)size / Pb) + " Pb";
        if (size >= Eb)              return floatForm((double)size / Eb) + " Eb";

        return "???";
    }
}
