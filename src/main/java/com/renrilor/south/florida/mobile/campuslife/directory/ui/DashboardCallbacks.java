package com.renrilor.south.florida.mobile.campuslife.directory.ui;

/**
 * Marks the screens and fragments a dashboard hosts; what they offer is declared by the interfaces
 * in directory.ui.contracts.
 */
public interface DashboardCallbacks {
}
