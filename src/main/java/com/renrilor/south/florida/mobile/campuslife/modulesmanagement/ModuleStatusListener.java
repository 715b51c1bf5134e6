/*
 * Declares two no-argument callbacks, onStart and onStop, that return nothing.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement;

public interface ModuleStatusListener {
    void onStart();
    void onStop();
}
