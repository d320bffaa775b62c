/*
 * Holds one sample of cumulative network traffic counters, all traffic and the mobile part, each
 * received and sent, with a timestamp. update overwrites the four counters, and makeClone copies
 * every field, time included, into a new object. toDataString writes the counters as
 * comma-separated text without the time, and updateFromString reads the same order after a leading
 * time field.
 */
package com.mirator.androidsensor.sensors;

import java.util.Locale;

public class NetworkUsageMeter {

    public static final int MAX_ENTRIES = 100;

    public volatile long time = 0;
    public long totalSent, totalReceived, totalMobileReceived, totalMobileSent;

    public NetworkUsageMeter() {
        totalMobileReceived=0;
        totalMobileSent=0;
        totalReceived=0;
        totalSent=0;
    }

    public void update(long totalReceived, long totalSent, long totalMobileReceived, long totalMobileSent) {
        this.totalSent = totalSent;
        this.totalReceived = totalReceived;
        this.totalMobileReceived = totalMobileReceived;
        this.totalMobileSent = totalMobileSent;
    }

    public NetworkUsageMeter makeClone() {
        NetworkUsageMeter clone = new NetworkUsageMeter();
        clone.time = this.time;
        clone.totalSent = this.totalSent;
        clone.totalReceived = this.totalReceived;
        clone.totalMobileReceived = this.totalMobileReceived;
        clone.totalMobileSent = this.totalMobileSent;
        return clone;
    }

    public void updateFromString(String data) {
        String[] parts = data.split(",");

        this.time = Long.valueOf(parts[0]);

        // A time-only line, such as the placeholders BaseSensorService.loadPlaybackData builds,
        // sets both totals to -1 and leaves the mobile counters unchanged.
        if (parts.length == 1) {
            this.totalSent = -1;
            this.totalReceived = -1;
        } else {
            // Received comes before sent, the same order toDataString writes.
            this.totalReceived = Long.valueOf(parts[1]);
            this.totalSent = Long.valueOf(parts[2]);
            this.totalMobileReceived = Long.valueOf(parts[3]);
            this.totalMobileSent = Long.valueOf(parts[4]);
        }
    }

    public String toDataString() {
        return String.format(Locale.US, "%d,%d,%d,%d", totalReceived, totalSent, totalMobileReceived, totalMobileSent);
    }
}
