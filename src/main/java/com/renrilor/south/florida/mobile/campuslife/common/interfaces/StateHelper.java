package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Helper class for {@link StateHandler} implementations. Both methods are no-ops.
 */
public abstract class StateHelper {
    /**
     * Does nothing; handler may be null and the bundle is left untouched.
     */
    public static void saveState(@Nullable StateHandler handler, @NonNull Bundle bundle) {
    }

    /**
     * Does nothing; both the handler and the saved bundle may be null.
     */
    public static void restoreState(@Nullable StateHandler handler, @Nullable Bundle saved) {
    }
}
