package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.c.a.courses.AuthCredentials;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.DirectoryResults.DirectoryEntry;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;

/**
 * Runs a directory search and returns its entries (DirectoryEntry[], null when the search failed).
 * getTotalResults tells how many matches the server has in all, which can be more than one page.
 */
public class ResultsListTask extends UrlFetchTask {

    protected Context context;
    protected String url;
    protected boolean authenticated;
    private int totalResults;

    public ResultsListTask(Context context, String url, boolean authenticated) {
        this.context = context;
        this.url = url;
        this.authenticated = authenticated;
    }

    public int getTotalResults() {
        return totalResults;
    }

    @Override
    protected void onErrorAnswer(Response response) {
        // Only a 401 logs the user out. fetchAnswer logs and reports every other error answer as
        // usual.
        if (response.getStatusCode() == 401) {
            CommonUtil.logoutIfAuthenticated(context);
        }
    }

    protected DirectoryEntry[] fetchResults(Object... params) {
        if (CommonUtils.isBlank(url)) {
            return null;
        }

        // authenticated sends the credentials from getInstance. Otherwise the request carries
        // none.
        Request request = authenticated
                ? new Request(url.trim(), AuthCredentials.getInstance())
                : new Request(url.trim());
        Response response = fetchAnswer(request, url);
        // fetchAnswer has already logged this and reported "error".
        if (response == null) {
            return null;
        }

        DirectoryResults results = DirectoryResults.wrap(response.getModel());
        if (results == null) {
            return null;
        }
        DirectoryEntry[] entries = results.getDirectoryEntries();
        // the server's count of all matches; without one, this page is all there is
        String total = results.getString("totalResults");
        // Both spellings of the key are read. The lower-case one wins when both are present.
        if (total == null) {
            total = results.getString("TotalResults");
        }
        try {
            // e.g. a page of 20 entries with totalResults "135" gives 135. A missing or
            // non-numeric value gives 20.
            totalResults = (total == null) ? entries.length : Integer.parseInt(total.trim());
        } catch (NumberFormatException e) {
            totalResults = entries.length;
        }
        return entries;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchResults(params);
    }
}
