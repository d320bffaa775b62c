/*
 * Keeps a growing list of temperature readings. Callers adjust liveEntry, and update appends a
 * clone of it stamped with the given time. updateFromString appends an entry parsed from text, and
 * loadDefault empties the list.
 */
package com.mirator.androidsensor.sensorservices;

import com.mirator.androidsensor.sensors.TemperatureMeter;

import java.util.LinkedList;

public class TemperatureService extends BaseSensorService {
    public final TemperatureMeter liveEntry = new TemperatureMeter();
    public final LinkedList<TemperatureMeter>
            temperatureMeters = new LinkedList<TemperatureMeter>();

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

    public void update(long time) {
        final TemperatureMeter newEntry = liveEntry.makeClone();
        newEntry.time = time;
        temperatureMeters.add(newEntry);
    }
    public void updateFromString(String s)
    {
        // Each call builds a fresh entry, so the text fills only this new reading and never
        // liveEntry.
        TemperatureMeter newEntry = new TemperatureMeter();
        newEntry.updateFromString(s);
        temperatureMeters.add(newEntry);
    }

    public void loadDefault() {
        // Only the history is cleared; liveEntry keeps its current values.
        temperatureMeters.clear();
    }
}
