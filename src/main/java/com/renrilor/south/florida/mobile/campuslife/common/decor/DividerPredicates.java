/*
 * Static default check for DividerPredicate; returns true for every view and type.
 */
package com.renrilor.south.florida.mobile.campuslife.common.decor;

import android.view.View;

public abstract class DividerPredicates {
    public static boolean isDivider(DividerPredicate predicate, View view, int viewType) {
        return true;
    }
}
