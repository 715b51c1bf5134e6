/*
 * Backs a course list with a generic list of rows and one selected position. getView inflates or
 * reuses the shared row layout and resets its selection background and arrow. It then calls the
 * subclass's bindItem for the row, and finally bindFragmentItem with the constructor's fragment.
 * Replacing the rows or changing the selection redraws the whole list through
 * notifyDataSetChanged.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the course list adapters whose rows are widget_list_item_courses_details (three lines
 * of text, an unread badge and an arrow tinted with the theme colour); the selected row is shown
 * activated. Subclasses fill the row's texts and badge for their item.
 */
public abstract class CourseRowAdapter<T> extends CheckableListAdapter {

    protected Context context;
    private Fragment fragment;
    private List<T> rows = new ArrayList<T>();
    private boolean isTablet;
    /**
     * Starts at 0, so the first row is drawn activated until a selection is set.
     */
    private int selectedPosition;

    protected CourseRowAdapter(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        // Read once here; getView picks the tablet or the phone selector background from it.
        this.isTablet = TabletHelper.isTablet(context);
    }

    /** Fills the row's texts and badge for the item. */
    protected abstract void bindItem(RowHolder holder, T item);

    public T getItemAt(int position) {
        return rows.get(position);
    }

    @Override
    public void clearItems() {
        rows.clear();
        notifyDataSetChanged();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setItems(List<Object> items) {
        // A null list is ignored and the current rows stay; an empty list clears them.
        if (items != null) {
            rows.clear();
            // The elements are not checked against T here.
            rows.addAll((Collection<? extends T>) (Collection) items);
            notifyDataSetChanged();
        }
    }

    @Override
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redraws every row, so the previously selected row loses its activated state as well.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the rows are replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // Inflated rows keep their RowHolder in the tag, so a recycled row skips the findViewById
        // lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.widget_list_item_courses_details, null);
            holder = new RowHolder();
            holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
            holder.badgeView = (TextView) convertView.findViewById(R.id.list_read_image_id);
            holder.text1View = (TextView) convertView.findViewById(R.id.courses_list_item_text1_id);
            holder.text2View = (TextView) convertView.findViewById(R.id.courses_list_item_text2_id);
            holder.text3View = (TextView) convertView.findViewById(R.id.courses_list_item_text3_id);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        // Background, activation and arrow are set on every bind because a recycled view still
        // carries the state of the row it showed before.
        convertView.setBackgroundResource(isTablet ? R.drawable.selector_tablet_events_list_item : R.drawable.selector_events_list_item);
        convertView.setActivated(selectedPosition == position);
        if (Style.hasThemeColor()) {
            holder.arrowView.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
        }
        holder.arrowView.setVisibility(View.VISIBLE);

        T item = getItemAt(position);
        // Runs after the shared setup, so a subclass can hide the arrow or change anything set
        // above.
        bindItem(holder, item);

        bindFragmentItem(fragment, convertView, item);
        return convertView;
    }

    protected static class RowHolder {
        ImageView arrowView;
        TextView badgeView;
        TextView text1View;
        TextView text2View;
        TextView text3View;
    }
}
