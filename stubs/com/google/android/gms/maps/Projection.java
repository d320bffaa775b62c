// Stand-in for Google Maps' Projection: places points of the map on its view. The camera's box is
// centred and fitted inside its padding, no closer than the zoom cap, north up.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private static final double METRES_PER_DEGREE = 111320;
    private final LatLng centre;
    private final double metresPerDegreeLongitude;
    private final double pixelsPerMetre;
    private final int width, height;

    Projection(CameraUpdate camera, float maxZoom, int width, int height) {
        this.width = width;
        this.height = height;
        centre = camera.bounds.getCenter();
        // Flat scale around the centre, unlike Google Maps' Web Mercator.
        metresPerDegreeLongitude = METRES_PER_DEGREE * Math.cos(Math.toRadians(centre.latitude));
        // a padding that would leave no room is cut to a quarter of the side
        int roomX = width - 2 * Math.min(camera.padding, width / 4);
        int roomY = height - 2 * Math.min(camera.padding, height / 4);
        double boxWidth = (camera.bounds.northeast.longitude - camera.bounds.southwest.longitude) * metresPerDegreeLongitude;
        double boxHeight = (camera.bounds.northeast.latitude - camera.bounds.southwest.latitude) * METRES_PER_DEGREE;
        // at zoom z the equator's 40,075 km spans 256 * 2^z pixels
        double zoomCap = 256 * Math.pow(2, maxZoom) / (40075016 * Math.cos(Math.toRadians(centre.latitude)));
        pixelsPerMetre = Math.min(zoomCap, Math.min(roomX / boxWidth, roomY / boxHeight));
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(width / 2.0 + (point.longitude - centre.longitude) * metresPerDegreeLongitude * pixelsPerMetre),
                (int) Math.round(height / 2.0 - (point.latitude - centre.latitude) * METRES_PER_DEGREE * pixelsPerMetre));
    }
}
