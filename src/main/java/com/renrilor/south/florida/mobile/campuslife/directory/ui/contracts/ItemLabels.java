/*
 * Contract supplying a subtitle string and an icon resource id.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts;

public interface ItemLabels {

    String getSubtitle();

    int getIconResId();

}
