/*
 * Sends one Request with HttpURLConnection and turns the reply into a StreamResponse whose body is
 * already fully in memory. fetch sets timeouts, redirects and headers from AppConfig and the
 * request, adds Basic authorization, writes any payload, then copies the body through readAll
 * before the connection is disconnected.
 */
package com.campus.app.net;

import android.util.Base64;
import android.util.Log;

import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Request;
import com.c.a.courses.StreamResponse;
import com.c.a.util.CommonUtils;
import com.campus.app.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs a Request over HTTP(S) with HttpURLConnection.
 */
public class HttpFetcher {

    private static final String TAG = "CampusNet";

    /**
     * GET, or POST when the request has a payload. The request's headers are sent, its credentials
     * (when a name is set) as HTTP Basic authorization. The body (the error body for a status of
     * 400 or more) is read completely into a resettable stream, so callers can sniff it and rewind.
     * Returns null when no response could be had.
     */
    public StreamResponse fetch(Request request) {
        // Declared outside the try so the finally block can disconnect on both the success path
        // and the IOException path.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout((int) AppConfig.requestTimeout);
            connection.setReadTimeout((int) AppConfig.requestTimeout);
            connection.setInstanceFollowRedirects(request.isFollowRedirects());
            if (AppConfig.userAgent != null) {
                connection.setRequestProperty("User-Agent", AppConfig.userAgent);
            }
            // Request headers are set after User-Agent, so a request's own User-Agent header
            // replaces the configured one.
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Set after the request headers, so it replaces any Authorization header they carry.
            // NO_WRAP keeps the Base64 on one line, as a header value must be; for name "ann" and
            // no password the pair "ann:" gives "Basic YW5uOg==".
            AuthCredentials credentials = request.getCallback();
            if (credentials != null && !CommonUtils.isBlank(credentials.getName())) {
                String pair = credentials.getName() + ":" + (credentials.getPassword() == null ? "" : credentials.getPassword());
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            byte[] payload = request.getPayload();
            if (payload != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(payload);
                } finally {
                    out.close();
                }
            }

            // getResponseCode sends the request, including any payload written above, and waits
            // for the status line.
            int status = connection.getResponseCode();
            StreamResponse response = new StreamResponse(status, connection.getResponseMessage());
            // getErrorStream can be null when there is no error body, hence the null check; the
            // response then has no stream.
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body != null) {
                try {
                    // Copied into memory because disconnect in the finally block ends the
                    // connection this stream reads from.
                    response.stream = new ByteArrayInputStream(readAll(body));
                } finally {
                    body.close();
                }
            }
            return response;
        } catch (IOException e) {
            Log.e(TAG, "HttpFetcher.fetch " + request + " exception:" + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads until end of stream in 8 KB chunks; the caller closes the input.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
        return out.toByteArray();
    }
}
