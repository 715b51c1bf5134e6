// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms:play-services-maps, which needs
// Play services and the Maps service): told when the fragment's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
