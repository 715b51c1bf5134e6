/*
 * Drives a Twitter OAuth sign-in inside a WebView. onCreate loads the sign-in URL with JavaScript
 * enabled and watches every navigation. A redirect to CALLBACK_URL is not loaded but handed to
 * AccessTokenTask. The task reads the token and verifier from the query, swaps them for an access
 * token off the main thread and writes the results to PushNotificationStateStore. Its
 * onPostExecute then sets the result and finishes the screen, and the header's back button cancels
 * at any time.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Opens the Twitter sign-in page passed in "com.dub.app.web_url". When the page redirects to the
 * app's OAuth callback, the verifier is exchanged for an access token, which is stored with the
 * consumer keys under the names TwitterFeedTask reads; the screen then closes with RESULT_OK. A
 * denied sign-in or a failed exchange closes it with RESULT_CANCELED.
 */
public class AuthenticationWebScreen extends AbstractScreen implements View.OnClickListener {

    /** The callback URL the auth-URL tasks request the token with. */
    private static final String CALLBACK_URL = "oauth://com.dub.app.Twitter_oAuth";

    /**
     * Shows the progress indicator while running and hides it before the screen closes, whatever
     * the outcome.
     */
    private class AccessTokenTask extends ProgressTask<Uri, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            final Uri callback = params[0];
            final String verifier = callback.getQueryParameter("oauth_verifier");
            final String token = callback.getQueryParameter("oauth_token");
            // Both query values are needed; a callback without either ends as a cancelled sign-in
            // without any network call.
            if (CommonUtils.isBlank(verifier) || CommonUtils.isBlank(token)) {
                return false;
            }

            final String consumerKey = getString(R.string.TWITTER_CONSUMER_KEY);
            final String consumerSecret = getString(R.string.TWITTER_CONSUMER_SECRET);
            try {
                final AccessToken accessToken;
                // When the screen already holds a twitter client, that client exchanges the
                // verifier; otherwise a new client is given the consumer keys and the token from
                // the callback.
                if (twitter != null) {
                    // getTwitterAuthUrl keeps the client that holds the request token.
                    accessToken = twitter.getOAuthAccessToken(verifier);
                } else {
                    final Twitter client = new TwitterFactory().getInstance();
                    client.setOAuthConsumer(consumerKey, consumerSecret);
                    accessToken = client.getOAuthAccessToken(new RequestToken(token, ""), verifier);
                }

                // Written only after the exchange succeeded; the logged-in flag comes last, after
                // all tokens and the user name are stored.
                PushNotificationStateStore.storeSecureValue("oauth_consumer_key", consumerKey);
                PushNotificationStateStore.storeSecureValue("oauth_consumer_secret", consumerSecret);
                PushNotificationStateStore.storeSecureValue("oauth_token", accessToken.getToken());
                PushNotificationStateStore.storeSecureValue("oauth_token_secret", accessToken.getTokenSecret());
                PushNotificationStateStore.storeSecureValue("twitter_username", accessToken.getScreenName());
                PushNotificationStateStore.storeSecureValue("isTwitterLogedIn", "true");
                return true;
            } catch (TwitterException e) {
                // A failed exchange writes none of the values.
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean signedIn) {
            setProgressVisible(false);
            // Runs on the main thread, so setting the result and finishing happen here rather than
            // in doInBackground.
            setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                // Back before the callback arrives cancels the sign-in.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_authentication_web);

        final String url = getIntent().getStringExtra("com.dub.app.web_url");
        if (CommonUtils.isBlank(url)) {
            // Without a URL the screen closes with no result set, which the caller receives as
            // RESULT_CANCELED.
            finish();
            return;
        }

        setupActionHeader(getString(R.string.login), getString(R.string.back), this);

        final WebView webView = (WebView) findViewById(R.id.web_id);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadUrl) {
                // Returning true stops the WebView from trying to load the oauth scheme URL; all
                // other pages load as usual.
                if (loadUrl != null && loadUrl.startsWith(CALLBACK_URL)) {
                    new AccessTokenTask().execute(Uri.parse(loadUrl));
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(url);
    }
}
