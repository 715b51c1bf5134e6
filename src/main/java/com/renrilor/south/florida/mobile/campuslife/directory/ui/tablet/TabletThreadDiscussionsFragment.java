/*
 * Runs the tablet threaded-discussion screen as a three-page pager: a list of threads, the posts
 * of one thread, and a form for a new thread or post. Pages change only through showThreadView,
 * showPostView and showNewPostView, and each of these also sets which subheader buttons are
 * visible. Most shared state sits in static fields of PushNotificationStateStore: the selected
 * course entry, thread and post, the push token used as base URL, the cached discussions per
 * section, and the request body that posting fills before a task starts. The show methods do
 * nothing until onActivityCreated has found the views and built the adapter. The inner tasks send
 * a reply, a new thread or a refresh, then patch the cached records and move the user to a page.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.c.a.courses.Courses;
import com.c.a.courses.Discussions;
import com.c.a.courses.Discussions.Discussion;
import com.c.a.courses.JsonRecord;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.PostThreadDiscussionFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ThreadDiscussionFragment;
import com.renrilor.south.florida.mobile.campuslife.tasks.CacheFetchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;
import com.renrilor.south.florida.mobile.campuslife.ui.DiscussionCallbacks;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.EnablePagingViewPager;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as the click listener for every subheader button, for the popup's items and for the reply
 * button, and as the editor listener of the reply field. Both DiscussionCallbacks methods are
 * empty here, so loading is driven only by the show methods.
 */
public class TabletThreadDiscussionsFragment extends Fragment implements OnClickListener, OnItemClickListener, OnEditorActionListener, DiscussionCallbacks {

    /**
     * Holds the host activity, cast in onAttach. It is told about refresh and show-detail
     * selection changes.
     */
    private ActivityListener navigator;
    /**
     * Paging by swipe is turned off in onActivityCreated, so setCurrentItem calls in the show
     * methods are the only way to move between pages.
     */
    private EnablePagingViewPager pager = null;
    /**
     * Stays null until onActivityCreated runs. The show methods test it, so calling them earlier
     * has no effect.
     */
    private ThreadPagerAdapter pagerAdapter;
    /**
     * Copied from PushNotificationStateStore.pushToken in onActivityCreated and again in each
     * showThreadView. Every task and child load receives it, and a new thread is only sent when it
     * is not blank.
     */
    private String baseUrl;
    /**
     * Holds the course entry that was selected when the activity was created. Its section id keys
     * the cache lookup on back navigation and goes into each page's arguments.
     */
    private Courses.CourseEntry section;
    private EditText replyEditText;
    /**
     * A new popup is built on every overflow tap. Its item clicks come back through onClick under
     * popup_list_item_id.
     */
    protected PopupMenu optionsMenu;
    /**
     * parseFlag compares against this value ignoring case, so "TRUE" and "True" also count as
     * true.
     */
    protected static String trueValue = "true";
    private Hashtable<String, WeakReference<ProgressTask>> threadTasks = new Hashtable<String, WeakReference<ProgressTask>>();
    private boolean loading;
    /**
     * The page index in use: 0 is the thread list, 1 is the posts of a thread, 2 is the new-post
     * form. ReplyPostTask reads it to find the page it reloads.
     */
    private int currentPage;
    /**
     * Put into the arguments of each child page when the adapter first creates that page.
     */
    public boolean isPrivate;
    /**
     * With three pages and a limit of three on each side of the current page, every page stays
     * alive. The views of the form page can therefore be found through the activity even while
     * another page is shown.
     */
    private final int offscreenPageLimit;
    /**
     * Shown only on the posts page, and only while the selected post is unlocked and replies are
     * not disabled. Every other page hides it.
     */
    private LinearLayout replyContainer;
    /**
     * Set from module configuration in onActivityCreated. When true, it hides both the new-post
     * button and the reply box.
     */
    private boolean replyDisabled;


    /**
     * Gives the no-argument constructor that fragments need, and sets the defaults: not loading,
     * not private, replies enabled, page limit three.
     */
    public TabletThreadDiscussionsFragment() {
        this.loading = false;
        this.isPrivate = false;
        this.offscreenPageLimit = 3;
        this.replyDisabled = false;
    } //end - Constructor


    /**
     * Displays the refresh popup menu.
     *
     * @param anchor the view the popup is anchored to
     */
    private void showRefreshPopup(View anchor){
        // Density turns the dp offsets into pixels. At density 2.0, -70*2.0+0.5 is -139.5 and the
        // cast cuts it to -139; the vertical offset becomes -71. The popup is then shifted left
        // and up from the anchor's bottom-left corner.
        float dpi = getResources().getDisplayMetrics().density;
        // Passing this fragment routes item clicks back to onClick, where the item's tag is
        // compared with the refresh string.
        this.optionsMenu = PopupMenu.create(getActivity(), this);

		// The only item is the refresh string. onClick checks the clicked item's tag against this
		// same text.
		String[] items = new String[] {
                (getString(R.string.refresh))
		};

        this.optionsMenu.setItems(items);
        this.optionsMenu.showAsDropDown(anchor, (int) (-70 * dpi + 0.5f),  (int) (-36 * dpi + 0.5f));
    }

