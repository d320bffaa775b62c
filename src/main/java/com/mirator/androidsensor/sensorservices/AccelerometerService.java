/*
 * Keeps a fixed-size window of Accelerometer samples. loadDefault fills it with MAX_ENTRIES blank
 * entries, and each later update or updateFromString appends one entry and drops the oldest, so
 * the size stays the same.
 */
package com.mirator.androidsensor.sensorservices;

import com.mirator.androidsensor.sensors.Accelerometer;

import java.util.LinkedList;

public class AccelerometerService extends BaseSensorService {

    public final LinkedList<Accelerometer> accelerometers = new LinkedList<>();
    public final Accelerometer liveEntry = new Accelerometer();

    public void start() {
        started = true;
    }

    @Override
    public void stop() {
    }

    /**
     * Because add runs before removeFirst, an empty list never throws. It simply loses the new
     * entry, so the window stays empty until loadDefault fills it.
     */
    public void update(long timestamp) {
        Accelerometer accelerometer = liveEntry.makeClone();
        accelerometer.time = timestamp;
        accelerometers.add(accelerometer);
        accelerometers.removeFirst();
    }

    public void updateFromString(String dataPoint) {
        Accelerometer accelerometer = new Accelerometer();
        accelerometer.updateFromString(dataPoint);
        accelerometers.add(accelerometer);
        accelerometers.removeFirst();
    }

    public void loadDefault() {
        accelerometers.clear();
        for (int i = 1; i <= Accelerometer.MAX_ENTRIES; i++) {
            Accelerometer accelerometer = new Accelerometer();
            // Entry i gets -(MAX_ENTRIES - i) * 50, so the newest placeholder sits at time 0 and
            // each earlier one is 50 lower.
            accelerometer.time = -(Accelerometer.MAX_ENTRIES - i) * 50;
            accelerometers.add(accelerometer);
        }
    }
}
