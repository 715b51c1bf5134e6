/*
 * Shows a fingerprint prompt as a dialog and reports the outcome to a FingerprintResultListener
 * after a short delay. FingerprintLoginHelper does the scanning: it is built in onCreateView,
 * started in onResume and cancelled in onPause, and it calls back through onVerified or
 * onDismissed. During enrolment, failures are counted in the default shared preferences, and
 * repeated failures disable fingerprint login and send the user to the login screen. The setters
 * should be called before the dialog is shown, since onCreateView and onResume read what they
 * store.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.FingerprintLoginHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FingerPrintActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoginScreen;

/**
 * A dialog which uses fingerprint APIs to authenticate the user.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements FingerprintLoginHelper.FingerprintListener {

    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintLoginHelper helper;
    private boolean fingerprintEnabled;
    private SharedPreferences prefs;
    private boolean enrolling;
    /**
     * Set by onPause. A dialog resumed after a pause is dismissed, and a pending result does not
     * call dismiss while paused.
     */
    private boolean paused;

    public interface FingerprintResultListener {
        void onSuccess();
        void onFailure();
    }

    private FingerprintResultListener callback;

    private void scheduleResult(final boolean success, final boolean clear) {

        // A Handler built this way uses the calling thread's looper, so this must run on a thread
        // that has one, such as the main thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!paused) {
                    dismiss();
                }

                if (callback != null) {
                    if (success) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }

                // With clear set, the login screen is opened and the host activity finished. This
                // is skipped once the fragment is detached and getActivity returns null.
                if (getActivity() != null && clear) {
                    LoginScreen.launch(getContext());
                    getActivity().finish();
                }

            }
        }, 300);

    }

    @Override
    public void onVerified() {
        scheduleResult(true, false);
    }

    private void handleFailure() {

        if (enrolling) {

            boolean clear = false;

            // The count persists across dialogs. Example: a stored 2 becomes 3 here, which exceeds
            // 2, so fingerprint login is disabled and clear is set.
            int failures = prefs.getInt("key_fingerprint_failure", 0);
            failures++;

            prefs.edit().putInt("key_fingerprint_failure", failures).apply();

            // Fingerprint login is disabled after more than two failed attempts.
            if (failures > 2) {
                clear = true;
                prefs.edit().putBoolean("key_fingerprint_enabled", false).apply();
            }

            scheduleResult(false, clear);

        } else {
            // Failures outside enrolment are reported but not counted.
            scheduleResult(false, false);
        }

    }

    @Override
    public  void onDismissed() {
        // A dismissal reported by the helper is treated as a failed attempt.
        handleFailure();
    }

    public void setEnrolling(boolean enrolling) {
        this.enrolling = enrolling;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject object) {
        this.cryptoObject = object;
    }

    public void setCallback(FingerprintResultListener callback) {
        this.callback = callback;
    }

    public void setFingerprintEnabled(boolean fingerprintEnabled) {
        this.fingerprintEnabled = fingerprintEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that the crypto object, callback and flags set by the setters survive a
        // configuration change.
        this.setRetainInstance(true);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog do not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fingerprint_dialog_content, container, false);

        // fingerprintEnabled is read once here, so setFingerprintEnabled only takes effect if it
        // is called before the view is created.
        helper = new FingerprintLoginHelper(
                getContext(),
                getDialog(),
                getActivity().getSystemService(FingerprintManager.class),
                (ImageView) mainView.findViewById(R.id.fingerprint_icon),
                (TextView) mainView.findViewById(R.id.fingerprint_status),
                this,
                fingerprintEnabled);

        // Without either standard or Samsung fingerprint hardware, the dialog closes at once and
        // scanning is cancelled.
        if (!FingerPrintActivity.isFingerprintHardwareAvailable(getContext()) && !FingerPrintActivity.isSamsungFingerprintAvailable(getContext())) {
            dismiss();
            helper.cancelAuthentication();
        }

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        helper.cancelAuthentication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a pause closes the dialog, but authentication is still restarted
        // afterwards.
        if (paused) {
            dismiss();
        }
        paused = false;
        helper.startAuthentication(cryptoObject);
    }

}
