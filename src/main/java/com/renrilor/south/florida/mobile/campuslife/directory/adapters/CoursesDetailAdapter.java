/*
 * Binds a list of course grades into rows of the courses detail list, each showing the course
 * name, the student's grade, an optional average grade and an unread badge. Callers load rows with
 * setItems, which replaces the backing list and refreshes, and mark one row with
 * setSelectedPosition. getView then rebuilds each visible row from the current list, the selected
 * index and the viewed-notifications map in PushNotificationStateStore. Each bound row is finally
 * handed, with its grade and the owning fragment, to the inherited bindFragmentItem.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.courses.GradeList;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.BaseReadUnreadFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CoursesDetailAdapter extends CheckableListAdapter {

    private Context context;
    private List<GradeList.Grade> courses = new ArrayList<GradeList.Grade>();
    private boolean tabletLayout;
    private int selectedPosition;
    /**
     * Passed unchanged to bindFragmentItem for every bound row.
     */
    private BaseReadUnreadFragment fragment;

    /**
     * Whether the device is a tablet is read once here and reused for every row's background.
     */
    public CoursesDetailAdapter(final Context context, final BaseReadUnreadFragment fragment) {
        this.context = context;
        this.tabletLayout = TabletHelper.isTablet(context);
        this.fragment = fragment;
    }

    public GradeList.Grade getCourse(int position) {
        return courses.get(position);
    }

    @Override
    public void clearItems() {
        courses.clear();
        notifyDataSetChanged();
    }

    @Override
    public void setItems(List<Object> rawItems) {
        if (rawItems != null) {
            courses.clear();
            // The list arrives untyped, so the cast is unchecked: every element must be a
            // GradeList.Grade, or the failure appears only when a row reads it through getCourse.
            // A null argument keeps the current rows and does not refresh.
            courses.addAll((Collection<? extends GradeList.Grade>) (Collection) rawItems);
            notifyDataSetChanged();
        }
    }

    @Override
    public void setSelectedPosition(int selectedPosition){
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return getCourse(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.widget_list_item_courses_details, null);
            vh = new ViewHolder();
            vh.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
            vh.readView = (TextView) convertView.findViewById(R.id.list_read_image_id);
            vh.titleView = ((TextView) convertView.findViewById(R.id.courses_list_item_text1_id));
            vh.gradeView = ((TextView) convertView.findViewById(R.id.courses_list_item_text2_id));
            vh.averageView = ((TextView) convertView.findViewById(R.id.courses_list_item_text3_id));
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        convertView.setBackgroundResource(tabletLayout ? R.drawable.selector_tablet_events_list_item : R.drawable.selector_events_list_item);
        // Only the row at selectedPosition is drawn activated. The field starts at 0, so the first
        // row is marked until a selection is set.
        convertView.setActivated(selectedPosition == position);

        if (Style.hasThemeColor()) {
            vh.arrowView.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
        }
        vh.arrowView.setVisibility(View.GONE);
        convertView.setOnClickListener(null);//Prevent any clicks on the list items
        GradeList.Grade grade = getCourse(position);
        String gradeOver = null;
        // The badge background is tinted with the module badge color on every bind, so a recycled
        // row always carries the current style.
        if (vh.readView != null) {
            Drawable countBackground = context.getResources().getDrawable(R.drawable.count_shape);
            countBackground.setColorFilter(Style.getModuleBadgeBackgroundColor(context), PorterDuff.Mode.SRC_IN);
            vh.readView.setBackgroundDrawable(countBackground);
            vh.readView.setShadowLayer(0.1f, 0f, 0f, Style.getTextModuleIconShadowColor(context));


        }

        // The grade counts as read once its key is found among the viewed notifications
        gradeOver = grade.getString("GradeKey");
        // With a blank key the lookup is skipped and gradeOver stays blank, so the row counts as
        // unread and shows the badge.
        if (!CommonUtils.isBlank(gradeOver)) {
            gradeOver = (String) PushNotificationStateStore.getViewedMapNotifications(context).get(gradeOver);
        }

        if (!CommonUtils.isBlank(gradeOver)) {
            vh.readView.setVisibility(View.GONE);
        } else {
            vh.readView.setVisibility(View.VISIBLE);
        }

        vh.titleView.setText(grade.getCourse());
        String gradeDisplayValue = grade.getGrade();
        // A blank grade is shown as N/A after the grade label and a colon.
        gradeDisplayValue = CommonUtils.isBlank(gradeDisplayValue) ? "N/A" : gradeDisplayValue;
        String gradeText = context.getString(R.string.your_grade) + ": " + gradeDisplayValue;
        vh.gradeView.setText(gradeText);
        vh.gradeView.setVisibility(View.VISIBLE);
        // The average line is filled and shown only when CoursesDetailScreen.defaultGradeValue is
        // set.
        if (CoursesDetailScreen.defaultGradeValue) {
            gradeDisplayValue = grade.getAverageGrade();
            gradeDisplayValue = CommonUtils.isBlank(gradeDisplayValue) ? "N/A" : gradeDisplayValue;

            if (gradeDisplayValue != "N/A") {
                // A single trailing zero decimal is dropped. "85.0" has its dot at index 2 and
                // length 4, so it becomes "85". "85.5" lacks ".0" and "85.05" has length 5, so
                // both stay as they are.
                int decimal = gradeDisplayValue.indexOf(".");
                if ((gradeDisplayValue.length() == decimal + 2) && (gradeDisplayValue.contains(".0")))
                    gradeDisplayValue = gradeDisplayValue.substring(0, decimal);
            }

            gradeText = context.getString(R.string.average_grade) + ": " + gradeDisplayValue;
            vh.averageView.setText(gradeText);
            vh.averageView.setVisibility(View.VISIBLE);
        }

        // Hands the finished row, its grade and the fragment to the inherited bindFragmentItem.
        bindFragmentItem(fragment, convertView, grade);

        return convertView;
    }

    /**
     * Caches the row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView titleView, gradeView, averageView, readView;
        ImageView arrowView;
    }
}
