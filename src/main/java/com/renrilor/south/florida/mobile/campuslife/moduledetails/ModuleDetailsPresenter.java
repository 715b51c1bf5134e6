/*
 * Joins click handling, the presenter lifecycle and validation into one type, which
 * ModuleDetailsPresenterImpl implements.
 */
package com.renrilor.south.florida.mobile.campuslife.moduledetails;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Validator;

public interface ModuleDetailsPresenter extends View.OnClickListener, Presenter, Validator {
}
