/*
 * Shows the email onboarding intro with configure and skip choices. Configure swaps the intro for
 * an EmailSettingsFragment with a header bar; back or the header icon swaps it back, or finishes
 * the activity when no settings fragment is showing. Skipping, or any child reporting completion
 * through setRefreshing, moves on to the app's onboarding flow.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.ScreenOrientation;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;

public class EmailOnboardingActivity extends FragmentActivity implements View.OnClickListener, SelectionHost {

    /**
     * The tag is the only way dismissSettingsFragment finds the settings fragment again, so both
     * the add and the lookup must use it.
     */
    private final static String settingsFragmentTag = EmailSettingsFragment.class.getCanonicalName();
    private View settingsContainer;
    private View onboardingContainer;
    private View headerContainer;

    /**
     * Ignores the argument: any child finishing, whether it succeeded or not, continues the
     * onboarding flow exactly as the skip button does.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        Main.getOnboarding().startFlow(this);
    }

    /**
     * Onboarding has no tab host, so children asking for an action host get null.
     */
    @Override
    public TabView getActionHost() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the settings fragment; the activity finishes only when none was
        // showing.
        if (dismissSettingsFragment() == false) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the three clickable views registered in onCreate: configure, skip and the header
        // back icon.
        int id = v.getId();
        if (id == R.id.email_onboarding_configure)
            showSettingsFragment();
        else
            if (id == R.id.email_onboarding_skip)
                Main.getOnboarding().startFlow(this);
            else
                // back button
                if (id == R.id.email_header_back_icon)
                    onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientation.applyScreenOrientation(this);
        setContentView(R.layout.activity_email_onboarding);

        settingsContainer = findViewById(R.id.email_settings_child_container);
        onboardingContainer = findViewById(R.id.email_onboarding_container);
        headerContainer = findViewById(R.id.email_onboarding_header_container);
        // The header belongs to the settings view, so it stays hidden while the intro is visible.
        headerContainer.setVisibility(View.GONE);

        findViewById(R.id.email_header_text_left).setVisibility(View.GONE);
        findViewById(R.id.email_header_text_right).setVisibility(View.GONE);
        TextView header = (TextView)findViewById(R.id.email_header_text_center);
        header.setText(getString(R.string.add_account));
        ThemeTint.setTextTintColor(header, Style.getTextBannerColor(this));
        ImageView back = (ImageView)findViewById(R.id.email_header_back_icon);
        ThemeTint.tintOverflowIcon(back);
        back.setOnClickListener(this);

        Button configure = (Button)findViewById(R.id.email_onboarding_configure);
        ThemeTint.tintButton(configure);
        configure.setOnClickListener(this);

        findViewById(R.id.email_onboarding_skip).setOnClickListener(this);
        Analytics.getInstance().trackScreen("Email OnBoarding");
    }

    private void showSettingsFragment() {
        onboardingContainer.setVisibility(View.GONE);
        headerContainer.setVisibility(View.VISIBLE);
        settingsContainer.setVisibility(View.VISIBLE);
        // commitAllowingStateLoss avoids an exception if the state was already saved, at the risk
        // of the transaction not surviving a restore.
        getSupportFragmentManager().beginTransaction().
                replace(R.id.email_settings_child_container, new EmailSettingsFragment(), settingsFragmentTag).
                commitAllowingStateLoss();
    }

    /**
     * Returns whether a settings fragment was found and removed; onBackPressed uses this to decide
     * between restoring the intro and finishing.
     */
    private boolean dismissSettingsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment settings = fm.findFragmentByTag(settingsFragmentTag);
        if (settings != null) {
            fm.beginTransaction().remove(settings).commitAllowingStateLoss();
            headerContainer.setVisibility(View.GONE);
            settingsContainer.setVisibility(View.GONE);
            onboardingContainer.setVisibility(View.VISIBLE);
        }
        return settings != null;
    }

}
