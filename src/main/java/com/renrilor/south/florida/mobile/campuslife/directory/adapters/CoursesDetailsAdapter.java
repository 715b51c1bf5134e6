/*
 * Binds a course's feed entries to list rows, each showing the entry content as its title, a short
 * date and an unread badge driven by the viewed-notifications map. setItems and
 * setSelectedPosition change the data and redraw the list, and selecting also stores the entry in
 * PushNotificationStateStore.currentFeedEntry. Rows are recycled through a ViewHolder tag, and
 * every bind resets the background, activation and arrow state before filling in the content.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.core.DateParser;
import com.c.a.courses.Feed;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.BaseReadUnreadFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoursesDetailsAdapter extends CheckableListAdapter {

    private Context context;
    private BaseReadUnreadFragment fragment;
    private List<Feed.FeedEntry> items = new ArrayList<>();
    private boolean isTablet;
    private int selectedPosition;

    public CoursesDetailsAdapter(Context context, BaseReadUnreadFragment fragment) {
        this.context = context;
        isTablet = TabletHelper.isTablet(context);
        this.fragment = fragment;
    }

    /**
     * True when either the link or the content is non-blank, which keeps the arrow showing;
     * position is not used.
     */
    private boolean hasContent(Feed.FeedEntry item, int position) {
        String link = item.getLink();
        String content = item.getContent();

        return !CommonUtils.isBlank(link) || !CommonUtils.isBlank(content);
    }

    public Feed.FeedEntry getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void setItems(List<Object> items) {
        // A null list is ignored; otherwise its elements are taken to be Feed.FeedEntry objects.
        if (items != null) {
            this.items.clear();
            this.items.addAll((List<Feed.FeedEntry>) (List<?>) items);
            notifyDataSetChanged();
        }
    }

    @Override
    public void setSelectedPosition(int selectedPosition) {
        // Requires a valid index, because getItemAt reads the list at that position.
        this.selectedPosition = selectedPosition;
        PushNotificationStateStore.currentFeedEntry = getItemAt(selectedPosition);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Only a newly inflated row looks up its views; a recycled one reuses the holder stored in
        // its tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.widget_list_item_courses_details, null);
            holder = new ViewHolder();

            holder.arrowView = convertView.findViewById(R.id.arrow);
            holder.badgeView = convertView.findViewById(R.id.list_read_image_id);
            holder.titleView = convertView.findViewById(R.id.courses_list_item_text1_id);
            holder.dateView = convertView.findViewById(R.id.courses_list_item_text2_id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on each bind because recycled rows keep their previous background and activated
        // state.
        int bgId = isTablet ? R.drawable.selector_tablet_events_list_item : R.drawable.selector_events_list_item;
        convertView.setBackgroundResource(bgId);
        convertView.setActivated(selectedPosition == position);

        if (Style.hasThemeColor()) {
            holder.arrowView.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
        }

        Feed.FeedEntry item = getItemAt(position);

        // The entry's content, parsed as HTML, serves as the row title.
        holder.titleView.setText(Html.fromHtml(item.getContent()));

        // Made visible before the check below, so a recycled row that was hidden for an earlier
        // entry shows its arrow again.
        holder.arrowView.setVisibility(View.VISIBLE);

        if (!hasContent(item, position)) {
            holder.arrowView.setVisibility(View.GONE);
        }
        if (holder.badgeView != null) {
            Drawable counter = context.getResources().getDrawable(R.drawable.count_shape);
            counter.setColorFilter(Style.getModuleBadgeBackgroundColor(context), PorterDuff.Mode.SRC_IN);
            holder.badgeView.setBackgroundDrawable(counter);
            holder.badgeView.setShadowLayer(0.1f, 0, 0, Style.getTextModuleIconShadowColor(context));
        }
        // The uniqueKey is replaced by its value in the viewed map; a blank key stays blank and
        // leaves the badge visible.
        String notificationID = item.getString("uniqueKey");
        if (!CommonUtils.isBlank(notificationID)) {
            Map<String, String> map = PushNotificationStateStore.getViewedMapNotifications(context);
            notificationID = map.get(notificationID);
        }
        // an entry found in the viewed map has already been read, so no badge
        if (!CommonUtils.isBlank(notificationID)) {
            holder.badgeView.setVisibility(View.GONE);
        } else {
            holder.badgeView.setVisibility(View.VISIBLE);
        }

        long timestamp = item.getTimestamp();
        // A zero timestamp falls back to parsing the pubDate string; if that also returns 0, the
        // date text is left empty.
        if (timestamp == 0) {
            timestamp = DateParser.parseDate(item.getString("pubDate"));
        }

        String dateString;
        if (timestamp == 0) {
            dateString = "";
        } else {
            // Short numeric form: month/day/two-digit year, without leading zeros.
            dateString = CommonUtil.formatGmtDate("M/d/yy", timestamp);
        }

        holder.dateView.setText(dateString);

        bindFragmentItem(fragment, convertView, item);
        return convertView;
    }

    private class ViewHolder {
        TextView badgeView;
        ImageView arrowView;
        TextView titleView;
        TextView dateView;
    }
}
