/*
 * Binds a FeedItem to a feed card with a category, timestamp, title, optional subtitle,
 * HTML-stripped description, badge, compact state and a row of action buttons. Most labels are
 * shown or hidden by whether their text is empty, so a recycled card shows no stale text in them.
 * A click on the card posts the item's notification, and a click on an action button posts its
 * FeedActionEvent, both to the default EventBus. Subclasses reach the protected labels and the
 * actions row to restyle them after bindItem.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.ui;

import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.ActionLabelLookup;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedDateFormatter;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedItemFilter;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedItem;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;

public class FeedItemHolder extends BaseViewHolder<FeedItem> {
    private final TextView categoryLabel;
    protected final TextView timestampLabel;

    private final TextView titleLabel;

    protected final TextView subtitleLabel;
    protected final TextView descriptionLabel;
    protected final TextView badgeLabel;

    private final Space spacer;
    private final TextView dividerLine;

    private final FeedDateFormatter timestampFormatter;

    private final ActionLabelLookup categoryFormatter;

    private final FeedItemFilter readStatusChecker;
    /**
     * This value is read once from a string resource. Boolean.parseBoolean yields true only for
     * "true" in any case, so any other value shows the course name in place of the subtitle.
     */
    private final boolean showSubtitle;

    private final CardView cardView;
    private final View markReadView;
    protected final DubLabFeedActionsCoordinator actionsContainer;

    /**
     * This is the margin in pixels used in compact mode. The cast truncates the dimension's
     * fractional part.
     */
    private final int cardMargin;

    public FeedItemHolder(View view) {
        super(view);
        categoryLabel = (TextView) view.findViewById(R.id.category_label);
        timestampLabel = (TextView) view.findViewById(R.id.timestamp_label);
        titleLabel = (TextView) view.findViewById(R.id.title);
        subtitleLabel = (TextView) view.findViewById(R.id.subtitle);
        descriptionLabel = (TextView) view.findViewById(R.id.description);
        descriptionLabel.setMaxLines(2);
        badgeLabel = (TextView)view.findViewById(R.id.badge);
        spacer = (Space) view.findViewById(R.id.space4);
        dividerLine = (TextView) view.findViewById(R.id.line);

        timestampFormatter = new FeedDateFormatter(view.getContext());
        categoryFormatter = new ActionLabelLookup(view.getContext());
        readStatusChecker = new FeedItemFilter(view.getContext());
        ThemeTint.setCountBadge(badgeLabel);
        showSubtitle = Boolean.parseBoolean(view.getContext().getString(R.string.IsFeedSubtitleVisible));
        cardView = (CardView) view.findViewById(R.id.card);
        markReadView = view.findViewById(R.id.mark_read_imageview);
        actionsContainer = (DubLabFeedActionsCoordinator) view.findViewById(R.id.actions_container);
        cardMargin = (int)view.getContext().getResources().getDimension(R.dimen.default_15_dp);
    }

    /**
     * Empty or null text hides the view with GONE, so it takes no space. Otherwise the view is
     * made visible before the text is set.
     */
    private void setTextOrHide(TextView view, Spanned text) {
        if (!TextUtils.isEmpty(text)) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }


    private void setTextOrHide(TextView view, String text) {
        if (!TextUtils.isEmpty(text)) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void bindActions(DubLabFeedActionsCoordinator coordinator, FeedItem item) {
        if (item.actions.isEmpty()) {
            coordinator.setVisibility(View.GONE);
        } else {
            coordinator.setVisibility(View.VISIBLE);
            coordinator.setCallback(event -> {
                EventBus.getDefault().post(event);
            });
            coordinator.setupLayout(item.actions);
            // A highlighted item turns on selection mode, in which the row intercepts touches and
            // its buttons cannot be pressed.
            coordinator.setSelectionMode(item.highlighted);
        }
    }

    private void bindDescription(FeedItem data) {
        if (!TextUtils.isEmpty(data.getDetails())) {
            spacer.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
            descriptionLabel.setVisibility(View.VISIBLE);
            // Jsoup reduces the HTML to plain text. If that text is empty, setTextOrHide hides the
            // description again while the spacer and divider stay visible.
            setTextOrHide(descriptionLabel, Jsoup.parse(data.getDetails()).text());
        } else {
            spacer.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            descriptionLabel.setVisibility(View.GONE);
        }
    }

    private void bindTimestamp(FeedItem data) {
        String formattedTime = timestampFormatter.formatTimestamp(data.getStartTime());
        if (!TextUtils.isEmpty(formattedTime)) {
            setTextOrHide(timestampLabel, formattedTime);
        } else {
            // An empty formatted time only clears the text. This method never sets the label to
            // GONE, so the timestamp keeps its space in the layout.
            timestampLabel.setText("");
        }
    }

    @Override
    public void bindItem(FeedItem data) {
        // When the item is not visible, none of the fields below are rebound after
        // setContentVisible.
        setContentVisible(data.isVisible());
        if (data.isVisible()) {
            itemView.setOnClickListener(view -> EventBus.getDefault().post(data.notification));
            setTextOrHide(categoryLabel, categoryFormatter.getActionLabel(data.getAction()));
            bindTimestamp(data);
            String subtitle = showSubtitle ? data.getSubtitle() : data.getCourseName();
            // With no subtitle the title may take two lines; with a subtitle it is limited to one.
            titleLabel.setMaxLines(TextUtils.isEmpty(subtitle) ? 2 : 1);
            setTextOrHide(titleLabel, Html.fromHtml(data.getTitle()));
            setTextOrHide(subtitleLabel, subtitle);
            bindDescription(data);
            // The badge uses INVISIBLE rather than GONE, so its space is kept whether or not it
            // shows.
            badgeLabel.setVisibility(readStatusChecker.isMissingMapping(data.notification) ? View.VISIBLE : View.INVISIBLE);
            setCompact(data.isSelected());
            bindActions(actionsContainer, data);
        }
    }

    /**
     * Applies the read state: card margins and the read mark.
     *
     * @param isCompacted whether item is read
     */
    protected void setCompact(boolean isCompacted) {
        RelativeLayout.LayoutParams cardViewParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
        // Compact cards get the full margin and the read mark. Otherwise the margin drops to 1
        // pixel and the mark is removed.
        int margin = isCompacted ? cardMargin : 1;
        cardViewParams.setMargins(margin, margin, margin, margin);
        int markReadVisibility = isCompacted ? View.VISIBLE : View.GONE;
        markReadView.setVisibility(markReadVisibility);
        // Setting the params back after changing them makes the new margins take effect in the
        // next layout.
        cardView.setLayoutParams(cardViewParams);
    }

    @Override
    public void clearData() {
        // Only the action row is hidden here; bindActions shows it again when the next item has
        // actions.
        actionsContainer.setVisibility(View.GONE);
    }
}
