/*
 * Reads the address from the "url" string of ModuleConfig.newsSettings' resource, fetches it
 * through UrlFetchTask's fetchAnswer and returns the vCard entries sorted with
 * SortUtils.KeyComparator as the background result.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.VCard;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;

import java.util.Arrays;

/**
 * Loads the important numbers (a vCard list at the Important Numbers module's "url") and returns
 * them sorted (VCard.VCardEntry[]); null when nothing could be loaded.
 */
public class ContextTask extends UrlFetchTask {

    protected Context context;

    public ContextTask(Context context) {
        this.context = context;
    }

    protected VCard.VCardEntry[] loadEntries(Object... params) {
        // A missing newsSettings, resource or url, or a blank url, ends the load with null before
        // any request is made.
        PlistDict settings = (ModuleConfig.newsSettings == null) ? null : ModuleConfig.newsSettings.getResource();
        String url = (settings == null) ? null : settings.getString("url");
        if (CommonUtils.isBlank(url)) {
            return null;
        }

        // The request gets the trimmed url, while fetchAnswer is also given the untrimmed string.
        Request request = new Request(url.trim());
        request.setFollowRedirects(true);
        Response response = fetchAnswer(request, url);
        if (response == null) {
            return null;
        }

        // A response that VCard.wrap cannot read also gives null; params play no part.
        VCard card = VCard.wrap(response.getModel());
        if (card == null) {
            return null;
        }
        VCard.VCardEntry[] entries = card.getEntries();
        // The array from getEntries is sorted in place and returned.
        Arrays.sort(entries, new SortUtils.KeyComparator());
        return entries;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadEntries(params);
    }
}
