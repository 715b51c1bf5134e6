/*
 * Shows the page at the "url" extra in a WebView, with a progress bar that stays visible until the
 * WebView reports a finished page.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui.media;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

public class EmailHtmlViewerActivity extends FragmentActivity {
    private WebView webView;
    private ProgressBar progressBar;

    private void loadPage(String uri) {
        // The client is installed before loadUrl so the first page's finish callback is caught;
        // every finished page hides the bar.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.loadUrl(uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_viewer);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        webView = findViewById(R.id.main_html_view);
        progressBar = findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);
        loadPage(url);
        // Hands the launching intent back as the result, with result code 200.
        setResult(200, getIntent());
    }
}
