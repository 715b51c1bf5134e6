/*
 * View contract: receive and refresh list items, toggle the results area and a loading dialog.
 */
package com.renrilor.south.florida.mobile.campuslife.search;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ListConsumer;

public interface SearchView extends ListConsumer{
    void refreshList();
    void showResults();
    void hideResults();
    void showLoadingDialog();
    void hideLoadingDialog();
}
