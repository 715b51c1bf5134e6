package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;

/**
 * The institution campus the app is configured for, and the campus picked on the map and dining
 * screens.
 */
public class CampusSelection {

    /**
     * Static helpers only; never instantiated.
     */
    private CampusSelection() {
    }

    /**
     * The name stored when the campus config was chosen.
     */
    public static String getSelectedCampusName() {
        return PropertyStore.getInstance().getProperty("com.dub.app.config_name");
    }

    /**
     * Forgets the campus picked on the map and dining screens, in memory and in the store.
     */
    public static void clearSelectedCampus() {
        // Clears both the in-memory copy and the stored property, so neither keeps reporting the
        // old campus.
        PushNotificationStateStore.selectedCampus = null;
        PropertyStore.getInstance().removeProperty("com.dub.app.map_campus_selected");
    }
}
