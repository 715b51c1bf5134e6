package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.courses.Discussions;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List of a course's discussion threads: title, author and date of the last change, and an unread
 * badge until the thread has been viewed.
 */
public class CourseDetailAdapter extends CheckableListAdapter {

    private Context context;
    private Fragment fragment;
    private List<Discussions.Discussion> threads = new ArrayList<Discussions.Discussion>();
    private boolean isTablet;
    private int selectedPosition;

    public CourseDetailAdapter(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        this.isTablet = TabletHelper.isTablet(context);
    }

    public Discussions.Discussion getThread(int position) {
        return threads.get(position);
    }

    @Override
    public void clearItems() {
        threads.clear();
        notifyDataSetChanged();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setItems(List<Object> items) {
        if (items != null) {
            threads.clear();
            threads.addAll((Collection<? extends Discussions.Discussion>) (Collection) items);
            notifyDataSetChanged();
        }
    }

    @Override
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return threads.size();
    }

    @Override
    public Object getItem(int position) {
        return getThread(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.widget_list_item_courses_details, null);
            holder = new ViewHolder();
            holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
            holder.badgeView = (TextView) convertView.findViewById(R.id.list_read_image_id);
            holder.titleView = (TextView) convertView.findViewById(R.id.courses_list_item_text1_id);
            holder.authorView = (TextView) convertView.findViewById(R.id.courses_list_item_text2_id);
            holder.dateView = (TextView) convertView.findViewById(R.id.courses_list_item_text3_id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        convertView.setBackgroundResource(isTablet ? R.drawable.selector_tablet_events_list_item : R.drawable.selector_events_list_item);
        convertView.setActivated(selectedPosition == position);
        if (Style.hasThemeColor()) {
            holder.arrowView.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
        }
        holder.arrowView.setVisibility(View.VISIBLE);

        Discussions.Discussion thread = getThread(position);
        String title = thread.getTitle();
        holder.titleView.setText(CommonUtils.isBlank(title) ? "" : Html.fromHtml(title));

        String author = thread.getAuthor();
        holder.authorView.setText(CommonUtils.isBlank(author) ? "" : author);

        long time = thread.getModified() > 0 ? thread.getModified() : thread.getCreated();
        holder.dateView.setText(time > 0 ? CommonUtil.formatGmtDate("M/d/yy", time) : "");
        holder.dateView.setVisibility(View.VISIBLE);

        Drawable counter = context.getResources().getDrawable(R.drawable.count_shape);
        counter.setColorFilter(Style.getModuleBadgeBackgroundColor(context), PorterDuff.Mode.SRC_IN);
        holder.badgeView.setBackgroundDrawable(counter);
        // viewed threads have an entry in the viewed map and show no badge
        String key = thread.getUniqueId();
        boolean viewed = !CommonUtils.isBlank(key)
                && !CommonUtils.isBlank(PushNotificationStateStore.getViewedMapNotifications(context).get(key));
        holder.badgeView.setVisibility(viewed ? View.GONE : View.VISIBLE);

        bindFragmentItem(fragment, convertView, thread);
        return convertView;
    }

    private static class ViewHolder {
        ImageView arrowView;
        TextView badgeView;
        TextView titleView;
        TextView authorView;
        TextView dateView;
    }
}
