/*
 * Runs a fingerprint prompt through either the platform FingerprintManager or the Samsung Pass SDK
 * and shows the outcome in the given icon and text views. startAuthentication picks the platform
 * path when that hardware is available and otherwise the Samsung path. Each callback funnels into
 * showSuccess or showError, which update the views and, 1300 ms later, call the listener's
 * onVerified or onDismissed. The `cancelled` flag is shared by both paths so that an error raised
 * by the helper's own cancellation is not shown to the user. On success, stored login credentials
 * are copied under fingerprint-specific secure keys the first time fingerprint login is used.
 */
package com.renrilor.south.florida.mobile.campuslife;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FingerPrintActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.samsung.android.sdk.pass.SpassFingerprint;

public class FingerprintLoginHelper extends FingerprintManager.AuthenticationCallback implements SpassFingerprint.IdentifyListener {

    public interface FingerprintListener {
        void onVerified();
        void onDismissed();
    }

    private Dialog dialog;
    private final ImageView iconView;
    private final TextView textView;
    private final FingerprintListener listener;
    private final FingerprintManager fingerprintManager;
    private Context context;
    private boolean useSamsungSdk;
    private SpassFingerprint spassFingerprint;
    /**
     * Restores the idle hint colour, text and icon. showError and showSuccess remove any pending
     * post of it from textView, so it cannot overwrite their result state.
     */
    private Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            textView.setTextColor(textView.getResources().getColor(R.color.hint_color, null));
            textView.setText(textView.getResources().getString(R.string.fingerprint_hint));
            iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    /**
     * Set only on the platform path and nulled after cancel, so a second cancelAuthentication call
     * does nothing there.
     */
    private CancellationSignal cancellationSignal;
    private boolean cancelled;

    public FingerprintLoginHelper(Context context,
                                  Dialog dialog,
                                  FingerprintManager fingerprintManager,
                                  ImageView iconView,
                                  TextView textView,
                                  FingerprintListener listener, boolean useSamsungSdk) {
        this.context = context;
        this.dialog = dialog;
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.textView = textView;
        this.listener = listener;
        this.useSamsungSdk = useSamsungSdk;
        // The SDK object exists only when useSamsungSdk is true; without it the Samsung branch of
        // startAuthentication skips identification altogether.
        if (useSamsungSdk)
            this.spassFingerprint = new SpassFingerprint(context);

    }

    /**
     * Acts only when an ssoUrl is configured and fingerprint login was previously enabled. In that
     * case it clears the enabled flag and shows a not-supported alert. In every other case it
     * leaves preferences untouched and shows nothing.
     */
    public static void handleUnsupportedFingerprint(Context context) {
        String ssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!CommonUtils.isBlank(ssoUrl)
                && sPrefs.getBoolean("key_fingerprint_enabled", false)) {
            sPrefs.edit().remove("key_fingerprint_enabled").apply();
            DialogFactory.createAlert(context, context.getString(R.string.finger_print_not_supported)).show();
        }
    }

    /**
     * Every error ends the prompt: after the warning state is shown, onDismissed fires 1300 ms
     * later, whatever the error was.
     */
    private void showError(CharSequence error) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        textView.setText(error);
        textView.setTextColor(textView.getResources().getColor(R.color.warning_color, null));
        textView.removeCallbacks(resetHintRunnable);
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onDismissed();
            }
        }, 1300);
    }

    private void showSuccess() {
        String password = SecurePrefs.readSecureString("com.dub.app.auth_password");
        String username = SecurePrefs.readSecureString("com.dub.app.auth_name");
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A successful scan resets the stored failure counter to zero.
        sPrefs.edit().putInt("key_fingerprint_failure", 0).apply();
        // Credentials are copied only while fingerprint login is not yet enabled and both stored
        // values are non-blank. Once the flag is set, later successes leave the fingerprint copies
        // as they are.
        boolean refreshTokens = !sPrefs.getBoolean("key_fingerprint_enabled", false)
                && !CommonUtils.isBlank(username) && !CommonUtils.isBlank(password);
        if (refreshTokens) {
            SecurePrefs.writeSecureString("com.dub.app.auth_name_finger", username);
            SecurePrefs.writeSecureString("com.dub.app.auth_password_finger", password);
        }
        if(dialog != null){
            // Stops a touch outside from closing the dialog during the 1300 ms before onVerified
            // runs.
            dialog.setCanceledOnTouchOutside(false);
        }
        textView.removeCallbacks(resetHintRunnable);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        textView.setTextColor(textView.getResources().getColor(R.color.success_color, null));
        textView.setText(textView.getResources().getString(R.string.fingerprint_success));
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onVerified();
            }
        }, 1300);
        // Ends the sensor session right after success, so no further callbacks arrive for this
        // scan.
        cancelAuthentication();
    }

    public void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
        if (FingerPrintActivity.isFingerprintHardwareAvailable(context)) {
            cancellationSignal = new CancellationSignal();
            cancelled = false;
            // Flags are zero and the handler is null, so the framework delivers callbacks on the
            // main looper.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
            iconView.setImageResource(R.drawable.ic_fp_40px);
        } else if (FingerPrintActivity.isSamsungFingerprintAvailable(context)) {
            cancelled = false;
            iconView.setImageResource(R.drawable.ic_fp_40px);
            if (spassFingerprint != null)
                try {
                    // Starts Samsung identification with this object as listener; results come
                    // back through onFinished.
                    spassFingerprint.startIdentify(this);
                } catch (Exception e) {
                    // If the SDK refuses to start, the session is cancelled and the
                    // too-many-attempts message is shown.
                    ThrowableExtension.printStackTrace(e);
                    cancelAuthentication();
                    showError(context.getString(R.string.fingerprint_too_many_attempts));
                    iconView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDismissed();
                        }
                    }, 1600);
                }
        }
    }

    /**
     * Branches on the constructor's useSamsungSdk flag, not on which path startAuthentication
     * actually took. Setting `cancelled` before cancelling lets onAuthenticationError recognise
     * the error that the cancellation itself produces.
     */
    public void cancelAuthentication() {
        if (!useSamsungSdk) {
            if (cancellationSignal != null) {
                cancelled = true;
                cancellationSignal.cancel();
                cancellationSignal = null;
            }
        } else {
            cancelled = true;
            if (spassFingerprint != null) {
                try {
                    spassFingerprint.cancelIdentify();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        showSuccess();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // The platform reports a cancel as an error, so the message is suppressed when this helper
        // did the cancelling.
        if (!cancelled) {
            showError(errString);
        }
        cancelAuthentication();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Any help message, not only a hard failure, is shown as an error and ends the session,
        // because showError schedules onDismissed.
        showError(helpString);
        cancelAuthentication();
    }

    @Override
    public void onAuthenticationFailed() {
        showError(iconView.getResources().getString(R.string.fingerprint_not_recognized));
        cancelAuthentication();
    }

    /**
     * Fingerprint identification events. each state can be processed in the corresponding callback.
     */
    @Override
    public void onFinished(int eventStatus) {
        // Cancels before acting on the status. Only status 0 counts as success and only 16 or 12
        // show the not-recognised message; every other status updates nothing.
        cancelAuthentication();
        // process by each status and callback.
        if (eventStatus == 0) {
            showSuccess();
        } else if (eventStatus == 16 ||
                eventStatus == 12) {
            showError(context.getString(R.string.fingerprint_not_recognized));
        }
    }

    @Override
    public void onReady() {}

    @Override
    public void onStarted() {}

    @Override
    public void onCompleted() {}
}
