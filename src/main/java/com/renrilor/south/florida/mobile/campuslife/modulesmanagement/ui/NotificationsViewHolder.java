/*
 * Binds a ModuleToggleItem to a fixed notifications row: the label and its colour never depend on
 * the item, and only the caption follows item.visible. The arrow view is given a lock icon once in
 * the constructor. DashboardViewHolder reuses this binding through the protected childLabel.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleToggleItem;

public class NotificationsViewHolder extends BaseViewHolder<ModuleToggleItem> {
    protected final TextView childLabel;
    private final TextView textLabel;
    private final View arrow;

    public NotificationsViewHolder(View itemView) {
        super(itemView);
        childLabel = (TextView) itemView.findViewById(R.id.module_management_child_label);
        textLabel = (TextView) itemView.findViewById(R.id.module_management_text_label);
        arrow = itemView.findViewById(R.id.module_management_right_arrow);
        ((ImageView)arrow).setImageResource(R.drawable.ic_cell_lock);
    }

    @Override
    public void bindItem(ModuleToggleItem item) {
        // The caption shows the footer text only for visible items; otherwise GONE removes it from
        // layout.
        if (item.visible) {
            textLabel.setVisibility(View.VISIBLE);
            textLabel.setText(R.string.module_management_footer_item_text);

        } else {
            textLabel.setVisibility(View.GONE);
        }

        childLabel.setText(R.string.notifications);
        childLabel.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.module_management_default_label_color));
    }

    @Override
    public void clearData() {
    }
}
