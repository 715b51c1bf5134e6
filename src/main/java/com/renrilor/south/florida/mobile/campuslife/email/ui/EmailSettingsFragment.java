/*
 * Walks the user through adding an email account as a chain of child fragments, then shows the
 * enable switch. onViewCreated resolves the host and picks the starting state from the stored API
 * key and push setting. When a child calls setRefreshing on this fragment, showNextStep reads the
 * same two stored values again, so the step shown comes from what is saved rather than from a
 * counter. Once both are saved, the host is told through setRefreshing, or the switch is shown
 * here when there is no host.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;
import com.renrilor.south.florida.mobile.campuslife.email.send.EmailSendQueue;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailEnabledUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.PushStore;

import org.greenrobot.eventbus.EventBus;

/**
 * Email account settings. Without an API key it runs the add-account steps (provider and sign-in,
 * then the push choice) as child screens, and tells its host (the parent fragment or the activity,
 * a SelectionHost) through setRefreshing once they are done. With an account set up it shows the
 * switch that turns email on or off.
 */
public class EmailSettingsFragment extends Fragment implements SelectionHost {

    /**
     * The parent fragment or activity if it implements SelectionHost, otherwise null. It is set in
     * onViewCreated, before any step can call back.
     */
    private SelectionHost host;
    /**
     * Holds the switch and its two texts, and is hidden while a setup step fills the child
     * container.
     */
    private View enableView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A parent fragment wins over the activity, so when this fragment is nested the nearer
        // host receives the result.
        Object parent = getParentFragment() != null ? getParentFragment() : getActivity();
        host = parent instanceof SelectionHost ? (SelectionHost) parent : null;
        enableView = view.findViewById(R.id.email_settings_enable_id);

        // Either value missing sends the user into the setup steps, even if the other is already
        // saved.
        if (isConfigured()) {
            showEnableView();
        } else {
            showNextStep();
        }
    }

    private boolean isConfigured() {
        return ApiKeyUtils.hasApiKey() && PushStore.hasPushSetting();
    }

    /**
     * Shows the next add-account screen; with none left, hands back to the host.
     */
    private void showNextStep() {
        Fragment step = null;
        // The key check comes first, so the push step is offered only once an account key exists.
        if (!ApiKeyUtils.hasApiKey()) {
            step = new EmailProviderFragment();
        } else if (!PushStore.hasPushSetting()) {
            step = new EmailPushFragment();
        }

        // Both values are stored at this point, for example right after the push step reports
        // back.
        if (step == null) {
            if (host != null) {
                host.setRefreshing(false);
            } else {
                // Without a host nobody else would react, so the switch is shown here instead of
                // an empty screen.
                showEnableView();
            }
            return;
        }
        enableView.setVisibility(View.GONE);
        // replace swaps out the previous step in the same container, so only one step is ever on
        // screen.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.right_to_left, 0)
                .replace(R.id.email_child_container, step)
                .commitAllowingStateLoss();
    }

    private void showEnableView() {
        SwitchCompat enableSwitch = (SwitchCompat) enableView.findViewById(R.id.email_settings_enable_switch);
        TextView enableText = (TextView) enableView.findViewById(R.id.email_settings_enable_text);
        TextView enableSubtext = (TextView) enableView.findViewById(R.id.email_settings_enable_subtext);
        ThemeTint.tintSwitch(enableSwitch);
        enableText.setText(getString(R.string.enable_account));
        enableSubtext.setText(getString(R.string.email_disabled_desc));

        // Clears the listener before setChecked, so restoring the stored state neither rewrites
        // the setting nor posts a send-queue event.
        enableSwitch.setOnCheckedChangeListener(null);
        enableSwitch.setChecked(EmailEnabledUtils.isEnabled());
        enableSubtext.setVisibility(enableSwitch.isChecked() ? View.GONE : View.VISIBLE);
        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            EmailEnabledUtils.setEnabled(isChecked);
            enableSubtext.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            EventBus.getDefault().post(new EmailSendQueue());
        });
        enableView.setVisibility(View.VISIBLE);
    }

    /**
     * A child screen is done; the refreshing flag is not used.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        // A child can report after this fragment has been detached, and child transactions and
        // string lookups need an attached fragment, so the call is dropped.
        if (!isAdded()) {
            return;
        }
        showNextStep();
    }

    @Override
    public TabView getActionHost() {
        // Passes the request up the chain; the result is null when there is no host or the host
        // has no tab strip, as with EmailSettingsActivity.
        return host == null ? null : host.getActionHost();
    }
}
