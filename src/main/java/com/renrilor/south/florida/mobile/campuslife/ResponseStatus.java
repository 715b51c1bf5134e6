package com.renrilor.south.florida.mobile.campuslife;

import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.common.NetworkHelper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ResponseStatus {

    public static int statusCode;
    public static String message;

    private static final ExecutorService requests = Executors.newCachedThreadPool();

    /**
     * Stores the outcome in static fields; a null request or response gives status 999 with a
     * timeout message. A request still running after cancelDelay milliseconds is cancelled and
     * gives that null response.
     */
    public static Response fetchResponse(final Request request, long cancelDelay) {
        Response response = null;
        if (request != null) {
            // Debug logging applies to one request only and is turned off afterwards.
            if(PushNotificationStateStore.isDebugLogging){
                request.setCacheMode(4);
                PushNotificationStateStore.isDebugLogging = false;
            }
            Future<Response> pending = requests.submit(() -> NetworkHelper.execute(request));
            try {
                response = pending.get(cancelDelay, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | InterruptedException ex) {
                pending.cancel(true);
                if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                // What the request threw reaches the caller as before.
                if (ex.getCause() instanceof Error) throw (Error) ex.getCause();
                throw (RuntimeException) ex.getCause();
            }
        }
        statusCode = response == null ? 999 : response.getStatusCode();
        message = response == null ? "Network timed out." : response.getRawBody();
        return response;
    }
}
