// Stand-in for Google Maps' Marker: a marker on the map, made from its MarkerOptions, drawn as its
// icon at its anchor while visible.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
    }

    public boolean isVisible() {
        return options.visible;
    }

    public void setVisible(boolean visible) {
        options.visible = visible;
    }

    /** Draws the icon with its anchor point on the marker's position, if the marker is visible. */
    public void draw(Canvas canvas, Projection projection, Resources resources) {
        if (!options.visible) {
            return;
        }
        Point point = projection.toScreenLocation(options.position);
        // Needs an icon; Maps falls back to its default marker.
        Bitmap icon = BitmapFactory.decodeResource(resources, options.icon.resourceId);
        canvas.drawBitmap(icon, point.x - options.anchorU * icon.getWidth(), point.y - options.anchorV * icon.getHeight(), null);
    }
}
