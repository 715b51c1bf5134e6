/*
 * Shows one news entry that another screen has left in
 * PushNotificationStateStore.currentFeedEntry, and closes at once if none is there. onCreate reads
 * intent extras for the icon, header labels and date handling, and works out the entry's external
 * link. It then either renders the entry's content, date and HTML description itself or, when the
 * content is blank, loads that link as a full page in the same WebView. The link button and the
 * right header button open the link in WebScreen, while back, navigation and the tablet modal
 * frame close the screen. On tablets showing a detail screen, TabletHelper is acquired in onCreate
 * and released in onDestroy.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Feed;
import com.campus.app.modules.CoursesModule;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;

import java.net.URLDecoder;
import java.util.Hashtable;

public class NewsDetailScreen extends AbstractScreen implements View.OnClickListener {

    /**
     * Entry being shown, read from the shared store in onCreate; every helper below dereferences
     * it, so they may only run after onCreate's null check.
     */
    private Feed.FeedEntry newsItem;
    /**
     * Drawable id from the intent, where -1 means no icon was supplied.
     */
    private int iconResId;
    /**
     * Filled by setupTextLink and read by loadWebUrl and onClick, so setupTextLink must run before
     * either of them.
     */
    private String webUrl;
    /**
     * Starts true; onCreate may overwrite it from calendar settings before setupTextLink checks
     * it.
     */
    private boolean showLink = true;

    /**
     * Starts from the entry's own link, then walks the "links" list. The first entry always
     * overrides the link, and each later "text/html" entry overrides it again, so the last HTML
     * link wins, with the first link as the fallback. Example: [{image/png, A}, {text/html, B},
     * {text/html, C}] gives C, and [{image/png, A}] gives A even when getLink() is set. A chosen
     * entry with no "link" key yields null.
     */
    private String findLink(Feed.FeedEntry item) {
        String link = item.getLink();
        ObjectList links = (ObjectList)item.get("links");

        if(links != null) {
            Object[] oList = links.toArray();
            for(int i = 0; i < oList.length; i++) {
                Hashtable table = (Hashtable)oList[i];

                Object type = table.get("type");
                if(i == 0 || (type != null && type.toString().equals("text/html"))) {
                    link = (table.get("link") == null ? null : table.get("link").toString());
                }
            }
        }

        return link;
    }

    private void populateDetails() {

        loadIcon();

        TextView tv = (TextView)findViewById(R.id.news_detail_title_id);
        // The title view shows the entry's content, parsed as HTML.
        tv.setText(Html.fromHtml(newsItem.getContent()));

        String dstr = null;
        String tstr = null;

        // A timestamp of 0 means none. In default-today mode it falls back to now, so the date
        // reads today and the relative time is measured from now to now; otherwise both fields
        // stay blank.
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
                // Single-argument URLDecoder turns '+' into spaces and decodes %xx sequences;
                // malformed escapes throw, and the exception is swallowed so the undecoded text is
                // kept.
                content = URLDecoder.decode(content);
            }
            catch(Exception ex) {}

            content = "<font color=\"#616161\">" + content + "</font>";
            // Wraps the grey text in a full document where images are capped at the view width and
            // long words wrap instead of widening the page.
            content = "<html><style type=\"text/css\">" +
                    "img {max-width:100%}" +
                    "</style><body>" +
                    "<div style=\"word-wrap:break-word;charset:UTF-8;\">" +
                    content +
                    "</div>" +
                    "</body></html>";

            WebView webView = (WebView) findViewById(R.id.news_detail_description_id);

            String baseUrl = null;

            // A base URL is passed only when the markup contains an image tag; otherwise the base
            // is null.
            if(content.contains("<img")) {
                baseUrl = "http://google.com";
            }

            // Script stays off for this inline description, unlike the full-page load in
            // loadWebUrl.
            webView.getSettings().setJavaScriptEnabled(false);
            webView.setVerticalScrollBarEnabled(false);

            webView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null);
        }
        else {
            // With no description the WebView is removed from the layout entirely.
            findViewById(R.id.news_detail_description_id).setVisibility(View.GONE);
        }
    }

    /**
     * Runs only when the entry has no content. It reuses the description WebView with script, DOM
     * storage and pinch zoom (controls hidden) at a 60 percent initial scale. A blank webUrl
     * leaves the view untouched.
     */
    private void loadWebUrl() {
        String url = this.webUrl;
        // load the webUrl
        if(!CommonUtils.isBlank(url)) {
            WebView webView = (WebView) findViewById(R.id.news_detail_description_id);

            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setInitialScale(60);
            webView.loadUrl(url);
        }
    }

    /**
     * Starts an async load from the "image" field, or else from an enclosure whose type contains
     * "image". The view is hidden only when neither exists and no icon resource was given. A
     * supplied resource is set right away with CENTER_INSIDE, after any load task has been
     * started.
     */
    private void loadIcon() {
        ImageView img = (ImageView)findViewById(R.id.news_detail_icon_id);

        // First preference is contentImage, then enclosureUrl, and then iconResId
        if(!CommonUtils.isBlank(newsItem.getString("image"))) {
            ScaledImageLoadTask loadTask = new ScaledImageLoadTask(this, newsItem.getString("image"), img, false, false);
            loadTask.execute();
        }
        else if(!CommonUtils.isBlank(newsItem.getEnclosureUrl()) && !CommonUtils.isBlank(newsItem.getEnclosureType()) && newsItem.getEnclosureType().indexOf("image") >= 0) {
            ScaledImageLoadTask loadTask = new ScaledImageLoadTask(this, newsItem.getEnclosureUrl(), img, false, false);
            loadTask.execute();
        }
        else if(iconResId == -1) {
            img.setVisibility(View.GONE);
        }

        if(iconResId != -1) {
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setImageResource(iconResId);
        }
    }

    private void setupTextLink() {
        webUrl = findLink(newsItem);
        // The button stays in its layout state unless a non-blank link exists and showLink was
        // left true.
        if(!CommonUtils.isBlank(webUrl) && showLink){
            Button b = (Button)findViewById(R.id.news_detail_text_link_id);
            b.setOnClickListener(this);
            b.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = Analytics.SCREEN_NEWS_DETAIL;
        setContentView(R.layout.screen_news_detail);

        // A missing entry ends the screen before any view or TabletHelper work is done.
        newsItem = PushNotificationStateStore.currentFeedEntry;
        if(newsItem == null) {
            finish();
            return;
        }

        iconResId = getIntent().getIntExtra("com.dub.app.icon_id", -1);

        String bannerButtonText = getIntent().getStringExtra("com.dub.app.banner_button_label");
        String bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        // A tablet detail screen keeps any supplied title but always labels the button with the
        // close string; otherwise a blank label falls back to the news string.
        if(TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().acquire();

            bannerTitle = (bannerTitle == null ? getString(R.string.news_detail) : bannerTitle);
            bannerButtonText = getString(R.string.close);
        }
        else {
            bannerTitle = (bannerTitle == null ? getString(R.string.news_detail) : bannerTitle);
            bannerButtonText = (CommonUtils.isBlank(bannerButtonText) ? getString(R.string.news) : bannerButtonText);
        }

        setupActionHeader(bannerTitle, bannerButtonText, this);

        boolean isDefaultToday = getIntent().getBooleanExtra("com.dub.app.is_default_today", true);
        // Only outside default-today mode, and only when the courses module is configured, does
        // the calendar setting decide whether the link button may appear, with true passed as the
        // fallback.
        if(!isDefaultToday && ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName)) {
            boolean announcementsbuttonvisible = parseBooleanOrDefault(ModuleConfig.calendarSettings.getResource().getString("announcementsbuttonvisible"), true);
            showLink = announcementsbuttonvisible;
        }

        // Must come before loadWebUrl, which reads the webUrl set here.
        setupTextLink();

        // Blank content switches from the rendered detail view to loading the link as a web page.
        if(!CommonUtils.isBlank(newsItem.getContent())) {
            populateDetails();
        }
        else {
            loadWebUrl();
        }

        View v = findViewById(R.id.tablet_modal_frame);
        View cv = findViewById(R.id.tablet_modal_content);
        // The modal frame views exist only in some layouts, and listeners are attached only when
        // both are found.
        if(null != v && null != cv){
            v.setOnClickListener(this);
            cv.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same condition as the acquire in onCreate.
        if(TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().release();
        }
    }

    @Override
    public void onClick(View v) {

        // The link button and the right header button both open webUrl in WebScreen; CLEAR_TOP
        // with SINGLE_TOP reuses an existing WebScreen on the stack instead of stacking another.
        switch(v.getId()){
            case R.id.news_detail_text_link_id:
            case R.id.header_button_right_id:
                // Open up web content here
                Intent intent = new Intent(this, WebScreen.class);
                intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
                intent.putExtra("com.dub.app.web_url", webUrl);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                TextView buttonRight = (TextView) findViewById(R.id.header_title_id);
                if (null != buttonRight) {
                    CharSequence str = buttonRight.getText();
                    String buttonText = (str == null ? null : str.toString());
                    // A discussion event is tracked when the header title contains the discussion
                    // string, compared case-insensitively.
                    if (!CommonUtils.isBlank(buttonText) && buttonText.toLowerCase().contains(getString(R.string.discussion_string).toLowerCase())) {
                        Analytics.getInstance().track(Analytics.EVENT_DISCUSSION_LINK);
                    }
                }
                break;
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
