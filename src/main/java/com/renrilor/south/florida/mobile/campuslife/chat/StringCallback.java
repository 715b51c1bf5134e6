package com.renrilor.south.florida.mobile.campuslife.chat;

/**
 * Receives a text result, such as the chat id the chat server handed out, or null when there is
 * none.
 */
public interface StringCallback {
    void onResult(String result, Exception exception);
}
