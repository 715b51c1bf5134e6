package com.renrilor.south.florida.mobile.campuslife.email;

import android.view.View;

/**
 * Receives the row views an email adapter binds, so the hosting screen can attach its click
 * handling, and hears when the adapter's item count changes.
 */
public interface RowListener {

    /**
     * The adapter's item count changed from previousSize to newSize.
     */
    void onSizeChanged(int previousSize, int newSize);

    /**
     * A view of the row at position was bound.
     */
    void onViewAction(View view, int position);
}
