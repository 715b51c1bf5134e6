package com.renrilor.south.florida.mobile.campuslife.tasks;

import com.c.a.courses.VCard.VCardEntry;
import com.c.a.util.CommonUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;
import java.util.TreeSet;

/**
 * Builds map marker options for the located entries of the given sets, storing each with its
 * entry in the caller's map, and returns the bounds builder that covers them. Entries without a
 * usable "GEO" value ("lat;lng") are skipped.
 */
public class MarkerBuildTask extends ProgressTask<Object, Object, Object> {

    protected Map<MarkerOptions, VCardEntry> markers;

    public MarkerBuildTask(Map<MarkerOptions, VCardEntry> markers) {
        this.markers = markers;
    }

    /**
     * The icon for an entry's marker; null keeps the default marker.
     */
    protected BitmapDescriptor pinIcon(VCardEntry entry) {
        return null;
    }

    protected LatLngBounds.Builder buildMarkers(TreeSet<VCardEntry>... params) {
        // When nothing is located the builder stays empty. LatLngBounds.Builder.build() then
        // throws IllegalStateException, so callers should check that markers gained entries.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (params == null) {
            return builder;
        }
        for (TreeSet<VCardEntry> entries : params) {
            if (entries == null) {
                continue;
            }
            for (VCardEntry entry : entries) {
                LatLng position = toLatLng(entry.getGeo());
                if (position == null) {
                    continue;
                }
                // a hall copy carries its own name beside the building's
                String title = entry.getString("X-D-BLDG-EXTRA-NAME");
                if (CommonUtils.isBlank(title)) {
                    title = entry.getName();
                }
                MarkerOptions options = new MarkerOptions().position(position).title(title);
                BitmapDescriptor icon = pinIcon(entry);
                if (icon != null) {
                    options.icon(icon);
                }
                // An entry that appears in more than one set gets one marker per set.
                markers.put(options, entry);
                builder.include(position);
            }
        }
        return builder;
    }

    private static LatLng toLatLng(String geo) {
        if (CommonUtils.isBlank(geo)) {
            return null;
        }
        // Both ';' and ',' separate the parts, so "1.5;2.5" and "1.5,2.5" both work. Parts after
        // the second are ignored.
        String[] parts = geo.split("[;,]");
        if (parts.length < 2) {
            return null;
        }
        try {
            // LatLng clamps the latitude to -90..90 and wraps the longitude into -180..180, so
            // out-of-range numbers are not rejected.
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object doInBackground(Object[] params) {
        // the executor hands the sets over in an Object[]: copied into a TreeSet[] for buildMarkers
        return buildMarkers(java.util.Arrays.copyOf(params, params.length, TreeSet[].class));
    }
}
