/*
 * Callback that receives a success flag and an optional exception when an asynchronous chat
 * operation completes.
 */
package com.renrilor.south.florida.mobile.campuslife.chat;

public interface ChatCallback {
    void onResult(boolean success, Exception exception);
}
