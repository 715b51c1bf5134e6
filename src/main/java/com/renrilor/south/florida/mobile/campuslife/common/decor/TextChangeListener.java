package com.renrilor.south.florida.mobile.campuslife.common.decor;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher under this package's own type name; before and after changes do nothing unless
 * overridden (see TextWatchers), so a listener only needs onTextChanged.
 */
@SuppressWarnings("unused")
public interface TextChangeListener extends TextWatcher {
    @Override
    default void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

    @Override
    default void afterTextChanged(Editable editable) {
        TextWatchers.notifyAfterTextChanged(this, editable);
    }
}
