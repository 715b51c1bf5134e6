/*
 * Contract for settings screen presenters: they handle clicks, act as Presenter and Validator, and
 * are attached and detached around their view.
 */
package com.renrilor.south.florida.mobile.campuslife.settings;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Validator;

/**
 * interface for settings fragments
 */

public interface SettingsPresenter extends View.OnClickListener, Presenter, Validator {
    void attach();
    void detach();
}
