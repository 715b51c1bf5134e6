package com.renrilor.south.florida.mobile.campuslife;

import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.common.NetworkHelper;

public class ResponseStatus {

    public static int statusCode;
    public static String message;

    /**
     * Stores the outcome in static fields; a null request or response gives status 999 with a
     * timeout message.
     */
    public static Response fetchResponse(Request request, long cancelDelay) {
        Response response = null;
        if (request != null) {
            // Debug logging applies to one request only and is turned off afterwards.
            if(PushNotificationStateStore.isDebugLogging){
                request.setCacheMode(4);
                PushNotificationStateStore.isDebugLogging = false;
            }
            response = NetworkHelper.execute(request);
        }
        statusCode = response == null ? 999 : response.getStatusCode();
        message = response == null ? "Network timed out." : response.getRawBody();
        return response;
    }
}