    /**
     * Posts a new thread to the Discussions.
     *
     * @param title the thread title
     * @param msg the thread body
     */
    private void postNewThread(String title, String msg){
        // Building the body and starting the task share one try block, so any failure is only
        // printed and nothing is sent.
        try {
            // Nothing is posted unless a course entry is selected. The section id sent comes from
            // the store, not from the section field.
            if (PushNotificationStateStore.selectedCourseEntry != null) {

                // A new request record is built every time, replacing any earlier discussionPostBody.
                // The posting task is expected to read it from there.
                PushNotificationStateStore.discussionPostBody = new JsonRecord(new Hashtable<String,Object>());
                PushNotificationStateStore.discussionPostBody.setString("title", title);
                PushNotificationStateStore.discussionPostBody.setString("body", msg);
                // The threadId key is added only when a thread is selected. showNewForumView
                // clears the selection, so a form sent from there carries just a title and body.
                if (PushNotificationStateStore.selectedThread != null) {
                    PushNotificationStateStore.discussionPostBody.setString("threadId", PushNotificationStateStore.selectedThread.getThreadId());
                }

                // The task marks the current post as unselected before sending. When it finishes,
                // it either adds the new thread to the section cache or adds the post to the
                // selected thread.
                NewThreadTask task = new NewThreadTask((FragmentActivity)getActivity(), this.baseUrl, PushNotificationStateStore.selectedCourseEntry.getSectionId(), true);
                task.execute();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Parses a string into a boolean, returning the default for a blank string.
     */
    public static boolean parseFlag(String jsonStr, boolean defaultVal){
        // A blank string gives the default. Any other text is true only when it matches "true"
        // ignoring case, so "yes" gives false and "" gives the default.
        if(CommonUtils.isBlank(jsonStr)){
            return defaultVal;
        } else {
            return trueValue.equalsIgnoreCase(jsonStr);
        }
    }

    /**
     * Posts a reply to the open thread.
     *
     * @param msg the reply body
     */
    private void postReply(String msg){
        try {
            // selectedPost is read without its own null check. It must be set whenever a thread
            // is selected, or this throws and the catch only logs it.
            if (PushNotificationStateStore.selectedCourseEntry != null && PushNotificationStateStore.selectedThread != null) {

                // The reply reuses the selected post's title. The messageId entry names the post
                // that is being answered.
                PushNotificationStateStore.discussionPostBody = new JsonRecord(new Hashtable<String,Object>());
                PushNotificationStateStore.discussionPostBody.setString("title", PushNotificationStateStore.selectedPost.getTitle());
                PushNotificationStateStore.discussionPostBody.setString("body", msg);
                PushNotificationStateStore.discussionPostBody.setString("threadId", PushNotificationStateStore.selectedThread.getThreadId());
                PushNotificationStateStore.discussionPostBody.setString("messageId", PushNotificationStateStore.selectedPost.getMessageId());

                // The task uses the same base URL and store section as a new thread. Its result
                // handler patches the reply caches and reloads the posts page.
                ReplyPostTask task = new ReplyPostTask((FragmentActivity)getActivity(), this.baseUrl, PushNotificationStateStore.selectedCourseEntry.getSectionId(), true);
                task.execute();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Shows the thread list view and hides the thread post view.
     */
    public void showThreadView(){
        if(this.pagerAdapter != null){
            // Returns to page 0 and reloads the list there.
            this.currentPage = 0;
            // Reads the push token again, so a token that changed after creation is used for this
            // load and later posts.
            this.baseUrl = PushNotificationStateStore.pushToken;

            // The reply box belongs only to the posts page.
            if(this.replyContainer != null){
                this.replyContainer.setVisibility(View.GONE);
            }

            // The header is hidden first, then shown again only when a thread is selected, so the
            // list without a selection shows no header.
            this.setHeaderVisible(false);

            if(PushNotificationStateStore.selectedThread != null) {
                this.setHeaderVisible(true);
                this.setSubheaderTitle((PushNotificationStateStore.selectedThread != null) ? PushNotificationStateStore.selectedThread.getTitle() : " ");

                // The new-post button is offered only for an unlocked thread, and only while
                // replies are enabled.
                if (!PushNotificationStateStore.selectedThread.isLocked() && !this.replyDisabled) {
                    this.setOptionalVisible(true);
                }
            }

            // On the list page there is no back navigation and no send button. The overflow stays
            // visible because it carries refresh.
            this.setNavigationVisible(false);
            this.setSearchVisible(false);
            this.setOverflowVisible(true);

            this.pager.setCurrentItem(this.currentPage,true);

            // getItem hands back the adapter's cached instance for page 0 and creates it on first
            // use.
            ThreadDiscussionFragment fragment = (ThreadDiscussionFragment)this.pagerAdapter.getItem(this.currentPage);

            if(fragment != null){
                // Reloads the thread list with the current base URL and the section id saved at
                // creation.
                fragment.loadDiscussion(this.baseUrl, this.section.getSectionId(), true, true);
            }
        }
    }

    /**
     * Updates the subheader title.
     */
    protected void setSubheaderTitle(String msg){
        // The subheader views are looked up in the activity's view tree, not in this fragment's
        // view.
        TextView title = (TextView)getActivity().findViewById(R.id.subheader_title_id);
        title.setText(msg);
    }

    /**
     * Initializes the subheader.
     *
     * @param title the subheader title
     * @param listener the click listener for the navigation element
     */
    protected void setupSubheader(String title, OnClickListener listener){
        // All lookups and tints share one try block. A missing view stops the rest of the setup,
        // and the error is only printed.
        try {
            TextView textView = (TextView) getActivity().findViewById(R.id.subheader_title_id);
            textView.setText(title);

            textView = (TextView) getActivity().findViewById(R.id.subheader_title_id);
            textView.setTextColor(Color.parseColor("#555555"));

            RelativeLayout relativeLayout = (RelativeLayout) getActivity().findViewById(R.id.action_subheader_navigation_id);
            relativeLayout.setOnClickListener(listener);

            // The filter multiplies each color channel by 0x55/0xFF and adds nothing. A white icon
            // pixel with channel 0xFF becomes 0x55, the same grey as the title text.
            LightingColorFilter colorFilter = new LightingColorFilter(Color.parseColor("#555555"), 0);

            LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.subheader_overflow_id);
            linearLayout.setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) getActivity().findViewById(R.id.subheader_overflow_view_id);
            Drawable drawable = getResources().getDrawable(R.drawable.icon_action_overflow);
            drawable.setColorFilter(colorFilter);
            imageView.setImageDrawable(drawable);
            // A tap on the overflow icon opens the refresh popup.
            imageView.setOnClickListener(this);

            imageView = (ImageView) getActivity().findViewById(R.id.subheader_icon_view_id);
            drawable = getResources().getDrawable(R.drawable.ic_action_back);
            drawable.setColorFilter(colorFilter);
            imageView.setImageDrawable(drawable);

            // The add icon opens the new-post form through showNewPostView.
            imageView = (ImageView) getActivity().findViewById(R.id.subheader_optional_view_id);
            drawable = getResources().getDrawable(R.drawable.ic_action_new);
            drawable.setColorFilter(colorFilter);
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(this);


            // This view, named for search, shows the send icon. Its tap submits the new-thread
            // form in onClick.
            imageView = (ImageView) getActivity().findViewById(R.id.subheader_search_view_id);
            drawable = getResources().getDrawable(R.drawable.ic_send_action);
            drawable.setColorFilter(colorFilter);
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(this);

            imageView = (ImageView) getActivity().findViewById(R.id.subheader_refresh_view_id);
            drawable = getResources().getDrawable(R.drawable.ic_action_refresh);
            drawable.setColorFilter(colorFilter);
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(this);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Shows/Hides the overflow menu.
     * @param visible whether the overflow menu is shown
     */
    protected void setOverflowVisible(boolean visible){
        // GONE takes the view out of the layout, so the other subheader items close the gap.
        if(visible){
            getActivity().findViewById(R.id.subheader_overflow_view_id).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.subheader_overflow_view_id).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the posts of the selected thread.
     */
    public void showPostView(){
        if(this.pagerAdapter != null){
            // Moves to page 1, where the posts of the selected thread are listed.
            this.currentPage = 1;
            this.pager.setCurrentItem(this.currentPage,true);

            // Uses a single space when no post is selected, so the title line keeps its height.
            this.setSubheaderTitle((PushNotificationStateStore.selectedPost != null) ? PushNotificationStateStore.selectedPost.getTitle() : " ");
            // Back navigation is offered here. Add, send and overflow are hidden, so refresh
            // cannot be used on this page.
            this.setNavigationVisible(true);
            this.setOptionalVisible(false);
            this.setSearchVisible(false);
            this.setOverflowVisible(false);

            PostThreadDiscussionFragment fragment = (PostThreadDiscussionFragment)this.pagerAdapter.getItem(this.currentPage);

            if(fragment != null){
                // Reloads the posts page with the saved base URL and section id.
                fragment.loadDiscussions(this.baseUrl, this.section.getSectionId(), true, true);
                // selectedPost must not be null here once the fragment exists, or the lock check
                // throws.
                if(this.replyContainer != null && !PushNotificationStateStore.selectedPost.isLocked() && !this.replyDisabled){
                    // The reply box appears only when it exists, the post is unlocked and replies
                    // are allowed.
                    this.replyContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows or hides the add button.
     * @param visible whether the add button is shown
     */
    protected void setOptionalVisible(boolean visible){
        // Shows or hides the add button, which setupSubheader wired to showNewPostView.
        if(visible){
            getActivity().findViewById(R.id.subheader_optional_view_id).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.subheader_optional_view_id).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the new post screen allowing a new thread to be added.
     */
    public void showNewPostView(){
        if(this.pagerAdapter != null){
            // Moves to page 2, the form used for both a new thread and a new post.
            this.currentPage = 2;
            this.pager.setCurrentItem(this.currentPage,true);
            this.setSubheaderTitle(getString(R.string.new_post_threaded_discussion));
            this.setNavigationVisible(true);
            this.setOptionalVisible(false);
            // The send button is shown only on this page, so the submit branch in onClick can only
            // be reached from the form.
            this.setSearchVisible(true);
            this.setOverflowVisible(false);

            // The form fields are found through the activity and null-checked, because they exist
            // only once page 2 has been inflated.
            TextView textView = (TextView)getActivity().findViewById(R.id.new_discussion_title_id);
            TextView msgView = (TextView)getActivity().findViewById(R.id.new_discussion_body_id);

            if(textView != null){
                // Clears both fields, so text from an earlier form is not sent again.
                textView.setText("");
            }

            if(msgView != null){
                msgView.setText("");
            }
        }
    }

    /**
     * Shows/Hides the navigation element.
     * @param visible whether the navigation element is shown
     */
    protected void setNavigationVisible(boolean visible){
        // The container holds the back click listener set in setupSubheader, so hiding it also
        // removes the back tap, not just the icon.
        RelativeLayout relativeLayout = (RelativeLayout)getActivity().findViewById(R.id.action_subheader_navigation_id);
        if(visible){
            getActivity().findViewById(R.id.subheader_icon_view_id).setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.subheader_icon_view_id).setVisibility(View.GONE);
            relativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the new thread forum view.
     */
    public void showNewForumView(){
        //Set the parent header visibility.
        this.setHeaderVisible(true);
        //Show the new post view.
        this.showNewPostView();
        //Set the header title.
        this.setSubheaderTitle(getString(R.string.new_threaded_discussion_forum));
        //Clear the selected thread.
        PushNotificationStateStore.selectedThread = null;
    }

    /**
     * Shows/Hides the send button.
     * @param visible whether the send button is shown
     */
    protected void setSearchVisible(boolean visible){
        // Shows or hides the send button, which is the view wired as the search view.
        if(visible){
            getActivity().findViewById(R.id.subheader_search_view_id).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.subheader_search_view_id).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard for the current view.
     */
    public void hideKeyboard(){
        try {
            // Uses the decor view's window token, so the keyboard closes whichever field has
            // focus. Any failure is only printed.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(
                        getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Shows/Hides the header.
     * @param visible whether the header is shown
     */
    protected void setHeaderVisible(boolean visible){
        // Shows or hides the thread header, which is part of the activity layout.
        if(visible){
            getActivity().findViewById(R.id.threaded_discussion_header_id).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.threaded_discussion_header_id).setVisibility(View.GONE);
        }
    }

    /**
     * Nothing happens on a data change. Reloads happen only when a show method is called.
     */
    @Override
    public void onDataChanged() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        // Every view used by this fragment is looked up here through the activity, so the host
        // layout must already contain them.
        super.onActivityCreated(savedInstanceState);

        //Get a reference to the reply container and initially hide it.
        this.replyContainer = (LinearLayout)getActivity().findViewById(R.id.post_reply_container_id);
        // The reply box stays hidden until showPostView reveals it.
        this.replyContainer.setVisibility(View.GONE);

        if (PushNotificationStateStore.selectedThread != null) {
            PushNotificationStateStore.selectedThread.getTitle();
        }
        // The title starts empty. This fragment becomes the back navigation listener, so a back
        // tap reaches the navigation case in onClick.
        this.setupSubheader("", this);

        Style.getTextButtonFocusColor(getActivity());
        // Multiply and add of zero set every color channel to 0 while keeping alpha, so the send
        // icon draws black in its own shape.
        LightingColorFilter colorFilter = new LightingColorFilter(0, 0);

        //Sets the Send Discussion button up to show the reply window.
        ImageView button = (ImageView)getActivity().findViewById(R.id.reply_to_discussion);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_send_action);
        drawable.setColorFilter(colorFilter);
        button.setImageDrawable(drawable);
        // A tap on the reply button sends the typed text through the reply_to_discussion case in
        // onClick.
        button.setOnClickListener(this);

        //Save a reference to the comment editText.
        this.replyEditText = (EditText)getActivity().findViewById(R.id.reply_discussion_text_id);
        // A send action from the keyboard reaches onEditorAction, which posts the same way the
        // reply button does.
        this.replyEditText.setOnEditorActionListener(this);

        // A missing or blank setting counts as false, so replies stay enabled unless the value is
        // "true" in any case.
        this.replyDisabled = parseFlag(ModuleConfig.calendarSettings.getResource().getString("postReplyDiscussionsDisabled"), false);

        //Hide the custom header.
        this.setHeaderVisible(false);

        //Save the current section.
        this.section = PushNotificationStateStore.selectedCourseEntry;
        // The section and base URL are fixed before the adapter is built, because getItem copies
        // them into each page's arguments.
        this.baseUrl = PushNotificationStateStore.pushToken;
        this.currentPage = 0;

        //Initialize the page adapter.
        this.pagerAdapter = new ThreadPagerAdapter(getChildFragmentManager());

        this.pager = (EnablePagingViewPager)getActivity().findViewById(R.id.threaded_discussions_pager);
        this.pager.setPagingEnabled(false);
        // Applied before setAdapter, so all three pages are created as soon as the pager fills.
        this.pager.setOffscreenPageLimit(this.offscreenPageLimit);
        this.pager.setAdapter(this.pagerAdapter);
        // Starts on the thread list, page 0.
        this.pager.setCurrentItem(this.currentPage, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement ActivityListener. Otherwise the cast fails and is
            // rethrown with a message.
            this.navigator = (ActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the id of the tapped view. Each subheader button, the reply button and the
        // popup items share this handler.
        switch(v.getId()){
            case R.id.subheader_overflow_view_id:
                this.showRefreshPopup(v);
                break;
            case R.id.action_subheader_navigation_id:
                //Hide the keyboard when the view changes.
                this.hideKeyboard();
                //Check if the current selected thread is null.
                if(PushNotificationStateStore.selectedThread == null){
                    //Get the cached discussions of the current section.
                    Discussions courseResult = PushNotificationStateStore.loadResultsByKey.get(this.section.getSectionId());

                    if(courseResult != null){
                        Discussion[] courses = courseResult.getDiscussions();

                        if(courses != null && courses.length > 0){
                            PushNotificationStateStore.selectedThread = courses[0];
                        }
                    }
                }
                // The navigator is told to refresh before the list page reloads.
                this.navigator.onSelectionChanged(TabletCoursesScreen.ACTION_REFRESH);

                //Show the thread list view.
                this.showThreadView();
                break;
            case R.id.reply_to_discussion:
                // A tap is ignored while a progress indicator shows, so a second reply cannot
                // start while a task runs.
                if(!((FragmentActivity)getActivity()).isProgressShowing()){
                    //Hide the keyboard when the view changes.
                    this.hideKeyboard();
                    EditText editText = (EditText)getActivity().findViewById(R.id.reply_discussion_text_id);
                    String msgStr = editText.getText().toString();

                    // Blank text is dropped. The field is cleared before sending, and the text is
                    // trimmed.
                    if(!CommonUtils.isBlank(msgStr)){
                        ((EditText)getActivity().findViewById(R.id.reply_discussion_text_id)).setText("");
                        this.postReply(msgStr.trim());
                    }
                }
                break;
            case R.id.popup_list_item_id:
                // The popup is closed before its choice is acted on.
                if(this.optionsMenu.isShowing()){
                    this.optionsMenu.dismiss();
                }

                // The item's tag holds its text and is matched against the refresh string.
                String tag = (String)v.getTag();

                if(getString(R.string.refresh).equals(tag) && !((FragmentActivity)getActivity()).isProgressShowing()
                        && PushNotificationStateStore.selectedThread != null){
                    // Refreshing needs a selected thread, so nothing is refreshed while none is
                    // selected.
                    new RefreshThreadTask((FragmentActivity)getActivity(), this.baseUrl, this.section.getSectionId(), PushNotificationStateStore.selectedThread.getThreadId(), true, true).execute();
                }
                break;
            case R.id.subheader_optional_view_id:
                //Show the new post view.
                this.showNewPostView();
                break;
            case R.id.subheader_search_view_id:
                // Ignored while a task is in progress, the same guard as for replies.
                if(!((FragmentActivity)getActivity()).isProgressShowing()){
                    //Hide the keyboard when the view changes.
                    this.hideKeyboard();
                    //Get the text box the user entered a new forum title into.
                    TextView titleView = (TextView)getActivity().findViewById(R.id.new_discussion_title_id);
                    //Get the text box the user entered a new forum post into.
                    TextView msgView = (TextView)getActivity().findViewById(R.id.new_discussion_body_id);
                    // Both values stay null when the form views are absent, and then fail the
                    // blank check below.
                    String title = null;
                    String msg = null;

                    if(titleView != null){
                        title = titleView.getText().toString();
                    }

                    if(msgView != null){
                        msg = msgView.getText().toString();
                    }

                    // When no base URL is known, nothing is posted and no message is shown.
                    if(!CommonUtils.isBlank(baseUrl)) {
                        // Title and body are both required. When either is blank, a toast asks for
                        // the required fields instead of posting.
                        if (!CommonUtils.isBlank(title) && !CommonUtils.isBlank(msg)) {
                            postNewThread(title.trim(), msg.trim());
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.required_field_msg), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case R.id.subheader_refresh_view_id:
                break;
            default:
                break;
        } //end switch
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    } //end - onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The container passed in attaches the returned view.
        View result = inflater.inflate(R.layout.widget_threaded_discussions_fragment, null);
        return result;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;

        // Either action id is handled as send. The same blank check, clearing and trimming as the
        // reply button apply.
        if(actionId == 110 || actionId == EditorInfo.IME_ACTION_SEND){
            if(!((FragmentActivity)getActivity()).isProgressShowing()){
                EditText editText = (EditText)getActivity().findViewById(R.id.reply_discussion_text_id);
                String msgStr = editText.getText().toString();

                if(!CommonUtils.isBlank(msgStr)){
                    //Hide the keyboard when the view changes.
                    this.hideKeyboard();
                    ((EditText)getActivity().findViewById(R.id.reply_discussion_text_id)).setText("");
                    this.postReply(msgStr.trim());
                }
            }
            // The action is reported as handled even when nothing was sent, so the keyboard's
            // default handling does not run.
            handled = true;
        }

        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int viewId = view.getId();
    }

    @Override
    public void loadSection(String baseUrl, String sectionId, boolean makeActive, boolean currentUser) {
        //Do nothing.
    }

    /**
     * Serves a fixed set of three pages and keeps one instance per page for as long as the adapter
     * lives.
     */
    public class ThreadPagerAdapter extends FragmentPagerAdapter {
        /**
         * The titles also serve as keys into the fragment cache.
         */
        private final String[] pageTitles = new String[] {"ThreadDiscussion", "PostThreadDiscussion", "NewThreadDiscussion"};
        /**
         * Maps each page title to the one fragment created for it, so later getItem calls return
         * the same instance.
         */
        private LinkedHashMap<String, Fragment> fragmentCache;

        public ThreadPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentCache = new LinkedHashMap<String, Fragment>();
        } //end - Constructor


        @Override
        public int getCount() {
            // Always three, one page per title.
            return this.pageTitles.length;
        } //end - getCount


        @Override
        public Fragment getItem(int position) {
            // Stays null for any position outside 0 to 2.
            Fragment result = null;

            switch (position) {
                case 0: //This is the first page, the List of Threads.
                    if(this.fragmentCache.containsKey(this.pageTitles[0])){
                        result = this.fragmentCache.get(this.pageTitles[0]);
                    } else {
                        result = new ThreadDiscussionFragment();
                        Bundle args = new Bundle();
                        // The arguments are a snapshot taken when the page is created. Later
                        // changes to the base URL reach the page only through its load calls.
                        args.putString("baseUrl", TabletThreadDiscussionsFragment.this.baseUrl);
                        args.putBoolean("isPrivate", TabletThreadDiscussionsFragment.this.isPrivate);
                        // The section must be set before a page is first built, because its id is
                        // read here.
                        args.putString("sectionID", TabletThreadDiscussionsFragment.this.section.getSectionId());
                        result.setArguments(args);
                        this.fragmentCache.put(this.pageTitles[0], result);
                    }
                    break;
                case 1: //This is the second page, the Thread Post Page.
                    if(this.fragmentCache.containsKey(this.pageTitles[1])){
                        result = this.fragmentCache.get(this.pageTitles[1]);
                    } else {
                        result = new PostThreadDiscussionFragment();
                        Bundle args = new Bundle();
                        args.putString("baseUrl", TabletThreadDiscussionsFragment.this.baseUrl);
                        args.putBoolean("isPrivate", TabletThreadDiscussionsFragment.this.isPrivate);
                        args.putString("sectionID", TabletThreadDiscussionsFragment.this.section.getSectionId());
                        result.setArguments(args);
                        this.fragmentCache.put(this.pageTitles[1], result);
                    }
                    break;
                case 2: //This is the third page, the New Thread Page.
                    if(this.fragmentCache.containsKey(this.pageTitles[2])){
                        result = this.fragmentCache.get(this.pageTitles[2]);
                    } else {
                        // Page 2, the form, uses the tablet detail fragment.
                        result = new TabletPostThreadDiscussionDetailFragment();
                        Bundle args = new Bundle();
                        args.putString("baseUrl", TabletThreadDiscussionsFragment.this.baseUrl);
                        args.putBoolean("isPrivate", TabletThreadDiscussionsFragment.this.isPrivate);
                        args.putString("sectionID", TabletThreadDiscussionsFragment.this.section.getSectionId());
                        result.setArguments(args);
                        this.fragmentCache.put(this.pageTitles[2], result);
                    }
                    break;
                default:
                    break;
            } //end switch

            return result;
        } //end - getItem


        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0 to 2 indexes past the array and throws.
            return this.pageTitles[position];
        } //end - getPageTitle


    } //end - ThreadPagerAdapter

    /**
     *Private class to reload the selected thread and return to the thread list view.
     *
     */
    private class RefreshThreadTask extends CourseListTask.ThreadFetchTask {

        private FragmentActivity activity;
        private String sectionId;
        boolean showDialog;

        /**
         * The parent constructor takes currentUser before showDialog, the reverse of this
         * constructor's order.
         */
        private RefreshThreadTask(FragmentActivity activity, String baseUrl, String sectionId, String threadId, boolean showDialog, boolean currentUser) {
            super(activity, baseUrl, sectionId, threadId, currentUser, showDialog);
            this.activity = activity;
            this.sectionId = sectionId;
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute(){
            // Replaces the parent's pre-execute step and only shows the progress indicator.
            this.activity.setProgressVisible(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleRefreshResult((Discussions) result);
        }

        protected void handleRefreshResult(Discussions jsonObject)
        {
            // When the activity is finishing, nothing is touched and the progress indicator is
            // left as it is.
            if(!this.activity.isFinishing()) {
                activity.setProgressVisible(false);
                // The result is not read. Returning to the list page reloads it from the server.
                TabletThreadDiscussionsFragment.this.showThreadView();
            } //end if
        }



    }

    /**
     *Private class to invoke the Reply Post activity for a DiscussionForum
     *
     */
    private class ReplyPostTask extends CourseListTask.PostSubmitTask {

        private FragmentActivity activity;
        private String sectionId;

        private ReplyPostTask(FragmentActivity activity, String baseUrl, String sectionId, boolean currentUser) {
            super(activity, baseUrl, sectionId, currentUser);
            this.sectionId = sectionId;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute(){
            // Shows progress. The reply buttons check this state to block a second send.
            this.activity.setProgressVisible(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleReplyResult((Discussions) result);
        }
        protected void handleReplyResult(Discussions jsonObject)
        {
            // Skipped when the activity is finishing. Otherwise progress is hidden before the
            // result is read.
            if(!this.activity.isFinishing()) {
                activity.setProgressVisible(false);
                try{

                    // A null result only hides the progress, and no dialog is shown.
                    if(jsonObject != null){

                        // Cache updates and the dialog happen only when the response carries a
                        // Meta table.
                        Hashtable meta = (Hashtable)jsonObject.parseData("Meta");

                        if(meta != null){

                            String titleString = TabletThreadDiscussionsFragment.this.getString(R.string.post_treaded_discussion_success_msg);
                            String responseCode = (String) meta.get("responseCode");
                            String responseMessage = (String) meta.get("responseMessage");

                            // Success is a response code equal to "200", ignoring case. Any other
                            // code adds the server's message to the error title.
                            if (responseCode.equalsIgnoreCase("200")) {
                                if (PushNotificationStateStore.selectedThread != null && PushNotificationStateStore.selectedPost != null) {
                                    //Get the message id of the selected post.
                                    String threadId = PushNotificationStateStore.selectedPost.getMessageId();

                                    if (!CommonUtils.isBlank(threadId)) {
                                        Discussion[] posts = jsonObject.getDiscussions();

                                        // The first returned record is taken as the new reply and
                                        // copied into a new Discussion.
                                        if (posts != null && posts.length > 0) {
                                            //Get the latest post.
                                            Discussion post = new Discussion(posts[0].getData());
                                            //Check if this post is already in the selected post's reply cache.
                                            String messageId = post.getMessageId();
                                            //Get the cached replies.
                                            Discussion[] postCache = PushNotificationStateStore.selectedPost.getPosts();

                                            // The new reply is dropped when any cached reply has
                                            // the same message id, ignoring case. With cached ids
                                            // "a1" and "b2", a response id of "B2" appends
                                            // nothing.
                                            if (postCache != null && postCache.length > 0) {
                                                //Loop through the cached replies.
                                                for (int index = 0; index < postCache.length; index++) {
                                                    //Check if the cached reply has the same message id as the new post.
                                                    if(postCache[index].getMessageId() != null && postCache[index].getMessageId().equalsIgnoreCase(messageId)){
                                                        //Cancel the post add process.
                                                        post = null;
                                                    }
                                                } //end for
                                            }

                                            //Check if we need to update the post.
                                            if(post != null){
                                                //Cache the new posts into a new array.
                                                List<Discussion> replyList = new ArrayList<Discussion>();
                                                // An empty or missing cache is treated as no replies
                                                // yet. The new reply goes at the end of the list.
                                                if (postCache != null) {
                                                    replyList.addAll(Arrays.asList(postCache));
                                                }
                                                replyList.add(new Discussion(post.getData()));
                                                Discussion[] replies = replyList.toArray(new Discussion[]{});
                                                //Set the replies.
                                                PushNotificationStateStore.selectedPost.setRecords("posts", replies);
                                            }
                                        }

                                        //Get the cached posts of the selected thread.
                                        Discussion[] discussions = PushNotificationStateStore.selectedThread.getPosts();

                                        if (discussions != null && discussions.length > 0) {
                                            //Loop through all of the posts.
                                            for (int index = 0; index < discussions.length; index++) {
                                                //Check if the message id matches the selected post.
                                                if (!CommonUtils.isBlank(discussions[index].getMessageId()) && discussions[index].getMessageId().equalsIgnoreCase(threadId)) {
                                                    //Cache the entire results.
                                                    discussions[index] = new Discussion(PushNotificationStateStore.selectedPost.getData());
                                                    // Stops at the first match, so only one entry is
                                                    // replaced.
                                                    break;
                                                }
                                            } //end for
                                        }
                                    }
                                }
                            } else {
                                //Add the error response code message.
                                titleString = TabletThreadDiscussionsFragment.this.getString(R.string.post_treaded_discussion_error_msg) + " " + responseMessage;
                            }

                            //Reload the post thread detail view.
                            PostThreadDiscussionFragment fragment = (PostThreadDiscussionFragment)pagerAdapter.getItem(currentPage);

                            if(fragment != null){
                                fragment.loadDiscussions(baseUrl, section.getSectionId(), true, true);

                                if(fragment.getListView() != null){
                                    // Scrolls the reloaded list back to its top.
                                    fragment.getListView().setSelectionAfterHeaderView();
                                }
                            }

                            // discussionPostBody is cleared only after a response with Meta has been
                            // handled. If the response has no Meta, the request stays set.
                            PushNotificationStateStore.discussionPostBody = null;
                            // Runs on success and on error alike, once Meta was present.
                            PushNotificationStateStore.isPushEnabled = true;

                            //Build the dialog message.
                            Dialog dialog = DialogFactory.createTwoButtonDialog(TabletThreadDiscussionsFragment.this.getActivity(), titleString,
                                    TabletThreadDiscussionsFragment.this.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            switch (id) {
                                                case Dialog.BUTTON_POSITIVE:
                                                    dialog.dismiss();
                                                    break;
                                            } //end switch
                                        } //end onClick
                                    }
                            );

                            dialog.show();
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } //end if
        }
    }


    /**
     * Posts a new thread or post and updates the cached discussions.
     *
     */
    private class NewThreadTask extends CourseListTask.PostSubmitTask {

        private FragmentActivity activity;
        private String sectionId;

        private NewThreadTask(FragmentActivity activity, String baseUrl, String sectionId, boolean currentUser) {
            super(activity, baseUrl, sectionId, currentUser);
            this.sectionId = sectionId;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute(){
            // selectedPost is cleared before the request is sent. Until a new one is chosen, code
            // that reads it (showPostView, postReply) only works if it is null-checked.
            PushNotificationStateStore.selectedPost = null;
            // Shows progress, which blocks further sends until the result arrives.
            this.activity.setProgressVisible(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleNewThreadResult((Discussions) result);
        }
        protected void handleNewThreadResult(Discussions jsonObject)
        {
            // Skipped when the activity is finishing. Otherwise progress is hidden first.
            if(!this.activity.isFinishing()) {
                activity.setProgressVisible(false);
				try {
		            // A null result skips the dialog and goes straight back to the thread list.
		            if(jsonObject != null){
		                String titleString = TabletThreadDiscussionsFragment.this.getString(R.string.post_treaded_discussion_success_msg);
		                Discussion[] threads;
		                Discussion thread;
		                Hashtable meta = (Hashtable)jsonObject.parseData("Meta");
		                String responseCode, responseMessage;

                        // Without a Meta table, the response code and message are read from the
                        // top level of the response.
                        if(meta == null){
                            responseCode = jsonObject.getString("responseCode");
                            responseMessage = jsonObject.getString("responseMessage");
                        } else {
                            responseCode = (String) meta.get("responseCode");
                            responseMessage = (String) meta.get("responseMessage");
                        }


                        // Success means the response code is exactly "200".
                        if((!CommonUtils.isBlank(responseCode)) && "200".equals(responseCode)){
                            //Update the caches, this is an async process, the results will not be available right away.
                            CacheFetchTask cache = new CacheFetchTask(activity, TabletThreadDiscussionsFragment.this.baseUrl, sectionId, true, true, "descending");
                            // Runs on the thread-pool executor, so the cache refresh can run
                            // alongside other tasks. Its results arrive later than the updates
                            // below.
                            cache.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);

		                    //Check if no thread is currently selected.
		                    if (PushNotificationStateStore.selectedThread == null) {
		                        //Get the latest thread from the json object.
		                        threads = jsonObject.getDiscussions();

		                        if(threads != null && threads.length > 0){
		                            //Get the latest thread.
		                            thread = threads[0];
		                            //Get the cached discussions of this section.
		                            Discussions result = PushNotificationStateStore.loadResultsByKey.get(sectionId);

		                            if(result != null){
		                                //Create a list to hold the data.
		                                List<Discussion> jsonList = new ArrayList<Discussion>();
		                                Discussion[] cachedDataTemp = result.getDiscussions();

		                                // A cache with no discussions adds nothing before the new
		                                // thread.
		                                if(cachedDataTemp != null && cachedDataTemp.length > 0){
		                                    //Cache the old data.
		                                    jsonList.addAll(Arrays.asList(cachedDataTemp));
		                                }

		                                //Add the newest thread.
		                                jsonList.add(thread);
		                                //Set the json object's threads to the new data list.
		                                jsonObject.setRecords("Discussions", jsonList.toArray(new Discussion[]{}));
		                                //Cache the new result.
		                                PushNotificationStateStore.loadResultsByKey.put(sectionId, jsonObject);
		                            } else {
		                                // Without an earlier cache, the response is stored as it
		                                // came.
		                                PushNotificationStateStore.loadResultsByKey.put(sectionId, jsonObject);
		                            }

		                            //Set the current thread.
		                            PushNotificationStateStore.selectedThread = thread;
		                            //Update the navigator.
		                            TabletThreadDiscussionsFragment.this.navigator.onSelectionChanged(TabletCoursesScreen.ACTION_SHOW_DETAIL);
		                        }
		                    } else {
		                        //Get the current selected thread id.
		                        String threadId = PushNotificationStateStore.selectedThread.getThreadId();

		                        if (!CommonUtils.isBlank(threadId)) {
		                            //Get the latest post in this thread.
		                            Discussion[] posts = jsonObject.getDiscussions();

		                            if (posts != null && posts.length > 0) {
		                                //Get the newest post.
		                                Discussion post = new Discussion(posts[0].getData());
		                                //Check if this post is already in the selected thread's post cache.
		                                String messageId = post.getMessageId();
		                                //Get all of the stored posts for this thread.
		                                Discussion[] postCache = PushNotificationStateStore.selectedThread.getPosts();

		                                // The new post is dropped when a cached post has the same
		                                // message id, ignoring case, as with replies.
		                                if (postCache != null && postCache.length > 0) {
		                                    //Loop through the stored posts.
		                                    for (int index = 0; index < postCache.length; index++) {
		                                        //Check if the stored post is the new post.
		                                        if(postCache[index].getMessageId() != null && postCache[index].getMessageId().equalsIgnoreCase(messageId)){
		                                            //Cancel the post update.
		                                            post = null;
		                                        }
		                                    } //end for
		                                }

		                                //Check if we need to update the post.
		                                if(post != null){
		                                    //Cache the new posts into a new array.
		                                    List<Discussion> replyList = new ArrayList<Discussion>();
		                                    if (postCache != null) {
		                                        replyList.addAll(Arrays.asList(postCache));
		                                    }
		                                    replyList.add(new Discussion(post.getData()));
		                                    Discussion[] replies = replyList.toArray(new Discussion[]{});
		                                    //Set the replies.
		                                    PushNotificationStateStore.selectedThread.setRecords("posts", replies);
		                                }
		                            }
		                        }
		                    }
                        } else {
                            // On failure the dialog title is a space followed by the server's
                            // message.
                            titleString = " " + responseMessage;
                        }

                        //Build the dialog message.
                        Dialog dialog = DialogFactory.createTwoButtonDialog(activity, titleString,
                                TabletThreadDiscussionsFragment.this.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        switch (id) {
                                            case Dialog.BUTTON_POSITIVE:
                                                dialog.dismiss();
                                                // Closing the dialog with OK returns to the thread
                                                // list and reloads it.
                                                TabletThreadDiscussionsFragment.this.showThreadView();
                                                break;
                                        } //end switch
                                    } //end onClick
                                }
                        );

                        dialog.show();
                    } else {
		                // A null result goes straight back to the list without a dialog.
		                TabletThreadDiscussionsFragment.this.showThreadView();
		            }
		        } catch (Exception e) {
		            ThrowableExtension.printStackTrace(e);
		        }
			}
        }
    }

} //end - TabletThreadDiscussionsFragment
