/*
 * Shows a dialog-style screen telling the user they have been logged out and offering ways back
 * in. A fingerprint button appears only when fingerprint login is enabled in default preferences,
 * both stored fingerprint credentials are non-blank, no SSO URL is configured and fingerprint
 * hardware is present. The login button opens web login when an SSO URL exists and the native
 * LoginScreen otherwise. The static shown flag is set by launch and cleared in onPause. After
 * either button is handled, a LoggedOutEvent is posted on the default EventBus.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedOutEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class LoggedOutDialogActivity extends AbstractScreen implements View.OnClickListener {

    private Button fingerprintButton;

    // static flag to know if user is looking at this
    public static boolean shown;

    private String ssoUrl;

    /**
     * NEW_TASK lets a non-activity context, such as an application or service context, start this
     * screen.
     */
    public static void launch(Context context) {
        shown = true;
        Intent intent = new Intent(context, LoggedOutDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_logged_out);
        // Touching outside does not close the dialog, so the user has to pick one of the buttons.
        setFinishOnTouchOutside(false);

        // A blank value means native login; a non-blank value hides the fingerprint option and
        // sends the login button to web login.
        ssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");
        TextView message = (TextView)findViewById(R.id.dialog_message_id);
        message.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        message.setPadding(2, 10, 2, 10);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setText(R.string.logged_out_text);
        fingerprintButton = (Button) findViewById(R.id.btnFingerprint);
        fingerprintButton.setOnClickListener(this);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        updateFingerprintVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown = false;
    }

    private void updateFingerprintVisibility() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String pw = SecurePrefs.readSecureString("com.dub.app.auth_password_finger");
        String un = SecurePrefs.readSecureString("com.dub.app.auth_name_finger");

        // Every condition must hold. For example, fingerprint enabled with stored credentials but
        // a non-blank ssoUrl still hides the button.
        boolean visible = sharedPrefs.getBoolean("key_fingerprint_enabled", false)
                && !CommonUtils.isBlank(un) && !CommonUtils.isBlank(pw) && CommonUtils.isBlank(ssoUrl)
                && (FingerPrintActivity.isSamsungFingerprintAvailable(this) || FingerPrintActivity.isFingerprintHardwareAvailable(this));
        fingerprintButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFingerprint:
                FingerPrintActivity.launchForLogin(this);
                // Each branch finishes this dialog after starting the next screen.
                finish();
                break;
            case R.id.btnLogin:
                openLoginOrWeb();
                finish();
                break;
        }
        // Only the two buttons are registered with this listener, so the event is posted after
        // each of their clicks, once finish has been requested.
        org.greenrobot.eventbus.EventBus.getDefault().post(new LoggedOutEvent());
    }

    private void openLoginOrWeb() {
        if(!CommonUtils.isBlank(ssoUrl)) {
            PushNotificationStateStore.isUpdateAvailable = true;
            // Chooses between a custom-tabs login and the in-app web login screen for the SSO
            // flow.
            if(Util.shouldUseCustomTabs(this))
                WebLoginCustomTabsActivity.launch(this, true);
            else
                WebLoginScreen.start((Activity) this);
        } else {
            LoginScreen.launch(this);
        }
    }
}
