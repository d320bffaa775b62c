// Stand-in for Google Maps' GoogleMap: keeps the shapes, camera, zoom cap, style, settings and
// listeners it is given, and draws the shapes on a plain map area. No tiles are drawn.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Circle> circles = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraUpdate camera;
    private float maxZoom = 21;
    private MapStyleOptions style;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    /** The fragment's view the map draws on. */
    View view;

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        // Any time here; Google Maps throws for this move before layout.
        camera = update;
        if (view != null) {
            view.postInvalidate();
        }
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    /**
     * Always true, style unused; Google Maps gives false on an unparsable style.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Never called here; marker taps are not detected.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Draws the map area in a plain colour, then each polyline, circle and visible marker inside
     * the box and padding of the last camera move.
     */
    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(229, 227, 223));
        if (camera == null) {
            return;
        }
        Projection projection = new Projection(camera, maxZoom, view.getWidth(), view.getHeight());
        for (Polyline polyline : polylines) {
            polyline.draw(canvas, projection);
        }
        for (Circle circle : circles) {
            circle.draw(canvas, projection);
        }
        for (Marker marker : markers) {
            marker.draw(canvas, projection, view.getResources());
        }
    }

    /** A tap on the map's view: the point under it is taken as the camera's centre. */
    void tap() {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(camera == null ? new LatLng(0, 0) : camera.bounds.getCenter());
        }
    }
}
