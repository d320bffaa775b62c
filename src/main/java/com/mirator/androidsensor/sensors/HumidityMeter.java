/*
 * Holds one relative humidity reading with a timestamp and converts it to and from text.
 */
package com.mirator.androidsensor.sensors;

import android.hardware.SensorEvent;

import java.util.Locale;

public class HumidityMeter {

    public volatile long time;
    public float relativeHumidity = 0.0f;


    public HumidityMeter() {
        time = 0;
        relativeHumidity = 0;
    }

    /**
     * Reads values[0]. time is not set here.
     */
    public void update(SensorEvent event) {
        relativeHumidity = event.values[0];
    }

    public HumidityMeter makeClone() {
        HumidityMeter clone = new HumidityMeter();
        clone.time = this.time;
        clone.relativeHumidity = this.relativeHumidity;
        return clone;
    }

    /**
     * Field 0 is the time and field 1 the humidity. A time-only line sets the humidity to 0.
     */
    public void updateFromString(String str) {

        String[] data = str.split(",");
        time = Long.valueOf(data[0]);
        if (data.length == 1) {
            relativeHumidity = 0;
        }
        else
            relativeHumidity = Float.valueOf(data[1]);
    }

    /**
     * Writes five decimals, without the time.
     */
    public String toDataString() {

        return String.format(Locale.US,"%.5f", relativeHumidity);

    }
}
