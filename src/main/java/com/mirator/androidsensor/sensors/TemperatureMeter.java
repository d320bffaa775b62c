/*
 * Holds one temperature reading with its timestamp, taken from the first value of a sensor event
 * or parsed from text that starts with the time. toDataString writes only the degrees, with five
 * decimals in the US locale, so updateFromString can read the dot back.
 */
package com.mirator.androidsensor.sensors;

import android.hardware.SensorEvent;

import java.util.Locale;

public class TemperatureMeter {

    public volatile long time;
    public float degrees;

    public TemperatureMeter() {
        degrees=0.0f;
        time = 0;
    }

    public void update(SensorEvent event) {
        this.degrees = event.values[0];
    }

    public TemperatureMeter makeClone() {
        TemperatureMeter clone = new TemperatureMeter();
        clone.time = this.time;
        clone.degrees = this.degrees;
        return clone;
    }

    public void updateFromString(String data) {
        String[] parts = data.split(",");

        this.time = Long.valueOf(parts[0]);

        // A time-only line resets the temperature to 0.
        if (parts.length == 1) {
            this.degrees = 0.0f;
        } else {
            this.degrees = Float.valueOf(parts[1]);
        }
    }

    public String toDataString() {
        return String.format(Locale.US, "%.5f", degrees);
    }
}
