package com.mirator.androidsensor;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device's GPS status. A phone serves addGpsStatusListener and getGpsStatus to an app that
 * targets SDK 23, while Robolectric refuses both at SDK 35; this shadow gives them, with the
 * satellites the simulated device reports.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    /**
     * Static: every device built later in the same run shares the last value set.
     */
    private static GnssStatus satellites = new GnssStatus.Builder().build();

    /** The device sees inView satellites, of which the first inUse are used in the fix. */
    public static void setSatellites(int inView, int inUse) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < inView; i++) {
            // Satellite i gets number i + 1 and azimuth 10 × i; only the first inUse are flagged
            // as used in the fix.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 10 * i, true, true, i < inUse, false, 0, false, 0);
        }
        satellites = builder.build();
    }

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // The listener is never stored or called; the app sees satellites only through
        // getGpsStatus.
        return true;
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(satellites, 0);
    }
}
