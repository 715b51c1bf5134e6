/*
 * Callback pair through which a Custom Tabs service connection reports a connected client or a
 * lost connection.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.customtabs;

import android.support.customtabs.CustomTabsClient;

public interface CustomTabsConnectionCallback {

    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
