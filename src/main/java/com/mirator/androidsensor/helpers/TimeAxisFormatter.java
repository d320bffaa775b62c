/*
 * Formats chart axis values by dividing by 1000 and rounding to a whole number, so 12500 is
 * labelled 13 and 12400 is labelled 12.
 */
package com.mirator.androidsensor.helpers;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

public class TimeAxisFormatter implements IAxisValueFormatter {
    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        String yValue = String.format(Locale.US,"%d", Math.round(value/1000));
        return yValue;
    }

    public int getDecimalDigits() {
        return 0;
    }
}
