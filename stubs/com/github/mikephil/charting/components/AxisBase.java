// Stand-in for MPAndroidChart's AxisBase: keeps an axis's range, label and grid settings and its
// value formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * This stub never computes the range from data as the library does, so an unset minimum or maximum
 * stays 0.
 */
public abstract class AxisBase extends ComponentBase {
    private boolean drawLabels = true, drawGridLines = true;
    private boolean customAxisMin, customAxisMax;
    private float axisMinimum, axisMaximum;
    private IAxisValueFormatter valueFormatter;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setAxisMinValue(float min) {
        axisMinimum = min;
        customAxisMin = true;
    }

    public void setAxisMaxValue(float max) {
        axisMaximum = max;
        customAxisMax = true;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return customAxisMax;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
