/*
 * Small view helpers for toggling visibility and for wiring clicks to the views a ConstraintLayout
 * Group references.
 */
package com.renrilor.south.florida.mobile.campuslife.extensions;

import android.support.constraint.Group;
import android.view.View;

public final class ViewUtilsKt {
    public static final void setVisible(View view, boolean show) {
        // Uses GONE rather than INVISIBLE, so a hidden view takes no layout space.
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static final void bindClickToReferencedViews(Group group, View.OnClickListener listener) {
        int[] referencedIds = group.getReferencedIds();
        for (int id : referencedIds) {
            group.getRootView().findViewById(id).setOnClickListener(listener);
        }
    }
}
