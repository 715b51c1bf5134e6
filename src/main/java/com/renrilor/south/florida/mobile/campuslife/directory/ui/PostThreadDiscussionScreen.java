/*
 * Shows one discussion post held in shared static state and lets the user reply to it. onCreate
 * reads the selected post, marks it read, and reads intent extras and configuration. It enables
 * the reply box and send icon only when the post is unlocked and replies are not disabled. The
 * send icon and the keyboard send action both trim the text and pass it to submitReply. That
 * method builds a JSON body in PushNotificationStateStore and starts PostReplyTask. When the task
 * finishes, handleResponse merges the saved reply into the cached post and thread arrays, reloads
 * the list fragment, clears the shared body and shows the result in a dialog.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Discussions;
import com.c.a.courses.JsonRecord;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Hashtable;

/**
 * Screen for reading a discussion thread and posting replies to it.
 */
public class PostThreadDiscussionScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener, TextView.OnEditorActionListener,ImageLoader, ActivityListener{

    /**
     * The post being shown, taken from PushNotificationStateStore.selectedPost; its title and
     * messageId go into every reply body.
     */
    private Discussions.Discussion post;
    /**
     * webUrl comes from an intent extra and is handed to the list fragment when it reloads after a
     * reply.
     */
    private String webUrl,sectionTerm;
    private EditText replyInput;
    /**
     * True when the configuration flag turns replies off; in that case the reply box stays
     * disabled even for unlocked posts.
     */
    private boolean replyDisabled = false;
    /**
     * Configured base URL; submitReply appends the encoded course path and term to it to build the
     * reply URL.
     */
    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_post_thread_discussion);
        // Without a selected post nothing can be shown or replied to, so the screen closes; the
        // return keeps the code below from dereferencing a null post.
        post = PushNotificationStateStore.selectedPost;
        if(post==null)
        {
            finish();
            return;
        }
        // Records a READ action for this post's unique id as soon as the screen opens.
        PushNotificationStateStore.applyNotificationAction(this, Analytics.DISCUSSIONS, PushNotificationStateStore.NotificationAction.READ, post.getUniqueId());
        String postTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        webUrl = getIntent().getStringExtra("com.dub.app.web_url");
        sectionTerm = getIntent().getStringExtra("com.dub.app.course.sectionterm");
        baseUrl = ModuleConfig.calendarSettings.getResource().getString("url");
        // parseFlag turns the configuration string into a boolean and falls back to false, so
        // replies stay allowed unless the flag is set.
        replyDisabled = parseFlag(ModuleConfig.calendarSettings.getResource().getString("postReplyDiscussionsDisabled"), false);

        // A missing title extra becomes an empty string so the header always receives a non-null
        // value.
        if (postTitle == null) {
            postTitle = "";
        }

        Style.getTextButtonFocusColor(this);
        // With a multiplier and an addition of 0, the filter zeroes the red, green and blue
        // channels and leaves alpha alone, so the send icon is drawn in black.
        ColorFilter cf = new LightingColorFilter(0, 0);
        ImageView im = ((ImageView) findViewById(R.id.reply_to_discussion));
        Drawable drawable = getResources().getDrawable(R.drawable.ic_send_action);
        drawable.setColorFilter(cf);

        im.setImageDrawable(drawable);
        replyInput = ((EditText) findViewById(R.id.reply_discussion_text_id));
        // Input starts disabled and is enabled only in the branch below, so a missing container or
        // a blocked post leaves it read-only with no listeners attached.
        replyInput.setEnabled(false);

        LinearLayout tlayout = (LinearLayout)findViewById(R.id.post_reply_container_id);
        if (tlayout != null) {
            // Only unlocked posts with replies allowed get a visible reply bar, a click listener
            // on the send icon and the editor-action listener.
            if (!post.isLocked()&&!replyDisabled) {
                tlayout.setVisibility(View.VISIBLE);
                im.setOnClickListener(this);
                replyInput.setEnabled(true);
                replyInput.setOnEditorActionListener(this);
            }
        }


        setupActionHeader(postTitle, "", this);
        setHeaderButtonsVisible(false, false, false);

    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closing a dialog also closes the screen, except when the compact layout is in use.
        if (!shouldUseCompactLayout()) {
            this.finish();
        }
    }

    @Override
    public void onRefreshRequested() {
        // Do nothing.
    }


    @Override
    public void runPendingLogout() {

    }

    @Override
    public void loadImage(String iconURL, ImageView imageView) {

    }

    @Override
    public void setLoading(boolean busy) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only action id 110 and IME_ACTION_SEND submit a reply; returning false for any other
        // action leaves the system to handle it.
        if(actionId!=110&&actionId!=EditorInfo.IME_ACTION_SEND)
            return false;

        // While a post is in progress the event is consumed but ignored, so a second send cannot
        // start a duplicate request.
        if(isProgressShowing())
        {
            return true;
        }

        String reply = ((EditText) findViewById(R.id.reply_discussion_text_id)).getText().toString();
        // Blank text is consumed without sending, and the input is kept; otherwise the box is
        // cleared before the trimmed text is sent.
        if (CommonUtils.isBlank(reply)) {
            return true;
        }
        ((EditText) findViewById(R.id.reply_discussion_text_id)).setText("");
        submitReply(reply.trim());
        return true;

    }


    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // The header navigation and left header buttons both close the screen; any other id is
        // handled by the switch.
        if (id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
            finish();
        }  else {
            switch (id) {
                case R.id.reply_to_discussion:
                    // Same guards as the keyboard path: ignored while a request is running, and
                    // ignored when the text is blank.
                    if (isProgressShowing()) {
                        return;
                    }
                    String reply = ((EditText) findViewById(R.id.reply_discussion_text_id)).getText().toString();
                    if (CommonUtils.isBlank(reply)) {
                        return;
                    }
                    ((EditText) findViewById(R.id.reply_discussion_text_id)).setText("");
                    submitReply(reply.trim());
                    break;
            }

        }
    }

    private void submitReply(String reply) {

        try {

            // Both the selected course and the parent thread are read from shared static state; if
            // either is missing the reply is silently dropped after the input was already cleared.
            if(PushNotificationStateStore.selectedCourseEntry==null||PushNotificationStateStore.selectedThread==null)
            {

                return;
            }

            // A fresh body replaces any earlier one, so each reply carries only this post's title,
            // the reply text, the thread id and the post's message id.
            PushNotificationStateStore.discussionPostBody = new JsonRecord(new Hashtable<String, Object>());
            PushNotificationStateStore.discussionPostBody.setString("title",post.getTitle());
            PushNotificationStateStore.discussionPostBody.setString("body",reply);
            PushNotificationStateStore.discussionPostBody.setString("threadId",PushNotificationStateStore.selectedThread.getThreadId());
            PushNotificationStateStore.discussionPostBody.setString("messageId",post.getMessageId());

            // For a course path P and term T, the URL is baseUrl + "/" + encoded P +
            // "/discussions2?termcode=" + encoded T. The section id is passed as the task's
            // session argument.
            String url = baseUrl + "/" +CommonUtils.percentEncode(PushNotificationStateStore.selectedCourseEntry.getPath())
                    +"/discussions2?termcode="+CommonUtils.percentEncode(PushNotificationStateStore.selectedCourseEntry.getSectionTerm());
            ( new PostReplyTask(this, url,PushNotificationStateStore.selectedCourseEntry.getSectionId(),true)).execute();
        } catch(Exception e)
        {
            // Any exception while building the body or starting the task is only printed; the
            // input has already been cleared by then.
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Posts the reply in the background and updates the cached discussion data and the UI from the
     * server's answer.
     */
    private class PostReplyTask extends CourseListTask.PostSubmitTask {

        private PostThreadDiscussionScreen screen;
        /**
         * Holds the section id given at construction; after a successful post it is passed back to
         * the fragment's loadDiscussions.
         */
        private String session;

        private PostReplyTask(PostThreadDiscussionScreen screen, String postUrl, String sessionCookies,boolean logged) {
            super(screen,postUrl, sessionCookies,logged);
            this.screen = screen;
            this.session  = sessionCookies;
        }

        @SuppressWarnings("deprecation")
        protected void handleResponse(Discussions response) {

            // A screen that is already finishing gets no UI updates.
            if (screen.isFinishing()) {
                return;
            }
            String responseCode=null;
            String responseMessage =null;

            // Progress and keyboard are cleared before the null check, so a null response still
            // stops the spinner but shows no dialog.
            screen.setProgressVisible(false);
            hideKeyboard();
            String toastText=null;
            if (response == null) {
                return ;
            }
            try {
                final int HTTP_OK = 200;
                // The response code and message come from a nested "Meta" table when one exists,
                // otherwise from top-level fields.
                Hashtable meta = (Hashtable)response.get("Meta");
                if(meta==null)
                {
                    responseCode = response.getString("responseCode");
                    responseMessage = response.getString("responseMessage");
                }else
                {
                    responseCode = (String)meta.get("responseCode");
                    responseMessage = (String)meta.get("responseMessage");
                }
                toastText = getString(R.string.post_treaded_discussion_success_msg);

                // Success means the code string equals "200"; any other value, including null,
                // takes the error branch.
                if (String.valueOf(HTTP_OK).equals(responseCode)) {
                    if(PushNotificationStateStore.selectedThread!=null&&PushNotificationStateStore.selectedPost!=null)
                    {
                        String messageId =  PushNotificationStateStore.selectedPost.getMessageId();
                        // Without a message id the cached arrays are left as they are, but the
                        // reload and the dialog below still run.
                        if(CommonUtils.isBlank(messageId))
                        {
                            // No message id: nothing to update
                        }else
                        {
                            if(response!=null)
                            {
                                Discussions.Discussion[] savedPosts = response.getDiscussions();
                                if(savedPosts!=null&&savedPosts.length>0)
                                {
                                    // Only the first returned discussion is treated as the saved
                                    // reply; it is copied into a new Discussion from its data.
                                    Discussions.Discussion discussion = new Discussions.Discussion(savedPosts[0].getData());
                                    String saveMessageId = discussion.getMessageId();

                                    Discussions.Discussion[] posts = PushNotificationStateStore.selectedPost.getPosts();
                                    boolean exists = false;
                                    if(posts!=null&&posts.length>0)
                                    {
                                        for(int k=0;k<posts.length;k++)
                                        {
                                            // Compares message ids case-insensitively, so a reply
                                            // already cached under the same id is not appended
                                            // twice.
                                            if(posts[k].getMessageId()!=null&&posts[k].getMessageId().equalsIgnoreCase(saveMessageId))
                                            {
                                                exists = true;
                                                break;
                                            }
                                        }
                                    }
                                    if(!exists)
                                    {
                                        // The new reply is appended to the thread's cached "posts".
                                        int count = posts == null ? 0 : posts.length;
                                        Discussions.Discussion[] newPosts = new Discussions.Discussion[count + 1];
                                        if (count > 0) System.arraycopy(posts, 0, newPosts, 0, count);
                                        newPosts[count] = new Discussions.Discussion(discussion.getData());
                                        PushNotificationStateStore.selectedPost.setRecords("posts",newPosts);
                                        Discussions.Discussion[] innerPosts = PushNotificationStateStore.selectedThread.getPosts();
                                        for(int j=0;j<innerPosts.length;j++)
                                        {
                                            // The thread's entry whose uniqueId matches the
                                            // selected post is replaced by the updated selected
                                            // post, so the thread sees the new replies too.
                                            if(innerPosts[j].getString("uniqueId").equals(PushNotificationStateStore.selectedPost.getString("uniqueId")))
                                            {
                                                PushNotificationStateStore.selectedThread.getPosts()[j]=PushNotificationStateStore.selectedPost;
                                            }
                                        }

                                    }
                                }
                            }

                            Discussions.Discussion[] posts = PushNotificationStateStore.selectedThread.getPosts();
                            if(posts!=null&&posts.length>0)
                            {
                                // Second pass over the thread: every entry whose message id
                                // matches the selected post's gets a fresh Discussion built from
                                // the selected post's current data.
                                for(int j=0;j<posts.length;j++)
                                {
                                    if(!CommonUtils.isBlank(posts[j].getMessageId())&&posts[j].getMessageId().equalsIgnoreCase(messageId))
                                    {
                                        posts[j]=new Discussions.Discussion(PushNotificationStateStore.selectedPost.getData());
                                    }
                                }

                            }
                        }
                    }



                } else {
                    toastText = getString(R.string.post_treaded_discussion_error_msg) + " " + responseMessage;
                }

                // The list fragment reloads from webUrl, and the scroll is posted to the list's
                // message queue so it runs after the current work, moving the list to its end.
                PostThreadDiscussionFragment frag = (PostThreadDiscussionFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.list);

                if (frag != null) {
                    final PostThreadDiscussionFragment fragment = frag;
                    fragment.loadDiscussions(webUrl, session, true, true);
                    if (fragment.getListView() != null) {
                        fragment.getListView().post(new Runnable() {

                            @Override
                            public void run() {
                                fragment.getListView().setSelection(fragment.getListView().getCount());
                            }
                        });
                    }

                }
                // The reply body is dropped and isPushEnabled is set back to true after every
                // non-null response, success or failure.
                PushNotificationStateStore.discussionPostBody = null;
                PushNotificationStateStore.isPushEnabled = true;



                // The dialog shows the success or error text, and its OK button only dismisses it.
                // Dismissing it also triggers onDismiss, which may close the screen.
                DialogFactory.createTitledDialog(PostThreadDiscussionScreen.this, "", getString(R.string.ok), null,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which != DialogInterface.BUTTON_POSITIVE) {
                                    return;
                                }
                                dialog.dismiss();

                            }
                        }, toastText).show();

                return ;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        protected void onPreExecute() {
            // Showing progress before the request starts is what the isProgressShowing guards in
            // onClick and onEditorAction rely on.
            screen.setProgressVisible(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is cast to Discussions; a null result reaches handleResponse
            // as null and returns early.
            handleResponse((Discussions)result);
        }
    }

    @Override
    public void onSelectionChanged(int progress) {

    }

    @Override
    public void onItemAction(Object action, int slideNumber) {

    }
}
