/*
 * Subclass of ItemMoveCallback that adds nothing; its constructor passes the adapter and save
 * function straight through.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.PairConsumer;

public class DirectoryListAdapter extends ItemMoveCallback {

    public DirectoryListAdapter(ModuleAdapter data, PairConsumer saveFunc) {
        super(data, saveFunc);
    }
}
