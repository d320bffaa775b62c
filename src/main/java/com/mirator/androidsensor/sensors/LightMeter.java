/*
 * Holds one light level in lx with a timestamp. It converts the level to and from text and gives a
 * log-scaled value.
 */
package com.mirator.androidsensor.sensors;

import android.hardware.SensorEvent;

import java.util.Locale;

public class LightMeter {

    public static final int MAX_ENTRIES = 100;

    public volatile long time;
    public float lx;

    public LightMeter() {
        time = 0;
        lx = 0.0f;
    }

    public void update(SensorEvent event) {
        lx = event.values[0];
    }

    public LightMeter makeClone() {
        LightMeter clone = new LightMeter();
        clone.time = this.time;
        clone.lx = this.lx;
        return clone;
    }

    /**
     * Returns log10 of lx, so 1000 gives 3.0. Values at or below 1 give 0, so the result never
     * goes negative.
     */
    public float normalizedLux() {

        return lx <= 1 ? 0 : (float)Math.log10(lx);
    }

    /**
     * Field 0 is the time and field 1 the level. A time-only line sets lx to 0.
     */
    public void updateFromString(String str) {

        String[] data = str.split(",");
        time = Long.valueOf(data[0]);
        if (data.length == 1) {
            lx = 0;
        }
        else
            lx = Float.valueOf(data[1]);
    }

    /**
     * Takes the time from timeMillis instead of field 0, but still reads lx from field 1. The
     * string therefore needs at least two fields, or this throws.
     */
    public void updateFromStringAndTime(String str, long timeMillis) {

        String[] data = str.split(",");
        time = timeMillis;
        lx = Float.valueOf(data[1]);
    }

    public String toDataString() {

        return String.format(Locale.US,"%.5f", lx);

    }
}
