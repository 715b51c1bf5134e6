package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.content.Context;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.Util;

import java.util.Map;

/**
 * Reports information about a user's layout preferences.
 */
public class LayoutPreferenceSaver {

    /**
     * Maps layout names to analytics codes. An unknown or null name yields the text "null" in the
     * tracked key, e.g. "layout.null.default".
     */
    private Map<String, String> layoutCodes = new android.support.v4.util.ArrayMap<String, String>() {{
        put("ListLayout", "li");
        put("SidebarLayout", "sb");
        put("GridLayout", "gr");
        put("FeedLayout", "fe");
    }};

    private Context context;

    public LayoutPreferenceSaver(Context context) {
        this.context = context;
    }

    /**
     * Reports the user's or the default layout to analytics
     */
    public void saveLayoutPreference() {

        if (ModuleConfig.moduleSettings == null){
            return;
        }

        //This is a default design layout setting specified in plist
        PlistDict plistRoot = ModuleConfig.moduleSettings.getResource();
        String plistDefaultDesignLayout = plistRoot != null ? plistRoot.getString("designLayout") : null;
        //This is a last selected layout in side menu by user
        String userLayout = Util.getUserLayout(context);

        // The user's choice wins; the default from the settings is used only when the user layout
        // is blank.
        String layout = (!CommonUtils.isBlank(userLayout) ?
                "layout." + layoutCodes.get(userLayout) + ".user" :
                "layout." + layoutCodes.get(plistDefaultDesignLayout) + ".default");

        // Noting information about this layout to analytics.
        final Analytics analyticsInstance = Analytics.getInstance();

        analyticsInstance.track(layout);
    }

}
