/*
 * Holds one sound level in decibels with its timestamp, starting at 30 and set directly through
 * update. toDataString writes the level with five decimals in the US locale. updateFromString
 * reads it back after a leading time, and a time-only line sets the level to 1, not the starting
 * 30.
 */
package com.mirator.androidsensor.sensors;

import java.util.Locale;

public class SoundMeter {

    public static final int MAX_ENTRIES = 100;

    public volatile long time;
    public double db;

    public SoundMeter() {
        db = 30;
        time = 0;
    }

    public void update(double db) {
        this.db = db;
    }

    public SoundMeter makeClone() {
        SoundMeter clone = new SoundMeter();
        clone.time = this.time;
        clone.db = this.db;
        return clone;
    }

    public void updateFromString(String data) {
        String[] parts = data.split(",");

        this.time = Long.valueOf(parts[0]);

        if (parts.length == 1) {
            db = 1;
        } else {
            db = Double.valueOf(parts[1]);
        }
    }

    public String toDataString() {
        return String.format(Locale.US, "%.5f", db);
    }
}
