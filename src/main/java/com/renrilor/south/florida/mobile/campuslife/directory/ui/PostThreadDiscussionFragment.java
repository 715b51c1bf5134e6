/*
 * Shows one discussion thread, taken from PushNotificationStateStore.selectedPost, as a list whose
 * header is a WebView with the thread's title, author, date and body, and whose rows are every
 * reply to the thread. onCreate must run before onActivityCreated. onCreate reads the fragment
 * arguments and creates the shared items vector. onActivityCreated builds and attaches the header,
 * footer and adapter, then calls loadDiscussions, which rebuilds the header, flattens the reply
 * tree into items and marks every reply read. DiscussionPostAdapter renders items row by row. Link
 * taps inside the header start a MimeTypeTask that onStop cancels.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c.a.courses.Discussions;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.MimeTypeTask;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Vector;

public class PostThreadDiscussionFragment extends ListFragment {


    /**
     * Flat depth-first list of Discussions.Discussion replies, shared by loadDiscussions,
     * addPosts, markPostsRead and the adapter; created once in onCreate and cleared on each load.
     */
    protected Vector<Object> items ;
    private BaseAdapter adapter;
    LinearLayout headerLayout;
    /**
     * Read from the "baseUrl" argument in onCreate and passed to loadDiscussions as the header's
     * base URL when the HTML has no image tag.
     */
    private String baseUrl;
    private String sectionId;
    // true to show list images, false to show author initials.
    private boolean showImages = true;
    /**
     * Used to get custom images load callbacks from the activity
     */
    private ImageLoader imageLoader = null;

    /**
     * The most recent MimeTypeTask started by a header link tap; kept so onStop can cancel it.
     */
    private MimeTypeTask loadTask;


    /**
     * Read once in onActivityCreated to set showImages; with false, rows show author initials
     * instead of list images.
     */
    public static boolean shouldShowImages(){
        return false;
    }



    /**
     * Shows the loaded discussion thread in the header and its posts in the list.
     *
     * @param baseUrlFootprint Base URL for the thread description when it contains no images
     */
    public void loadDiscussions(String baseUrlFootprint, String courseOfferingId, boolean forceRefresh, boolean isNext) {

        // Hides the list while the items are rebuilt, so a half-filled list is not drawn.
        setListShown(false);

        // Clearing first means a repeated load replaces the rows instead of appending duplicates.
        items.clear();

        setEmptyText(getString(R.string.msg_no_discussions));


        // With no selected post, the else branch shows the empty view and the header keeps
        // whatever HTML it last loaded.
        if(PushNotificationStateStore.selectedPost != null) {
            {
                String discussiondbId = PushNotificationStateStore.selectedPost.getString("uniqueId");

                // A blank uniqueId is skipped, so no read action is recorded for a thread without
                // an id.
                if(!CommonUtils.isBlank(discussiondbId)) {
                    PushNotificationStateStore.applyNotificationAction(getContext(), Analytics.DISCUSSIONS, PushNotificationStateStore.NotificationAction.READ, discussiondbId);
                }
            }

            String discussiontitle = PushNotificationStateStore.selectedPost.getTitle();
            String font = "<font color=\"#000000\">";

            String content = "";
            String newline = "<br/>";
            String horzontalline = "<hr  color=\"#616161\" size=\"1\" >";


            //adding header title
            if (discussiontitle == null)
                discussiontitle = " ";

            // The title and author are HTML-escaped, so characters such as < or & show as text,
            // while the body further down is inserted unescaped so its markup renders.
            content += font + TextUtils.htmlEncode(discussiontitle) + "</font>";
            content += newline;

            String discussionauthor = PushNotificationStateStore.selectedPost.getAuthor();

            String discussiontime = null;
            long discussioncreateddate = PushNotificationStateStore.selectedPost.getCreated();
            // A created time of 0 is treated as no date, so no date line is added; any other value
            // is formatted as MM/dd/yyyy in GMT.
            if (discussioncreateddate == 0) {
                discussiontime = "";
            } else {
                discussiontime = CommonUtil.formatGmtDate("MM/dd/yyyy", discussioncreateddate);
            }

            font = "<font color=\"#616161\">";
            if (!CommonUtils.isBlank(discussionauthor)) {
                content += font + TextUtils.htmlEncode(discussionauthor) + "</font>";
                content += newline;
            }
            if (!CommonUtils.isBlank(discussiontime)) {
                content += font + discussiontime + "</font>";
                content += newline;
            }

            content += horzontalline;

            String bodyData = PushNotificationStateStore.selectedPost.getBody();

            try {
                // URL-decoding turns percent escapes back into characters, and a + into a space.
                // If decoding throws, for example on a malformed escape, the body stays as it was;
                // a null body is replaced by a single space below.
                bodyData = URLDecoder.decode(bodyData);
            } catch (Exception e) {
            }

            font = "<font color=\"#616161\">";
            if (bodyData == null)
                bodyData = " ";
            content += font + bodyData + "</font>";

            // Wraps the content in a div that breaks long words, so unbroken text cannot widen the
            // header past the screen.
            String header =   "<html><style type=\"text/css\">img {max-width:100%%}</style><body><div style=\"word-wrap:break-word;charset:UTF-8;\">";
            String endtags = "</div></body></html>";

            String htmlCode = header + content + endtags;


            WebView discussionbody = (WebView) headerLayout.findViewById(R.id.thread_description_id);

            String baseUrl;
            // HTML with an image tag loads against a fixed http base URL; any other HTML uses the
            // caller's base URL. Relative links and image paths resolve against this base.
            if( htmlCode.contains("<img"))
                baseUrl = "http://google.com";
            else
                baseUrl = baseUrlFootprint;


            WebSettings settings = discussionbody.getSettings();
            // JavaScript stays off, so scripts in the unescaped body do not run.
            settings.setJavaScriptEnabled(false);
            discussionbody.setVerticalScrollBarEnabled(false);
            // Link taps in the header are routed to ThreadWebViewClient instead of navigating
            // inside the header.
            discussionbody.setWebViewClient(new ThreadWebViewClient());

            discussionbody.loadDataWithBaseURL(baseUrl, htmlCode, "text/html", "UTF-8", null);


            //now show post response
            Discussions.Discussion[] discussionsfromweb = PushNotificationStateStore.selectedPost.getPosts();

            setListShown(true);
            if (discussionsfromweb != null && discussionsfromweb.length > 0) {

                // Only the top-level replies are sorted, with SortUtils.LatestDateComparator;
                // nested replies keep the order they came in.
                Arrays.sort(discussionsfromweb, new SortUtils.LatestDateComparator());
                // Each top-level reply is added and then immediately followed by its whole
                // subtree, so a reply's children appear directly under it.
                for (int i = 0; i < discussionsfromweb.length; i++) {
                    items.add(discussionsfromweb[i]);
                    addPosts(discussionsfromweb[i].getPosts());
                }

                // Runs after items holds the full flattened tree, so every reply shown, nested
                // ones included, gets a read action.
                markPostsRead();
            } else {
                setListShown(true);
                getListView().getEmptyView().setVisibility(View.VISIBLE);

            }
        } else {
            setListShown(true);
            getListView().getEmptyView().setVisibility(View.VISIBLE);
        }
        // Called on every path, so the adapter also picks up an emptied items list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends each reply and then recurses into its replies, giving depth-first pre-order. For
     * example, A with replies A1 (which has A1a) and A2 yields A, A1, A1a, A2. A null or empty
     * array ends the recursion.
     */
    public void addPosts(Discussions.Discussion[] apost) {


        if (apost != null && apost.length > 0) {
            for (int j = 0; j < apost.length; j++) {
                items.add(apost[j]);
                addPosts(apost[j].getPosts());
            }
        }

    }

    /**
     * Casts each item to Discussions.Discussion, which holds because items is filled only by
     * loadDiscussions and addPosts. Unlike the thread itself, replies are not checked for a blank
     * uniqueId before the read action.
     */
    public void markPostsRead()
    {
        if (items != null && items.size() > 0) {
            for (int j = 0; j < items.size(); j++) {
                Discussions.Discussion post = (Discussions.Discussion) items.get(j);
                {
                    String discussiondbId = post.getString("uniqueId");
                    PushNotificationStateStore.applyNotificationAction(getContext(), Analytics.DISCUSSIONS, PushNotificationStateStore.NotificationAction.READ, discussiondbId);
                }
            }
        }
    }

    /*
        this is where we find the thread detail control, and fill it.
    */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Passing the list view as parent gives the header its layout params, and attachToRoot
        // false leaves attaching to addHeaderView.
        headerLayout = (LinearLayout) inflater.inflate(R.layout.widget_thread_header_discussion, getListView(), false);
        String content = "";

        // Builds the same header HTML as loadDiscussions; without a selected post the content
        // stays empty, and the header shows only the wrapper tags.
        if(PushNotificationStateStore.selectedPost != null) {
            String discussiontitle = PushNotificationStateStore.selectedPost.getTitle();
            String font = "<font color=\"#000000\">";
            String newline = "<br/>";
            String horzontalline = "<hr  color=\"#616161\" size=\"1\" >";


            //adding header title
            if (discussiontitle == null)
                discussiontitle = " ";

            content += font + TextUtils.htmlEncode(discussiontitle) + "</font>";
            content += newline;


            String discussionauthor = PushNotificationStateStore.selectedPost.getAuthor();

            String discussiontime = null;
            long discussioncreateddate = PushNotificationStateStore.selectedPost.getCreated();
            if (discussioncreateddate == 0) {
                discussiontime = "";
            } else {
                discussiontime = CommonUtil.formatGmtDate("MM/dd/yyyy", discussioncreateddate);
            }




            font = "<font color=\"#616161\">";

            if (!CommonUtils.isBlank(discussionauthor)) {
                content += font + TextUtils.htmlEncode(discussionauthor) + "</font>";
                content += newline;
            }

            if (!CommonUtils.isBlank(discussiontime)) {
                content += font + discussiontime + "</font>";
                content += newline;
            }


            content += horzontalline;


            String bodyData = PushNotificationStateStore.selectedPost.getBody();

            try {
                bodyData = URLDecoder.decode(bodyData);
            } catch (Exception e) {
            }


            font = "<font color=\"#616161\">";
            if (bodyData == null)
                bodyData = " ";
            content += font + bodyData + "</font>";
        }

        String header = "<html><style type=\"text/css\">img {max-width:100%%}</style><body><div style=\"word-wrap:break-word;charset:UTF-8;\">";
        String endtags = "</div></body></html>";

        String htmlCode = header + content + endtags;


        WebView discussionbody = (WebView) headerLayout.findViewById(R.id.thread_description_id);

        String baseUrl;
        // Unlike loadDiscussions, HTML without an image tag gets a null base URL here.
        if( htmlCode.contains("<img"))
            baseUrl = "http://google.com";
        else
            baseUrl = null;


        WebSettings settings = discussionbody.getSettings();
        settings.setJavaScriptEnabled(false);
        discussionbody.setVerticalScrollBarEnabled(false);
        discussionbody.setWebViewClient(new ThreadWebViewClient());


        discussionbody.loadDataWithBaseURL(baseUrl, htmlCode, "text/html", "UTF-8", null);

        // Added before setListAdapter, because on older platform versions a header view cannot be
        // added once an adapter is set.
        getListView().addHeaderView(headerLayout);



        getListView().setDivider(null);

        // Spacer below the last list item.
        TextView footerSpacer = new TextView(getActivity());
        // A 20-pixel empty footer leaves space after the last reply.
        footerSpacer.setHeight(20);
        getListView().addFooterView(footerSpacer);

        // Needs headerLayout and the list setup done first, and loadDiscussions below needs this
        // adapter to exist.
        adapter = new DiscussionPostAdapter(getActivity().getLayoutInflater(), clickListener, longClickListener);
        setListAdapter(adapter);
        setEmptyText(getString(R.string.msg_no_discussions));

        this.showImages = PostThreadDiscussionFragment.shouldShowImages();




        // Called last because loadDiscussions uses headerLayout, adapter and items, which are all
        // set by this point or in onCreate.
        loadDiscussions(this.baseUrl, this.sectionId, false, true);
    }

    /**
     * Grab the custom image loader from the activity
     *
     * @param activity The Activity that this fragment was added to
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement ImageLoader; otherwise attaching fails with a
            // ClassCastException naming the activity.
            this.imageLoader = (ImageLoader) activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);

        // Fragments created without arguments keep sectionId and baseUrl as null.
        if( getArguments()!= null){
            this.sectionId = getArguments().getString("sectionID");
            this.baseUrl = getArguments().getString("baseUrl");
        }
        // items is created only once, so rows already loaded survive a second onCreate on the same
        // instance.
        if (items == null) {
            items = new Vector<Object>();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onStop(){
        super.onStop();

        // need to stop the task when the url loading has not completed.
        if( this.loadTask != null && !this.loadTask.isCancelled()) {
            // cancel(true) also asks the task's thread to be interrupted if it is already running.
            loadTask.cancel(true);
        }
    }




    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            v.getId();

            // Returning true consumes the long press, so no further long-click handling follows.
            return true;
        }

    };

    /**
     * Set on each newly inflated row in getView; its body does nothing with the click.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
        }
    };


    /**
     * Maps each entry of items to one chat-style row showing the body with clickable links, the
     * author, a date, and either a list image or an initials badge.
     */
    private class DiscussionPostAdapter extends BaseAdapter {


        LayoutInflater inflater;
        android.view.View.OnClickListener clickListener;
        android.view.View.OnLongClickListener longClickListener;

        public DiscussionPostAdapter(LayoutInflater inflater, android.view.View.OnClickListener clickListener, android.view.View.OnLongClickListener longClickListener) {
            this.inflater = inflater;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }

        /**
         * Draws the count_shape drawable, tinted white, onto a 50x50 bitmap and centres the
         * initials on it. For text 20 pixels wide with bounds 16 pixels high, x = 24 - 10 = 14 and
         * the baseline is at 8 + 24 = 32, so the glyphs span roughly y 16 to 32 around the centre
         * 24. Any exception is printed, and the image view keeps its previous bitmap.
         */
        private void setInitialsImage(final String initials, ImageView image){



            try {
                Drawable drawable = getResources().getDrawable(R.drawable.count_shape);
                // SRC_IN keeps the drawable's shape but paints every opaque pixel white.
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);


                Bitmap bit = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bit);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                int tile_letter_size = getResources().getDimensionPixelSize(R.dimen.tile_letter_font_size);




                TextPaint tp = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
                tp.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                tp.setAntiAlias(true);


                tp.setColor(Style.getModuleBadgeTextColor(getActivity()));

                // This second setColor replaces the badge colour set on the line before, so the
                // initials are drawn in #1d1d1d.
                tp.setColor(Color.parseColor("#1d1d1d"));


                tp.setTextSize(tile_letter_size);


                Rect txt_height = new Rect();

                tp.getTextBounds(initials, 0, initials.length(), txt_height);
                canvas.drawText(initials, 24 - (tp.measureText(initials) / 2 ),  ( txt_height.height() / 2.0f ) + 24, tp);

                image.setImageBitmap(bit);
            } catch (Exception e){
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

        }

        @Override
        public int getCount() {
            // Counts only items; the header and footer views are counted by the list view's own
            // wrapper.
            return items == null ? 0 : items.size();
        }

        @Override
        public boolean isEmpty() {
            // Always reporting non-empty keeps the list from switching to its empty view by
            // itself; loadDiscussions makes the empty view visible directly instead.
            return false;
        }

        @Override
        public Object getItem(int position) {

            if (items == null)
                return null;

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids change when items is rebuilt.
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;

            // Reused rows keep their old contents, so every field and visibility below is set
            // again for each position.
            if (convertView == null) {
                view = inflater.inflate(R.layout.widget_list_item_chatview, null);
                view.setOnClickListener(clickListener);
            } else {
                view = convertView;


            }


            if (items != null && items.size() > position) {
                Discussions.Discussion bulletin = (Discussions.Discussion) items.get(position);

                if (bulletin != null) {

                    TextView replyactivity = (TextView) view.findViewById(R.id.post_discussion_detail_id);

                    String htmlAuthorLink = bulletin.getBody();
                    if (CommonUtils.isBlank(htmlAuthorLink))
                        htmlAuthorLink = "";

                    // The body is parsed as HTML first, then Linkify adds links for web addresses,
                    // email addresses, phone numbers and map addresses found in the resulting
                    // text. A blank body becomes an empty string.
                    Spanned spanned = Html.fromHtml(htmlAuthorLink);

                    SpannableString str = new SpannableString(spanned);
                    Linkify.addLinks(str, Linkify.ALL);


                    replyactivity.setText(str);
                    // LinkMovementMethod makes the links in the text view respond to taps.
                    replyactivity.setMovementMethod(LinkMovementMethod.getInstance());

                    TextView username = (TextView) view.findViewById(R.id.post_discussion_username_id);
                    username.setText(bulletin.getAuthor());

                    // The modified time is used when non-zero, otherwise the created time; if both
                    // are 0 the date text is empty.
                    long tempdate = bulletin.getModified();
                    if (tempdate == 0) {
                        tempdate = bulletin.getCreated();
                    }

                    String datestr = "";
                    if (tempdate == 0) {
                        datestr = "";
                    } else {
                        datestr = CommonUtil.formatGmtDate("MM/dd/yyyy", tempdate);
                    }

                    TextView date = (TextView) view.findViewById(R.id.post_discussion_date_id);
                    date.setText(datestr);


                    ImageView listimage = (ImageView) view.findViewById(R.id.list_image_id);
                    // Both images are hidden first so a reused row does not keep the choice made
                    // for its earlier position.
                    listimage.setVisibility(View.GONE);

                    ImageView initialsImageView = (ImageView) view.findViewById(R.id.initials_image_id);
                    initialsImageView.setVisibility(View.GONE);
                    if (showImages){

                        listimage.setVisibility(View.VISIBLE);

                        // An "image" field starting with http takes priority; otherwise an
                        // enclosure is loaded only when its type contains "image". When neither
                        // applies, the list image stays visible with whatever it showed before.
                        if (!CommonUtils.isBlank(bulletin.getString("image")) && bulletin.getString("image").startsWith("http")) {
                            imageLoader.loadImage(bulletin.getString("image"), listimage);
                        } else if (!CommonUtils.isBlank(bulletin.getEnclosureUrl()) && !CommonUtils.isBlank(bulletin.getEnclosureType()) && bulletin.getEnclosureType().indexOf("image") >= 0) {
                            imageLoader.loadImage(bulletin.getEnclosureUrl(), listimage);
                        }
                    } else {

                        // Without initials, the plain list image is shown in place of the badge.
                        if(!CommonUtils.isBlank(bulletin.getAuthorInitials())) {
                            initialsImageView.setVisibility(View.VISIBLE);
                            setInitialsImage(bulletin.getAuthorInitials(), initialsImageView);
                        } else {
                            listimage.setVisibility(View.VISIBLE);
                        }

                    }
                }

                // The row is tagged with its Discussion so listeners can read it from the view.
                view.setTag(bulletin);
            }


            return view;
        }
    }

    private class ThreadWebViewClient extends WebViewClient {

        /**
         * This overload receives taps on API 24 and later; the String overload below receives them
         * on older versions. Both go to handleUri.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUri(uri);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String string) {
            Uri uri = Uri.parse(string);
            return handleUri(uri);
        }

        private boolean handleUri(Uri uri) {

            // Each tap replaces loadTask with a new MimeTypeTask run on the shared thread pool, so
            // onStop can cancel only the most recent one.
            loadTask = new MimeTypeTask(getActivity(), uri);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Returning true stops the header WebView from navigating to the link itself.
            return true;
        }
    }
}
