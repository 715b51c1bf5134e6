/*
 * Presenter base that ties event-bus subscription to the observed lifecycle, registering on
 * ON_CREATE and unregistering on ON_DESTROY. Bundle save and restore go to StateHelper with this
 * presenter as target.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.StateHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;

public abstract class BasePresenter implements Presenter {
    protected void registerBus() {
        EventBusHelper.registerEventBus(this);
    }

    @Override
    public void saveState(Bundle bundle) {
        StateHelper.saveState(this, bundle);
    }

    @Override
    public void restoreState(Bundle bundle) {
        StateHelper.restoreState(this, bundle);
    }

    protected void unregisterBus() {
        EventBusHelper.unregisterEventBus(this);
    }

    /**
     * Runs when the observed owner reaches created; the fragment base adds this observer in
     * onAttach.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        registerBus();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        unregisterBus();
    }
}
