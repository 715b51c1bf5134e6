/*
 * Decides per row view and view type whether a divider offset applies.
 */
package com.renrilor.south.florida.mobile.campuslife.common.decor;

import android.view.View;

public interface DividerPredicate {
    boolean isDivider(View view, int viewType);
}
