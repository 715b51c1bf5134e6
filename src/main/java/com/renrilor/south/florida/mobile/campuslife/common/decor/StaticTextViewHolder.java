/*
 * Shows a TextItem's heading and body in two text views, hiding whichever is null; clearData does
 * nothing.
 */
package com.renrilor.south.florida.mobile.campuslife.common.decor;

import android.view.View;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.model.TextItem;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class StaticTextViewHolder extends BaseViewHolder<TextItem> {
    private final TextView titleView;
    private final TextView subtitleView;

    public StaticTextViewHolder(View itemView) {
        super(itemView);
        // Both ids must be present in the inflated row layout, since bindItem uses the views
        // without a null check.
        titleView = (TextView) itemView.findViewById(R.id.static_text);
        subtitleView = (TextView) itemView.findViewById(R.id.static_subtext);
    }

    @Override
    public void bindItem(TextItem textItem) {
        // The views are hidden when a field is null and shown again otherwise, since a recycled
        // holder may have them GONE.
        if (textItem.heading == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(textItem.heading);
        }

        // An empty string still counts as present and shows an empty, visible view; only null
        // hides it.
        if (textItem.body == null) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(textItem.body);
        }
    }

    @Override
    public void clearData() {}
}
