/*
 * Keeps a rolling window of pressure readings: loadDefault seeds MAX_ENTRIES blank entries, and
 * each update or updateFromString appends one entry and drops the oldest. update clones liveEntry
 * and stamps it with the caller's time.
 */
package com.mirator.androidsensor.sensorservices;

import com.mirator.androidsensor.sensors.PressureMeter;

import java.util.LinkedList;

public class PressureMeterService extends BaseSensorService {
    public final PressureMeter liveEntry = new PressureMeter();
    public final LinkedList<PressureMeter> pressureMeters = new LinkedList<PressureMeter>();

    public void start() {
        started = true;
    }

    @Override
    public void stop() {
    }

    @Override
    protected int max_entries() {
        return 0;
    }

    public void update(long now) {
        PressureMeter pressure = liveEntry.makeClone();
        pressure.time = now;
        pressureMeters.add(pressure);
        // Needs loadDefault first: removeFirst on an empty list throws NoSuchElementException.
        pressureMeters.removeFirst();
    }

    public void updateFromString(String s) {
        PressureMeter pressuremtr = new PressureMeter();
        pressuremtr.updateFromString(s);
        pressureMeters.add(pressuremtr);
        pressureMeters.removeFirst();
    }

    public void loadDefault() {
        pressureMeters.clear();
        for (int i = 1; i <= PressureMeter.MAX_ENTRIES; i += 1) {
            PressureMeter s = new PressureMeter();
            // Placeholder times step by 50 up to 0; with MAX_ENTRIES 3 they are -100, -50 and 0.
            s.time = -(PressureMeter.MAX_ENTRIES - i) * 50;
            pressureMeters.add(s);
        }
    }
}
