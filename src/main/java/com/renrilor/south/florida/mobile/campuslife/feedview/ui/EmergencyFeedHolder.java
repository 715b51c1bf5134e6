/*
 * Restyles the standard feed card as an emergency alert. The constructor hides the badge and
 * timestamp, shows the alert image and the views with ids view and view2, recolors the labels and
 * switches the action row to emergency coloring. bindItem runs the normal bind, then hides again
 * the parts that bind makes visible.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedItem;

/**
 * Emergency alert holder without timestamps.
 * Uses same composition as core FeedItemHolder
 */
public class EmergencyFeedHolder extends FeedItemHolder {

    private int emergencyTextColor;

    public EmergencyFeedHolder(final View itemView) {
        super(itemView);
        final Context context= itemView.getContext();
        // White is kept in a field because bindItem reapplies it to the subtitle on every bind.
        emergencyTextColor = context.getColor(R.color.white);
        // hide badge visibility
        View badge = itemView.findViewById(R.id.badge);
        badge.setVisibility(View.INVISIBLE);
        itemView.findViewById(R.id.emergency_alert_image).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.view).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.view2).setVisibility(View.VISIBLE);
        TextView timestamp = (TextView)itemView.findViewById(R.id.timestamp_label);
        timestamp.setVisibility(View.INVISIBLE);
        TextView emergencyPrompt = (TextView)itemView.findViewById(R.id.category_label);
        emergencyPrompt.setTextColor(emergencyTextColor);
        TextView title = (TextView)itemView.findViewById(R.id.title);
        title.setTextColor(emergencyTextColor);
        descriptionLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        descriptionLabel.setTextColor(context.getColor(R.color.emergency_description_color));
        // This has to run before any bind, because the actions row applies the emergency color
        // only to buttons created after this call.
        actionsContainer.enableEmergencyMode();
    }

    @Override
    public void bindItem(FeedItem data) {
        // bind normally...
        super.bindItem(data);
        // ...then adjust as needed:
        timestampLabel.setVisibility(View.INVISIBLE);
        // adjust subtitle text color (category and title colors set in the constructor)
        subtitleLabel.setTextColor(emergencyTextColor);
        // The base bind sets the badge to VISIBLE or INVISIBLE from the notification's mapping
        // status, so it is hidden again after each bind.
        badgeLabel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void clearData() {
        super.clearData();
    }
}
