package com.renrilor.south.florida.mobile.campuslife.common.util;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers and unregisters subscribers on the default EventBus; an object already registered is
 * not registered twice, and one not registered is not unregistered.
 */
public class EventBusHelper {

    private EventBusHelper() {
    }

    public static void registerEventBus(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        // EventBus throws when an object is registered twice, so this check lets callers register
        // repeatedly.
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregisterEventBus(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        // Unregistering an object that is not registered is skipped here rather than passed on to
        // EventBus.
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }

    /**
     * Same as registerEventBus, with the same guard against registering twice.
     */
    public static void register(Object subscriber) {
        registerEventBus(subscriber);
    }

    public static void unregister(Object subscriber) {
        unregisterEventBus(subscriber);
    }
}
