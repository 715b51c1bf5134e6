/*
 * Contract for any component that can reload its content on request.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts;

public interface Refreshable {

    void refresh();

}
