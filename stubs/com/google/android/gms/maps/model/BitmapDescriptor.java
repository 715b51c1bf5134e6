// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms:play-services-maps, which needs
// Play services and the Maps service): the image of a marker, here the drawable resource it comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
