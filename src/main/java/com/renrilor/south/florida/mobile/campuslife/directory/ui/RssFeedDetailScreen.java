/*
 * Shows one feed entry, taken from a static field of PushNotificationStateStore rather than from
 * the intent, and finishes at once if there is none. onCreate reads icon, title and label extras,
 * builds the header, then calls setupLinkButton, which stores the chosen link in linkUrl for later
 * steps. If the entry has content, bindFeedContent fills the title, date, time and an HTML
 * description in the WebView. Otherwise loadWebContent loads linkUrl into that same WebView.
 * Clicks on the link button open WebScreen with linkUrl. On tablet detail screens onCreate calls
 * TabletHelper acquire and onDestroy calls release.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.c.a.courses.Feed;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.campus.app.analytics.Analytics;

import java.net.URLDecoder;
import java.util.Hashtable;

public class RssFeedDetailScreen extends AbstractScreen implements OnClickListener {

    /**
     * Entry being shown; assigned in onCreate from the shared store, and a null value makes the
     * screen finish before anything is bound.
     */
    private Feed.FeedEntry feed;
    /**
     * Drawable resource id from the icon_id extra, or -1 when absent; with -1, loadIcon hides the
     * icon view when the entry has no image of its own.
     */
    private int iconResId;
    /**
     * Only when true does loadIcon try the image_url extra as the cache key.
     */
    private boolean mobileReady = false;
    /**
     * Filled by setupLinkButton through extractLink; loadWebContent and the link button read it,
     * so setupLinkButton has to run before either of them.
     */
    private String linkUrl;

    /**
     * Falls back to feed.getLink(). When a "links" list exists, the first entry always replaces
     * that value, and each later entry of type text/html replaces it again, so the last text/html
     * entry wins. Example: [{type:image/png, link:A}, {type:text/html, link:B}] gives B, and
     * [{link:A}] with no type gives A.
     */
    private String extractLink(final Feed.FeedEntry feed) {
        String linkString = feed.getLink();

        /**
         * Walk the links array and check if we support type 'text/html'
         */

        final ObjectList links = (ObjectList)feed.get("links");
        if (links != null) {
            final Object[] array = links.toArray();
            for (int i = 0; i < array.length; i++) {
                final Hashtable table = (Hashtable)array[i];
                final Object typeObject = table.get("type");

                /**
                 * Defaulting to first link first incase any of the link feed items are missing
                 * "type" node.
                 */
                if (i == 0 ||
                    (typeObject != null && typeObject.toString().equals("text/html"))) {
                    // If the chosen entry has no "link" key, the result becomes null and the
                    // feed's own link is dropped.
                    linkString = table.get("link") == null ? null : table.get("link").toString();
                }
            }
        }

        return linkString;
    }

    private void bindFeedContent() {
        loadIcon();

        ((TextView)findViewById(R.id.rss_feed_detail_title_id)).setText(Html.fromHtml(feed.getContent()));

        long timestamp = feed.getTimestamp();

        String date;
        String time;

        // The extra defaults to true. In that mode a timestamp of 0 is replaced by the current
        // time, so the screen shows today and a relative time near "now". With the extra false, a
        // timestamp of 0 leaves both fields empty.
        if (getIntent().getBooleanExtra("com.dub.app.is_default_today", true)) {
            date = ItemListTask.formatDate("MMM dd, yyyy", timestamp == 0 ? System.currentTimeMillis() : timestamp);
            time = ItemListTask.formatRelativeTime(this, timestamp == 0 ? System.currentTimeMillis() : timestamp, System.currentTimeMillis());
        } else {
            date = timestamp == 0 ? "" : ItemListTask.formatDate("MMM dd, yyyy", timestamp);
            time = timestamp == 0 ? "" : ItemListTask.formatRelativeTime(this, timestamp, System.currentTimeMillis());
        }

        ((TextView)findViewById(R.id.rss_feed_detail_date_id)).setText(date);
        ((TextView)findViewById(R.id.rss_feed_detail_time_id)).setText(time);

        String description = feed.getDescription();
        if (!CommonUtils.isBlank(description)) {
            try {
                // Turns %xx escapes into characters and '+' into spaces; if decoding throws, the
                // raw description is kept.
                description = URLDecoder.decode(description);
            } catch (final Exception e) {
                // ignore
            }

            // The text is wrapped in a gray font and then in a full HTML page. The stylesheet caps
            // embedded images at the view width, and word wrapping breaks long unbroken strings.
            description =
                "<font color=\"#616161\">" + description + "</font>";

            // keep embedded images within the view width
            description =
                "<html><style type=\"text/css\">img {max-width:100%}</style><body><div style=\"word-wrap:break-word;charset:UTF-8;\">"
                + description + "</div></body></html>";

            final WebView webView = (WebView)findViewById(R.id.rss_feed_detail_description_id);

            // a base URL is only set when the description embeds images
            String baseurl = null;
            if (description.contains("<img")) {
                baseurl = "http://google.com";
            }

            // JavaScript stays off for the description markup; only loadWebContent turns it on,
            // when the linked page is shown instead.
            webView.getSettings().setJavaScriptEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.loadDataWithBaseURL(baseurl, description, "text/html", "UTF-8", null);
        } else {
            // With no description the WebView is removed from the layout (GONE), so it takes up no
            // space.
            findViewById(R.id.rss_feed_detail_description_id).setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebContent() {
        final String linkUrl = this.linkUrl;

        // Runs only when the entry has no content. It relies on linkUrl already being set. Zoom
        // works by gesture without on-screen controls, and the page starts at 60 percent scale.
        if (!CommonUtils.isBlank(linkUrl)) {
            final WebView webView = (WebView)findViewById(R.id.rss_feed_detail_description_id);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setInitialScale(60);
            webView.loadUrl(linkUrl);
        }
    }

    private void loadIcon() {
        final ImageView iconView = (ImageView)findViewById(R.id.rss_feed_detail_icon_id);

        // Image source in order of priority: the entry's "image" string, then an enclosure whose
        // type contains "image". When neither exists and there is no resource icon, the view is
        // hidden.
        ScaledImageLoadTask imageTask = null;
        if (!CommonUtils.isBlank(feed.getString("image"))) {
            imageTask = new ScaledImageLoadTask(this, feed.getString("image"), iconView, false, false);
        } else if (!CommonUtils.isBlank(feed.getEnclosureUrl()) && !CommonUtils.isBlank(feed.getEnclosureType()) &&
            feed.getEnclosureType().indexOf("image") >= 0) {
            imageTask = new ScaledImageLoadTask(this, feed.getEnclosureUrl(), iconView, false, false);
        } else if (iconResId == -1) {
            // ensure ImageView is hidden if there are no icons being set.
            iconView.setVisibility(View.GONE);
        }

        if (imageTask != null) {
            imageTask.execute();
        }

        // A resource icon is also set at once, straight from the shared bitmap cache. The key is
        // the image_url extra when mobileReady and that extra are set; otherwise it is the
        // resource id as text, for example "42".
        if (iconResId != -1) {
            String newsImageURL = null;
            if (mobileReady == true && !CommonUtils.isBlank(getIntent().getStringExtra("com.dub.app.image_url"))) {
                newsImageURL = getIntent().getStringExtra("com.dub.app.image_url");
            }

            Bitmap bitmap = null;
            if (CommonUtils.isBlank(newsImageURL)) {
                bitmap = (Bitmap)PushNotificationStateStore.bitmapCache.get(Integer.toString(iconResId));
            } else {
                bitmap = (Bitmap)PushNotificationStateStore.bitmapCache.get(newsImageURL);
            }

            // On a cache miss the resource is decoded and stored under the resource-id key,
            // whichever key was used for the lookup.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), iconResId);
                PushNotificationStateStore.bitmapCache.put(Integer.toString(iconResId), bitmap);
            }

            iconView.setScaleType(ScaleType.CENTER_INSIDE);
            iconView.setImageBitmap(bitmap);
        }
    }

    private void setupLinkButton() {
        linkUrl = extractLink(feed);

        if (!CommonUtils.isBlank(linkUrl)) {
            final Button linkButton = (Button)findViewById(R.id.rss_feed_detail_text_link_id);
            linkButton.setOnClickListener(this);
            linkButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(final View view) {
        final Intent intent;
        final int id = view.getId();

        switch (id) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                finish();
                break;
            case R.id.header_button_right_id:
            // The right header button and the link button both open WebScreen with linkUrl.
            // CLEAR_TOP with SINGLE_TOP reuses an existing WebScreen instance already on the
            // stack.
            case R.id.rss_feed_detail_text_link_id:
                intent = new Intent(this, WebScreen.class);
                intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
                intent.putExtra("com.dub.app.web_url", linkUrl);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                // The analytics event fires only when the header title contains the localized
                // discussion text, compared case-insensitively.
                final TextView actionBarTitle = (TextView)findViewById(R.id.header_title_id);

                if (actionBarTitle != null) {
                    final CharSequence actionBarTitleText = actionBarTitle.getText();
                    final String actionBarTitleString = actionBarTitleText == null ? null : actionBarTitleText.toString();
                    if (!CommonUtils.isBlank(actionBarTitleString)) {
                        if (actionBarTitleString.toLowerCase().contains(getString(R.string.discussion_string).toLowerCase())) {
                            Analytics.getInstance().trackEvent(Analytics.DISCUSSION_LINK_OPENED);

                            return;

                        }
                    }
                }
                break;
            // The tablet frame closes the screen. The content view also gets this listener but
            // matches no case, so taps on the content are consumed and do not close it.
            case R.id.tablet_modal_frame:
                super.finish();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageTitle = Analytics.RSS_FEED_DETAIL_SCREEN;

        setContentView(R.layout.screen_rss_feed_detail);

        feed = PushNotificationStateStore.currentFeedEntry;

        if (feed == null) {
            finish();
            return;
        }

        iconResId = getIntent().getIntExtra("com.dub.app.icon_id", -1);
        mobileReady = getIntent().getBooleanExtra("com.dub.app.mobile_ready", false);
        String buttonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        String titleValue = getIntent().getStringExtra("com.dub.app.banner_title");

        // A tablet detail screen always shows a close label. Elsewhere a blank label falls back to
        // the feed label, and a null title falls back to the default title in both cases.
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().acquire();
            titleValue = titleValue != null ? titleValue : getString(R.string.rss_feed_detail);
            buttonLabel = getString(R.string.close);
        } else {
            titleValue = titleValue != null ? titleValue : getString(R.string.rss_feed_detail);
            buttonLabel = !CommonUtils.isBlank(buttonLabel) ? buttonLabel : getString(R.string.rss_feed);
        }

        setupActionHeader(titleValue, buttonLabel, this);
        setupLinkButton();

        // Entries with content are rendered locally; entries without it show the linked page in
        // the same WebView.
        if (!CommonUtils.isBlank(feed.getContent())) {
            bindFeedContent();
        } else {
            loadWebContent();
        }


        final View tabletFrame = this.findViewById(R.id.tablet_modal_frame);
        final View tabletContent = this.findViewById(R.id.tablet_modal_content);

        if (tabletFrame != null && tabletContent != null) {
            tabletFrame.setOnClickListener(this);
            tabletContent.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().release();
        }
    }

}
