/*
 * Binds to a Custom Tabs provider, keeps the connected client and a lazily created session, and
 * launches URLs in a custom tab or through a fallback. bindCustomTabsService starts the binding
 * through a WeakServiceConnection, which calls back into onServiceConnected or
 * onServiceDisconnected; those set or clear the client and tell the optional ConnectionListener.
 * getSession and mayLaunchUrl do real work only after the connection arrives, and unbind releases
 * the binding and clears client and session. setCallback should run before the first getSession,
 * since the callback is read only when the session is created.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.customtabs;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import java.util.List;

public class CustomTabsManager implements CustomTabsConnectionCallback {
    private ConnectionListener listener;
    private CustomTabsServiceConnection serviceConnection;
    private CustomTabsClient customTabsClient;
    private CustomTabsSession session;
    private CustomTabsCallback callback;

    public interface CustomTabFallback {
        void open(Activity activity, Uri uri);
    }

    public static void launchCustomTab(Activity activity,
                                       CustomTabsIntent customTabsIntent,
                                       Uri uri,
                                       CustomTabFallback customTabFallback) {

        // The provider package is looked up on each call; when the helper returns none, the
        // fallback opens the URI if one was given, and with no fallback nothing happens.
        final String packageName = CustomTabsHelper.getPackageName(activity);
        if (packageName == null) {
            if (customTabFallback != null) {
                customTabFallback.open(activity, uri);
            }
        } else {
            // Pinning the intent to the found package restricts the launch to that provider.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    public CustomTabsSession getSession(){
        // With no client the cached session is dropped and null is returned; otherwise one session
        // is created on the first call and reused after that.
        if (customTabsClient == null){
            session = null;
        }else if (session == null) {
            session = customTabsClient.newSession(callback);
        }
        return session;
    }

    public void setCallback(CustomTabsCallback cb) {
        callback = cb;
    }

    public void setListener(ConnectionListener connectionListener) {
        listener = connectionListener;
    }

    public void bindCustomTabsService(Activity activity) {
        if (customTabsClient != null) {
            return;
        }

        final String packageName = CustomTabsHelper.getPackageName(activity);
        if (packageName == null) {
            return;
        }

        // The connection holds this manager only weakly, so if the manager is collected the later
        // connect and disconnect events are dropped.
        serviceConnection = new WeakServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, serviceConnection);
    }

    public void unbind(Activity activity) {
        if (serviceConnection == null) {
            return;
        }

        // The fields are cleared after unbinding so getSession and mayLaunchUrl report no
        // connection and a later bind starts afresh.
        activity.unbindService(serviceConnection);

        customTabsClient = null;
        session = null;
        serviceConnection = null;
    }

    public boolean mayLaunchUrl(Uri uri, Bundle bundle,
                                List<Bundle> otherLikelyBundles){
        // Returns false without a connection; otherwise the hint goes to the shared session, which
        // is created here if needed.
        if(customTabsClient == null){ return false; }

        CustomTabsSession session = getSession();
        return (session != null
                && session.mayLaunchUrl(uri, bundle, otherLikelyBundles));
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        customTabsClient = client;
        // The provider is asked to warm up as soon as the client arrives, with flags 0.
        customTabsClient.warmup(0L);
        if (listener != null) {
            listener.onConnected();
        }
    }

    @Override
    public void onServiceDisconnected() {
        // The session belongs to the lost client, so both are cleared before the listener hears of
        // it.
        customTabsClient = null;
        session = null;
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    public interface ConnectionListener {
        void onConnected();
        void onDisconnected();
    }
}
