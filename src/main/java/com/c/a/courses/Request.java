/*
 * Describes one HTTP request: URL, optional body bytes, headers, callback credentials, cache mode,
 * redirect flag and counters, all read back through getters. Body setters either take raw bytes or
 * serialize a DTO or JsonRecord to JSON in AppConfig.CHARSET. The serializing forms also add the
 * Content-Type header and set bufferSize. setFollowRedirects returns the instance, so it can be
 * chained.
 */
package com.c.a.courses;

import android.util.Log;

import com.campus.app.AppConfig;
import com.ralrazo.ical.PropertyFactory;
import com.campus.api.dto.DataTransferObject;
import com.renrilor.south.florida.mobile.campuslife.Util;

import java.util.HashMap;
import java.util.Random;

public class Request {
    private AuthCredentials callback;
    /**
     * bufferSize is seeded from the retryCount constructor argument and raised to 1 by the JSON
     * payload setters.
     */
    private int bufferSize, attempts, cacheMode;
    private String url;
    private byte[] payload;
    private PropertyFactory response;
    private int requestId;
    private boolean followRedirects, cached;
    private HashMap<String, String> headers;

    public Request(String url) {
        this(url, null, null, 0, 0, false);
    }

    public Request(String url, AuthCredentials callback) {
        this(url, callback, null, 0, 0, false);
    }

    public Request(String url, AuthCredentials callback, final byte[] payload, 
            final int retryCount, final int requestId, boolean cached) {
        this.cacheMode = AppConfig.DEFAULT_CACHE_MODE;
        this.attempts = 0;
        this.cached = false;
        this.url = url;
        this.payload = payload;
        this.callback = callback;
        this.bufferSize = retryCount;
        // cacheMode becomes 2 when cached is true, otherwise the AppConfig default.
        this.cacheMode = cached ? 2 : AppConfig.DEFAULT_CACHE_MODE;
        // A fresh random id from 0 to Integer.MAX_VALUE minus one is drawn for each request.
        this.requestId = new Random().nextInt(Integer.MAX_VALUE);
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public Request setFollowRedirects(final boolean followRedirects) {
        this.followRedirects = followRedirects; 
        return this;
    }

    public void setAttempts(int aAttempts) {
        attempts = aAttempts;
    }

    /**
     * Set the payload. As an Interface dto.
     */
    public void setPayload(final DataTransferObject aPayload) {
        // Unlike the JsonRecord form, this always sets bufferSize to 1. If serialize returns null
        // or encoding throws, the previous payload stays and only a log line records the failure.
        if (aPayload != null) {
            setBufferSize(1);
            addHeader("Content-Type", AppConfig.CONTENT_TYPE);
            String json = aPayload.serialize();
            if (json != null) {
                try {
                    payload = json.getBytes(AppConfig.CHARSET);
                } catch (Exception e) {
                    Log.e("SampleApp", "Request.setPayload (IDTO) exception:" + Util.exceptionMessage(e));
                }
            }
        }
    }
            
    public void setPayload(final JsonRecord data){
        if (data != null) {
            // Only a zero bufferSize is raised to 1, so a larger value set earlier is kept.
            if (getBufferSize() == 0) {
                setBufferSize(1);
            }
            addHeader("Content-Type", AppConfig.CONTENT_TYPE);
            final String toUpload = data.toJson();
            if (toUpload != null) {
                try {
                    payload = toUpload.getBytes(AppConfig.CHARSET);
                } catch (Exception e) {
                    Log.e("SampleApp", "Request.setPayload (JsonModel) exception:" + Util.exceptionMessage(e));
                }
            }
        }
    }
    
    public void setCallback(final AuthCredentials acb) {
        callback = acb;
    }

    public void addHeader(final String key, final String data) {
        // The header map is created on first use, so getHeaders returns null until a header has
        // been added; a repeated key replaces the earlier value.
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put(key, data);
    }
    
    /**
     * Stores the bytes as given, without adding a Content-Type header or touching bufferSize.
     */
    public void setPayload(final byte[] data){
        payload = data;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setCacheMode(int aCacheMode) {
        cacheMode = aCacheMode;
    }

    public void setCached(boolean aCached) {
        cached = aCached;
    }

    public void setBufferSize(int aBufferSize) {
        bufferSize = aBufferSize;
    }
    
    public boolean isCached() {
        return cached;
    }

    public PropertyFactory getResponse() {
        return response;
    }

    public int getAttempts() {
        return attempts;
    }
    
    public HashMap<String, String> getHeaders() {
        return headers;
    }
    
    public int getCacheMode() {
        return cacheMode;
    }
    
    public AuthCredentials getCallback() {
        return callback;
    }
    
    public byte[] getPayload() {
        return payload;
    }
    
    public String getUrl() {
        return url;
    }

    public int getBufferSize() {
        return bufferSize;
    }
    
    @Override
    public String toString() {
        return "url:" + getUrl();
    }
}
