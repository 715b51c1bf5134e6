/*
 * Renders a SettingsHeader label with an optional text color and posts the header itself on the
 * default EventBus when clicked. It only posts and never subscribes, so clearData has nothing to
 * undo.
 */
package com.renrilor.south.florida.mobile.campuslife.settings.b;

import android.view.View;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.settings.a.SettingsHeader;

import org.greenrobot.eventbus.EventBus;

/**
 * Header viewHolder
 */

public class SettingsHeaderViewHolder extends BaseViewHolder<SettingsHeader> {

    private EventBus eventBus = EventBus.getDefault();
    private TextView label;

    public SettingsHeaderViewHolder(View itemView) {
        super(itemView);
        label = (TextView) itemView.findViewById(R.id.textView);
    }

    @Override
    public void bindItem(final SettingsHeader item) {
        label.setText(item.labelResId);
        // -1, the SettingsHeader default, keeps the layout's own text color.
        if(item.textColor!= -1) {
            this.label.setTextColor(item.textColor);
        }
        itemView.setOnClickListener(v-> {
            // Unlike a child row, a header click sends no SelectionEvent, so rows that are already
            // selected stay selected.
            item.selected = true;
            eventBus.post(item);
        });
    }

    @Override
    public void clearData() {}
}
