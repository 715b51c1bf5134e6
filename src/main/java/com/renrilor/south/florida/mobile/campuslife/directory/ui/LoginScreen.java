/*
 * Signs the user in with a username and password and reports the outcome on screen. Login runs in
 * AuthTask, which shows a progress dialog first. Failure clears the password, shows an error
 * dialog and turns the login button red, disabled and labelled "try again". Any edit in either
 * field restores the button. Success either continues onboarding, when the intent has the
 * ONBOARDING extra, or records analytics, closes the screen and resets the fingerprint failure
 * counter. Focus listeners switch each field's tint and icon between the accent colour and an
 * inactive colour.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.common.AppRater;
import com.renrilor.south.florida.mobile.campuslife.common.TellFriend;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Callback;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.LoginTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.net.HttpURLConnection;

public class LoginScreen extends FingerPrintAbstractActivity implements View.OnClickListener {

    private Button loginButton;
    private EditText userField, passwordField;
    private Dialog networkDialog;
    /**
     * Loaded in onCreate before it is first used; it colours each field while that field does not
     * have focus.
     */
    private int inactiveColor;

    public static void launch(Context context) {
        Intent intent = new Intent(context, LoginScreen.class);
        context.startActivity(intent);
    }
    
    private void setLoginButtonColor(int color) {
        ThemeTint.tintButtonBackground((Button)findViewById(R.id.login_yes_button_id), color);
    }

    /**
     * Only makes the info section visible; a blank "info" setting leaves the layout as it is.
     */
    private void showInfoMessage() {
        String infoMsg = ModuleConfig.autoLogoutSettings.getResource().getString("info");
        if (!CommonUtils.isBlank(infoMsg)) {
            findViewById(R.id.login_info_parent_layout).setVisibility(View.VISIBLE);
            TextView infoTextView = (TextView) findViewById(R.id.login_info_text_id);
            infoTextView.setText(infoMsg);
        }
    }

    /**
     * In onboarding mode the fingerprint entry is hidden and the cancel button becomes a Skip
     * button.
     */
    private void updateButtonVisibility() {
        boolean flag = getIntent().getBooleanExtra("ONBOARDING", false);
        if (flag) {
            findViewById(R.id.llFingerPrintAuth).setVisibility(View.GONE);
            ((Button)findViewById(R.id.login_no_button_id)).setText(R.string.skip);
        }
    }

    private void clearFingerprintFailures() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Resets the stored fingerprint failure count to 0 after a successful password login.
        editor.putInt("key_fingerprint_failure", 0).apply();
    }

    private class AuthTask extends LoginTask {

        public AuthTask(String name, String secure) {
            super(LoginScreen.this, name, secure);
        }

        protected void onAuthResult(Response r) {
            try {
                // Does nothing once the screen is finishing, so the dialogs of a closing activity
                // are not touched.
                if (LoginScreen.this.isFinishing()) {
                    return;
                }

                LoginScreen.this.activeDialog.dismiss();
                LoginScreen.this.activeDialog = null;

                // A null response or any status above 200 counts as failure. For example, 200
                // succeeds, while 201 or 401 fails.
                if (r == null || r.getStatusCode() > HttpURLConnection.HTTP_OK) {
                    LoginScreen.this.passwordField.setText("");
                    String errorContent = getString(R.string.unable_authenticate_msg);
                    // Only a 401 can replace the generic message, and only when the configured
                    // help text is non-blank.
                    if(r != null && r.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        String error = ModuleConfig.autoLogoutSettings.getResource().getString("help");
                        if(!CommonUtils.isBlank(error))
                            errorContent = error;
                    }
                    Dialog errorDialog = DialogFactory.createTwoButtonDialog(LoginScreen.this, errorContent,
                            getString(R.string.ok), null, null);
                    errorDialog.show();
                    LoginScreen.this.showLoginFailure();
                } else {
                    Intent intent = getIntent();
                    boolean flag = intent.getBooleanExtra("ONBOARDING", false);
                    if (flag) {
                        Main.getOnboarding().startFlow(LoginScreen.this);
                    } else {
                        Analytics.getInstance().track(LoginScreen.this.pageTitle);

                        // Closes the screen, then resets the fingerprint failure count.
                        LoginScreen.this.finish();
                        clearFingerprintFailures();
                    }
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onAuthResult((Response)result);
        }

        @Override
        protected void onPreExecute() {
            // Stores the dialog in activeDialog so that onAuthResult can dismiss it and set it to
            // null.
            LoginScreen.this.activeDialog =
                    DialogFactory.createProgressDialog(LoginScreen.this, getString(R.string.please_wait),
                            getString(R.string.authenticating_user));
            LoginScreen.this.activeDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // A null progress array triggers the network message. The other checks keep it to one
            // dialog at a time and none on a finishing screen.
            if (values == null && !LoginScreen.this.isFinishing() && (LoginScreen.this.networkDialog == null || !LoginScreen.this.networkDialog.isShowing())) {
                LoginScreen.this.networkDialog =
                        DialogFactory.createTwoButtonDialog(LoginScreen.this, getString(R.string.network_authenticate_msg), getString(R.string.ok), null, null);
                LoginScreen.this.networkDialog.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.login_yes_button_id:
                final CharSequence username = LoginScreen.this.userField.getText();
                CharSequence password = LoginScreen.this.passwordField.getText();

                String un = username == null ? null : username.toString();
                String pw = password == null ? null : password.toString();
                
                if (CommonUtils.isBlank(un) || CommonUtils.isBlank(pw)) {
                    Toast.makeText(this, getString(R.string.login_required_fieds_msg),
                            Toast.LENGTH_SHORT).show();
                    // After a blank-field rejection the password is cleared while the username is
                    // kept.
                    LoginScreen.this.passwordField.setText(null);
                } else {
                    // Authenticate off the main thread.
                    new AuthTask(un, pw).execute();
                }
                break;
            case R.id.llFingerPrintAuth:
                intent = new Intent(LoginScreen.this, FingerPrintActivity.class);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK, which is
                // set above.
                getApplicationContext().startActivity(intent);
                break;
            case R.id.header_button_left_id:
            case R.id.login_no_button_id:
            case R.id.action_header_navigation_id:
                // In onboarding, leaving this screen marks the touch-ID step as done and moves the
                // flow on instead of finishing.
                boolean flag = getIntent().getBooleanExtra("ONBOARDING", false);
                if (flag) {
                    Main.getOnboarding().markTouchIdCompleted();
                    Main.getOnboarding().startFlow(this);
                } else {
                    finish();
                }
                break;
        }
    }

    private void addTextWatchers() {
        // Each text change in either field calls enableLoginButton, which acts only when a failure
        // has disabled the button.
        passwordField.addTextChangedListener(new TextChangeListener(e -> enableLoginButton()));
        userField.addTextChangedListener(new TextChangeListener(e -> enableLoginButton()));
    }

    private void showLoginFailure() {
        setLoginButtonColor(Color.RED);
        disableLoginButton();
    }

    private void disableLoginButton() {
        loginButton.setEnabled(false);
        loginButton.setText(getString(R.string.login_screen_try_again_text));
    }

    /**
     * Restores the label and accent colour that showLoginFailure replaced, so the red state lasts
     * only until the next edit.
     */
    private void enableLoginButton() {
        if (!loginButton.isEnabled()) {
            loginButton.setEnabled(true);
            loginButton.setText(getString(R.string.login));
            setLoginButtonColor(ThemeTint.accentColor(LoginScreen.this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = Analytics.loginScreen;
        
        setContentView(R.layout.sign_in_layout);
        userField = (EditText) findViewById(R.id.login_text_user_id);
        passwordField = (EditText) findViewById(R.id.login_text_password_id);
        bindFingerprintButton(this, findViewById(R.id.llFingerPrintAuth));
        // The header's back-button label comes from the intent, and defaults to the home string
        // when the extra is missing.
        String headerTitle = getIntent().getStringExtra("com.dub.app.banner_button_label");
        if (headerTitle == null) {
            headerTitle = getString(R.string.home);
        }
        setupActionHeader(getString(R.string.login), headerTitle, this);
        showInfoMessage();
        loginButton = (Button) findViewById(R.id.login_yes_button_id);
        loginButton.setOnClickListener(this);
        findViewById(R.id.login_no_button_id).setOnClickListener(LoginScreen.this);
        setLoginButtonColor(ThemeTint.accentColor(this));
        addTextWatchers();
        setUserFocusListener();
        setPasswordFocusListener();
        inactiveColor = ContextCompat.getColor(this, R.color.login_inactive_color);
        // Both fields start in the inactive colour until a focus change recolours them.
        setUserTextColor(inactiveColor);
        setPasswordTextColor(inactiveColor);
        updateButtonVisibility();
        // A share dialog left open is dismissed and shown again against this activity, and then
        // its flag is cleared.
        if(TellFriend.shareDialogShowing && TellFriend.shareDialog != null) {
            TellFriend.shareDialog.dismiss();
            TellFriend.showTellFriendDialog(this);
            TellFriend.shareDialogShowing = false;
        }
        // The same dialog restore as above, applied to the review dialog.
        if(AppRater.dialogShowing && AppRater.currentDialog != null) {
            AppRater.currentDialog.dismiss();
            AppRater.showReviewDialog(this);
            AppRater.dialogShowing = false;
        }
    }

    @Override
    protected void onResume() {
        // Prefills the saved username on every resume, which replaces any text already typed in
        // the field.
        String un = SecurePrefs.readSecureString("com.dub.app.auth_name");
        //if username exists fill it.
        if (!CommonUtils.isBlank(un)) {
            userField.setText(un);
        }
        
        super.onResume();
    }
    
    private void setPasswordFocusListener() {
        // On focus, the tint and icon use the accent colour while the typed text uses
        // sign_in_active_color. On blur, all three use inactiveColor.
        passwordField.setOnFocusChangeListener((v, hasFocus) -> {
            EditText editText = (EditText) v;
            int color;
            if (hasFocus) {
                setPasswordTextColor(ThemeTint.accentColor(getApplicationContext()));
                color = ContextCompat.getColor(getApplicationContext(), R.color.sign_in_active_color);
            } else {
                setPasswordTextColor(inactiveColor);
                color = inactiveColor;
            }
            editText.setTextColor(color);
        });
    }

    private void setUserFocusListener() {
        // Same colour rules as the password field, applied to the username field.
        userField.setOnFocusChangeListener((v, hasFocus) -> {
            EditText editText = (EditText) v;
            int color;
            if (hasFocus) {
                setUserTextColor(ThemeTint.accentColor(getApplicationContext()));
                color = ContextCompat.getColor(getApplicationContext(), R.color.sign_in_active_color);
            } else {
                setUserTextColor(inactiveColor);
                color = inactiveColor;
            }
            editText.setTextColor(color);
        });
    }

    /**
     * Loads the user icon, tints it with SRC_IN so its shape takes the given colour, and sets it
     * as the field's left drawable.
     */
    public void setUserIconColor(int color) {   
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icon_login_id);
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        userField.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    public void setUserTextColor(int color) {
        ThemeTint.setTextTintColor(userField, color);
        setUserIconColor(color);
    }

    public void setPasswordTextColor(int color) {
        ThemeTint.setTextTintColor(passwordField, color);
        setPasswordIconColor(color);
    }

    public void setPasswordIconColor(int color) {
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icon_login_password);
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        passwordField.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

     /**
      * A TextWatcher that ignores the text and calls the callback with null on each change; the
      * before and after hooks do nothing.
      */
     static class TextChangeListener implements TextWatcher {

        final Callback<Void> callback;

        TextChangeListener(Callback<Void> callback) {
            this.callback = callback;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            callback.accept(null);
        }
        
        @Override
        public void afterTextChanged(Editable s) { }
    }
}
