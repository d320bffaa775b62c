/*
 * Holds four counters (user, system, iow and irq) with a timestamp. It converts them to and from
 * comma-separated text and gives their sum.
 */
package com.mirator.androidsensor.sensors;

import java.util.Locale;

public class CPUStrength {

    public static final int MAX_ENTRIES = 10;

    public volatile long time;
    public long user;
    public long system;
    public long iow;
    public long irq;

    public CPUStrength() {
        time = 0;
        user = 0;
        system = 0;
        iow = 0;
        irq = 0;
    }

    /**
     * The int arguments widen into the long fields. time is not set here.
     */
    public void update(int user, int system, int iow, int irq) {

        this.user = user;
        this.system = system;
        this.iow = iow;
        this.irq = irq;
    }

    /**
     * Copies all five fields into a separate object.
     */
    public CPUStrength makeClone() {
        CPUStrength clone = new CPUStrength();
        clone.time = this.time;
        clone.user = this.user;
        clone.system = this.system;
        clone.iow = this.iow;
        clone.irq = this.irq;
        return clone;
    }

    /**
     * Sums the counters as a long and returns the sum as a float, so 120, 40, 5 and 2 give 167.0.
     * Very large sums lose precision in the float.
     */
    public float total() {
        return user + system + iow + irq;
    }

    /**
     * Field 0 is the time and fields 1 to 4 are the counters. A time-only line zeroes all four.
     */
    public void updateFromString(String str) {

        String[] data = str.split(",");
        time = Long.valueOf(data[0]);
        if (data.length == 1) {
            user = 0;
            system = 0;
            iow = 0;
            irq = 0;
        }
        else {
            user = Long.valueOf(data[1]);
            system = Long.valueOf(data[2]);
            iow = Long.valueOf(data[3]);
            irq = Long.valueOf(data[4]);
        }
    }

    /**
     * Writes the counters without the time.
     */
    public String toDataString() {

        return String.format(Locale.US,"%d,%d,%d,%d", user, system, iow, irq);

    }
}
