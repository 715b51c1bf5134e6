package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;

import java.util.List;

/**
 * Something which consumes a list.
 */
public interface ListConsumer {

    /**
     * @param items The items to set on the consumer.
     */
    void setItems(List<? extends ListItem> items);

}
