/*
 * Displays one email: it fills a header from the message passed in the fragment arguments, renders
 * the HTML body in a WebView and lists attachments that the user can open in an external viewer.
 * onAttach starts the content and attachment requests, and onViewCreated then wires the views and
 * calls loadEmail, which waits on the content future in the background. Inline cid: images are
 * served to the WebView by fetching inline image attachments in order. A floating menu toggles
 * read state, deletes or mutes the sender; each action, like the back button, closes the detail
 * through onEmailActivityBackPressed, which restores the list header and tells the navigator
 * whether to refresh.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.decor.DividerItemDecoration;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Updatable;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.EmailServices;
import com.renrilor.south.florida.mobile.campuslife.email.RowListener;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAttachment;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailBody;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessage;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessageContent;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.AttachmentUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailEnabledUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailFormatter;
import com.renrilor.south.florida.mobile.campuslife.email.store.MessagesUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.MuteManager;
import com.renrilor.south.florida.mobile.campuslife.email.store.PrefsStore;
import com.renrilor.south.florida.mobile.campuslife.email.store.ResponseUtils;
import com.renrilor.south.florida.mobile.campuslife.email.view.AttachmentAdapter;
import com.renrilor.south.florida.mobile.campuslife.email.view.EmailContentTask;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a selected email's body along with any attachments.
 */
