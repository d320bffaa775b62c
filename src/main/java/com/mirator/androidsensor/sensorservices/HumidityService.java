/*
 * Records humidity readings in a list that only grows: update clones liveEntry and stamps it with
 * the caller's time, updateFromString appends a parsed entry, and loadDefault empties the list
 * without seeding placeholders.
 */
package com.mirator.androidsensor.sensorservices;

import com.mirator.androidsensor.sensors.HumidityMeter;

import java.util.LinkedList;

public class HumidityService extends BaseSensorService {
    public final LinkedList<HumidityMeter> humidityMeters = new LinkedList<HumidityMeter>();
    public final HumidityMeter liveEntry = new HumidityMeter();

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
        HumidityMeter humi = liveEntry.makeClone();
        humi.time = now;
        // Nothing is removed here, unlike the rolling-window services.
        humidityMeters.add(humi);
    }

    public void updateFromString(String s) {
        HumidityMeter humtr = new HumidityMeter();
        humtr.updateFromString(s);
        humidityMeters.add(humtr);
    }

    public void loadDefault() {
        humidityMeters.clear();
    }
}
