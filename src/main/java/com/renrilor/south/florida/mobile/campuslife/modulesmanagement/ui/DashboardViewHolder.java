/*
 * Reuses the notifications row binding for the dashboard row, replacing the label with the
 * dashboard string after the parent bind so it is not overwritten.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleToggleItem;

public class DashboardViewHolder extends NotificationsViewHolder {
    public DashboardViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindItem(ModuleToggleItem item) {
        super.bindItem(item);
        childLabel.setText(R.string.dashboard);
    }
}
