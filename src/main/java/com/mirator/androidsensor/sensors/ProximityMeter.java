/*
 * Holds one proximity distance with its timestamp, taken from the first value of a sensor event or
 * parsed from text that starts with the time. toDataString writes only the distance, with five
 * decimals in the US locale, so updateFromString can read the dot back.
 */
package com.mirator.androidsensor.sensors;

import android.hardware.SensorEvent;

import java.util.Locale;

public class ProximityMeter {

    public static final int MAX_ENTRIES = 100;

    public volatile long time;
    public float distance;

    public ProximityMeter() {
        distance=0.0f;
        time = 0;
    }

    public void update(SensorEvent event) {
        this.distance = event.values[0];
    }

    public ProximityMeter makeClone() {
        ProximityMeter clone = new ProximityMeter();
        clone.time = this.time;
        clone.distance = this.distance;
        return clone;
    }

    public void updateFromString(String data) {
        String[] parts = data.split(",");

        this.time = Long.valueOf(parts[0]);

        // A time-only line resets the distance to 0.
        if (parts.length == 1) {
            this.distance = 0.0f;
        } else {
            this.distance = Float.valueOf(parts[1]);
        }
    }

    public String toDataString() {
        return String.format(Locale.US, "%.5f", distance);
    }
}
