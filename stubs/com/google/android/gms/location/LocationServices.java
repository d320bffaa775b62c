// Stand-in for Google Play services' LocationServices. With no Google Play services app here, the
// fused provider hands on to the device's GPS provider (android.location.LocationManager) at the
// request's interval and passes each fix to the listener.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            android.location.LocationListener deviceListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            // Only GPS fixes, whatever the priority, where the fused provider chooses sources by
            // priority.
            client.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
                    deviceListener, Looper.getMainLooper());
            client.updates.put(listener, deviceListener);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener deviceListener = client.updates.remove(listener);
            if (deviceListener != null) {
                client.getLocationManager().removeUpdates(deviceListener);
            }
        }
    }
}
