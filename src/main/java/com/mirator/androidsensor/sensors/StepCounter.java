/*
 * Holds one step count with its timestamp, rounded from the float in the first value of a sensor
 * event. toDataString writes the count as a whole number. updateFromString reads it back after a
 * leading time field and sets 0 for a time-only line.
 */
package com.mirator.androidsensor.sensors;

import android.hardware.SensorEvent;

import java.util.Locale;

public class StepCounter {

    public volatile long time;
    public int stepCount;

    public StepCounter() {
        stepCount=0;
        time = 0;
    }

    public void update(SensorEvent event) {
        // Math.round of a float gives an int, so 12.6 steps are stored as 13.
        stepCount = Math.round(event.values[0]);
    }

    public StepCounter makeClone() {
        StepCounter clone = new StepCounter();
        clone.time = this.time;
        clone.stepCount = this.stepCount;
        return clone;
    }

    public void updateFromString(String data) {
        String[] parts = data.split(",");

        this.time = Long.valueOf(parts[0]);

        if (parts.length == 1) {
            stepCount = 0;
        } else {
            stepCount = Integer.valueOf(parts[1]);
        }
    }

    public String toDataString() {
        return String.format(Locale.US, "%d", stepCount);
    }
}
