package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.renrilor.south.florida.mobile.campuslife.directory.customtabs.CustomTabsManager;

import java.util.List;

/**
 * A headless fragment that keeps a CustomTabsManager bound to the Custom Tabs service while its
 * activity is started, so the activity only sets callbacks and launches.
 */
public class CustomTabsHelperFragment extends Fragment {
    /**
     * The tag is the class name, so every getInstance call on the same activity looks up the one
     * fragment.
     */
    private static final String FRAGMENT_TAG = CustomTabsHelperFragment.class.getName();

    private final CustomTabsManager customTabsManager = new CustomTabsManager();

    /**
     * Returns the activity's helper fragment, adding one when it has none yet.
     */
    public static CustomTabsHelperFragment getInstance(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        CustomTabsHelperFragment fragment = (CustomTabsHelperFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new CustomTabsHelperFragment();
            // commit() runs the transaction later, so onStart, and with it the service binding,
            // comes after this returns; callbacks set on the returned instance right away are in
            // place before the binding.
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commit();
        }
        return fragment;
    }

    public static void launchCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                                       CustomTabsManager.CustomTabFallback fallback) {
        CustomTabsManager.launchCustomTab(activity, customTabsIntent, uri, fallback);
    }

    public CustomTabsSession getSession() {
        return customTabsManager.getSession();
    }

    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        return customTabsManager.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    /**
     * The callback the session is created with; it receives the tab's navigation events.
     */
    public void setConnectionCallback(CustomTabsCallback callback) {
        customTabsManager.setCallback(callback);
    }

    /**
     * Told when the service connects or disconnects.
     */
    public void setNavigationCallback(CustomTabsManager.ConnectionListener listener) {
        customTabsManager.setListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance outlives configuration changes, so the manager and its callbacks
        // carry over. onCreate and onDestroy run once for it, while onStart and onStop still
        // follow the activity.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds on every start and unbinds in onStop, so the service is bound only while the
        // activity is started.
        customTabsManager.bindCustomTabsService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        customTabsManager.unbind(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs once for the retained instance, when it is really destroyed, and drops the listener
        // held by the manager.
        customTabsManager.setListener(null);
    }
}
