/*
 * Shows the reply form for a discussion notification and acts as the view for the reply presenter.
 * newInstance checks the event, stores it in the arguments and builds the presenter; onCreate
 * rebuilds the presenter only when the system recreated the fragment. onViewCreated binds the
 * widgets, sends every text change and post click to the presenter, then attaches itself. The
 * presenter locks and unlocks input through showProgress and hideProgress. On success the form is
 * replaced by a sent image and text, the dialog narrows over 300 ms, and it is dismissed one
 * second later through the shared handler, whose pending callbacks are cleared in dismiss and
 * onStop.
 */
package com.renrilor.south.florida.mobile.campuslife.courses.discussion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.courses.JsonRecord;
import com.renrilor.south.florida.mobile.campuslife.common.decor.TextChangeListener;
import com.renrilor.south.florida.mobile.campuslife.common.util.KeyboardHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedActionEvent;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Companion dialog for replying to discussions.
 */
public class DiscussionReplyDialog extends DialogFragment implements DiscussionReplyView {

    /**
     * Fails fast with IllegalArgumentException unless the item is a discussion item. The presenter
     * and keyboard helper are set on fields; the item goes into the arguments too, so onCreate
     * builds them again when the system recreates the fragment.
     */
    public static DiscussionReplyDialog newInstance(FeedActionEvent item, Activity activity) {
        checkItemType(item);
        Bundle args = new Bundle();
        args.putString("notification", item.notification.toJson());
        args.putString("action", item.action);
        args.putInt("position", item.position);
        DiscussionReplyDialog fragment = new DiscussionReplyDialog();
        fragment.setArguments(args);
        fragment.presenter = new DiscussionReplyPresenterImpl(item, Main.getAppContext());
        fragment.hostHelper = KeyboardHelper.from(activity);
        return fragment;
    }

    /**
     * Pause of 1000 ms after the collapse animation ends, before the dialog closes.
     */
    private static final long DISMISS_DELAY_MS = TimeUnit.SECONDS.toMillis(1L);

    private DiscussionReplyPresenter presenter;

    private EditText messageInput;
    private TextView cancelButton;
    private TextView postButton;
    private TextView titleView;

    /**
     * Runs on the main looper, so the delayed dismiss happens on the UI thread. Clearing it in
     * dismiss and onStop stops a queued dismiss from running again or after the fragment stops.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;
    private TextView sentText;
    private ImageView sentImage;
    private KeyboardHelper hostHelper;

    private static void checkItemType(FeedActionEvent item) {
        String type = item.notification.getAction();
        // Matches ignore case: "DR" or "di" pass, any other action, including null, throws.
        if (!"dr".equalsIgnoreCase(type) && !"di".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException("Could not initiate flow for non discussion item");
        }
    }

    private void setInputEnabled(boolean enabled) {
        // While a post is running the dialog cannot be cancelled and no field or button responds.
        // INVISIBLE keeps the progress bar's space in the layout when it is hidden.
        setCancelable(enabled);
        messageInput.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        postButton.setEnabled(enabled);
        progressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    }

    private void animateCollapse() {
        for (View v: Arrays.asList(sentImage, sentText)) {
            v.setVisibility(View.VISIBLE);
        }

        for (View v : Arrays.asList(titleView, messageInput, postButton, cancelButton)) {
            v.setVisibility(View.GONE);
        }

        // Animates the root view's width from its current measured width down to the
        // default_150_dp size in pixels.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(getView().getMeasuredWidth(),
                getView().getContext().getResources().getDimensionPixelSize(R.dimen.default_150_dp));
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            View view = getView();
            // The view may already be destroyed partway through the animation; cancelling stops
            // any later frame from touching it.
            if (view == null) {
                valueAnimator1.cancel();
                return;
            }
            int animatedValue = (int) valueAnimator1.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = animatedValue;
            view.setLayoutParams(layoutParams);
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If the fragment stops before this runs, onStop removes it.
                handler.postDelayed(() -> dismiss(), DISMISS_DELAY_MS);
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    @Override
    public void onPostSuccess() {
        // A success that arrives after the view is gone is ignored.
        if (getView() == null) return;
        animateCollapse();
    }

    @Override
    public void showError(String error) {
        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showProgress() {
        setInputEnabled(false);
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void hideProgress() {
        setInputEnabled(true);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Drops the pending delayed dismiss, so a manual or delayed dismiss does not call dismiss
        // a second time.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TransparentDialog);
        // presenter is set only by newInstance on this object; after the system recreates the
        // fragment it is null and is rebuilt from the JSON and values stored in the arguments.
        if (presenter == null) {
            // Recreated by the system (on rotation, say): built again from the arguments and the
            // new host activity.
            Bundle args = getArguments();
            FeedActionEvent item = new FeedActionEvent(new NotificationList.Notification(
                    new JsonRecord(args.getString("notification")).getData()), args.getString("action"), args.getInt("position"));
            presenter = new DiscussionReplyPresenterImpl(item, Main.getAppContext());
            hostHelper = KeyboardHelper.from(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reply_discussion_enter_message, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the keyboard opened through the host helper in onViewCreated, and lets the
        // presenter drop this view and cancel any running post.
        hostHelper.hideKeyboard();
        presenter.detachView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the pending dismiss when the dialog stops, even if the collapse has finished.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageInput = (EditText) view.findViewById(R.id.textInputLayout);
        ThemeTint.tintEditText(messageInput);
        postButton = (TextView) view.findViewById(R.id.post_button);
        ThemeTint.tintText(postButton);
        // Each edit is pushed at once, so the presenter already holds the current text when Post
        // is pressed.
        if (messageInput != null) {
            messageInput.addTextChangedListener(new TextChangeListener() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    presenter.setReplyText(charSequence.toString());
                }
            });
        }
        hostHelper.toggleKeyboard();
        // postReply checks for blank text itself and shows an error instead of posting.
        postButton.setOnClickListener((v) -> presenter.postReply());

        titleView = (TextView) view.findViewById(R.id.post_name);
        postButton = (TextView) view.findViewById(R.id.post_button);

        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((v) -> dismiss());

        sentImage = (ImageView) view.findViewById(R.id.sent_image);
        sentText = (TextView) view.findViewById(R.id.sent_text);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);

        // Attached last because the presenter calls setTitle right away, which needs titleView to
        // be bound.
        presenter.attachView(this);
    }
}
