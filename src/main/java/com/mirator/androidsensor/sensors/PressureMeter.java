/*
 * Holds one air pressure reading in hPa with its timestamp, taken from the first value of a sensor
 * event or parsed from text whose first field is the time. toDataString writes only the pressure,
 * with five decimals in the US locale, so the decimal point stays a dot that updateFromString can
 * read back.
 */
package com.mirator.androidsensor.sensors;

import android.hardware.SensorEvent;

import java.util.Locale;

public class PressureMeter {

    public static final int MAX_ENTRIES = 100;

    public volatile long time;
    public float hPa;

    public PressureMeter() {
        hPa=0.0f;
        time = 0;
    }

    public void update(SensorEvent event) {
        this.hPa = event.values[0];
    }

    public PressureMeter makeClone() {
        PressureMeter clone = new PressureMeter();
        clone.time = this.time;
        clone.hPa = this.hPa;
        return clone;
    }

    public void updateFromString(String data) {
        String[] parts = data.split(",");

        this.time = Long.valueOf(parts[0]);

        // A time-only line resets the pressure to 0.
        if (parts.length == 1) {
            hPa = 0.0f;
        } else {
            this.hPa = Float.valueOf(parts[1]);
        }
    }

    public String toDataString() {
        return String.format(Locale.US, "%.5f", hPa);
    }
}
