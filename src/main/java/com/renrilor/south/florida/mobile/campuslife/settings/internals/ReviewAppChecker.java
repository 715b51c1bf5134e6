/*
 * Decides whether the rate-the-app row is offered by combining bookmark module configuration, the
 * ENABLE_REVIEW_APP string resource and AppRater's own check.
 */
package com.renrilor.south.florida.mobile.campuslife.settings.internals;

import android.content.Context;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.common.AppRater;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class ReviewAppChecker {
    private Context context;

    public ReviewAppChecker(Context context) {
        this.context = context;
    }

    public boolean isReviewAppAvailable() {
        // All four conditions must hold: the resource exists, it has an androidStoreUrl, review is
        // enabled, and AppRater.isShowRate() agrees. The null check runs first so a missing
        // resource is never dereferenced.
        return ModuleConfig.bookmarkSettings.getResource() != null &&
                ModuleConfig.bookmarkSettings.getResource().getString("androidStoreUrl") != null &&
                isReviewAppEnabled() && AppRater.isShowRate();
    }

    public boolean isReviewAppEnabled() {
        String rateAppOption = context.getString(R.string.ENABLE_REVIEW_APP);
        boolean validRateApp = !CommonUtils.isBlank(rateAppOption);
        // A blank ENABLE_REVIEW_APP counts as enabled; only the value NONE, in any letter case,
        // disables the row.
        return !validRateApp || !rateAppOption.equalsIgnoreCase("NONE");
    }
}
