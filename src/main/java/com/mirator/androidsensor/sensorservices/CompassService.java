/*
 * Keeps a fixed-size window of compass samples, cloning liveEntry on each update and dropping the
 * oldest entry. It also offers helpers for smoothing headings in degrees from -180 to 180. getdiff
 * finds the signed turn between two headings across the ±180 seam, normalized_angle folds a result
 * back into range, and get_avg_with_dampning combines the two into one low-pass step.
 */
package com.mirator.androidsensor.sensorservices;

import com.mirator.androidsensor.sensors.CompassMeter;

import java.util.LinkedList;

public class CompassService extends BaseSensorService {

    public final LinkedList<CompassMeter> compassMeters = new LinkedList<>();
    public final CompassMeter liveEntry = new CompassMeter();

    public int lowPassAzimuth = 0;

    public void start() {
        started = true;
    }

    @Override
    public void stop() {
    }

    /**
     * Headings with the same sign subtract directly. Across the seam the turn goes the short way,
     * so 170 to -170 gives 20, not -340, and -10 to 10 gives 20.
     */
    public float getdiff(float val1, float val2) {
        if ((val1 * val2) >= 0) {
            return val2 - val1;
        }
        if (val2 > 90 && val1 < 0) {
            return val2 - (360 + val1);
        }
        if ((val2 < -90 && val1 > 0)) {
            return 360 + val2 - val1;
        }
        return (-1.0f * val1) + val2;
    }

    public float normalized_angle(float angle) {

        // Only one 360 shift is applied, which is enough for inputs between -540 and 540.
        if (angle > 180) {
            angle -= 360;
        } else if (angle < -180) {
            angle += 360;
        }

        return angle;
    }

    /**
     * Moves the filtered heading a fraction K toward azimuth. With K 1, going from 170 to -170
     * gives 190, which normalizes to -170.
     */
    public float get_avg_with_dampning(float lowPassAzimuth, float azimuth, float K) {

        float diffAzimuth = getdiff(lowPassAzimuth, azimuth);

        return normalized_angle(lowPassAzimuth + K * diffAzimuth);
    }

    public void update(long timestamp) {
        CompassMeter compassMeter = liveEntry.makeClone();
        compassMeter.time = timestamp;
        // Adding before removeFirst keeps the window at the size loadDefault set.
        compassMeters.add(compassMeter);
        compassMeters.removeFirst();
    }

    public void updateFromString(String dataPoint) {
        CompassMeter compassMeter = new CompassMeter();
        compassMeter.updateFromString(dataPoint);
        compassMeters.add(compassMeter);
        compassMeters.removeFirst();
    }

    public void loadDefault() {
        compassMeters.clear();
        for (int i = 1; i <= CompassMeter.MAX_ENTRIES; i++) {
            CompassMeter compassMeter = new CompassMeter();
            // Entry i gets -(MAX_ENTRIES - i) * 50, so the newest placeholder sits at time 0.
            compassMeter.time = -(CompassMeter.MAX_ENTRIES - i) * 50;
            compassMeters.add(compassMeter);
        }
    }
}
