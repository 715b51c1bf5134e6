package com.renrilor.south.florida.mobile.campuslife.feeds;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.PublicFeedItemBinding;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedItem;
import com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One public feed row (item_public_feed): category, title, date, description and image, with the
 * row's actions behind a swipe. The action delegates are called with the item and its position, by
 * index: 0 a tap on the row, 1 and 2 the two action buttons, 3 the swiped delete, 4 the swiped mark
 * read; an index the adapter was not given does nothing.
 */
public class FeedItemCustomView extends FrameLayout {

    private final PublicFeedItemBinding binding;

    public FeedItemCustomView(Context context) {
        this(context, null, 0);
    }

    public FeedItemCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedItemCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        binding = PublicFeedItemBinding.inflate(LayoutInflater.from(context), this, true);
    }

    public PublicFeedItemBinding getBinding() {
        return binding;
    }

    public void setData(final FeedItem item, final Function2<FeedItem, Integer, Unit>[] actionDelegates,
                        final int position, ViewBinderHelper swipeBinder) {
        binding.feedCategoryLabel.setText(item.getSummary());
        binding.feedTitle.setText(item.getTitle());
        binding.feedTimestamp.setText(item.getFormattedDate());
        binding.feedDescription.setText(item.getDescription());
        binding.feedDescription.setVisibility(TextUtils.isEmpty(item.getDescription()) ? GONE : VISIBLE);

        // The image, or failing that the thumbnail; a row with neither shows no image.
        String imageUrl = item.getImage() != null ? item.getImage() : item.getThumbnail();
        // The old drawable is cleared first, so a recycled row never shows the previous item's
        // image while the new one loads.
        binding.feedImage.setImageDrawable(null);
        if (TextUtils.isEmpty(imageUrl)) {
            binding.feedImage.setVisibility(GONE);
        } else {
            binding.feedImage.setVisibility(VISIBLE);
            // Every bind starts a new load on GenericTask's pool, including rebinds of the same
            // item.
            new ImageTask(binding.feedImage, imageUrl, 100, 100, false, true)
                    .executeOnExecutor(GenericTask.THREAD_POOL_EXECUTOR);
        }

        // These indices must match the order in which the adapter was given its delegates.
        bindAction(binding.feedVisibleLayout, actionDelegates, 0, item, position);
        bindAction(binding.actionOneButton, actionDelegates, 1, item, position);
        bindAction(binding.actionTwoButton, actionDelegates, 2, item, position);
        bindAction(binding.swipeItemBinding.deleteButton, actionDelegates, 3, item, position);
        bindAction(binding.swipeItemBinding.readButton, actionDelegates, 4, item, position);
    }

    private static void bindAction(View view, final Function2<FeedItem, Integer, Unit>[] actionDelegates,
                                   final int index, final FeedItem item, final int position) {
        // A null or too short array leaves the view with no listener. This also clears a listener
        // left from an earlier bind of a recycled row.
        if (actionDelegates == null || index >= actionDelegates.length) {
            view.setOnClickListener(null);
            return;
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item and position are captured at bind time. If the list shifts without a
                // rebind, the old position is passed.
                actionDelegates[index].invoke(item, position);
            }
        });
    }
}
