/*
 * Shows one news entry from PushNotificationStateStore.currentFeedEntry and closes at once if none
 * is there. Unlike NewsDetailScreen, it always renders the entry itself, takes the title from
 * getTitle, adds a thumbnail as a third image source, and offers no link button. Header buttons
 * are hidden, so only back, navigation and the tablet modal frame respond, and each of them
 * finishes the screen. TabletHelper is acquired and released under the same tablet-detail
 * condition as in NewsDetailScreen.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Feed;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;

import java.net.URLDecoder;

/**
 * Activity to display the details of a news/announcement
 * item.
 */
public class NewsDetailScreen_2 extends AbstractScreen implements View.OnClickListener {

    /**
     * Read from the shared store in onCreate; populateDetails and loadIcon dereference it, so they
     * run only after the null check.
     */
    private Feed.FeedEntry newsItem;
    /**
     * Drawable id from the intent, with -1 meaning none.
     */
    private int iconResId;

    private void populateDetails() {

        loadIcon();

        // A blank title leaves the layout's own text in place instead of clearing it.
        if(!CommonUtils.isBlank(newsItem.getTitle())) {
            TextView tv = (TextView) findViewById(R.id.news_detail_title_id);
            tv.setText(Html.fromHtml(newsItem.getTitle()));
        }

        String dstr = null;
        String tstr = null;

        // A timestamp of 0 falls back to now in default-today mode, and blanks both fields
        // otherwise.
        long ts = newsItem.getTimestamp();
        boolean isDefaultToday = getIntent().getBooleanExtra("com.dub.app.is_default_today", true);
        if(isDefaultToday) {
            dstr = ItemListTask.formatDate("MMM dd, yyyy", (ts == 0 ? System.currentTimeMillis() : ts));
            tstr = ItemListTask.formatRelativeTime(this, (ts == 0 ? System.currentTimeMillis() : ts), System.currentTimeMillis());
        }
        else {
            dstr = (ts == 0 ? "" : ItemListTask.formatDate("MMM dd, yyyy", ts));
            tstr = (ts == 0 ? "" : ItemListTask.formatRelativeTime(this, ts, System.currentTimeMillis()));
        }

        TextView dateVw = (TextView)findViewById(R.id.news_detail_date_id);
        dateVw.setText(dstr);
        TextView timeVw = (TextView)findViewById(R.id.news_detail_time_id);
        timeVw.setText(tstr);

        String content = newsItem.getDescription();
        if(!CommonUtils.isBlank(content)) {
            try {
                // Malformed escapes throw; the exception is swallowed and the raw text is kept.
                content = URLDecoder.decode(content);
            }
            catch(Exception ex) {}

            content = "<font color=\"#616161\">" + content + "</font>";
            content = "<html><style type=\"text/css\">" +
                    "img {max-width:100%}" +
                    "</style><body>" +
                    "<div style=\"word-wrap:break-word;charset:UTF-8;\">" +
                    content +
                    "</div>" +
                    "</body></html>";

            WebView webView = (WebView) findViewById(R.id.news_detail_description_id);

            String baseUrl = null;

            // A non-null base URL is passed only when the markup contains an image tag.
            if(content.contains("<img")) {
                baseUrl = "http://google.com";
            }

            webView.getSettings().setJavaScriptEnabled(false);
            webView.setVerticalScrollBarEnabled(false);

            webView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null);
        }
        else {
            // With no description the WebView is removed from the layout.
            findViewById(R.id.news_detail_description_id).setVisibility(View.GONE);
        }
    }

    /**
     * Image sources are tried in order: "image", then an enclosure whose type contains "image",
     * then "thumbnail". The view is hidden only when none exists and no resource was given. A
     * supplied resource is set immediately, with no change of scale type.
     */
    private void loadIcon() {
        ImageView img = (ImageView)findViewById(R.id.news_detail_icon_id);

        // First preference is contentImage, then enclosureUrl, then thumbnail, and then iconResId
        if(!CommonUtils.isBlank(newsItem.getString("image"))) {
            ScaledImageLoadTask loadTask = new ScaledImageLoadTask(this, newsItem.getString("image"), img, false, false);
            loadTask.execute();
        }
        else if(!CommonUtils.isBlank(newsItem.getEnclosureUrl()) && !CommonUtils.isBlank(newsItem.getEnclosureType()) && newsItem.getEnclosureType().indexOf("image") >= 0) {
            ScaledImageLoadTask loadTask = new ScaledImageLoadTask(this, newsItem.getEnclosureUrl(), img, false, false);
            loadTask.execute();
        }
        else if(!CommonUtils.isBlank(newsItem.getString("thumbnail"))) {
            ScaledImageLoadTask loadTask = new ScaledImageLoadTask(this, newsItem.getString("thumbnail"), img, false, false);
            loadTask.execute();
        }
        else if(iconResId == -1) {
            img.setVisibility(View.GONE);
        }

        if(iconResId != -1) {
            img.setImageResource(iconResId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = Analytics.SCREEN_NEWS_DETAIL;
        setContentView(R.layout.screen_news_detail_2);

        newsItem = PushNotificationStateStore.currentFeedEntry;
        if(newsItem == null) {
            finish();
            return;
        }

        iconResId = getIntent().getIntExtra("com.dub.app.icon_id", -1);

        String bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        bannerTitle = (bannerTitle == null ? getString(R.string.news_detail) : bannerTitle);

        // The acquire here is matched by the release in onDestroy, under the same check.
        if(TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().acquire();
        }

        // The right button gets an empty label, and all three header buttons are then hidden.
        setupActionHeader(bannerTitle, "", this);
        setHeaderButtonsVisible(false, false, false);

        // Called unconditionally; this screen has no web-page fallback for blank content.
        populateDetails();

        View v = findViewById(R.id.tablet_modal_frame);
        View cv = findViewById(R.id.tablet_modal_content);
        // Both modal views must exist for their clicks to be handled.
        if(null != v && null != cv){
            v.setOnClickListener(this);
            cv.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().release();
        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.header_button_left_id:
            case R.id.tablet_modal_frame:
            case R.id.action_header_navigation_id:
                finish();
                break;
            default:
                break;
        }
    }
}
