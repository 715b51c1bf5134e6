/*
 * A list consumer that can also show or hide a loading state and show a message given as a string
 * resource id.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ListConsumer;

public interface ModulesManagementView extends ListConsumer {

    void showLoading();

    void showMessage(int messageResId);

    void hideLoading();
}
