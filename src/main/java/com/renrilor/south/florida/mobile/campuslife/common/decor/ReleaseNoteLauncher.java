/*
 * Decides whether to open the release note screen. An Intent for ReleaseNoteActivity carrying the
 * layout name is returned unless the version stored in shared preferences matches the built-in
 * constant or resource scaling is off; in either case the result is null. markVersionSeen writes
 * that constant, which makes later checks skip.
 */
package com.renrilor.south.florida.mobile.campuslife.common.decor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ReleaseNoteActivity;
import com.campus.app.core.AppContext;

public class ReleaseNoteLauncher {

    public static Intent getReleaseNoteIntent(Context context, String layoutName) {
        Intent intent = null;
        if (!ReleaseNoteHelper.shouldSkipReleaseNote()) {
            intent = ReleaseNoteHelper.buildIntent(context, layoutName);
        }

        // Runs whether or not an intent was built.
        CommonUtil.setAppVersion(CommonUtil.getAppVersionName(context));

        return intent;
    }

    public static class ReleaseNoteHelper {
        private static final String CURRENT_APP_VERSION = "3.4.79";
        private static final String PUSH_SERVICE_NAMESPACE = "com.dub.app.vanilla.push_service";
        private static final String KEY_APP_VERSION = "app_version";

        // add current version to mark that the release note has been seen.
        public static void markVersionSeen() {
            Context context = AppContext.context;

            // Mode 0 is Context.MODE_PRIVATE, and apply writes the change asynchronously.
            context.getSharedPreferences(PUSH_SERVICE_NAMESPACE, 0).edit()
                    .putString(KEY_APP_VERSION, CURRENT_APP_VERSION).apply();
        }

        public static boolean shouldSkipReleaseNote() {
            Context context = AppContext.context;

            SharedPreferences prefs = context.getSharedPreferences(PUSH_SERVICE_NAMESPACE, 0);
            // The 0.0.0 default makes a first run, with nothing stored, differ from the constant.
            String appVersion = prefs.getString(KEY_APP_VERSION, "0.0.0");

            return appVersion.equals(CURRENT_APP_VERSION) || !CommonUtil.isResourceScaled(context);
        }

        public static Intent buildIntent(Context context, String layoutName) {
            Intent intent = new Intent(context, ReleaseNoteActivity.class);
            // The layout name reaches the activity as a string extra.
            intent.putExtra("com.dub.app.vanilla.app.design.layout", layoutName);

            return intent;
        }
    }
}
