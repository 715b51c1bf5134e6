/*
 * Shows the prompt to add email: a themed image and a button that asks the hosting SelectionHost
 * to start refreshing. The host comes from getController when the view is created. On start the
 * email tab in the host's TabView gets the active icon and is enabled.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;

public class EmailAddPromptFragment extends AbstractEmailFragment implements View.OnClickListener {
    private SelectionHost controller;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.email_button) {
            // The controller is set in onViewCreated, and the button exists only after the view is
            // created, so it is available here.
            this.controller.setRefreshing(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_email_add, viewGroup, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // onViewCreated runs before onStart, so the controller is already set here.
            TabView actionHost = this.controller.getActionHost();
            if (actionHost != null) {
                // The tab is identified by its title text, the same key that onTabSelectedEvent
                // compares against.
                actionHost.setTabIcon(getTitle(), ContextCompat.getDrawable(activity, R.drawable.config_active));
                actionHost.setTabEnabled(getTitle(), true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Throws ClassCastException if neither the parent fragment nor the activity implements
        // SelectionHost.
        this.controller = getController();
        ThemeTint.tintImage((ImageView) view.findViewById(R.id.email_image));
        View findViewById = view.findViewById(R.id.email_button);
        // A missing button is only logged, and the screen then has no way to start a refresh.
        if (findViewById != null) {
            findViewById.setOnClickListener(this);
        } else {
            Log.i("CampusApp", "EmailAddPromptFragment.onViewCreated, R.id.email.button not found");
        }
    }
}
