package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

/**
 * Task to load the buildings object off the main UI thread
 */
public class BuildingsFetchTask extends BuildingsTask {

    /** Default constructor */
    public BuildingsFetchTask() {
        // Loads the same data as BuildingsTask; only the type differs.
        super();
    }

    /**
     * Constructor
     * @param context The current context
     */
    public BuildingsFetchTask(Context context) {
        super(context);
    }
}
