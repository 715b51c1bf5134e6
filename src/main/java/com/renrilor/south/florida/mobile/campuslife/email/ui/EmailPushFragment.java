/*
 * Shows the email push-notification prompt with an enable and a skip button. Either choice stores
 * the push setting through PushStore and then reports completion to the controller with
 * setRefreshing(false).
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;
import com.renrilor.south.florida.mobile.campuslife.email.store.PushStore;

/**
 * Shows the push notifications settings screen.
 *
 * The configure button calls PushStore.setPushEnabled(true)
 * The skip button calls PushStore.setPushEnabled(false)
 */
public class EmailPushFragment extends AbstractEmailFragment implements View.OnClickListener {

    /**
     * Taken from getController in onViewCreated; onClick relies on it being set before any button
     * can be tapped.
     */
    private SelectionHost parentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_push, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        parentListener = getController();
        Button button = (Button)view.findViewById(R.id.btnConfigure);
        // A layout without either button is logged and tolerated; the other button still gets its
        // listener.
        if (button != null) {
            ThemeTint.tintButton(button);
            button.setText(getString(R.string.enable));
            button.setOnClickListener(this);
        }
        else
            Log.i("DubLabs", "EmailPushFragment.onViewCreated, R.id.btnConfigure button not found");

        button = (Button)view.findViewById(R.id.btnSkipDone);
        if (button != null)
            button.setOnClickListener(this);
        else
            Log.i("DubLabs", "EmailPushFragment.onViewCreated, R.id.btnSkipDone button not found");
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view return before notifying the parent, so only the two known
        // buttons end the screen.
        switch (v.getId()) {
            case R.id.btnConfigure:
                PushStore.setPushEnabled(true);
                break;
            case R.id.btnSkipDone:
                PushStore.setPushEnabled(false);
                break;
            default:
                return;
        }
        // Runs after either choice has been stored, so the controller can move on knowing the push
        // setting is already saved.
        parentListener.setRefreshing(false);
    }
}
