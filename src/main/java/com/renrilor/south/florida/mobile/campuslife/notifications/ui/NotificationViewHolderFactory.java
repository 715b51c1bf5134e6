/*
 * Creates row holders for two notification row kinds: viewType 8 inflates the disabled-push header
 * row and 9 the switch row.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class NotificationViewHolderFactory implements ViewHolderFactory {

    private LayoutInflater inflater;

    public NotificationViewHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Any other viewType returns null.
        BaseViewHolder holder = null;
        if (viewType == 8) {
            holder = new DisabledPushViewHolder(inflater.inflate(R.layout.disabled_push_notifications_layout, parent, false));
        } else if (viewType == 9) {
            holder = new DetailOptionViewHolder(inflater.inflate(R.layout.module_details_row_layout, parent, false));
        }
        return holder;
    }
}
