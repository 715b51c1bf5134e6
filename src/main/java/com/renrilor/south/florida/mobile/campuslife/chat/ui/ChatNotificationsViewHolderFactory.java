package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * Makes the chat channel switch rows (view type 9, NotificationItem) and returns null for any
 * other type, which the other factories handle.
 */
public class ChatNotificationsViewHolderFactory implements ViewHolderFactory {

    private final LayoutInflater inflater;

    public ChatNotificationsViewHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 9) {
            return new ChatRowHolder(inflater.inflate(R.layout.module_details_row_layout, parent, false));
        }
        return null;
    }
}
