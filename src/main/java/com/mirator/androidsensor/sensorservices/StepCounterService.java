/*
 * Keeps a growing list of step-counter readings. update appends a clone of liveEntry stamped with
 * the caller's time, updateFromString appends an entry filled from text, and loadDefault empties
 * the list.
 */
package com.mirator.androidsensor.sensorservices;

import com.mirator.androidsensor.sensors.StepCounter;

import java.util.LinkedList;

public class StepCounterService extends BaseSensorService{
    public final StepCounter liveEntry = new StepCounter();
    public final LinkedList<StepCounter> stepCounters = new LinkedList<>();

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
        final StepCounter newEntry = liveEntry.makeClone();
        // The time is set on the clone, so liveEntry's own time field is left as it was.
        newEntry.time = time;
        stepCounters.add(newEntry);
    }

    public void updateFromString(String s)
    {
        StepCounter newEntry = new StepCounter();
        newEntry.updateFromString(s);
        stepCounters.add(newEntry);
    }

    public void loadDefault() {
       stepCounters.clear();
    }
}
