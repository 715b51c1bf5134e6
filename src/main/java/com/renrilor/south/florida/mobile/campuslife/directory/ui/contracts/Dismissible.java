/*
 * Contract for anything that can be dismissed with one call.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts;

public interface Dismissible {

    void dismiss();

}
