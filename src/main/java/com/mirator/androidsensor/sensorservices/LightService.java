/*
 * Keeps a fixed-size rolling window of light readings: loadDefault seeds MAX_ENTRIES blank
 * entries, and each update or updateFromString appends one and drops the oldest, so the length
 * stays constant.
 */
package com.mirator.androidsensor.sensorservices;

import com.mirator.androidsensor.sensors.LightMeter;

import java.util.LinkedList;

public class LightService extends BaseSensorService {
    public final LinkedList<LightMeter> lightMeters = new LinkedList<LightMeter>();
    public final LightMeter liveEntry = new LightMeter();

    public void start() {
        started = true;
    }

    @Override
    public void stop() {
    }

    public void update(long now) {
        LightMeter light = liveEntry.makeClone();
        light.time = now;
        lightMeters.add(light);
        // Needs loadDefault first: removeFirst on an empty list throws NoSuchElementException.
        lightMeters.removeFirst();
    }

    public void updateFromString(String s) {
        LightMeter lightmtr = new LightMeter();
        lightmtr.updateFromString(s);
        lightMeters.add(lightmtr);
        lightMeters.removeFirst();
    }

    public void loadDefault() {
        lightMeters.clear();
        for (int i = 1; i <= LightMeter.MAX_ENTRIES; i += 1) {
            LightMeter s = new LightMeter();
            // Placeholder times step by 50 up to 0; with MAX_ENTRIES 3 they are -100, -50 and 0.
            s.time = -(LightMeter.MAX_ENTRIES - i) * 50;
            lightMeters.add(s);
        }
    }
}
