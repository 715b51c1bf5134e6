package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.courses.DirectoryResults;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List of a course's members: display name and user name.
 */
public class CourseMemberAdapter extends CheckableListAdapter {

    private Context context;
    private Fragment fragment;
    private List<DirectoryResults.DirectoryEntry> members = new ArrayList<DirectoryResults.DirectoryEntry>();
    private boolean isTablet;
    private int selectedPosition;

    public CourseMemberAdapter(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        this.isTablet = TabletHelper.isTablet(context);
    }

    public DirectoryResults.DirectoryEntry getMember(int position) {
        return members.get(position);
    }

    @Override
    public void clearItems() {
        members.clear();
        notifyDataSetChanged();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setItems(List<Object> items) {
        if (items != null) {
            members.clear();
            members.addAll((Collection<? extends DirectoryResults.DirectoryEntry>) (Collection) items);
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
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return getMember(position);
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
            holder.nameView = (TextView) convertView.findViewById(R.id.courses_list_item_text1_id);
            holder.userView = (TextView) convertView.findViewById(R.id.courses_list_item_text2_id);
            holder.extraView = (TextView) convertView.findViewById(R.id.courses_list_item_text3_id);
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
        // members carry no read state
        holder.badgeView.setVisibility(View.GONE);
        holder.extraView.setVisibility(View.GONE);

        DirectoryResults.DirectoryEntry member = getMember(position);
        String name = member.getDisplayName();
        holder.nameView.setText(CommonUtils.isBlank(name) ? "" : name.trim());
        String user = member.getUserName();
        holder.userView.setText(CommonUtils.isBlank(user) ? "" : user);

        bindFragmentItem(fragment, convertView, member);
        return convertView;
    }

    private static class ViewHolder {
        ImageView arrowView;
        TextView badgeView;
        TextView nameView;
        TextView userView;
        TextView extraView;
    }
}
