package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;

import java.util.List;

/**
 * A helper class for {@link ListConsumer} implementations.
 */
public abstract class ListHelper {

    /**
     * No-op.
     *
     * @param consumer The consumer.
     * @param items    The items.
     * @param <T>      The type of the items list.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ListItem> void notifyItems(ListConsumer consumer, List<T> items) {
    }
}
