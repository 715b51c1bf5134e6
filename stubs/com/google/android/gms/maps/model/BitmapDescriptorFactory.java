// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms:play-services-maps, which
// needs Play services and the Maps service): marker images from drawable resources.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // No setup is needed in this stub, unlike Google Maps, which throws until its maps are
        // initialized.
        return new BitmapDescriptor(resourceId);
    }
}
