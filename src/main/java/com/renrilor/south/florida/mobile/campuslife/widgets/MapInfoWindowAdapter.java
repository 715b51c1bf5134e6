/*
 * Supplies Google Maps with marker info views. Two layouts are inflated once and then rebound for
 * each marker. Both callbacks fill their own reused view the same way: an optional badge tinted
 * with the theme color, the marker title and the snippet, with empty text written whenever a value
 * is missing.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final View windowView;
    private final View contentsView;
    /**
     * Set once at construction; the one-argument constructor turns it on.
     */
    private boolean showBadge;


    public MapInfoWindowAdapter(LayoutInflater inflater) {
        this(inflater, true);
    }

    public MapInfoWindowAdapter(LayoutInflater inflater, boolean showBadge) {
        // Inflated with no parent and reused for every marker, so each bind overwrites the text
        // and badge left by the previous marker.
        windowView = inflater.inflate(R.layout.map_info_window, null);
        contentsView = inflater.inflate(R.layout.map_info_contents, null);
        this.showBadge = showBadge;
    }

    private void bindMarker(Marker marker, View view) {
        ImageView badge = (ImageView) view.findViewById(R.id.badge);

        if (showBadge) {
            // The image is reset on every bind, so the tint below wraps a fresh drawable rather
            // than one already wrapped by an earlier bind.
            badge.setImageResource(R.drawable.arrow_circle);


            if (Style.hasThemeColor()) {
                // A state list with one empty state set matches every view state, so the badge
                // gets a single solid tint in the app theme color.
                ColorStateList list = new ColorStateList(
                        new int[][]{
                                new int[]{}
                        },
                        new int[]{
                                Style.getAppThemeColor(badge.getContext())
                        }
                );

                final Drawable tintableDrawable = DrawableCompat.wrap(badge.getDrawable());
                DrawableCompat.setTintList(tintableDrawable, list);
                badge.setImageDrawable(tintableDrawable);
            }

            // The badge is shown or hidden on each bind, because the reused view may hold the
            // setting from the previous marker.
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }

        String title = marker.getTitle();
        TextView titleText = (TextView) view.findViewById(R.id.title);
        if (title != null) {
            // Spannable string allows us to edit the formatting of the text.
            SpannableString titleString = new SpannableString(title);
            titleText.setText(titleString);
        } else {
            titleText.setText("");
        }

        String snippet = marker.getSnippet();
        TextView snippetText = (TextView) view.findViewById(R.id.snippet);
        // Only snippets longer than one character are shown; a one-character snippet such as "A"
        // falls to the else branch and shows empty text.
        if (snippet != null && snippet.length() > 1) {
            SpannableString snippetString = new SpannableString(snippet);
            snippetText.setText(snippetString);
        } else {
            snippetText.setText("");
        }

    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returns the same view instance on every call, filled with this marker's data.
        bindMarker(marker, windowView);
        return windowView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        bindMarker(marker, contentsView);
        return contentsView;
    }
}
