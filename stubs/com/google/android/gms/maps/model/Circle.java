// Stand-in for Google Maps' Circle: a circle on the map, made from its CircleOptions, drawn filled
// in its fill colour.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public void setCenter(LatLng center) {
        // Shows only at the view's next redraw, unlike Google Maps, which redraws at once.
        options.center = center;
    }

    public double getRadius() {
        return options.radius;
    }

    public void setRadius(double radius) {
        options.radius = radius;
    }

    /** Fills the circle at its radius, measured by projecting the point that far to the north. */
    public void draw(Canvas canvas, Projection projection) {
        Point centre = projection.toScreenLocation(options.center);
        Point north = projection.toScreenLocation(new LatLng(options.center.latitude + options.radius / 111320, options.center.longitude));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(options.fillColor);
        canvas.drawCircle(centre.x, centre.y, centre.y - north.y, paint);
    }
}
