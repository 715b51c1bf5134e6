package com.renrilor.south.florida.mobile.campuslife.chat;

import org.json.JSONObject;

import java.util.List;

/**
 * Receives the entries of a chat server list, such as the departments, empty when the request
 * failed.
 */
public interface ChannelListCallback {
    void onResult(List<JSONObject> items, Exception exception);
}
