/*
 * Shows a course feed entry as one line of text: the entry's section title in bold, a space, then
 * the entry's "message" value placed into a string resource format. Tapping the row posts an
 * InfoHolder wrapping the same course entry to the default EventBus, so the subscribers there
 * decide what happens next.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.ui;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.events.InfoHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.NotificationFeedItem;

import org.greenrobot.eventbus.EventBus;

public class CourseFeedHolder extends BaseViewHolder<NotificationFeedItem> {

    private TextView markerText;

    public CourseFeedHolder(View itemView) {
        super(itemView);
        markerText = (TextView)itemView.findViewById(R.id.marker_text);
        ImageView imageView = (ImageView)itemView.findViewById(R.id.location_marker);
        // The location marker image is tinted once, when the view is created, not on each bind.
        ThemeTint.tintImage(imageView);
    }

    @Override
    public void bindItem(NotificationFeedItem data) {
        String source = data.courseEntry.getSectionTitle();
        SpannableString bold = new SpannableString(source);
        // The bold span covers exactly the title's characters, and SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // it from spreading onto the space and message appended after it.
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, source.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(bold);
        builder.append(" ");
        String message = itemView.getContext().getString(R.string.courses_feed_view_string_format, data.courseEntry.getString("message"));
        builder.append(message);
        markerText.setText(builder, TextView.BufferType.SPANNABLE);
        // The listener is replaced on every bind, so a recycled row posts the entry it currently
        // shows.
        itemView.setOnClickListener(v -> EventBus.getDefault().post(new InfoHolder(data.courseEntry)));
    }

    @Override
    public void clearData() {
    }
}
