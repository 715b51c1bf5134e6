/*
 * Builds a bottom sheet dialog listing the filter items loaded for a filter key, with the current
 * selection marked. Use create, so the list is inflated and set as content before the dialog is
 * shown. The listener can be set afterwards because it is read only when a row is tapped. A tap
 * dismisses the sheet and then reports the item's id and name.
 */
package com.renrilor.south.florida.mobile.campuslife.dialogs.filter;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.dialogs.adapter.FilterAdapter;
import com.renrilor.south.florida.mobile.campuslife.dialogs.model.FilterItem;
import com.renrilor.south.florida.mobile.campuslife.dialogs.FilterListener;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;

public class FilterBottomSheet  extends BottomSheetDialog {
    private FilterListener filterListener;

    public FilterBottomSheet(Activity activity) {
        super(activity);
    }

    /**
     * objValue is the id of the selected filter and is handed to the adapter for marking.
     */
    private void buildContent(Activity activity, String filterKey, int objValue) {
        View view = this.getLayoutInflater().inflate(R.layout.filter_layout, null);
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.filterRecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new FilterAdapter(FilterUtilsKt.loadItems(activity, filterKey), objValue, new FilterAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(FilterItem objItem) {
                if (this != null) {
                    // The sheet is dismissed before the callback, so the listener runs while the
                    // sheet is already closing.
                    FilterBottomSheet.this.dismiss();
                    if (FilterBottomSheet.this.filterListener != null) {
                        FilterBottomSheet.this.filterListener.onFilterSelected(objItem.getId(), objItem.getName());
                    }
                }

            }
        }));
        this.setContentView(view);
    }

    public static FilterBottomSheet create(Activity activity, String filterKey, int selectedId) {
        FilterBottomSheet bottomSheet = new FilterBottomSheet(activity);
        bottomSheet.buildContent(activity, filterKey, selectedId);
        return bottomSheet;
    }

    public void setFilterListener(FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDimensionPixelSize converts to pixels, so 360dp at a density of 2 gives 720.
        int w = this.getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
        // A zero or negative dimension falls back to MATCH_PARENT for width; height is always
        // MATCH_PARENT.
        int width = w <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : w;
        this.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
