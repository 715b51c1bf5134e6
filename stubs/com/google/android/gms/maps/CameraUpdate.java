// Stand-in for Google Maps' CameraUpdate (com.google.android.gms:play-services-maps, which needs Play
// services and the Maps service): a camera move, applied by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Moves the map's camera: to a point (keeping or setting the zoom), or to fit a box in the map's view. */
    void applyTo(GoogleMap map) {
        if (bounds == null) {
            map.setCamera(target, zoom != null ? zoom : map.getZoom());
            return;
        }
        int width = map.getViewWidth() - 2 * padding;
        int height = map.getViewHeight() - 2 * padding;
        if (map.getViewWidth() <= 0 || map.getViewHeight() <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        // Web Mercator: at zoom z the whole world is 256 * 2^z dp wide and high.
        double worldDp = 256.0 * map.getDensity();
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double latFraction = (north - south) / (2 * Math.PI);
        double zoomX = lngFraction > 0 ? log2(Math.max(width, 1) / (worldDp * lngFraction)) : GoogleMap.MAX_ZOOM;
        double zoomY = latFraction > 0 ? log2(Math.max(height, 1) / (worldDp * latFraction)) : GoogleMap.MAX_ZOOM;
        float fitZoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
        double centerLat = Math.toDegrees(Math.atan(Math.sinh((south + north) / 2)));
        double centerLng = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
        map.setCamera(new LatLng(centerLat, centerLng), fitZoom);
    }

    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
