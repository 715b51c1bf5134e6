/*
 * Gathers every role a module management presenter must fill in one type, declaring no members of
 * its own: click handling, presenter lifecycle, validation, listening for ModulePosition values
 * and consuming pairs.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Listener;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.PairConsumer;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Validator;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModulePosition;

public interface ModuleManagementPresenter extends
        View.OnClickListener,
        Presenter,
        Validator,
        Listener<ModulePosition>,
        PairConsumer {

}
