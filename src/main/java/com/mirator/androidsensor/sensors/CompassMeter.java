/*
 * Holds one integer azimuth with a timestamp and converts it to and from text.
 */
package com.mirator.androidsensor.sensors;

import java.util.Locale;

public class CompassMeter {

    public static final int MAX_ENTRIES = 100;

    public volatile long time;
    public int azimuth;

    public CompassMeter() {
        time = 0;
        azimuth = 0;
    }

    public void update(int azimuth) {
        this.azimuth = azimuth;
    }

    public CompassMeter makeClone() {
        CompassMeter clone = new CompassMeter();
        clone.time = this.time;
        clone.azimuth = this.azimuth;
        return clone;
    }

    /**
     * Field 0 is the time and field 1 the azimuth. A time-only line sets the azimuth to 0, and any
     * further fields are ignored.
     */
    public void updateFromString(String str) {

        String[] data = str.split(",");
        time = Long.valueOf(data[0]);
        if (data.length == 1) {
            azimuth = 0;
        }
        else
            azimuth = Integer.valueOf(data[1]);
    }

    /**
     * Writes only the azimuth, so the time has to be put in front for updateFromString to read it
     * back.
     */
    public String toDataString() {

        return String.format(Locale.US,"%d", azimuth);

    }
}
