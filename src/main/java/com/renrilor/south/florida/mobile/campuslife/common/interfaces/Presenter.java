/*
 * Combines lifecycle observation with saving and restoring state through a bundle.
 */
package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

import android.arch.lifecycle.LifecycleObserver;

public interface Presenter extends LifecycleObserver, StateHandler {
}
