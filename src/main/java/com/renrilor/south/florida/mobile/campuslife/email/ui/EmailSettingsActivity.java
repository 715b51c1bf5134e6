/*
 * Gives EmailSettingsFragment an activity of its own and acts as its SelectionHost. The fragment's
 * finished callback ends this screen, and the fragment's tab-strip lookups find none.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.os.Bundle;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

/**
 * Shows EmailSettingsFragment on its own screen (from the settings screen); it closes when the
 * fragment reports that the account setup is done.
 */
public class EmailSettingsActivity extends FragmentActivity implements SelectionHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_settings);
        // Adds the fragment only on first creation, because after a recreation the fragment
        // manager restores the one it already had and a second replace would discard that restored
        // copy and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.email_settings_child_container, new EmailSettingsFragment())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // The flag is ignored, so any report from the fragment closes the screen.
        finish();
    }

    @Override
    public TabView getActionHost() {
        // There is no tab strip here, and EmailSettingsFragment.getActionHost passes this null on
        // unchanged.
        return null;
    }
}
