/*
 * Settings row holder that adds a selector background to the inherited row behaviour, so the
 * selected state set by SettingsChildViewHolder becomes visible.
 */
package com.renrilor.south.florida.mobile.campuslife.settings.b;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class SelectableChildViewHolder extends SettingsChildViewHolder {
    public SelectableChildViewHolder(View itemView) {
        super(itemView);
        itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.settings_screen_item_selector));
    }
}
