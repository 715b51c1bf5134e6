/*
 * Builds a BaseViewHolder for a parent ViewGroup and an integer view type.
 */
package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;

/**
 * A factory to create view holders.
 */
public interface ViewHolderFactory {
    BaseViewHolder createViewHolder(ViewGroup parent, int viewType);
}
