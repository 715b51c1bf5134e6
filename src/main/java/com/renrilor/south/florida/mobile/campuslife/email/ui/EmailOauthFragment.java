/*
 * Runs a Microsoft OAuth sign-in inside a WebView and turns the resulting authorization code into
 * a stored email account. onViewCreated reads the provider config serialized into the arguments,
 * and either starts the WebView or shows an error dialog. The WebView client watches for the
 * redirect URI, pulls the code out of it and calls the register service on a background executor.
 * It then switches back to the UI thread to hand control to the SelectionHost through
 * setRefreshing(false). The back-press event handler either steps back in the WebView history or
 * ends the flow the same way.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.EmailServices;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailProperties;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailSourceConfig;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailAccountUtils;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Handles configuration of the OAuth flow for a user account
 */
public class EmailOauthFragment extends AbstractEmailFragment {

    /**
     * Stays null on every error path, because setupWebView is never reached there, which is why
     * the back handler checks it before calling canGoBack.
     */
    private WebView webView;
    /**
     * Set from the arguments in onViewCreated; its type is read again on the executor thread when
     * the account is created.
     */
    private EmailSourceConfig providerItem;
    /**
     * The only way this fragment reports completion: success, failure, a dismissed error and
     * backing out of the first page all end in listener.setRefreshing(false).
     */
    private SelectionHost listener;
    private View progressContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_oauth, container, false);
    }

    /**
     * Ignores events already marked enabled by another handler and events arriving after the
     * fragment is detached. Otherwise it walks back through sign-in pages first and ends the flow
     * only when there is no history left.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailActivityBackPressed(ToggleState eventArgs) {
        if (eventArgs.enabled)
            return;
        if (isAdded() == false)
            return;
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            listener.setRefreshing(false);
        // Marks the event as handled only in the single-pane layout (no detail container), so that
        // later subscribers that check enabled, as this one does first, leave it alone.
        eventArgs.enabled = getDetailContainer() == null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // see if there's an email controller somewhere, otherwise rely on parent
        listener = findEmailController();
        if (listener == null)
            listener = getController();

        progressContainer = view.findViewById(R.id.progress_bar_container);

        // Only the supported-provider branch returns early; every other branch leaves a message
        // here and falls through to showError.
        String message = null;
        Bundle arguments = getArguments();
        // get the selected provider
        if (arguments == null || arguments.containsKey("EmailModuleItem") == false)
            message = "Email provider initialization failed.  No providers.";
        else {
            // The bytes come from EmailProviderFragment.showOauthFragment, which writes
            // Util.serialize(providerItem) under this same key.
            providerItem = (EmailSourceConfig) Util.deserialize(arguments.getByteArray("EmailModuleItem"));
            if (providerItem == null)
                message = "Email provider initialization failed.  Email Module not configured.";
            else {
                // load the OAuth sign-in page for supported providers
                EmailProperties props = new EmailProperties(providerItem.getType());

                // Only Microsoft providers get a sign-in page; every other type reports the
                // unsupported message, even though the provider list can show Exchange and Google
                // entries.
                if (props.isMicrosoft()) {
                    setupWebView(view, props);
                    return;
                }
                else
                    message = "Selected email provider \"" + providerItem.getType() + "\" not supported.";
            }
        }
        showError(message);
    }

    private void setupWebView(View view, EmailProperties props) {
        // Captured once so the client callbacks can compare each loaded URL against it by prefix.
        final String redirectUri = props.getRedirectUri().toString();
        webView = (WebView) view.findViewById(R.id.oauth_webview_id);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // A redirect such as the redirect URI followed by ?code=abc matches by prefix, and
                // extractCode returns "abc"; every other page only updates the progress indicator.
                if (url.startsWith(redirectUri)) {
                    // we got the authorization code we need
                    String code = extractCode(url);

                    // request an API key for the user off the main thread
                    TaskExecutor.getExecutor().execute(() -> {
                        // A missing code skips registration entirely. fetchApiKey blocks on
                        // future.get(), which is why this runs on the executor rather than the UI
                        // thread; it also stores the key through ApiKeyUtils before returning it.
                        String apiKey = code == null ? null : fetchApiKey(EmailServices.register());
                        // The account is saved only when a code and a key came back; otherwise the
                        // flow still closes and the host decides what to show.
                        if (apiKey != null) {
                            // create and save the account with the API key and authorization code
                            EmailAccountUtils.saveAccount(EmailServices.createAccount(apiKey, code, providerItem.getType()));
                        }
                        // Posted back to the view because view changes must run on the main
                        // thread. Hiding the WebView keeps the redirect page from showing while
                        // the host decides, for example by checking whether an API key is now
                        // stored.
                        view.post(() -> {
                            webView.setVisibility(View.INVISIBLE);
                            listener.setRefreshing(false);
                        });
                    });
                }
                // Runs for every finished page, including redirects handled here, so the spinner
                // started in onPageStarted is always cleared.
                updateHeader(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                updateHeader(true);
                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning true stops the WebView from loading the redirect target itself.
                // onPageFinished is called directly so the code is still extracted.
                boolean rv = url.startsWith(redirectUri);
                if (rv)
                    onPageFinished(view, url);
                return rv;
            }

            // Same handling for platforms that only call the string-based overload.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean rv = url.startsWith(redirectUri);
                if (rv)
                    onPageFinished(view, url);
                return rv;
            }
        });

        // The sign-in pages need JavaScript and DOM storage to run their login forms.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.loadUrl(buildAuthorizeUrl(props));
    }

    /**
     * Waits for the register call and returns the ApiKey field of a 200 response's JSON model,
     * saving it as a side effect. A null future, a non-200 status or any exception while waiting
     * or parsing gives null instead.
     */
    private String fetchApiKey(Future <Response> future) {
        String apiKey = null;
        if (future != null) {
            try {
                Response response = future.get();
                if (response.getStatusCode() == 200) {
                    apiKey = new JSONObject(response.getModel().toString()).optString("ApiKey");
                    if (apiKey != null)
                        ApiKeyUtils.saveApiKey(apiKey);
                    else
                        Log.w("DubLabs", "EmailOauthFragment register, ApiKey not found.");
                }
                else {
                    // The log prefers the parsed model and falls back to the raw body when no
                    // model was produced.
                    Log.w("DubLabs", "EmailOauthFragment register, web service error, code:" + response.getStatusCode() +
                            ", msg:" + (response.getModel() == null ? response.getRawBody() : response.getModel().toString()));
                }
            }
            catch (Exception ex) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                // Clearing the key makes sure a failure after parsing still reports no key to the
                // caller.
                apiKey = null;
            }
        }
        return apiKey;
    }

    private void showError(String message) {
        Log.i("DubLabs", "EmailOauthFragment: " + message);
        // OK and cancel both run the back-press handler with a fresh event. Since webView is still
        // null on these error paths, this ends in listener.setRefreshing(false) unless the
        // fragment is detached.
        Dialog dialog = DialogFactory.createTwoButtonDialog(getContext(), message, getString(R.string.ok), null, (di, which) -> {
            di.dismiss();
            onEmailActivityBackPressed(new ToggleState());
        });
        dialog.setOnCancelListener((dialogInterface) -> {
            dialogInterface.dismiss();
            onEmailActivityBackPressed(new ToggleState());
        });
        // Lets a tap outside the dialog close it; that goes through the cancel listener above.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void updateHeader(boolean inprogress) {
        // GONE rather than INVISIBLE, so the progress bar takes no layout space between loads.
        progressContainer.setVisibility(inprogress ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the authorization code from the 'code' query parameter of the redirect URI.
     */
    private String extractCode(String url) {
        Uri u = Uri.parse(url);
        return u.getQueryParameter("code");
    }

    /**
     * Builds an authorization-code request by appending response_type=code, the client id, the
     * redirect URI and the scope to the provider's authorize URI. It returns null for
     * non-Microsoft types, which onViewCreated never passes here.
     */
    private static String buildAuthorizeUrl(EmailProperties props) {
        String rv = null;
        if (props.getProviderType() == EmailSourceConfig.SourceType.MICROSOFT) {
            Uri.Builder builder = props.getAuthorizeUri().buildUpon();
            builder.appendQueryParameter("response_type", "code");
            builder.appendQueryParameter("client_id", EmailServices.getOauthClientId(props));
            builder.appendQueryParameter("redirect_uri", props.getRedirectUri().toString());
            builder.appendQueryParameter("scope", props.getScope());
            rv = builder.build().toString();
        }
        return rv;
    }
}
