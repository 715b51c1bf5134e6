/*
 * Adapts the Custom Tabs service connection to a CustomTabsConnectionCallback, forwarding the
 * connected client and the disconnect to it.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.customtabs;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/*
Holds the callback weakly so the service connection does not keep it alive.
*/
public class WeakServiceConnection extends CustomTabsServiceConnection {
    /**
     * Read afresh on each event; once the callback has been collected, both events are ignored.
     */
    private WeakReference<CustomTabsConnectionCallback> connectionRef;

    public WeakServiceConnection(CustomTabsConnectionCallback connectionCallback) {
        connectionRef = new WeakReference<>(connectionCallback);
    }
    @Override
    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
        // The component name is not passed on; only the client reaches the callback.
        CustomTabsConnectionCallback connectionCallback = connectionRef.get();
        if (connectionCallback != null) {
            connectionCallback.onServiceConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        CustomTabsConnectionCallback connectionCallback = connectionRef.get();
        if (connectionCallback != null) {
            connectionCallback.onServiceDisconnected();
        }
    }
}
