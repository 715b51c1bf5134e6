package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;

/**
 * Represents something which can bind a list item.
 */
public interface Attachable {

    /**
     * Binds the given list item to this attachable, replacing whatever it showed before.
     */
    void bindItem(ListItem item);

    interface AttachListener {
        /**
         * Called with the attachable that has just been attached.
         */
        void onAttached(Attachable attachable);
    }

}
