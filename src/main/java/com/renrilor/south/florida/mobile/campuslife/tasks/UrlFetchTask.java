package com.renrilor.south.florida.mobile.campuslife.tasks;

import com.campus.app.AppConfig;
import com.campus.app.core.DateParser;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;

/**
 * Base of the tasks that load one url and read its answer in the background.
 */
public abstract class UrlFetchTask extends ProgressTask<Object, Object, Object> {

    /**
     * Sends the request and waits for its answer; a timeout or an error answer is logged with the
     * url, reported as "error" progress and gives null.
     */
    protected Response fetchAnswer(Request request, String url) {
        // Waits up to three times AppConfig.timeout. Null means nothing arrived in that time.
        Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);
        if (response == null) {
            DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + url);
            reportProgress("error");
            return null;
        }
        if (response.isError()) {
            // Subclasses see the answer before it is logged and reported. ResultsListTask logs the
            // user out on a 401 here.
            onErrorAnswer(response);
            DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + url);
            reportProgress("error");
            return null;
        }
        return response;
    }

    /**
     * An error answer arrived (before it is logged).
     */
    protected void onErrorAnswer(Response response) {
    }
}
