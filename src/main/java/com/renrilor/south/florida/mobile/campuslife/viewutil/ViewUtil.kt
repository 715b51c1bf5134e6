package com.renrilor.south.florida.mobile.campuslife.viewutil

import android.view.View
import com.renrilor.south.florida.mobile.campuslife.extensions.ViewUtilsKt

/**
 * Shows the view, or hides it with GONE so it takes no layout space.
 */
fun View.setVisible(show: Boolean) {
    // Delegates to the shared helper so Kotlin and Java callers behave the same.
    ViewUtilsKt.setVisible(this, show)
}
