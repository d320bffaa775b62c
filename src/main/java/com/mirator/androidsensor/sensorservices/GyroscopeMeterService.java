/*
 * Keeps a fixed-size rolling window of gyroscope readings: loadDefault fills it with MAX_ENTRIES
 * blank entries, and each update or updateFromString appends one entry and drops the oldest.
 */
package com.mirator.androidsensor.sensorservices;

import com.mirator.androidsensor.sensors.GyroscopeMeter;

import java.util.LinkedList;

public class GyroscopeMeterService extends BaseSensorService {
    public final LinkedList<GyroscopeMeter> gyroscopeMeters = new LinkedList<GyroscopeMeter>();
    public final GyroscopeMeter liveEntry = new GyroscopeMeter();

    public void start() {
        started = true;
    }

    @Override
    public void stop() {
    }

    public void update(long now) {
        GyroscopeMeter gyro = liveEntry.makeClone();
        gyro.time = now;
        gyroscopeMeters.add(gyro);
        // Needs loadDefault first: removeFirst on an empty list throws NoSuchElementException.
        gyroscopeMeters.removeFirst();
    }

    public void updateFromString(String s) {
        GyroscopeMeter gyrsmtr = new GyroscopeMeter();
        gyrsmtr.updateFromString(s);
        gyroscopeMeters.add(gyrsmtr);
        gyroscopeMeters.removeFirst();
    }

    public void loadDefault() {
        gyroscopeMeters.clear();
        for (int i = 1; i <= GyroscopeMeter.MAX_ENTRIES; i += 1) {
            GyroscopeMeter s = new GyroscopeMeter();
            // Placeholder times step by 50 up to 0; with MAX_ENTRIES 3 they are -100, -50 and 0.
            s.time = -(GyroscopeMeter.MAX_ENTRIES - i) * 50;
            gyroscopeMeters.add(s);
        }
    }
}
