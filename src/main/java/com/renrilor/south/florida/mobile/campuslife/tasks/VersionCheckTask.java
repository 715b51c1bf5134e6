package com.renrilor.south.florida.mobile.campuslife.tasks;

import com.campus.app.AppConfig;
import com.campus.app.core.AppContext;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.TextModel;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.common.SemanticVersion;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the app store page of this app for its current version and returns Boolean.TRUE when that
 * version is newer than the installed one. Any failure counts as no update.
 */
public class VersionCheckTask extends ProgressTask<Object, Object, Object> {

    private static final Pattern[] VERSION_PATTERNS = {
            Pattern.compile("itemprop=\"softwareVersion\">\\s*([0-9][0-9.]*)"),
            Pattern.compile("Current Version.*?>([0-9][0-9.]*)<", Pattern.DOTALL),
            Pattern.compile("\\[\\[\\[\"([0-9]+(?:\\.[0-9]+)+)\"\\]\\]")
    };

    protected Boolean checkVersion(Object... params) {
        String url = "https://play.google.com/store/apps/details?id=" + Main.appPackage + "&hl=en";
        Request request = new Request(url);
        request.setFollowRedirects(true);
        Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);
        if (response == null || response.isError()) {
            return Boolean.FALSE;
        }

        TextModel page = TextModel.wrap(response.getModel());
        String text = (page == null) ? response.getRawBody() : page.getText();
        if (text == null) {
            return Boolean.FALSE;
        }

        String storeVersion = null;
        for (Pattern pattern : VERSION_PATTERNS) {
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                storeVersion = matcher.group(1);
                break;
            }
        }
        if (storeVersion == null) {
            return Boolean.FALSE;
        }

        String installed = CommonUtil.getAppVersionName(AppContext.appContext);
        return new SemanticVersion(storeVersion).compareVersion(new SemanticVersion(installed)) > 0;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkVersion(params);
    }
}