public class EmailDetailFragment extends AbstractEmailFragment implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this fragment; it serialises the cid
     * interception that reads and advances attachments and cidIndex.
     */
    private static final Object lock = new Object();

    /**
     * Cached header views from the hosting activity, filled on the first successful getHeaderViews
     * call and reused afterwards.
     */
    private HeaderViews headerViews;

    /**
     * Started in onAttach so the body download runs while the view is being inflated; loadEmail
     * waits on it.
     */
    private Future<Response> detailFuture;
    /**
     * Set on each attachment click, before any permission prompt, so the download can proceed
     * while the user answers.
     */
    private Future<Response> attachmentFuture;

    private DubLabFabButtonCoordinator fabCoordinator;

    private TextView fromView, subjectView, ageView, badgeView;
    private ImageView attachmentIcon;
    private View progressContainer;

    private EmailMessage emailMessage;
    private WebView webView;

    private RecyclerView attachmentList;
    private AttachmentAdapter attachmentAdapter;
    private EmailAttachment selectedAttachment;

    /**
     * MIME type of selectedAttachment, read by the open task, the viewer intent and the error
     * toast.
     */
    private String mimeType;

    private SelectionHost navigator;
    /**
     * Loaded lazily from AttachmentUtils on the first cid request and kept for later ones.
     */
    private List<EmailAttachment> attachments;

    /**
     * Position of the next inline image to serve; each cid request advances it by one, whether or
     * not an image was found.
     */
    private int cidIndex;
    /**
     * tablet comes from the arguments, while tabletLayout and phoneLayout come from the app
     * layout; in feed layout both layout flags are false.
     */
    private boolean tablet, tabletLayout, phoneLayout;
    /**
     * Passed to the navigator when the detail closes so the list knows whether it must reload.
     */
    private boolean refreshNeeded;
    /**
     * Elapsed-realtime of the last accepted click, used by onClick to drop repeat clicks within
     * one second.
     */
    private long lastClickTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is only inflated here; all lookups and wiring happen in onViewCreated, once the
        // view exists.
        return inflater.inflate(R.layout.fragment_email_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The navigator must be set before any close path runs, since onEmailActivityBackPressed
        // calls setRefreshing on it.
        super.onViewCreated(view, savedInstanceState);

        //Fall back to the default controller when no email controller is found.
        navigator = findEmailController();
        if (navigator == null) {
            navigator = getController();
        }

        fromView = (TextView) view.findViewById(R.id.email_detail_from);
        subjectView = (TextView) view.findViewById(R.id.email_detail_subject);
        ageView = (TextView) view.findViewById(R.id.email_detail_age);
        badgeView = (TextView) view.findViewById(R.id.email_detail_badge);
        attachmentIcon = (ImageView) view.findViewById(R.id.email_detail_attachment);

        progressContainer = view.findViewById(R.id.progress_bar_container);

        webView = (WebView) view.findViewById(R.id.email_detail_webview);
        attachmentList = (RecyclerView) view.findViewById(R.id.recyclerView);

        TextView reply = (TextView) view.findViewById(R.id.email_detail_reply);
        reply.setOnClickListener(this);

        Context context = getContext();
        if (context != null) {
            // The divider builder needs a Context, so the decoration is skipped when the fragment
            // has none.
            attachmentList.addItemDecoration(new DividerItemDecoration.Builder(context)
                    .setDividerDrawable(R.drawable.module_management_divider)
                    .build());
        }

        ThemeTint.tintImage(attachmentIcon);
        ThemeTint.setCountBadge(badgeView);
        ThemeTint.tintText(reply);

        fabCoordinator = (DubLabFabButtonCoordinator) view.findViewById(R.id.email_detail_fab_coordinator);
        // The three items are identified later by these drawable ids, which bindMenuHandler
        // compares against menuItemId.
        fabCoordinator.addUnlabeledMenuItem(R.drawable.icon_markunread);
        fabCoordinator.addUnlabeledMenuItem(R.drawable.trash);
        fabCoordinator.addUnlabeledMenuItem(R.drawable.email_mute_small);

        if (!EmailEnabledUtils.isEnabled()) {
            // The menu items are still added, but the whole FAB is hidden when email is disabled.
            fabCoordinator.setVisibility(View.GONE);
        }

        // Inline (cid:) images are served from the message's attachments.
        installCidInterceptor();

        // Must run after every view field above is assigned, because loadEmail writes to them
        // straight away.
        loadEmail();
    }

    @Override
    public void onAttach(Context context) {
        // The arguments must carry a serialized "EmailMessage"; loadEmail reads emailMessage and
        // detailFuture without checking them.
        super.onAttach(context);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("EmailMessage")) {
            emailMessage = (EmailMessage) Util.deserialize(bundle.getByteArray("EmailMessage"));
            tablet = bundle.getBoolean("EmailMessage.tablet", false);

            // Both requests start here, before the view exists; the attachment future is kept by
            // AttachmentUtils, which resolveCidResponse later reads through getAttachments.
            detailFuture = EmailServices.getMessageContent(ApiKeyUtils.getApiKey(), emailMessage);
            AttachmentUtils.setFuture(EmailServices.getAttachments(ApiKeyUtils.getApiKey(), emailMessage));

        }

        boolean feedLayout = CommonUtil.isFeedLayout(Main.getAppContext());

        // Feed layout wins over sidebar, so at most one of tabletLayout and phoneLayout is true.
        tabletLayout = !feedLayout && CommonUtil.isSidebarLayout(Main.getAppContext());
        phoneLayout = !feedLayout && !tabletLayout;
    }

    private void loadEmail() {

        // Switches the activity header into detail mode and shows the progress bar before the body
        // arrives.
        setTabsVisible(false);
        setDetailHeaderMode(true);

        setLoadingText(getString(R.string.loading_content));
        updateHeader(true);

        // Set the details.
        fromView.setText(EmailFormatter.formatSender(emailMessage));
        subjectView.setText(EmailFormatter.formatSubject(emailMessage.getSubject()));
        ageView.setText(PrefsStore.formatRelativeTime(emailMessage.getDatetime()));

        attachmentIcon.setVisibility(emailMessage.hasAttachments() ? View.VISIBLE : View.GONE);
        // An unread message shows the badge; INVISIBLE keeps its space so the header layout does
        // not shift.
        badgeView.setVisibility(emailMessage.isRead() ? View.INVISIBLE : View.VISIBLE);

        Updatable<EmailMessageContent> callbacks = new Updatable<EmailMessageContent>() {
            @Override
            public void reset() {
            }

            @Override
            public void setData(EmailMessageContent messageContent) {
                // The content task can finish after the fragment is detached; touching views then
                // would fail, so the result is dropped.
                if (!isAdded()) return;
                if (messageContent != null) {
                    EmailBody body = messageContent.getBody();
                    // Loading the HTML makes the WebView request any cid: image sources, which the
                    // client installed in onViewCreated answers.
                    webView.loadData(body.getContent(), "text/html", "utf-8");

                    List<EmailAttachment> attachments = messageContent.getAttachments();
                    // The list stays hidden when the message has no attachments.
                    if (attachments.size() > 0) {
                        attachmentAdapter = new AttachmentAdapter(attachments, new AttachmentBinder());
                        attachmentList.setAdapter(attachmentAdapter);
                        attachmentList.setVisibility(View.VISIBLE);
                    }
                    // The menu is only wired after content arrives, so its actions do nothing
                    // while loading or if loading failed.
                    bindMenuHandler();
                }
                // Hides the progress bar whether or not content arrived.
                updateHeader(false);
            }
        };

        // Runs on the shared executor, waiting on detailFuture off the UI thread and delivering
        // the result through callbacks.
        new EmailContentTask(detailFuture, callbacks).executeOnExecutor(TaskExecutor.getExecutor());
    }

    private class AttachmentBinder implements RowListener {

        @Override
        public void onSizeChanged(int deltaWidth, int deltaHeight) {
        }

        @Override
        public void onViewAction(View view, int dataIndex) {
            //Simply bind the data index as a tag of the view and we'll pick it up on clicks.
            view.setTag(dataIndex);
            // Attachment row clicks land in onClick, which reads the tag set above to find the
            // attachment by adapter position.
            view.setOnClickListener(EmailDetailFragment.this);
        }
    }

    /**
     * Both overloads are overridden: the String form for older WebViews and the WebResourceRequest
     * form for API 21 and later; each falls back to default loading when no cid image is produced.
     */
    private void installCidInterceptor() {
        if (webView == null) return;
        webView.setWebViewClient(new WebViewClient() {

            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest rq) {
                WebResourceResponse wr = resolveCidResponse(rq.getUrl());
                if (wr == null) {
                    wr = super.shouldInterceptRequest(view, rq);
                }
                return wr;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String rq) {
                WebResourceResponse wr = resolveCidResponse(Uri.parse(rq));
                if (wr == null) {
                    wr = super.shouldInterceptRequest(view, rq);
                }
                return wr;
            }
        });
    }


    /**
     * Returns null for anything other than a cid: URL, letting the WebView load it normally.
     */
    private WebResourceResponse resolveCidResponse(Uri uri) {
        if (uri == null) return null;

        String scheme = uri.getScheme();
        if ("cid".equals(scheme)) {
            // The WebView calls shouldInterceptRequest off the UI thread and may do so for several
            // images, so the lookup and the increment of cidIndex happen under the shared lock.
            synchronized (lock) {
                WebResourceResponse resourceResponse = null;
                if (attachments == null) {
                    attachments = AttachmentUtils.getAttachments();
                }

                // The cid value in the URL is not inspected; the nth cid request gets the nth
                // inline image. Example with attachments [inline image A, pdf B, inline image C]:
                // the first request (cidIndex 0) gets A, the second (cidIndex 1) skips A by
                // raising marker to 1, skips B as non-inline, and matches C.
                if (attachments != null && cidIndex < attachments.size()) {

                    // Find the inline image at the current cid position and fetch it from the service.
                    int marker = 0;
                    for (EmailAttachment attachment : attachments) {
                        // Only inline attachments whose type contains "image" are counted by
                        // marker.
                        if (attachment.isInline() && attachment.getType().contains("image")) {
                            if (marker != cidIndex) {
                                marker++;
                            } else {
                                try {
                                    // Blocks this WebView thread until the single attachment
                                    // download completes; any failure, including a non-200 parse
                                    // returning null, ends with no response for this image.
                                    Response response = EmailServices.getAttachment(ApiKeyUtils.getApiKey(), attachment).get();
                                    EmailAttachment inlineAttachment = parseAttachment(response);
                                    InputStream inlineStream = decodeAttachmentStream(inlineAttachment);
                                    if (inlineStream != null) {
                                        resourceResponse = new WebResourceResponse(inlineAttachment.getType(), "UTF-8", inlineStream);
                                    }
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                                break;
                            }
                        }
                    }
                }

                //Increment the current position in the list of attachments, and continue.
                cidIndex += 1;
                return resourceResponse;
            }
        }

        return null;
    }

    // Given the webservice response associated with this attachment, reconstitute the attachment from its JSONObject.
    private EmailAttachment parseAttachment(Response response) throws JSONException {
        // Returns null for a missing response or any status other than 200, which
        // decodeAttachmentStream then passes on as null.
        if (response == null) return null;
        EmailAttachment emailAttachment = null;
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            emailAttachment = new EmailAttachment(new JSONObject(response.getModel().toString()));
        }
        return emailAttachment;
    }


    // Decode the attachment's base-64 stream,  returning a new ByteArrayInputStream suitable for the webview.
    private InputStream decodeAttachmentStream(EmailAttachment emailAttachment) {
       if (emailAttachment == null) return null;

       InputStream inputStream = null;
       String content = emailAttachment.getContent();
       if (content != null) {
           // Flag 0 is Base64.DEFAULT; a null content leaves the result null, so no
           // WebResourceResponse is built.
           byte[] stream = Base64.decode(content, 0);
           inputStream = new ByteArrayInputStream(stream);
       }
       return inputStream;
    }

    @Override
    public void onClick(View v) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Debounce: a click at 5000 ms followed by one at 5600 ms is ignored because 600 is under
        // 1000; the timestamp only updates for accepted clicks.
        if (elapsedRealtime - lastClickTime < 1000) {
            return;
        }
        lastClickTime = elapsedRealtime;
        int id = v.getId();
        if (id == R.id.email_attachment_card_view) {
            Context context = getContext();
            if (context != null) {
                // The tag is the adapter position bound by AttachmentBinder.onViewAction.
                Integer position = (Integer) v.getTag();
                selectedAttachment = attachmentAdapter.getAttachment(position);
                attachmentFuture = EmailServices.getAttachment(ApiKeyUtils.getApiKey(), selectedAttachment);
                mimeType = AttachmentUtils.getMimeType(selectedAttachment);
                // Storage permission is only needed when the type is not viewable, because such
                // files are written to external storage by OpenAttachmentTask; otherwise the file
                // goes to the cache.
                if (!(AttachmentUtils.isViewableMimeType(mimeType) || Util.hasStoragePermission(context))) {
                    Activity activity = getActivity();
                    // The grant comes back either through onRequestPermissionsResult or the
                    // IndexedIds event, both of which call openAttachment for request code 203.
                    IntentHelper.requestPermissionFor(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            203, this);
                } else {
                    openAttachment();
                }
            }

        } else if (id == R.id.email_detail_reply) {
            openCompose(emailMessage);
        }
    }

    private void openAttachment() {
        // Guards against being called from a permission result before any attachment was clicked.
        if (attachmentFuture == null || selectedAttachment == null) return;
        final Context context = getContext();
        if (context == null) return;

        setLoadingText(getString(R.string.loading));
        updateHeader(true);
        // First stage: wait for the download and parse it into an EmailAttachment; the second
        // stage below writes it to a file and returns its Uri.
        new FetchAttachmentTask(attachmentFuture, new Updatable<EmailAttachment>() {
            @Override
            public void reset() {

            }

            @Override
            public void setData(EmailAttachment attachment) {
                // A null attachment means the fetch failed; the progress bar is cleared and
                // nothing opens.
                if (!isAdded() || attachment == null) {
                    updateHeader(false);
                    return;
                } else {

                    // Look for an application that can view this attachment.

                    OpenAttachmentTask task = new OpenAttachmentTask(attachment, mimeType, new Updatable<Uri>() {
                        @Override
                        public void reset() {
                        }

                        @Override
                        public void setData(Uri uri) {
                            // The progress bar is cleared before the isAdded and null checks so it
                            // does not stay visible after a failed write.
                            updateHeader(false);
                            if (!isAdded()) return;
                            if (uri == null) return;
                            try {
                                Intent intent = createViewerIntent(context, uri);
                                // Request code 22009 is what onActivityResult checks before
                                // deleting the cached file.
                                startActivityForResult(intent, 22009);
                            } catch (ActivityNotFoundException e) {
                                String msg = "No installed viewer for mime-type:" + mimeType;
                                Log.i("CampusApp", msg, e);
                                ResponseUtils.showToast(msg);
                            }
                        }
                    });
                    task.executeOnExecutor(TaskExecutor.getExecutor());
                }
            }
        }).executeOnExecutor(TaskExecutor.getExecutor());
    }


    // Construct an "Intent" capable of viewing an attachment.
    private Intent createViewerIntent(Context context, Uri uri) {
        // AttachmentUtils gets the first attempt at a type-specific intent; only when it returns
        // null is a generic ACTION_VIEW built.
        Intent viewer = null;

        // Try to create a matching intent for the attachment.
        viewer = AttachmentUtils.createViewerIntent(context, selectedAttachment, uri.toString(), mimeType);

        // Fallback to a plain view intent for the mime-type.
        if (viewer == null) {
            viewer = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the viewer app open the Uri without its own storage access; the
            // reset flag drops the viewer from the task when it is reset.
            viewer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            viewer.setDataAndType(uri, mimeType);
        }
        return viewer;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the viewer result is handled, and only when it returns an extra named "url".
        if (requestCode == 22009 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String url = extras.getString("url");
                if (url != null) {
                    // Remove the cached copy of the attachment once the viewer returns.
                    String path = Uri.parse(url).getPath();
                    File file = path == null ? null : new File(path);
                    // A missing path or a failed delete is only logged; the result is not
                    // otherwise affected.
                    if (file == null || !file.delete()) {
                        Log.i("CampusApp", "EmailDetailFragment, cached file not deleted, path:" + path);
                    }
                }
            }
        }
    }

    /**
     * Static so it holds no reference to the fragment; the callback is the only link back and runs
     * on the UI thread in onPostExecute.
     */
    private static class OpenAttachmentTask extends AsyncTask<Void, Void, Uri> {
        private Updatable<Uri> callback;
        private EmailAttachment attachment;
        private String mimeType;


        OpenAttachmentTask(EmailAttachment attachment, String mimeType, Updatable<Uri> callback) {
            this.attachment = attachment;
            this.mimeType = mimeType;
            this.callback = callback;
        }

        protected Uri createFile(Void... params) {
            if (attachment == null) return null;
            // String.valueOf turns a null name into "null", so a name is always built; equal names
            // map to the same file name, and a negative hash gives names such as "dl-1234".
            String name = "dl" + String.valueOf(attachment.getName()).hashCode();

            // Viewable types go to the cache, others to external storage, which is why onClick
            // asks for the write permission only for the latter.
            if (AttachmentUtils.isViewableMimeType(mimeType)) {
                return AttachmentUtils.getCacheFileUri(name, attachment);
            } else {
                return AttachmentUtils.getExternalFileUri(name, attachment);
            }
        }

        protected void deliverResult(Uri result) {
            if (callback != null) {
                callback.setData(result);
            }
        }

        @Override
        protected Uri doInBackground(Void[] params) {
            return createFile(params);
        }

        @Override
        protected void onPostExecute(Uri result) {
            deliverResult(result);
        }
    }

    /**
     * Waits on the download future in the background and hands the parsed attachment, or null, to
     * the UI-thread callback.
     */
    private static class FetchAttachmentTask extends AsyncTask<Void, Void, EmailAttachment> {
        private Future<Response> future;
        private Updatable<EmailAttachment> callback;

        FetchAttachmentTask(Future<Response> future, Updatable<EmailAttachment> callback) {
            this.future = future;
            this.callback = callback;
        }

        protected EmailAttachment fetchAttachment(Void... params) {
            if (future == null) return null;
            try {
                // Blocks the background thread; any exception here or in parsing is printed and
                // turns the result into null.
                Response response = future.get();
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    return new EmailAttachment(new JSONObject(response.getModel().toString()));
                }

                // For a non-200 status the service error text is shown as a toast and logged
                // before returning null.
                final String msg = ResponseUtils.errorMessageOf(response);
                ResponseUtils.showToast(msg);
                Log.w("CampusApp","EmailDetailFragment AttachmentAsync, web service error, code:" + response.getStatusCode() + ", msg:" + msg);

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            return null;
        }

        protected void deliverResult(EmailAttachment result) {
            if (callback != null) {
                callback.setData(result);
            }
        }

        @Override
        protected EmailAttachment doInBackground(Void[] params) {
            return fetchAttachment(params);
        }

        @Override
        protected void onPostExecute(EmailAttachment result) {
            deliverResult(result);
        }
    }

    private void setLoadingText(String text) {
        // The progress container holds its own text view; the lookup tolerates its absence.
        TextView loadingText = (TextView) progressContainer.findViewById(R.id.text);
        if (loadingText != null) {
            loadingText.setText(text);
        }
    }

    private void bindMenuHandler() {
        fabCoordinator.setMenuItemClickHandler(new DubLabFabButtonCoordinator.OnMenuItemClickListener() {
            @Override
            public void onItemClick(FloatingActionButton fab, int menuItemId) {

                // Item ids are the drawable ids given to addUnlabeledMenuItem in onViewCreated.
                if (menuItemId == R.drawable.icon_markunread) {
                    toggleReadState();
                }

                else if (menuItemId == R.drawable.trash) {
                    confirmDelete();
                }

                else if (menuItemId == R.drawable.email_mute_small) {
                    confirmMute();
                }

                // The menu closes after any item, including unmatched ids.
                fabCoordinator.hideMenu();
            }
        });
    }

    private void toggleReadState() {
        // The local flag and the badge change before the server call, so the UI updates at once.
        boolean wasRead = emailMessage.isRead();
        List<EmailMessage> modified = MessagesUtils.setReadFlag(Collections.singletonList(emailMessage), !wasRead);
        // The badge shows when the message was read before, since it is now unread.
        badgeView.setVisibility(wasRead ? View.VISIBLE : View.INVISIBLE);
        setLoadingText(getString(R.string.updating));
        updateHeader(true);
        final Future<Response> future = EmailServices.updateMessages(ApiKeyUtils.getApiKey(), modified);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (future != null) {
                    try {
                        // Blocks a background thread until the update finishes. Errors are only
                        // logged, and the local flag stays changed.
                        future.get();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A refresh is requested only when the message was read before the toggle, meaning
                // it has just been marked unread.
                refreshNeeded = wasRead;

                updateHeader(false);
                // Closes the detail the same way as the back button once the update has finished.
                onEmailActivityBackPressed(new ToggleState());
            }
        }.executeOnExecutor(TaskExecutor.getExecutor());
    }

    private void confirmDelete() {
        final Context context = getContext();
        if (context != null) {

            // Nothing is deleted unless the positive button is pressed; the dialog is dismissed
            // for either button.
            DialogFactory.createTwoButtonDialog(context, getString(R.string.email_confirm_delete),
                    context.getString(R.string.ok),
                    context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                setLoadingText(getString(R.string.deleting));
                                updateHeader(true);

                                List<EmailMessage> messages = Collections.singletonList(emailMessage);
                                // The message is marked read locally before the delete request is
                                // sent.
                                MessagesUtils.markMessagesRead(messages);

                                final List<Future<Response>> futures = EmailServices.deleteMessages(ApiKeyUtils.getApiKey(), messages);
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        if (futures != null && futures.size() > 0) {
                                            try {
                                                // Only the first future is waited on; with one
                                                // message there is one delete request, and errors
                                                // are only printed.
                                                futures.get(0).get();
                                            } catch (Exception e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        // The list must reload after a delete, so the refresh is
                                        // always requested.
                                        refreshNeeded = true;

                                        updateHeader(false);
                                        onEmailActivityBackPressed(new ToggleState());
                                    }
                                }.executeOnExecutor(TaskExecutor.getExecutor());
                            }

                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private void confirmMute() {
        final Context context = getContext();
        if (context != null) {

            // The confirmation text includes the sender's name; emailMessage.getFrom() must be
            // non-null.
            String confirm = getString(R.string.email_confirm_mute, emailMessage.getFrom().getName());

            DialogFactory.createTwoButtonDialog(context, confirm,
                    context.getString(R.string.ok),
                    context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Muting is local through MuteManager; the detail then closes and
                                // the list is marked for refresh.
                                MuteManager.mute(emailMessage.getFrom());
                                refreshNeeded = true;
                                onEmailActivityBackPressed(new ToggleState());
                            }

                            dialog.dismiss();
                        }
                    }).show();
        }
    }


    /**
     * On tablets only the title is hidden, whatever the mode; the other header views are left to
     * the list.
     */
    private void setDetailHeaderMode(boolean detailMode) {
        HeaderViews views = getHeaderViews();
        if (views == null) {
            return;
        }
        if (tablet) {
            views.titleView.setVisibility(View.GONE);

        } else {
            if (detailMode) {
                views.searchView.setVisibility(View.GONE);
                views.filterContainer.setVisibility(View.GONE);
                views.iconView.setVisibility(View.GONE);

                views.titleView.setVisibility(View.VISIBLE);
                views.backButton.setVisibility(View.VISIBLE);
                // The header back button goes through the same close path as the activity back
                // event.
                views.backButton.setOnClickListener((v)->onEmailActivityBackPressed(new ToggleState()));

            } else {
                views.backButton.setVisibility(View.GONE);
                views.titleView.setVisibility(View.GONE);
                views.filterContainer.setVisibility(View.VISIBLE);
                views.searchView.setVisibility(View.VISIBLE);
                // The listener is cleared on leaving detail mode so the shared back button no
                // longer calls this fragment.
                views.backButton.setOnClickListener(null);
            }

            // Sidebar layout swaps the navigation view for the left button while the detail is
            // shown.
            if (tabletLayout) {
                views.navigationView.setVisibility(detailMode ? View.VISIBLE : View.GONE);
                views.leftButton.setVisibility(detailMode ? View.GONE : View.VISIBLE);
            }

            if (phoneLayout) {
                views.iconView.setVisibility(detailMode ? View.GONE : View.VISIBLE);
            }
        }
    }


    /**
     * Returns null only when the activity is gone or finishing and nothing was cached yet; once
     * filled, the cache is returned without further checks.
     */
    private HeaderViews getHeaderViews() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (headerViews == null) {
                headerViews = new HeaderViews();
                headerViews.navigationView = activity.findViewById(R.id.action_header_navigation_id);
                headerViews.filterContainer = activity.findViewById(R.id.email_filter_header_container);
                headerViews.titleView = (TextView) activity.findViewById(R.id.feed_tab_title);
                headerViews.searchView = activity.findViewById(R.id.header_search_view_id);
                headerViews.iconView = activity.findViewById(R.id.header_icon_view_id);
                headerViews.backButton = (ImageView) activity.findViewById(R.id.email_detail_back_button);
                headerViews.leftButton = activity.findViewById(R.id.sidebar_header_button_left_id);

                // Title text and tint are applied once, when the views are first looked up.
                headerViews.titleView.setText(getTitle());
                ThemeTint.setTextTintColor(headerViews.titleView, Style.getTextBannerColor(activity));
                ThemeTint.tintOverflowIcon(headerViews.backButton);
            }
        }
        return headerViews;
    }


    private static class HeaderViews {
        View navigationView;
        View filterContainer;
        View searchView;
        View iconView;
        View leftButton;
        ImageView backButton;
        TextView titleView;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds indexedIds) {
        Activity activity = getActivity();
        IntentHelper.unregisterActivity(activity);
        onRequestPermissionsResult(indexedIds.index, new String[]{}, indexedIds.ids);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; a grant with a request code other than 203 does
        // nothing, while any denial shows a toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 203) {
                openAttachment();
            }

        } else {
            Toast.makeText(getContext(), getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailActivityBackPressed(ToggleState event) {
        //If this is an enabling state, then ignore the request.
        if (event.enabled) {
            return;
        }
        if (isAdded()) {

            // Try to navigate from history first.

            boolean popPane = true;
            // Back first walks the WebView history, such as a link followed inside the email,
            // before closing the detail.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();

            }

            // Pop out the details view.

            else {
                // The navigator learns whether the list must reload, based on the actions taken in
                // this detail.
                navigator.setRefreshing(refreshNeeded);
                fabCoordinator.setVisibility(View.GONE);
                setDetailHeaderMode(false);
                setTabsVisible(true);

                Analytics.getInstance().track(Analytics.EMAIL_DETAIL_CLOSED);
            }

            // Set to false when a detail container exists, otherwise to popPane.
            event.enabled = (getDetailContainer() != null) ? false : popPane;
        }
    }

    private void setTabsVisible(boolean visible) {
        // On tablets the tabs are left untouched.
        if (tablet) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            View tabsView = activity.findViewById(R.id.tabs);
            if (tabsView != null) {
                tabsView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void updateHeader(boolean on) {
        // Called from async callbacks that may finish after detach, so it does nothing when the
        // fragment is not added.
        if (!isAdded()) return;

        progressContainer.setVisibility(on ? View.VISIBLE : View.GONE);
    }

}
