/*
 * Callback that receives the id and name of a chosen filter.
 */
package com.renrilor.south.florida.mobile.campuslife.dialogs;

public interface FilterListener {
    void onFilterSelected(int id, String name);
}
