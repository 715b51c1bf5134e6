// Stand-in for Google Maps' Marker (com.google.android.gms:play-services-maps, which needs Play services
// and the Maps service): a marker the map holds, made from MarkerOptions by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {

    /** What the map does when a marker asks for its info window. */
    public interface Host {
        void showInfoWindow(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
