package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

import android.os.Bundle;

/**
 * Represents something that can persist and restore state.
 */
public interface StateHandler {
    /**
     * Saves state for this handler into the bundle.
     */
    void saveState(Bundle outState);

    /**
     * Restores state for this handler from the bundle.
     *
     * @param savedState The state to restore.
     */
    void restoreState(Bundle savedState);
}
