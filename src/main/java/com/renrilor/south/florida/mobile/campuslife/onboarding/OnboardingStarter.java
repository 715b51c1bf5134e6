/*
 * Opens the app's main screen once onboarding is done, choosing how by device type and design
 * layout. Tablets always run the splash load task. Phones resolve a layout name and run the
 * sidebar or feed task for those names; for any other name they start HomeScreen and finish the
 * caller.
 */
package com.renrilor.south.florida.mobile.campuslife.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SplashScreen;

public class OnboardingStarter {
    private Activity activity;

    public OnboardingStarter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Later sources override earlier ones: first the config's "designLayout", then a non-empty
     * cached layout from the push service preferences, then the user's layout. For example, config
     * "FeedLayout", cached "SidebarLayout" and no user layout resolves to "SidebarLayout".
     */
    private String resolveLayout(Activity activity) {
        String layout = "";

        if(ModuleConfig.moduleSettings.getResource() != null) {
            layout = ModuleConfig.moduleSettings.getResource().getString("designLayout");
        }

        SharedPreferences pushPrefs = activity.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
        String cachedLayout = pushPrefs.getString("com.dub.app.vanilla.app.design.layout", "");

        if(!TextUtils.isEmpty(cachedLayout) && !cachedLayout.equals(layout)) {
            layout = cachedLayout;
        }

        // if the user changed their profile layout, then use it instead
        String userLayout = com.renrilor.south.florida.mobile.campuslife.Util.getUserLayout(activity.getBaseContext());
        if(!TextUtils.isEmpty(userLayout)) {
            layout = userLayout;
        }

        return layout;
    }

    public void start(){
        if (TabletHelper.isTablet(activity)){
            new SplashScreen.SplashLoadTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            return;
        }

        String layout = resolveLayout(activity);

        // Names match ignoring case, so "feedlayout" picks the feed task; an empty, null or
        // unknown name falls through to HomeScreen.
        if ("SidebarLayout".equalsIgnoreCase(layout)) {
            new SplashScreen.SidebarLayoutTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else if ("FeedLayout".equalsIgnoreCase(layout)) {
            new SplashScreen.FeedLayoutTask(activity, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            activity.startActivity(new Intent(activity, HomeScreen.class));
            activity.finish();
        }
    }
}
