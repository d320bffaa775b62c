/*
 * Holds one battery reading with a timestamp: level, voltage, temperature, average and
 * instantaneous current, and a charging flag. It converts the reading to and from comma-separated
 * text in matching field order.
 */
package com.mirator.androidsensor.sensors;

import java.util.Locale;

/**
 * The battery fields start at -1, meaning no reading yet.
 */
public class BatteryLevel {

    public volatile long time;
    public int level;
    public long avgCurrent;
    public long instantaneousCurrent;
    public int voltage;
    public float temperature;
    private boolean charging;

    public BatteryLevel() {
        time = 0;
        level = -1;
        avgCurrent = -1;
        instantaneousCurrent = -1;
        voltage = -1;
        temperature = -1;

        charging = false;

    }

    /**
     * Sets every reading except time.
     */
    public void update(int level, int voltage, float temperature, long avgCurrent, long currentNow, boolean isCharging) {

        this.level = level;
        this.voltage = voltage;
        this.temperature = temperature;
        this.avgCurrent = avgCurrent;
        this.instantaneousCurrent = currentNow;

        this.charging = isCharging;
    }

    /**
     * Reads "time" followed by the fields in the order toDataString writes them.
     */
    public void updateFromString(String str) {

        String[] data = str.split(",");
        time = Long.valueOf(data[0]);
        // A line with only a time marks level and avgCurrent as unread (-1) and leaves the other
        // readings as they were.
        if (data.length == 1) {
            level = -1;
            avgCurrent = -1;
        }
        else {
            // Lines with two to six fields throw ArrayIndexOutOfBoundsException, and unparseable
            // numbers throw NumberFormatException.
            level = Integer.valueOf(data[1]);
            voltage = Integer.valueOf(data[2]);
            temperature = Float.valueOf(data[3]);
            avgCurrent = Long.valueOf(data[4]);
            instantaneousCurrent = Long.valueOf(data[5]);
            // Any text other than "1" reads as not charging.
            charging = data[6].equals("1");
        }
    }

    public String toDataString() {

        // Temperature keeps one decimal and charging becomes 1 or 0, for example
        // "85,4100,31.5,-200,-350,1".
        return String.format(Locale.US,"%d,%d,%.1f,%d,%d,%d", level, voltage, temperature, avgCurrent, instantaneousCurrent, charging ? 1 : 0);

    }
}
