package com.renrilor.south.florida.mobile.campuslife.common.decor;

import android.text.TextWatcher;

/**
 * A TextWatcher under this package's own type name, adding no methods.
 */
@SuppressWarnings("unused")
public interface TextChangeListener extends TextWatcher {}
