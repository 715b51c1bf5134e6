/*
 * Static hooks that TextChangeListener forwards text changes to; both bodies are empty, so a call
 * has no effect.
 */
package com.renrilor.south.florida.mobile.campuslife.common.decor;

import android.text.Editable;

@SuppressWarnings("unused")
public abstract class TextWatchers {
    public static void notifyAfterTextChanged(TextChangeListener listener, Editable editable) {}

    public static void notifyTextChanged(TextChangeListener listener, CharSequence charSequence, int start, int before, int count) {}
}
