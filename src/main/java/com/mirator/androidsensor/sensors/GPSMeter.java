/*
 * Holds one location fix with a timestamp: latitude, longitude, altitude, accuracy, speed and two
 * satellite counts. It converts the fix to and from comma-separated text in matching field order.
 */
package com.mirator.androidsensor.sensors;

import android.hardware.SensorEvent;

import java.util.Locale;

public class GPSMeter {

    public static int MAX_ENTRIES = 100;

    public volatile long time;
    public double lat = 0;
    public double lng = 0;
    public double altitude = 0;
    public float accuracy = 0;
    public float speed = 0;
    public int satellitesInView = 0;
    public int satellitesInUse = 0;

    public GPSMeter() {
        time = 0;
    }


    /**
     * Only lat is set, from values[0]. The other public fields change through updateFromString or
     * direct assignment.
     */
    public void update(SensorEvent event) {
        lat = event.values[0];
    }

    /**
     * Copies all eight fields, time included.
     */
    public GPSMeter makeClone() {
        GPSMeter clone = new GPSMeter();
        clone.time = this.time;
        clone.lat = this.lat;
        clone.lng = this.lng;
        clone.altitude = this.altitude;
        clone.accuracy = this.accuracy;
        clone.speed = this.speed;
        clone.satellitesInView = this.satellitesInView;
        clone.satellitesInUse = this.satellitesInUse;

        return clone;
    }

    public void updateFromString(String str) {

        String[] data = str.split(",");
        time = Long.valueOf(data[0]);
        // A time-only line zeroes every reading.
        if (data.length == 1) {
            lat = 0;
            lng = 0;
            altitude = 0;
            accuracy = 0;
            speed = 0;
            satellitesInView = 0;
            satellitesInUse = 0;
        }
        else {
            // After the time come lat, lng, accuracy, altitude, speed and the two satellite
            // counts, the order toDataString writes. Altitude is parsed as a float, then widened
            // to double.
            lat = Double.valueOf(data[1]);
            lng = Double.valueOf(data[2]);
            accuracy = Float.valueOf(data[3]);
            altitude = Float.valueOf(data[4]);
            speed = Float.valueOf(data[5]);
            satellitesInView = Integer.valueOf(data[6]);
            satellitesInUse = Integer.valueOf(data[7]);
        }
    }

    /**
     * Accuracy is rounded to a whole number, so 4.6 is written as 5 and reads back as 5.0. lat and
     * lng keep eight decimals, and altitude and speed keep five.
     */
    public String toDataString() {

        return String.format(Locale.US,"%.8f,%.8f,%d,%.5f,%.5f,%d,%d", lat, lng, Math.round(accuracy), altitude, speed, satellitesInView, satellitesInUse);
    }
}
