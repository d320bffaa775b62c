/*
 * Draws the device's recorded GPS track on a Google map and sums up the latest fix in text.
 * onCreate asks for the map asynchronously, and onMapReady creates the accuracy circle, the hidden
 * position marker and the track line, then does a first load while holding the application's sync
 * object. loadHistoricData acts only on slow updates once the map exists and at least one fix is
 * stored. It redraws the track through all fixes, fits the camera to their bounding box, and moves
 * the circle, marker and readout to the newest fix.
 */
package com.mirator.androidsensor;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mirator.androidsensor.sensors.GPSMeter;
import com.rollbar.android.Rollbar;

import java.util.LinkedList;
import java.util.Locale;

public class MapActivity extends SensorActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    private Marker locationMarker;
    private Circle locationCircle;
    private Polyline polyLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        windowTitle = "Map";

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        setupAds();
    }

    @Override
    protected void loadHistoricData(boolean slowUpdate) {

        // Redrawing the whole track and moving the camera happens only on slow updates, not on
        // every tick.
        if(!slowUpdate)
            return;

        // mMap is null until onMapReady runs, and the circle, marker and line are created only
        // there, so nothing can be moved before that.
        if(mMap == null)
            return;

        if(((MyApplication)getApplication()).gpsService.gpsMeters.size() <= 0)
            return;

        locationCircle.setCenter(new LatLng(((MyApplication)getApplication()).gpsService.gpsMeters.getLast().lat, ((MyApplication)getApplication()).gpsService.gpsMeters.getLast().lng));
        // The circle's radius in metres is the fix's accuracy plus 30, so it stays visible even
        // when the reported accuracy is near zero.
        locationCircle.setRadius(((MyApplication)getApplication()).gpsService.gpsMeters.getLast().accuracy + 30);

        LinkedList<LatLng> gpsLocationList = new LinkedList<>();

        // Minimum and maximum latitude and longitude of all fixes are tracked in one pass while
        // the track points are collected; null marks that no fix has been seen yet.
        Double maxLat = null;
        Double minLat = null;
        Double maxLon = null;
        Double minLon = null;
        for(int i=0; i<((MyApplication)getApplication()).gpsService.gpsMeters.size(); i++) {
            GPSMeter g = ((MyApplication)getApplication()).gpsService.gpsMeters.get(i);
            LatLng latlng = new LatLng(g.lat, g.lng);
            gpsLocationList.add(latlng);

            maxLat = maxLat != null ? Math.max(latlng.latitude, maxLat) : latlng.latitude;
            minLat = minLat != null ? Math.min(latlng.latitude, minLat) : latlng.latitude;
            maxLon = maxLon != null ? Math.max(latlng.longitude, maxLon) : latlng.longitude;
            minLon = minLon != null ? Math.min(latlng.longitude, minLon) : latlng.longitude;
        }

        // Capping the zoom at 15 stops a single fix, or a track with a very small bounding box,
        // from zooming the map all the way in.
        mMap.setMaxZoomPreference(15f);
        if(gpsLocationList.size() > 0 && maxLat != null){
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(maxLat, maxLon));
            builder.include(new LatLng(minLat, minLon));
            polyLine.setPoints(gpsLocationList);
            // newLatLngBounds fits the box with 48 pixels of padding, and moveCamera throws
            // IllegalStateException if the map has not been laid out yet; that case is reported to
            // Rollbar as a warning instead of crashing.
            try {mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 48));}catch (IllegalStateException e){
                Rollbar.reportException(e, "warning", "mMap.moveCamera caught");
            }
        }

        GPSMeter meter = ((MyApplication)getApplication()).gpsService.gpsMeters.getLast();
        locationMarker.setPosition(new LatLng(meter.lat, meter.lng));
        // The marker is created hidden in onMapReady and is shown only once a real fix has been
        // placed.
        locationMarker.setVisible(true);

        TextView textViewGps = findViewById(R.id.textViewGps);
        if(textViewGps != null){
            // Speed is converted from metres per second to km/h by dividing by 1000 and
            // multiplying by 3600, so 10 m/s shows as 36 km/h; all values are rounded to whole
            // numbers.
            textViewGps.setText(String.format(Locale.US, "Speed: %dkm/h\nAccuracy: %dm\nAltitude: %dm\nSatellites: %d",
                    Math.round(meter.speed / 1000 * 60 * 60),
                    Math.round(meter.accuracy),
                    Math.round((meter.altitude)),
                    meter.satellitesInUse));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The circle and marker start at a fixed placeholder position until loadHistoricData moves
        // them to the newest fix.
        locationCircle = mMap.addCircle(new CircleOptions().center(new LatLng(-33.90001, 18.85579)).radius(5.6).strokeWidth(0).strokeColor(Color.WHITE).fillColor(Color.argb(100,43, 156, 255)));
        locationMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(-33.90001, 18.85579)).visible(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.bluecircle)).anchor(0.5f,0.5f));
        polyLine = googleMap.addPolyline(new PolylineOptions().color(Color.rgb(172, 134, 44)));

        // All gestures are turned off, so the user cannot pan or zoom and the view stays fitted to
        // the track.
        mMap.getUiSettings().setAllGesturesEnabled(false);

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the marker tap, so the map's default reaction to it does
                // not happen.
                return true;
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng point) {
            }
        });

        mMap.setMapStyle(new MapStyleOptions(getResources().getString(R.string.style_json)));

        // Loads the stored fixes at once instead of waiting for the next slow update, holding the
        // application's sync object during the read.
        synchronized (((MyApplication)getApplication()).syncObject) {
            loadHistoricData(true);
        }
    }
}
