/*
 * Thin static wrappers around the SendBird client connection. openChannel registers a connection
 * handler under the channel URL as its identifier, and leaveChannel removes the handler under that
 * same string, so both must be called with identical URLs. openChannel reports through
 * ResultCallback: false right away when the connection is already open or once a fresh connect
 * succeeds, and true later whenever SendBird reports a reconnect. disconnect and enterChannel only
 * pass SendBird's completion on to an optional callback.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.support;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

public class ChatConnector {
    /**
     * Disconnects from the chat service.
     *
     * @param callback    The callback once the disconnect is complete.
     */

    public static void disconnect(final SendBird.DisconnectHandler callback) {
                // The callback runs inside SendBird's disconnect completion.
                SendBird.disconnect(new SendBird.DisconnectHandler() {
                    @Override
                    public void onDisconnected() {
                        // A null callback is allowed; the disconnect still happens.
                        if (callback != null) {
                            callback.onDisconnected();
                        }
                    }
                });
    }

    public static void leaveChannel(String channelUrl) {
        try {
            // Removes the handler that openChannel added under this same identifier; any throwable
            // is logged and swallowed.
            SendBird.removeConnectionHandler(channelUrl);
        }catch (Throwable ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }


    /** Registers a connection handler and makes sure a connection is open */
    public static void openChannel(final String channelUrl, final ResultCallback callback) {
        try {
            SendBird.addConnectionHandler(channelUrl, new SendBird.ConnectionHandler() {
                @Override
                public void onReconnectStarted() {
                }

                @Override
                public void onReconnectSucceeded() {
                    // Fires on each successful reconnect while the handler stays registered, not
                    // just the first one.
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }

                @Override
                public void onReconnectFailed() {
                }
            });
            // States other than OPEN and CLOSED, such as connecting, give no immediate callback;
            // the caller hears only from a later reconnect.
            if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }else if (SendBird.getConnectionState() == SendBird.ConnectionState.CLOSED) {
                SendBird.connect(ChatSession.getUserId(), new SendBird.ConnectHandler() {
                    @Override
                    public void onConnected(User response, SendBirdException error) {
                        // A failed connect returns without calling back, so the caller gets no
                        // result at all.
                        if (error != null) {
                            return;
                        }
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                });
            }
        }catch (Throwable ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    public static void enterChannel(String channelUrl, final SendBird.ConnectHandler callback) {
        SendBird.connect(channelUrl, new SendBird.ConnectHandler() {
            @Override
            public void onConnected(User response, SendBirdException err) {
                // The user and the error are passed through unchanged.
                if (callback != null) {
                    callback.onConnected(response, err);
                }
            }
        });
    }

    /** Callback for getting the result of the openChannel method */
    public interface ResultCallback {
        void onResult(boolean didConnect);
    }
}
