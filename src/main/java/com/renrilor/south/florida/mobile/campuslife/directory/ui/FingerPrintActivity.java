/*
 * Lets the user turn fingerprint login on or off, or, when started with the login extra, log in
 * with stored credentials after a fingerprint scan. onCreate reads the mode, sets up the header
 * and picks an authentication path: the platform FingerprintManager with a keystore-backed AES/CBC
 * cipher, the Spass SDK without a cipher, or a disabled button. Either path opens
 * FingerprintAuthenticationDialogFragment, which reports back through onSuccess or onFailure.
 * finish is overridden so that, during onboarding, leaving this screen continues the onboarding
 * flow instead.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.FingerprintAuthenticationDialogFragment;
import com.renrilor.south.florida.mobile.campuslife.tasks.LoginTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerPrintActivity extends AbstractScreen implements View.OnClickListener, FingerprintAuthenticationDialogFragment.FingerprintResultListener
{
    private Button enableButton;
    private TextView infoText;
    /**
     * Set from the key_finger_print_login extra in onCreate; it switches the texts, what onSuccess
     * does, and the enrolling flag given to the dialog.
     */
    private boolean loginMode;
    private SharedPreferences prefs;
    /**
     * keyStore and keyGenerator are assigned only on the platform-hardware path of setupViews;
     * createKey and initCipher use them without null checks.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * Built on the first cipher click and reused afterwards; it wraps the single cipher that
     * setupViews hands to CipherClickListener.
     */
    FingerprintManager.CryptoObject cryptoObject;

    public static void launch(Activity context)
    {
        context.startActivity(new Intent(context, FingerPrintActivity.class));
    }

    /**
     * Same login-mode intent as launchForLogin, but the caller receives a result for requestCode.
     */
    public static void launchForResult(Activity context, int requestCode)
    {
        Intent intent = new Intent(context, FingerPrintActivity.class);
        intent.putExtra("key_finger_print_login", true);
        context.startActivityForResult(intent, requestCode);
    }

    public static void launchForLogin(Context context)
    {
        Intent intent = new Intent(context, FingerPrintActivity.class);
        intent.putExtra("key_finger_print_login", true);
        context.startActivity(intent);
    }

    /**
     * True only on a Samsung device where Spass feature 0 is enabled and at least one finger is
     * registered; SDK exceptions are printed and give false.
     */
    public static boolean isSamsungFingerprintAvailable(Context context)
    {
        if (SsdkVendorCheck.isSamsungDevice())
        {
            Spass spass = new Spass();
            try
            {
                spass.initialize(context);
                if (spass.isFeatureEnabled(0))
                {
                    SpassFingerprint fingerManager = new SpassFingerprint(context);
                    if (fingerManager.hasRegisteredFinger())
                    {
                        return true;
                    }
                }
            }
            catch (SsdkUnsupportedException | UnsupportedOperationException e)
            {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return false;
    }

    public static boolean isFingerprintHardwareAvailable(Context context)
    {
        // getSystemService(Class) needs API 23, which each caller shown here checks first; both
        // detected hardware and an enrolled fingerprint are required.
        FingerprintManager fingerManager = context.getSystemService(FingerprintManager.class);
        return fingerManager != null &&
                fingerManager.isHardwareDetected() &&
                fingerManager.hasEnrolledFingerprints();
    }

    @TargetApi(23)
    private boolean initCipher(Cipher cipher, String keyName)
    {
        try
        {
            // load(null) prepares the AndroidKeyStore; the key is then read with a null password
            // and the cipher is set up for encryption.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        }
        catch (KeyPermanentlyInvalidatedException e)
        {
            // A permanently invalidated key gives false; every other keystore or cipher failure is
            // rethrown as a RuntimeException.
            return false;
        }
        catch (KeyStoreException | CertificateException | UnrecoverableKeyException
                | IOException | NoSuchAlgorithmException | InvalidKeyException e)
        {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    private void applyOnboardingMode()
    {
        // Runs after setupHeader, so during onboarding the cancel button's label is replaced with
        // Skip and the header navigation is hidden.
        if (getIntent().getBooleanExtra("ONBOARDING", false))
        {
            Button cancel = findViewById(R.id.btnCancel);
            cancel.setText(R.string.skip);
            findViewById(R.id.action_header_navigation_id).setVisibility(View.GONE);
        }
    }

    private void setupHeader()
    {
        Button cancel = findViewById(R.id.btnCancel);
        cancel.setOnClickListener(this);
        String buttonLeftText = getIntent().getStringExtra("com.dub.app.banner_button_label");
        // Without the banner label extra the left header button reads Home; tablet detail screens
        // use Close instead.
        buttonLeftText = buttonLeftText == null ? getString(R.string.home) : buttonLeftText;
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
        {
            TabletHelper.getInstance().acquire();
            setupActionHeader(getString(R.string.fingerprint_authentication), getString(R.string.close), this);
        }
        else
        {
            setupActionHeader(getString(R.string.fingerprint_authentication), buttonLeftText, this);
        }
    }

    private void setupViews()
    {
        enableButton = findViewById(R.id.btnEnable);
        infoText = findViewById(R.id.tvInfo);
        if (loginMode)
        {
            infoText.setText(R.string.finger_print_login_info);
            enableButton.setText(R.string.login);
        }
        // Below API 23 no click listener is attached; onResume then finishes the screen because
        // isFingerprintSupported is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Platform hardware is checked first, so the Spass path is used only when
            // FingerprintManager has no usable sensor.
            if (isFingerprintHardwareAvailable(this))
            {
                try
                {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                }
                catch (KeyStoreException e)
                {
                    throw new RuntimeException("Failed to get an instance of KeyStore", e);
                }
                try
                {
                    keyGenerator = KeyGenerator
                            .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                }
                catch (NoSuchAlgorithmException | NoSuchProviderException e)
                {
                    throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
                }
                Cipher defaultCipher;
                try
                {
                    // AES/CBC/PKCS7Padding matches the block mode and padding that createKey sets
                    // for its keys.
                    defaultCipher = Cipher
                            .getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                                    KeyProperties.BLOCK_MODE_CBC + "/" +
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7);
                    enableButton.setOnClickListener(new CipherClickListener(
                            defaultCipher, "default_key"));
                }
                catch (NoSuchAlgorithmException | NoSuchPaddingException e)
                {
                    throw new RuntimeException("Failed to get an instance of Cipher", e);
                }
                // Two keys are generated on every onCreate: default_key, invalidated by new
                // enrollments where API 24+ allows, and key_not_invalidated; only default_key is
                // used by the click listener.
                createKey("default_key", true);
                createKey("key_not_invalidated", false);
            }
            else if (isSamsungFingerprintAvailable(this))
            {
                enableButton.setOnClickListener(new FingerprintDialogOpener());
            }
            else
            {
                enableButton.setEnabled(false);
                Toast.makeText(this,
                        "At least one fingerprint must be set up in system",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Keys can be used only after the user authenticates; the enrollment-invalidation flag is
     * applied only on API 24+, otherwise the platform default holds. Failures become a
     * RuntimeException.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment)
    {
        try
        {
            keyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        }
        catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException
                | IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected boolean isFingerprintSupported(Context context)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (isSamsungFingerprintAvailable(context) ||
                isFingerprintHardwareAvailable(context));
    }

    @Override
    public void finish()
    {
        // During onboarding the activity is not closed here; startFlow continues onboarding
        // instead. This covers every caller: cancel, onSuccess, onResume and AuthenticateTask.
        if (getIntent().getBooleanExtra("ONBOARDING", false))
        {
            Main.getOnboarding().startFlow(this);
        }
        else
        {
            super.finish();
        }
    }

    private void updateEnableButtonText()
    {
        boolean enabled = prefs.getBoolean("key_fingerprint_enabled", false);
        // In login mode the label stays as setupViews set it; otherwise it mirrors the stored
        // flag.
        if (enableButton != null && !loginMode)
        {
            enableButton.setText(enabled ? "Disable" : "Enable");
        }
    }

    @Override
    public void onSuccess()
    {
        boolean enabled;
        // Login mode: the stored credentials go to AuthenticateTask on the thread pool, and the
        // screen finishes only when the task reports its result.
        if (loginMode)
        {
            String password = SecurePrefs.readSecureString("com.dub.app.auth_password_finger");
            String userName = SecurePrefs.readSecureString("com.dub.app.auth_name_finger");
            new AuthenticateTask(this, userName, password)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        enabled = prefs.getBoolean("key_fingerprint_enabled", false);
        // Toggle: a stored false becomes true and keeps the credentials; a stored true becomes
        // false and blanks both credential entries. The failure count resets to 0 either way, so
        // FingerPrintAbstractActivity no longer hides its button for failures.
        prefs.edit().putBoolean("key_fingerprint_enabled", !enabled).apply();
        prefs.edit().putInt("key_fingerprint_failure", 0).apply();
        updateEnableButtonText();
        if (enabled)
        {
            SecurePrefs.writeSecureString("com.dub.app.auth_name_finger", "");
            SecurePrefs.writeSecureString("com.dub.app.auth_password_finger", "");
        }
        finish();
    }

    @Override
    public void onFailure()
    {
        // Only refreshes the label; this activity does not touch the failure counter.
        updateEnableButtonText();
    }

    @Override
    public void onClick(View clicked)
    {
        // Header navigation and cancel both go through the overridden finish, so onboarding
        // continues instead of closing.
        switch (clicked.getId())
        {
            case R.id.action_header_navigation_id:
            case R.id.btnCancel:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_print);
        // Must be read before setupViews, which uses it to choose texts.
        loginMode = getIntent().getBooleanExtra("key_finger_print_login", false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setupHeader();
        setupViews();
        applyOnboardingMode();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked on every resume, so the screen closes whenever no usable sensor or enrolled
        // finger remains.
        if (!isFingerprintSupported(this))
        {
            finish();
            return;
        }
        if (!loginMode)
        {
            updateEnableButtonText();
        }
    }

    /**
     * Adds a progress dialog to LoginTask; onPostExecute casts the result to Response and forwards
     * it to onAuthResult, which runs LoginTask's own onPostExecute, dismisses the dialog and
     * finishes the screen.
     */
    private class AuthenticateTask extends LoginTask
    {
        private Dialog progressDialog;
        private Context context2;

        public AuthenticateTask(Context context, String userName, String password)
        {
            super(context, userName, password);
            context2 = context;
        }

        protected void onAuthResult(Response response)
        {
            super.onPostExecute(response);
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            FingerPrintActivity.this.finish();
        }

        @Override
        protected void onPostExecute(Object o)
        {
            onAuthResult((Response) o);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Dismisses any dialog still showing before a new one is created, so at most one
            // progress dialog is open per task.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            progressDialog = DialogFactory.createProgressDialog(context2, getString(R.string.please_wait),
                    getString(R.string.authenticating_user));
            progressDialog.show();
        }
    }

    /**
     * Spass path: the dialog opens without a CryptoObject and with fingerprint explicitly enabled.
     */
    private class FingerprintDialogOpener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            FingerprintAuthenticationDialogFragment newFragment = new FingerprintAuthenticationDialogFragment();
            newFragment.setCallback(FingerPrintActivity.this);
            newFragment.setFingerprintEnabled(true);
            newFragment.setEnrolling(loginMode);
            newFragment.show(getSupportFragmentManager(), "myFragment");
        }
    }

    private class CipherClickListener implements View.OnClickListener
    {
        Cipher cipher;
        String keyName;

        CipherClickListener(Cipher cipher, String keyName)
        {
            this.cipher = cipher;
            this.keyName = keyName;
        }

        @TargetApi(23)
        @Override
        public void onClick(View view)
        {
            // Runs before the CryptoObject is built or reused, so the wrapped cipher is set up
            // with default_key before the dialog receives it.
            initCipher(cipher, keyName);
            FingerprintAuthenticationDialogFragment newFragment = new FingerprintAuthenticationDialogFragment();
            if (cryptoObject == null)
            {
                cryptoObject = new FingerprintManager.CryptoObject(cipher);
            }
            newFragment.setCryptoObject(cryptoObject);
            newFragment.setCallback(FingerPrintActivity.this);
            newFragment.setEnrolling(loginMode);
            newFragment.show(getSupportFragmentManager(), "myFragment");
        }
    }
}
