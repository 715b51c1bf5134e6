/*
 * Contract for driving a list: the refresh indicator, clearing items, showing errors and setting
 * the item filter.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts;

import com.c.a.courses.VCard;

public interface ListController {

    void setRefreshing(boolean status);

    void clearItems();

    void setErrorShown(boolean showError);

    void setItemFilter(VCard.VCardEntry filter);
}
