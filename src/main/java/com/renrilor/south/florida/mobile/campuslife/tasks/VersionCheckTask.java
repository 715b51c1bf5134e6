package com.renrilor.south.florida.mobile.campuslife.tasks;

import appstore.AppStore;

import com.campus.app.core.AppContext;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.common.SemanticVersion;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;

/**
 * Asks the app store for this app's current version and returns Boolean.TRUE when that
 * version is newer than the installed one. Any failure counts as no update.
 */
public class VersionCheckTask extends ProgressTask<Object, Object, Object> {

    protected Boolean checkVersion(Object... params) {
        String storeVersion = AppStore.currentVersion(Main.appPackage);
        if (storeVersion == null) {
            return Boolean.FALSE;
        }

        String installed = CommonUtil.getAppVersionName(AppContext.appContext);
        // True only when the store version is strictly newer. e.g. store "2.1.0" against installed
        // "2.0.9" gives true, and equal versions give false.
        return new SemanticVersion(storeVersion).compareVersion(new SemanticVersion(installed)) > 0;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkVersion(params);
    }
}
