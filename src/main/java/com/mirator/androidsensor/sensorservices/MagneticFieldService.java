/*
 * Keeps a fixed-size rolling window of magnetic field readings: loadDefault seeds MAX_ENTRIES
 * blank entries, and each update or updateFromString appends one entry and drops the oldest.
 */
package com.mirator.androidsensor.sensorservices;

import com.mirator.androidsensor.sensors.MagneticField;

import java.util.LinkedList;

public class MagneticFieldService extends BaseSensorService {
    public final MagneticField liveEntry = new MagneticField();
    public final LinkedList<MagneticField> magneticFields = new LinkedList<MagneticField>();

    public void start() {
        started = true;
    }

    @Override
    public void stop() {
    }

    public void update(long now) {
        MagneticField magfld = liveEntry.makeClone();
        magfld.time = now;
        magneticFields.add(magfld);
        // Needs loadDefault first: removeFirst on an empty list throws NoSuchElementException.
        magneticFields.removeFirst();
    }

    public void updateFromString(String s) {
        MagneticField magfld = new MagneticField();
        magfld.updateFromString(s);
        magneticFields.add(magfld);
        magneticFields.removeFirst();
    }

    public void loadDefault() {
        magneticFields.clear();
        for (int i = 1; i <= MagneticField.MAX_ENTRIES; i += 1) {
            MagneticField s = new MagneticField();
            // Placeholder times step by 50 up to 0; with MAX_ENTRIES 3 they are -100, -50 and 0.
            s.time = -(MagneticField.MAX_ENTRIES - i) * 50;
            magneticFields.add(s);
        }
    }
}
