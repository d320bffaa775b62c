/*
 * Collects location fixes from the fused location provider and turns them into a time-stamped list
 * of GPSMeter entries. start sets the request priority and interval, then connects the
 * GoogleApiClient. onConnected marks the sensor supported and requests updates. Each
 * onLocationChanged copies the fix and the satellite counts into liveEntry under the application's
 * shared syncObject and raises newEntryReady. update clones liveEntry into gpsMeters only when a
 * fix has arrived since the previous call, while updateFromString appends parsed entries and
 * loadDefault empties the list.
 */
package com.mirator.androidsensor.sensorservices;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mirator.androidsensor.MyApplication;
import com.mirator.androidsensor.sensors.GPSMeter;
import com.rollbar.android.Rollbar;

import java.util.LinkedList;

public class GpsService extends BaseSensorService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final GpsListener gpsListener = new GpsListener();
    /**
     * Entries in arrival order; update and updateFromString only append, so the list grows until
     * loadDefault clears it.
     */
    public final LinkedList<GPSMeter> gpsMeters = new LinkedList<GPSMeter>();
    /**
     * Holds the latest fix, overwritten in place by onLocationChanged; only clones of it are
     * stored.
     */
    private final GPSMeter liveEntry = new GPSMeter();
    /**
     * Passed back into getGpsStatus so the platform refills this object instead of allocating a
     * new one on every fix.
     */
    private GpsStatus mGpsStatus;
    private final Context context;
    /**
     * Set by onLocationChanged and cleared by update, so several fixes between two update calls
     * still yield one entry.
     */
    private boolean newEntryReady = false;
    private Location location;
    private final GoogleApiClient mGoogleApiClient;
    private final LocationManager locationManager;

    public GpsService(Context context) {
        this.context = context;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Must run before start, which writes priority and interval into mLocationRequest.
        createLocationRequest();
    }

    @Override
    protected int max_entries() {
        // Zero, matching loadDefault, which seeds no placeholder entries.
        return 0;
    }

    public void loadDefault() {
        gpsMeters.clear();
    }

    public void update(long now) {
        if (newEntryReady) {
            newEntryReady = false;
            // The clone keeps later fixes, which overwrite liveEntry, from changing a stored
            // entry; the time comes from the caller, not from the Location.
            GPSMeter gps = liveEntry.makeClone();
            gps.time = now;
            gpsMeters.add(gps);
        }
    }

    public void updateFromString(String s) {
        GPSMeter gpsmtr = new GPSMeter();
        gpsmtr.updateFromString(s);
        gpsMeters.add(gpsmtr);
    }

    /**
     * Below 1000 the value is truncated to whole metres (999.9 gives "999m"), up to 10000 it shows
     * one decimal of km (2345 gives "2.3km"), and from there whole km are truncated (12345 gives
     * "12km").
     */
    public static String formatDist(float f) {
        if (f < 1000)
            return (int) f + "m";
        else if (f < 10000)
            return formatDec(f / 1000f, 1) + "km";
        else
            return (int) (f / 1000) + "km";
    }

    /**
     * Truncates rather than rounds: for val 2.38 and dec 1, factor is 10, front is 2 and back is
     * (int) 23.8 % 10 = 3, giving "2.3".
     */
    private static String formatDec(float val, int dec) {
        int factor = (int) Math.pow(10, dec);
        int front = (int) (val);
        int back = (int) Math.abs(val * (factor)) % factor;
        return front + "." + back;
    }

    /**
     * accuracy is a LocationRequest priority constant, used both as the priority and to pick the
     * interval.
     */
    public void start(int accuracy) {
        mLocationRequest.setPriority(accuracy);
        // High accuracy polls every second, otherwise every 15 seconds
        if (accuracy == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            mLocationRequest.setInterval(1000);
        } else {
            mLocationRequest.setInterval(15000);
        }

        location = null;
        Log.d("apiclient", "connect()");
        // Connecting is asynchronous; location updates are requested only once onConnected runs.
        mGoogleApiClient.connect();

        // Without fine-location permission supported is cleared; with it, a GPS status listener is
        // registered on the LocationManager.
        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            supported = false;
        } else {
            locationManager.addGpsStatusListener(gpsListener);
        }
    }

    @Override
    public void stop() {
        Log.d("apiclient", "disconnect()");
        // Only the Play services client is disconnected; gpsMeters and liveEntry keep their
        // contents.
        mGoogleApiClient.disconnect();

    }

    private class GpsListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {
        }
    }

    //Used to store settings for the Fused Location Provider's requests
    private LocationRequest mLocationRequest;

    /**
     * Creates an empty location request object.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A successful connection marks GPS as supported and at once requests updates with the
        // priority and interval set in start.
        supported = true;
        startLocationUpdates();
    }

    private void startLocationUpdates() {
        try {
            // Throws SecurityException when location permission is missing; it is reported as a
            // warning and no updates arrive.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    this);
        } catch (SecurityException e) {
            /*
             * Tell the server what happened,
             * with what severity, and what else we were notified of.
             */
            Rollbar.reportException(e, "warning", "startLocationUpdates");
        }
    }

    /**
     * Removes this listener from the fused provider while leaving the client connected.
     */
    public void stopUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive without fine-location permission are dropped, leaving newEntryReady
        // unchanged.
        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Locks the application-wide syncObject that other services also use, so liveEntry's
            // fields and the flag change together.
            synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
                newEntryReady = true;
                this.location = location;
                liveEntry.lat = location.getLatitude();
                liveEntry.lng = location.getLongitude();
                liveEntry.accuracy = location.getAccuracy();
                liveEntry.altitude = location.getAltitude();
                liveEntry.speed = location.getSpeed();
                // Satellite counts come from the platform GPS status, not from the fused Location.
                mGpsStatus = locationManager.getGpsStatus(mGpsStatus);
                Iterable<GpsSatellite> satellites = mGpsStatus.getSatellites();
                int inView = 0;
                int inUse = 0;
                // A null satellite list leaves both counts at zero; inUse counts only satellites
                // used in the fix, so it never exceeds inView.
                if (satellites != null) {
                    for (GpsSatellite sat : satellites) {
                        inView++;
                        if (sat.usedInFix())
                            inUse++;
                    }
                }
                liveEntry.satellitesInView = inView;
                liveEntry.satellitesInUse = inUse;
            }
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection is only logged; onConnected never runs, so no updates are requested.
        Log.d("onConnectionFailed", String.valueOf(connectionResult));
    }

}
