/*
 * Provides a static hook that the coordinator's transition listener calls each time a layout
 * transition starts; its body does nothing.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets.fab;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

public abstract class FabTransitions {

  public static void onTransitionStart(final DubLabFabButtonCoordinator.FabTransitionListener listener, LayoutTransition layoutTransition, ViewGroup layout, View view, int index) {
  }

}
