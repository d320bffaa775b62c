// Stand-in for Google Maps' PolylineOptions.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    /**
     * Defaults transparent; Maps uses black.
     */
    int color;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
