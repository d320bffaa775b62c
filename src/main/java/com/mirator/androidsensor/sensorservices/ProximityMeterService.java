/*
 * Keeps a fixed-size rolling window of proximity readings: loadDefault seeds MAX_ENTRIES blank
 * entries, and each update or updateFromString appends one and drops the oldest.
 */
package com.mirator.androidsensor.sensorservices;

import com.mirator.androidsensor.sensors.ProximityMeter;

import java.util.LinkedList;

public class ProximityMeterService extends BaseSensorService {
    public final ProximityMeter liveEntry = new ProximityMeter();
    public final LinkedList<ProximityMeter> proximityMeters = new LinkedList<ProximityMeter>();

    public void start() {
        started = true;
    }

    @Override
    public void stop() {

    }

    public void update(long now) {
        ProximityMeter proxmtr = liveEntry.makeClone();
        proxmtr.time = now;
        proximityMeters.add(proxmtr);
        // Needs loadDefault first: removeFirst on an empty list throws NoSuchElementException.
        proximityMeters.removeFirst();
    }

    public void updateFromString(String s) {
        ProximityMeter proxmtr = new ProximityMeter();
        proxmtr.updateFromString(s);
        proximityMeters.add(proxmtr);
        proximityMeters.removeFirst();
    }

    public void loadDefault() {
        proximityMeters.clear();
        for (int i = 1; i <= ProximityMeter.MAX_ENTRIES; i += 1) {
            ProximityMeter s = new ProximityMeter();
            // Placeholder times step by 50 up to 0; with MAX_ENTRIES 3 they are -100, -50 and 0.
            s.time = -(ProximityMeter.MAX_ENTRIES - i) * 50;
            proximityMeters.add(s);
        }

    }

}
