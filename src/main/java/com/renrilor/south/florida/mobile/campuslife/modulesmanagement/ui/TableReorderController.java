/*
 * Shows the activity's table reorder button with the given click listener on onStart, and hides it
 * with GONE on onStop.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModuleStatusListener;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

public class TableReorderController implements ModuleStatusListener {
    private Activity activity;
    private View.OnClickListener clickListener;
    private View reorderButton;

    public TableReorderController(Activity activity, View.OnClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;
    }

    /**
     * Looks the button up once and caches it, so onStart and onStop share the same view.
     */
    private void ensureReorderButton() {
        if (reorderButton == null) {
            reorderButton = activity.findViewById(R.id.table_reorder_button);
        }
    }

    @Override
    public void onStart() {
        ensureReorderButton();

        reorderButton.setOnClickListener(clickListener);
        reorderButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        ensureReorderButton();

        // GONE removes the button from layout, unlike the rearrange header button, which is made
        // INVISIBLE.
        reorderButton.setVisibility(View.GONE);
    }
}
