package com.renrilor.south.florida.mobile.campuslife.chat;

import android.graphics.drawable.Drawable;

/**
 * Receives a loaded drawable, or null when none could be made.
 */
public interface DrawableCallback {
    void onResult(Drawable drawable, Exception exception);
}
