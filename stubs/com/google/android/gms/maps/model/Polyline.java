// Stand-in for Google Maps' Polyline: a line through points on the map, drawn in its colour.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private List<LatLng> points = new ArrayList<>();

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    /** Draws the line through its points, 10 pixels wide. */
    public void draw(Canvas canvas, Projection projection) {
        Path path = new Path();
        for (LatLng latLng : points) {
            Point point = projection.toScreenLocation(latLng);
            if (path.isEmpty()) {
                path.moveTo(point.x, point.y);
            }
            path.lineTo(point.x, point.y);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Width is fixed at 10 pixels, and an unset colour is 0, transparent, where the real
        // default is black.
        paint.setStrokeWidth(10);
        paint.setColor(options.color);
        canvas.drawPath(path, paint);
    }
}
