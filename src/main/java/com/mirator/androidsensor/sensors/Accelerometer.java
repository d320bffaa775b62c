/*
 * Holds one accelerometer sample, three axis values with a timestamp, and converts it to and from
 * comma-separated text.
 */
package com.mirator.androidsensor.sensors;

import android.hardware.SensorEvent;

import java.util.Locale;

public class Accelerometer {

    public static final int MAX_ENTRIES = 100;

    public volatile long time;
    public float x = 0.0f;
    public float y = 0.0f;
    public float z = 0.0f;

    public Accelerometer() {
        time = 0;
    }

    /**
     * Copies values[0] to values[2]. time is not touched here and is set separately.
     */
    public void update(SensorEvent event) {
        x = event.values[0];
        y = event.values[1];
        z = event.values[2];
    }

    /**
     * Copies every field, so the snapshot stays unchanged when this object is updated again.
     */
    public Accelerometer makeClone() {
        Accelerometer clone = new Accelerometer();
        clone.time = this.time;
        clone.x = this.x;
        clone.y = this.y;
        clone.z = this.z;
        return clone;
    }

    /**
     * Field 0 is the time and fields 1 to 3 are the axes. A line holding only a time resets the
     * axes to 0.
     */
    public void updateFromString(String str) {

        String[] data = str.split(",");
        time = Long.valueOf(data[0]);
        if (data.length == 1) {
            x = 0;
            y = 0;
            z = 0;
        }
        else {
            x = Float.valueOf(data[1]);
            y = Float.valueOf(data[2]);
            z = Float.valueOf(data[3]);
        }
    }

    /**
     * Writes only the axes with five decimals, without the time that updateFromString expects
     * first.
     */
    public String toDataString() {

        return String.format(Locale.US,"%.5f,%.5f,%.5f", x, y, z);

    }
}
