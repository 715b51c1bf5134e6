package com.renrilor.south.florida.mobile.campuslife.lists;

/**
 * Hands a loader's results over at once, or, while held (the screen stopped), keeps the last one
 * back until release() hands it over.
 */
class HeldResults {

    private boolean held;
    private Runnable pending;

    void post(Runnable run) {
        if (held) {
            // Only the latest result is kept; an earlier pending one is replaced and never runs.
            pending = run;
        } else {
            run.run();
        }
    }

    void hold() {
        held = true;
    }

    void release() {
        held = false;
        if (pending != null) {
            // Cleared before running, so a result posted from inside run is not wiped.
            Runnable run = pending;
            pending = null;
            run.run();
        }
    }
}
