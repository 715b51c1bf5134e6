/*
 * Animates one view to zero alpha and scale and another to full alpha and scale, both over the
 * same duration in milliseconds. The incoming view is raised to the front at once, before either
 * animation ends.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Crossfade.
 * 
 */
public class ViewCrossfade {

    public static void crossfade(View fadeOut, View fadeIn, int duration) {
        ViewPropertyAnimator animator = fadeOut.animate()
                .alpha(0.0f).scaleX(0).scaleY(0);
        animator
                .setDuration(duration)
                .start();
        fadeIn.animate()
                .alpha(1.0f).scaleX(1).scaleY(1)
                .setDuration(duration)
                .start();
        fadeIn.bringToFront();
    }

}
