/*
 * Holds available and total memory figures with a timestamp. It converts them to and from text and
 * derives the amount used.
 */
package com.mirator.androidsensor.sensors;

import java.util.Locale;

public class MemoryUsageMeter {

    public static final int MAX_ENTRIES = 10;

    public volatile long time;
    public long available;
    public long total;

    public MemoryUsageMeter() {
        time = 0;
        total = 0;
        available = 0;
    }

    /**
     * The int arguments widen into the long fields. time is not set here.
     */
    public void update(int available, int total) {

        this.available = available;
        this.total = total;
    }

    public MemoryUsageMeter makeClone() {
        MemoryUsageMeter clone = new MemoryUsageMeter();
        clone.time = this.time;
        clone.available = this.available;
        clone.total = this.total;
        return clone;
    }

    /**
     * Total 4000 and available 1500 give 2500. After a time-only line both fields are -1, so this
     * returns 0.
     */
    public long totalUsed() {
        return total - available;
    }

    public void updateFromString(String str) {

        String[] data = str.split(",");
        time = Long.valueOf(data[0]);
        // A time-only line sets both figures to -1, unlike the constructor's 0.
        if (data.length == 1) {
            available = -1;
            total = -1;
        }
        else {
            available = Long.valueOf(data[1]);
            total = Long.valueOf(data[2]);
        }
    }

    /**
     * Writes available, then total, without the time.
     */
    public String toDataString() {

        return String.format(Locale.US,"%d,%d", available, total);

    }
}
